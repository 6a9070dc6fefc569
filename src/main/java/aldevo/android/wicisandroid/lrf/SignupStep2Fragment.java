/*
 * Second sign-up step: fetches the wearable device list away from the UI thread, shows it as a
 * checkbox list, and on Next passes the picked devices on to step 3 inside the SignUp parcel. The
 * SignUp object arrives in the "SIGNUP" argument. callWearablesAPI fills wearablesResponse,
 * androidDevice and devicesList, and the adapter writes each checkbox state back into its Devices
 * object. onClick then reads those flags through isValidationOk and setData. The android entry is
 * taken out of the shown list and appended to every saved selection.
 */
package aldevo.android.wicisandroid.lrf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import aldevo.android.wicisandroid.BaseFragment;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.model.SignUp;
import aldevo.android.wicisandroid.response.WearablesResponse;
import aldevo.android.wicisandroid.response.WearablesResponse.Devices;
import aldevo.android.wicisandroid.webapi.WearablesApi;
import aldevo.android.wicisandroid.webapi.WearablesApi.WearablesApiException;

public class SignupStep2Fragment extends BaseFragment implements View.OnClickListener {

    @Inject
    private WearablesApi wearablesApi;

    private WearablesResponse wearablesResponse;
    private ProgressDialog progressDialog;
    /**
     * Set only when the fetched list holds an entry whose name is android in any letter case;
     * otherwise it stays null.
     */
    private Devices androidDevice;

    RecyclerView rv_wearables;
    ImageView iv_back;
    Button btn_next;

    SignUp signUp;

    /**
     * Assigned only after a successful fetch, so it is null before then and after a failure;
     * isValidationOk treats that as nothing selected.
     */
    List<Devices> devicesList;
    /**
     * Reused across Next presses; setData clears and refills it each time so entries are not
     * duplicated.
     */
    List<Devices> selectedDevices = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the SignUp built by the earlier steps; without the argument, signUp stays null.
        if(getArguments() !=null && getArguments().containsKey("SIGNUP"))
            signUp = getArguments().getParcelable("SIGNUP");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_step_2_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Closes any soft keyboard still open for this window before the list is shown.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);

        rv_wearables = (RecyclerView) view.findViewById(R.id.rv_wearables);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_wearables.setLayoutManager(layoutManager);

        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here, after onViewCreated, so rv_wearables is already bound when the UI
        // function sets its adapter.
        callWearablesAPI();
    }

    public void callWearablesAPI() {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog cannot be cancelled, it blocks input until the UI function dismisses
        // it, whether the fetch succeeded or failed.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The worker function records a failure here, and the UI function reads it to choose
        // between a toast and the list; the holder is final so both anonymous classes can share
        // it.
        final AtomicReference<WearablesApiException> exception = new AtomicReference<>();

        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {

                    wearablesResponse = wearablesApi.getWearablesList();
                    // the android device is kept out of the selectable list and always added on sign-up
                    Iterator<Devices> iterator = wearablesResponse.getDevices().iterator();
                    // The loop has no break, so every android entry is removed and androidDevice
                    // ends up built from the last one found; for example, [Android, Watch, Band]
                    // leaves [Watch, Band].
                    while (iterator.hasNext()) {
                        Devices device = iterator.next();
                        if(device.getDeviceName().equalsIgnoreCase("android")) {
                            androidDevice = new Devices(device);
                            // Removing through the iterator keeps the loop valid; calling remove
                            // on the list inside this loop would throw
                            // ConcurrentModificationException.
                            iterator.remove();
                        }
                    }
                } catch (WearablesApiException ex) {
                    exception.set(ex);
                    if (wearablesResponse != null) wearablesResponse = null;
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null)
                    handleError(exception.get());
                else{
                    devicesList = wearablesResponse.getDevices();
                    // The adapter is created only here, after devicesList is set, so its
                    // getItemCount and onBindViewHolder always have a list to read.
                    rv_wearables.setAdapter(new WearablesAdapter());
                }
            }

            private void handleError(WearablesApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        // execute takes the worker function first and the UI function second; the UI function
        // depends on the values the worker leaves in exception and wearablesResponse.
        new MtThread().execute(threadFunction, uiFunction);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                mActivity.onBackPressed();
                break;
            case R.id.btn_next:
                // Next moves on only when at least one device is checked; otherwise the
                // val_wearables message is shown and the user stays on this step.
                if(isValidationOk()){
                    setData();
                    SignupStep3Fragment signupStep3Fragment = new SignupStep3Fragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("SIGNUP", signUp);
                    signupStep3Fragment.setArguments(bundle);
                    FragmentManager signupFragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction signupFragmentTransaction = signupFragmentManager.beginTransaction();
                    // Step 3 is added over this fragment instead of replacing it, and its
                    // back-stack entry is named after its class, so going back pops it and shows
                    // this step with its checkboxes intact.
                    signupFragmentTransaction.add(R.id.fl_splash_container, signupStep3Fragment);
                    signupFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    signupFragmentTransaction.addToBackStack(signupStep3Fragment.getClass().getName());
                    signupFragmentTransaction.commit();
                }else {
                    commonMethods.showToast(mActivity, getString(R.string.val_wearables));
                }
                break;
        }
    }

    /**
     * Example: devicesList [Watch checked, Band, Ring checked] gives selectedDevices [Watch, Ring,
     * androidDevice], which is then stored in signUp.
     */
    private void setData() {
        selectedDevices.clear();
        for (int i=0; i<devicesList.size(); i++){
            if(devicesList.get(i).isSelected()){
                selectedDevices.add(devicesList.get(i));
            }
        }
        selectedDevices.add(androidDevice);

        signUp.setDevicesList(selectedDevices);
    }

    private boolean isValidationOk() {
        // The null test sits in the loop condition, so a missing list returns false without
        // reading its size.
        for(int i=0; devicesList != null && i<devicesList.size(); i++){
            if(devicesList.get(i).isSelected()){
                return true;
            }
        }
        return false;
    }

    private class WearablesAdapter extends RecyclerView.Adapter<WearablesAdapter.ViewHolder> {
        @Override
        public WearablesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WearablesAdapter.ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.row_wearables,
                    parent,
                    false));
        }

        @Override
        public void onBindViewHolder(final WearablesAdapter.ViewHolder holder, final int position) {
            final Devices currentDevice = devicesList.get(position);

            // Rows are recycled, so the checked state is set again from the model on every bind;
            // without this, a reused row would show another device's tick.
            holder.cb_wearables.setChecked(currentDevice.isSelected());
            holder.cb_wearables.setText(currentDevice.getDescription());

            holder.cb_wearables.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the box, so isChecked is the new state;
                    // storing it on the Devices object lets it survive recycling and be seen by
                    // isValidationOk and setData.
                    boolean isChecked = holder.cb_wearables.isChecked();
                    devicesList.get(position).setSelected(isChecked);
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return devicesList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout ll_wearables;
            CheckBox cb_wearables;

            public ViewHolder(View itemView) {
                super(itemView);

                ll_wearables = (LinearLayout) itemView.findViewById(R.id.ll_wearables);
                cb_wearables = (CheckBox) itemView.findViewById(R.id.cb_wearables);
            }
        }
    }

}
