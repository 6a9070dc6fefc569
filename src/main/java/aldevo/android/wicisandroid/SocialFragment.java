/*
 * Shows per-network posting switches, a master switch, and reset, check-in and check-out buttons,
 * and turns their input into streaming calls, stored preferences and social-sharing runs.
 * onViewCreated restores switch states from preferences before attaching listeners, so restoring
 * starts no streaming and writes no prefs; after that, onCheckedChanged starts or stops each
 * network, saves its pref and keeps the master switch in step. Check-in and check-out may first
 * change public dashboard sharing, and both then end in openShareDialog, which updates the
 * "is_checked_in" pref, sets the static whatAction and calls doSocialSharing. Reset calls the map
 * reset API in a background job and reports the outcome with a toast.
 */
package aldevo.android.wicisandroid;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import roboguice.inject.InjectView;

import aldevo.android.wicisandroid.response.ResetMapResponse;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.webapi.ResetMapApi;

public class SocialFragment extends SocialBaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    /**
     * Created on the first reset and reused by later ones; it is shown as non-cancelable while the
     * reset request runs.
     */
    private ProgressDialog progressDialog;

    @InjectView(R.id.btn_reset)
    Button btn_reset;
    @InjectView(R.id.btn_check_in)
    Button btn_check_in;
    @InjectView(R.id.btn_check_out)
    Button btn_check_out;

    @Inject
    private ResetMapApi resetMapApi;
    /**
     * Written by the background job and read by the UI follow-up; it is cleared when the request
     * throws, so an earlier response is not kept.
     */
    private ResetMapResponse resetMapResponse;

    /**
     * These are static, so they refer to the switches of the most recently created view of this
     * fragment; onViewCreated assigns them.
     */
    public static SwitchCompat s_all, s_facebook, s_twitter, s_instagram, s_whatsapp;
    /**
     * Stays -1 until the share dialog is confirmed. It is then 0 for a first check-in, 1 for an
     * update while already checked in and 2 for check-out, and it is set just before
     * doSocialSharing runs.
     */
    public static int whatAction = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState)
    {
        return inflater.inflate(R.layout.social_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call comes first because checkForSocialConnection and initComponents use the
        // @InjectView buttons.
        super.onViewCreated(view, savedInstanceState);

        s_all = (SwitchCompat) view.findViewById(R.id.s_all);
        s_facebook = (SwitchCompat) view.findViewById(R.id.s_facebook);
        s_twitter = (SwitchCompat) view.findViewById(R.id.s_twitter);
        s_instagram = (SwitchCompat) view.findViewById(R.id.s_instagram);
        s_whatsapp = (SwitchCompat) view.findViewById(R.id.s_whatsapp);

        // State must be restored before initComponents attaches listeners. A switch with a
        // listener fires onCheckedChanged on setChecked, which would start or stop streaming and
        // rewrite the very prefs being read here.
        checkForSocialConnection();
        initComponents();
    }

    private void checkForSocialConnection() {
        // A network shows as on only when it is logged in and its post pref is set; WhatsApp needs
        // only the pref. When Facebook is disabled in the activity, its switch is forced off,
        // disabled and hidden.
        s_facebook.setChecked(isFbLogin() && MyPreferences.getBooleanPref(mContext, "post_facebook")
                &&  mActivity.facebookEnabled);
        s_facebook.setEnabled(mActivity.facebookEnabled);
        s_facebook.setVisibility(mActivity.facebookEnabled ? View.VISIBLE : View.GONE);
        s_twitter.setChecked(isTwitterLogin() && MyPreferences.getBooleanPref(mContext, "post_twitter"));
        s_instagram.setChecked(isInstagramLogin() && MyPreferences.getBooleanPref(mContext, "post_instagram"));
        s_whatsapp.setChecked(MyPreferences.getBooleanPref(mContext, "post_whatsapp"));

        // The master switch is on only when every visible network is on, and a hidden Facebook
        // switch counts as satisfied. Example: Facebook disabled with Twitter, Instagram and
        // WhatsApp on gives the master switch on.
        s_all.setChecked((s_facebook.isChecked() || ! mActivity.facebookEnabled) && s_twitter.isChecked()
                && s_instagram.isChecked() && s_whatsapp.isChecked());

        // The check-in button shows the update string while the stored check-in flag is set, and
        // the check_in string otherwise.
        if (MyPreferences.getBooleanPref(mActivity, "is_checked_in")) {
            btn_check_in.setText(mActivity.getResources().getString(R.string.update));
        } else
            btn_check_in.setText(mActivity.getResources().getString(R.string.check_in));

    }

    private void initComponents() {
        btn_reset.setOnClickListener(this);
        btn_check_in.setOnClickListener(this);
        btn_check_out.setOnClickListener(this);

        s_all.setOnCheckedChangeListener(this);
        s_facebook.setOnCheckedChangeListener(this);
        s_twitter.setOnCheckedChangeListener(this);
        s_instagram.setOnCheckedChangeListener(this);
        s_whatsapp.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the master switch calls setChecked on each network switch. Each real state
        // change re-enters this method under that switch's id, and that pass does the streaming
        // call and the pref write, so the master case only flips the children.
        switch (buttonView.getId()) {
            case R.id.s_all:
                if (s_all.isChecked()) {
                    if (mActivity.facebookEnabled) {
                        s_facebook.setChecked(true);
                    }
                    s_instagram.setChecked(true);
                    s_twitter.setChecked(true);
                    s_whatsapp.setChecked(true);
                } else {
                    if (mActivity.facebookEnabled) {
                        s_facebook.setChecked(false);
                    }
                    s_instagram.setChecked(false);
                    s_twitter.setChecked(false);
                    s_whatsapp.setChecked(false);
                }
                break;
            case R.id.s_facebook:
                // When Facebook is disabled, the toggle is ignored and its pref is left unchanged.
                if (mActivity.facebookEnabled) {
                    if (s_facebook.isChecked()) {
                        streamToFacebook();
                    } else {
                        stopStreamToFacebook();
                    }
                    MyPreferences.setPref(mContext, "post_facebook", s_facebook.isChecked());
                }
                break;

            case R.id.s_twitter:
                if (s_twitter.isChecked()) {
                    streamToTwitter();
                } else {
                    stopStreamToTwitter();

                }
                MyPreferences.setPref(mContext, "post_twitter", s_twitter.isChecked());
                break;
            case R.id.s_whatsapp:
                if (s_whatsapp.isChecked()) {
                    streamToWhatsApp();
                } else {
                    stopStreamToWhatsApp();
                }
                MyPreferences.setPref(mContext, "post_whatsapp", s_whatsapp.isChecked());
                break;
            case R.id.s_instagram:
                if (s_instagram.isChecked()) {
                    streamToInstagram();
                } else {
                    stopStreamToInstagram();
                }
                MyPreferences.setPref(mContext, "post_instagram", s_instagram.isChecked());
                break;
            default:
                break;
        }

        // Re-derives the master switch after any change. The listener is detached around
        // setChecked so the s_all case does not run again and flip every network. Example: turning
        // Twitter off unchecks the master switch but leaves the other networks on.
        if ((!s_facebook.isChecked()  && mActivity.facebookEnabled)
                || !s_twitter.isChecked() || !s_instagram.isChecked() || !s_whatsapp.isChecked()) {
            s_all.setOnCheckedChangeListener(null);
            s_all.setChecked(false);
            s_all.setOnCheckedChangeListener(this);
        } else {
            s_all.setOnCheckedChangeListener(null);
            s_all.setChecked(true);
            s_all.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reset:
                callResetMapAPI();
                break;
            case R.id.btn_check_in:
                // Ask User if he wants to enable this account on Public Dashboard
                boolean isPubDashShareOn = MyPreferences.getBooleanPref(mActivity,"public_url_enabled");
                if ( isPubDashShareOn ){
                    openShareDialog(false);
                } else {
                    new AlertDialog.Builder(mActivity,R.style.AlertDialogTheme)
                            .setMessage(R.string.ask_enable_public_dashboard)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mActivity.callshareDashboardApi(true,new NewMainActivity.Command(){
                                        @Override public void execute(boolean result) { openShareDialog(false); }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openShareDialog(false);
                                }
                            }).show();
                }
                break;
            case R.id.btn_check_out:
                // Ask User if he wants us to disable this account on Public Dashboard
                boolean isPubDashSharedOn = MyPreferences.getBooleanPref(mActivity,"public_url_enabled");
                if ( isPubDashSharedOn ){
                    new AlertDialog.Builder(mActivity,R.style.AlertDialogTheme)
                            .setMessage(getString(R.string.ask_disable_public_dashboard))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mActivity.callshareDashboardApi(false, new NewMainActivity.Command(){
                                        @Override public void execute(boolean result) { openShareDialog(true);}
                                    });
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openShareDialog(true);
                                }
                            }).show();
                } else {
                    openShareDialog(true);
                }
        }
    }

    /**
     * The shared last step of check-in (false) and check-out (true). Confirming with all four
     * switches off only shows a toast and dismisses, leaving the check-in flag and whatAction
     * unchanged.
     */
    private void openShareDialog(final boolean isCheckingOut) {
        final AlertDialog.Builder shareDialog = new AlertDialog.Builder(mActivity,R.style.AlertDialogTheme)
                .setMessage(mActivity.getResources().getString(R.string.share_message))
                .setPositiveButton(mActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((!s_facebook.isChecked() && ! s_twitter.isChecked()
                                && !s_instagram.isChecked() && !s_whatsapp.isChecked())) {
                            Toast.makeText(mActivity, "Please switch on any social to start streaming",
                                    Toast
                                            .LENGTH_SHORT).show();
                        } else {
                            if (isCheckingOut) {
                                // Check-out clears the stored flag and resets the label only when
                                // currently checked in, but it always sets action 2 and shares.
                                if (MyPreferences.getBooleanPref(mActivity, "is_checked_in")) {
                                    btn_check_in.setText(mActivity.getResources().getString(R.string.check_in));
                                    MyPreferences.setPref(mActivity, "is_checked_in", false);
                                } 
                                whatAction = 2;
                            } else {
                                // Check-in while already checked in counts as an update (1).
                                // Otherwise the flag is set, the label becomes the update string,
                                // action 0 is chosen and the dashboard call marks the user active
                                // with an empty callback.
                                if (MyPreferences.getBooleanPref(mActivity, "is_checked_in")) {
                                    whatAction = 1;
                                } else {
                                    btn_check_in.setText(mActivity.getResources().getString(R.string.update));
                                    MyPreferences.setPref(mActivity, "is_checked_in", true);
                                    whatAction = 0;
                                    // Mark user activated only in case of Checkin
                                    mActivity.callshareDashboardApi(true,new NewMainActivity.Command(){
                                        @Override public void execute(boolean result) {}
                                    });
                                }
                            }
                            doSocialSharing();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(mActivity.getResources().getString(R.string.no), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining resets the label to the check_in string whatever the stored flag says.
                btn_check_in.setText(mActivity.getResources().getString(R.string.check_in));
                dialog.dismiss();
            }
        });
        shareDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The dialog is shown before the job starts and dismissed first thing in the UI function, so
     * it is hidden on both success and error.
     */
    public void callResetMapAPI() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Carries an exception from the background function to the UI function; a non-null value
        // selects the error toast over the response message.
        final AtomicReference<ResetMapApi.ResetMapApiException> exception = new AtomicReference<>();
        final VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    resetMapResponse = resetMapApi.resetMap(mActivity.guid);

                } catch (ResetMapApi.ResetMapApiException ex) {
                    exception.set(ex);
                    if (resetMapResponse != null) {
                        resetMapResponse = null;
                    }
                }
            }
        };

        // Job to run on the UI Thread.
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    handleError(exception.get());
                } else {
                    // Reached only when resetMap returned without throwing.
                    Toast.makeText(mActivity, resetMapResponse.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            private void handleError(ResetMapApi.ResetMapApiException e) {
                // Shows the exception message in a long toast on the application context.
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        MtThread mtThread = new MtThread();
        // From Honeycomb on, the job is handed to AsyncTask's thread pool executor through
        // executeOnExecutor; earlier versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mtThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,threadFunction,uiFunction);
        } else {
            mtThread.execute(threadFunction,uiFunction);
        }

    }
}
