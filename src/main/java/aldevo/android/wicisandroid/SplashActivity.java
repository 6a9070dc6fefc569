/*
 * Picks a splash background, may offer to turn on Thuraya mode when the connected Wi-Fi name looks
 * like a satellite hotspot, and then opens NewMainActivity. onCreate calls continueToMain itself
 * only when no prompt is shown; otherwise one of the dialog buttons calls it, so the main screen
 * is launched from one path. Enabling writes the Thuraya flag, clears the other satellite mode
 * prefs and posts mode events on the injected event bus.
 */
package aldevo.android.wicisandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.common.eventbus.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import aldevo.android.wicisandroid.config.SideKickOnEvent;
import aldevo.android.wicisandroid.config.ThurayaOnEvent;
import aldevo.android.wicisandroid.local.mobile.WifiDataProvider;
import aldevo.android.wicisandroid.util.EnsureDozeWhitelisted;

public class SplashActivity extends BaseActivity {

    @Inject EnsureDozeWhitelisted ensureDozeWhitelisted;

    @Inject EventBus eventBus;

    @Inject
    WifiDataProvider wifiDataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lite background is used only for the playStripped channel, and only while the STRPD
        // pref is set; that pref defaults to true. Any other channel gets the full splash.
        boolean isStripped = getString(R.string.CHANNEL).equals("playStripped");
        if (isStripped) {
                isStripped = getSharedPreferences("aldevo", 0).getBoolean("STRPD",true);
        }


        if (isStripped) {
            getWindow().setBackgroundDrawable
                    (getResources().getDrawable(R.drawable.splash_final_lite));
        } else {
            getWindow().setBackgroundDrawable
                    (getResources().getDrawable(R.drawable.splash_final));
        }

        boolean handlesContinue = showEnableThurayaIfWifiLooksLikeThuraya();

        if (!handlesContinue) {
            continueToMain();
        }
    }

    /**
     * Returns false when the flag has never been written; the Enable button is what sets it.
     */
    public boolean isThurayaActivated() {
        return AldevoApplication.getContext().getSharedPreferences
                ("THURAYA_MODE",MODE_PRIVATE).getBoolean("thuraya_activated",false);
    }

    // True if we are handling continuation and main activity launch
    private boolean showEnableThurayaIfWifiLooksLikeThuraya() {
        boolean shown = false;

        // The prompt is offered only when Thuraya mode is off and the SSID matches. Returning true
        // tells onCreate not to continue on its own.
        if (!isThurayaActivated() && looksLikeThuraya()) {
                View v = getLayoutInflater().inflate(R.layout.enable_thuraya_dialog, null);
                AlertDialog.Builder messageDialog = new AlertDialog.Builder(this)
                        .setView(v)
                        .setPositiveButton("Enable", new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sharedPreferences = AldevoApplication
                                        .getContext().getSharedPreferences("THURAYA_MODE",MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                                SharedPreferences.Editor defaultEditor = defaultSharedPreferences.edit();
                                editor.putBoolean("thuraya_activated", true);

                                // Turning Thuraya on also posts a SideKick-off event and clears
                                // the iridium, isatphone, globalstar and msat flags, so only
                                // Thuraya stays on. Both editors commit synchronously before
                                // navigating, so the main activity reads the new values.
                                eventBus.post(new ThurayaOnEvent(true));
                                eventBus.post(new SideKickOnEvent(false, "none"));

                                defaultEditor.putBoolean("iridium_mode",false);
                                defaultEditor.putBoolean("isatphone_mode",false);
                                defaultEditor.putBoolean("globalstar_mode",false);
                                defaultEditor.putBoolean("msat_mode",false);

                                editor.commit();
                                defaultEditor.commit();
                                continueToMain();
                            }
                        })
                        .setNegativeButton("No Thanks", new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                continueToMain();
                            }
                        });
                messageDialog.show();
                shown = true;
            }
        return shown;
    }


    private boolean looksLikeThuraya() {
        boolean looks = false;
        String ssid = wifiDataProvider.getSSID();

        if (ssid == null) {
            looks = false;
        } else {
            // Quotes around the SSID are stripped and the name is lowercased. The pattern is
            // anchored at both ends, so it needs "sat" followed only by digits. Example: "SAT12"
            // with quotes becomes sat12 and matches, and bare sat matches, but satellite and
            // mysat1 do not.
            ssid = ssid.toLowerCase().replace("\"","");
            Pattern pattern = Pattern.compile("^sat\\d*$");
            Matcher matcher = pattern.matcher(ssid);
            looks = matcher.find();
        }
        return looks;
    }

    private void continueToMain() {
        // Waits 1000 ms before starting NewMainActivity with a fade, then finishes the splash so
        // that Back from the main screen does not return to it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, NewMainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                finish();
                handler.removeCallbacks(this);
            }
        }, 1000);

    }
}
