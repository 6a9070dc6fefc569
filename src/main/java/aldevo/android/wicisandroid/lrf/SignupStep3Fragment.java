/*
 * Third sign-up step: loads the widget list away from the UI thread, shows the widgets that are
 * not devices as checkboxes, and on Next stores the checked ones in the SignUp parcel before
 * opening step 4. callWidgetsAPI fills widgetsResponse and then widgetsList. The adapter writes
 * each checkbox state back into its Widgets object, and onClick reads those flags through
 * isValidationOk and setData.
 */
package aldevo.android.wicisandroid.lrf;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import aldevo.android.wicisandroid.BaseFragment;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.model.SignUp;
import aldevo.android.wicisandroid.response.WidgetsResponse;
import aldevo.android.wicisandroid.response.WidgetsResponse.Widgets;
import aldevo.android.wicisandroid.webapi.WidgetsApi;
import aldevo.android.wicisandroid.webapi.WidgetsApi.WidgetsApiException;

public class SignupStep3Fragment extends BaseFragment implements View.OnClickListener {

    @Inject
    private WidgetsApi widgetsApi;

    private WidgetsResponse widgetsResponse;
    private ProgressDialog progressDialog;

    RecyclerView rv_widgets;
    ImageView iv_back;
    Button btn_next;

    SignUp signUp;

    /**
     * Set only after a successful fetch; it is null before then and after a failure, and
     * isValidationOk then reports nothing selected.
     */
    List<Widgets> widgetsList;
    /**
     * Cleared and rebuilt by setData on each Next press, then handed to signUp.
     */
    List<Widgets> selectedWidgets = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks up the SignUp carried over from step 2; if the argument is absent, signUp stays
        // null.
        if(getArguments() !=null && getArguments().containsKey("SIGNUP"))
            signUp = getArguments().getParcelable("SIGNUP");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_step_3_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv_widgets = (RecyclerView) view.findViewById(R.id.rv_widgets);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_widgets.setLayoutManager(layoutManager);

        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starting the fetch here, after onViewCreated, makes sure rv_widgets exists when the UI
        // function attaches the adapter.
        callWidgetsAPI();
    }

    public void callWidgetsAPI() {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A dialog that cannot be cancelled keeps the user from acting on an empty list until the
        // UI function dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This is the only channel that carries a failure from the worker function to the UI
        // function; a non-null value shows a toast instead of the list.
        final AtomicReference<WidgetsApiException> exception = new AtomicReference<>();

        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {

                    widgetsResponse = widgetsApi.getWidgetsList();
                } catch (WidgetsApiException ex) {
                    exception.set(ex);
                    if (widgetsResponse != null) widgetsResponse = null;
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
                    // Only the non-device widgets from the response are listed, so only those can
                    // be selected here.
                    widgetsList = widgetsResponse.getNonDeviceWidgets();
                    rv_widgets.setAdapter(new WidgetsAdapter());
                }
            }

            private void handleError(WidgetsApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        // The worker function is passed first and the UI function second; the UI function relies
        // on what the worker stored in exception and widgetsResponse.
        new MtThread().execute(threadFunction, uiFunction);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                mActivity.onBackPressed();
                break;
            case R.id.btn_next:
                // At least one widget must be checked; otherwise the val_widgets message is shown
                // and nothing is saved.
                if(isValidationOk()){
                    setData();
                    SignupStep4Fragment signupStep4Fragment = new SignupStep4Fragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("SIGNUP", signUp);
                    signupStep4Fragment.setArguments(bundle);
                    FragmentManager signupFragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction signupFragmentTransaction = signupFragmentManager.beginTransaction();
                    // Step 4 is added over this fragment with a back-stack entry named after its
                    // class, so going back returns here with the widget choices still set.
                    signupFragmentTransaction.add(R.id.fl_splash_container, signupStep4Fragment);
                    signupFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    signupFragmentTransaction.addToBackStack(signupStep4Fragment.getClass().getName());
                    signupFragmentTransaction.commit();
                }else {
                    commonMethods.showToast(mActivity, getString(R.string.val_widgets));
                }
                break;
        }
    }

    /**
     * Example: widgetsList [Clock checked, Weather, News checked] gives selectedWidgets [Clock,
     * News]; unlike step 2, nothing extra is appended.
     */
    private void setData() {
        selectedWidgets.clear();
        for (int i=0; i<widgetsList.size(); i++){
            if(widgetsList.get(i).isSelected()){
                selectedWidgets.add(widgetsList.get(i));
            }
        }
        signUp.setWidgetsList(selectedWidgets);
    }

    private boolean isValidationOk() {
        // A null list, before a successful fetch, counts as no selection, so Next shows the
        // validation message.
        if(widgetsList != null) {
            for (int i = 0; i < widgetsList.size(); i++) {
                if (widgetsList.get(i).isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    private class WidgetsAdapter extends RecyclerView.Adapter<WidgetsAdapter.ViewHolder> {

        @Override
        public WidgetsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The widget rows reuse the wearables row layout and its ids, as the ViewHolder below
            // also does.
            return new WidgetsAdapter.ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.row_wearables,
                    parent,
                    false));
        }

        @Override
        public void onBindViewHolder(final WidgetsAdapter.ViewHolder holder, final int position) {
            final Widgets currentWidget = widgetsList.get(position);

            // The checked state is reapplied from the model on each bind, because a recycled row
            // may still show an earlier widget's state.
            holder.cb_widgets.setChecked(currentWidget.isSelected());
            holder.cb_widgets.setText(currentWidget.getDescription());

            holder.cb_widgets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time the click fires, the checkbox has already toggled, so this reads
                    // the new state and stores it on the widget for validation and setData.
                    boolean isChecked = holder.cb_widgets.isChecked();
                    widgetsList.get(position).setSelected(isChecked);
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return widgetsList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout ll_widgets;
            CheckBox cb_widgets;

            public ViewHolder(View itemView) {
                super(itemView);

                ll_widgets = (LinearLayout) itemView.findViewById(R.id.ll_wearables);
                cb_widgets = (CheckBox) itemView.findViewById(R.id.cb_wearables);
            }
        }
    }

}
