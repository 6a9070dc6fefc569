/*
 * Base fragment for the app's screens. On attach it stores the host activity in a static field,
 * plus the context, a CommonMethods helper and three rounded-corner drawables for subclasses. Two
 * dialogs prefill an EditText from stored preferences and write it back through a Save button that
 * closes the dialog only on valid input. Two mode flags are read from separately named preference
 * files and combined by isSatPhoneActivated. The dialog methods use mActivity, so they need
 * onAttach to have run first.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import roboguice.fragment.RoboFragment;

import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.MyPreferences;

public class BaseFragment extends RoboFragment {
    /**
     * Static, so every instance shares it: each attach overwrites it with that fragment's
     * activity. The cast in onAttach throws ClassCastException if the host is not a
     * NewMainActivity.
     */
    public static NewMainActivity mActivity;
    public Context mContext;

    public CommonMethods commonMethods;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (NewMainActivity) getActivity();
        mContext = context;

        commonMethods = new CommonMethods();
        // getResources needs an attached fragment, which is why the drawables are loaded here
        // rather than in field initializers.
        red_res = getResources().getDrawable(R.drawable.rounded_corner_red);
        green_res = getResources().getDrawable(R.drawable.rounded_corner_green);
        yellow_res = getResources().getDrawable(R.drawable.rounded_corner_yellow);
    }
    /**
     * Declared below onAttach but assigned there, so these stay null until the fragment is
     * attached.
     */
    protected Drawable red_res;
    protected Drawable green_res;
    protected Drawable yellow_res;

    protected void showSOSEmailDialog() {
        // A null listener means nothing extra runs when the dialog closes.
        showSOSEmailDialog(null);
    }

    protected void showSOSEmailDialog(DialogInterface.OnDismissListener dismissListener) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.sos_email_dialog, null);
        final EditText edt_message = v.findViewById(R.id.edt_message);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The "sos" key defaults to "", so on first use the field opens empty.
        String email = sharedPreferences.getString("sos", "");
        edt_message.setText(email);
        AlertDialog.Builder sosDialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                .setView(v)
                .setPositiveButton(mActivity.getString(R.string.save), null).setOnDismissListener(dismissListener);
        // Save's handler is set on the button itself after show(), so a refused address leaves
        // the dialog open with the text typed; a builder listener would always dismiss it.
        final AlertDialog dialog = sosDialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        SharedPreferences.Editor editor = preferences.edit();
                        String info = edt_message.getText().toString();
                        if (info == null || info.length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(info).matches()) {
                            Toast.makeText(mActivity, R.string.validation_email, Toast.LENGTH_LONG).show();
                        } else {
                            editor.putString("sos", edt_message.getText().toString());
                            // commit writes synchronously before dismiss, so a dismiss listener
                            // that reads "sos" already sees the new value.
                            editor.commit();
                            dialog.dismiss();
                        }
                    }
                });
    }


    protected void showHotSpotDialog(DialogInterface.OnDismissListener dismissListener) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.hotspot_dialog, null);
        final EditText edt_message = v.findViewById(R.id.edt_message);
        // This value goes through the MyPreferences helper under "hotspot_list", not through the
        // default SharedPreferences used by the SOS dialog.
        String hotspot_list = MyPreferences.getPref(mActivity, "hotspot_list");
        edt_message.setText(hotspot_list);
        AlertDialog.Builder sosDialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                .setView(v)
                .setPositiveButton(mActivity.getString(R.string.save), null).setOnDismissListener(dismissListener);
        // As in the SOS dialog, an empty list leaves the dialog open.
        final AlertDialog dialog = sosDialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        String info = edt_message.getText().toString();
                        // Only emptiness is checked, so a whitespace-only entry such as "  " has
                        // length 2 and is saved.
                        if (info == null || info.length() <= 0) {
                            Toast.makeText(mActivity, R.string.validation_hotspot_list, Toast.LENGTH_LONG).show();
                        } else {
                            MyPreferences.setPref(mActivity, "hotspot_list", edt_message.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
    }

public boolean isSatPhoneActivated(){
        // True when either flag is set; both are false when their preference was never written.
        if (isThurayaActivated()||isSideKickActivated())return true;
        return false;
}

    protected boolean isSideKickActivated() {
        // Read through the application context, so this works even before the fragment is
        // attached.
        SharedPreferences sharedPreferences = AldevoApplication.getContext().getSharedPreferences("SIDE_KICK_MODE", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("activated", false);
    }

    protected boolean isThurayaActivated() {
        SharedPreferences thurayaPrefs = AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE);
        return thurayaPrefs.getBoolean("thuraya_activated", false);
    }
}
