/*
 * Runs the server side of account sign-up as a chain of background requests, each followed by a UI
 * step that starts the next request only if the current one succeeded. getSignUp comes first. When
 * the SignUp has a non-empty social type and is not express setup, setAuthTokenAPI runs next;
 * otherwise the chain goes straight to setDashboard. After the dashboard is set,
 * callWeatherTokenAPI may run, and the chain ends in goAhead. Every step reuses the progressDialog
 * field and keeps its server reply in a field. A failure at any step shows the exception message
 * as a toast and stops the chain there.
 */
package aldevo.android.wicisandroid.lrf;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import aldevo.android.wicisandroid.BaseFragment;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.WelcomeFragment;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.model.ConfigureDashboard;
import aldevo.android.wicisandroid.model.SignUp;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.ConfigureDashboardResponse;
import aldevo.android.wicisandroid.response.SetAuthTokenResponse;
import aldevo.android.wicisandroid.response.SignUpResponse;
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.response.WearablesResponse;
import aldevo.android.wicisandroid.response.WidgetsResponse;
import aldevo.android.wicisandroid.webapi.ConfigureDashboardApi;
import aldevo.android.wicisandroid.webapi.LoginApi;
import aldevo.android.wicisandroid.webapi.SetAuthTokenApi;
import aldevo.android.wicisandroid.webapi.SignUpApi;
import aldevo.android.wicisandroid.webapi.WearablesApi;
import aldevo.android.wicisandroid.webapi.WeatherTokenApi;
import aldevo.android.wicisandroid.webapi.WidgetsApi;

/**
 * Base for the sign-up step screens, which reuse its request chain through getSignUp.
 */
public class SignUpFragment extends BaseFragment {
    @Inject
    SignUpApi signUpApi;

    /**
     * Never called here directly; it is handed to signUpApi.getSignUp along with the user's
     * fields.
     */
    @Inject
    LoginApi loginApi;
    @Inject
    ConfigureDashboardApi configureDashboardApi;

    @Inject
    private WidgetsApi widgetsApi;

    @Inject
    WearablesApi wearablesApi;

    @Inject
    SetAuthTokenApi setAuthTokenApi;

    @Inject
    RemotePortProvider remotePort;

    @Inject
    WeatherTokenApi weatherTokenApi;
    String selectedLogoPath=null;
    /**
     * Shared by all steps: each step replaces it with a new dialog, and its UI function dismisses
     * whatever the field holds then. The next dialog is only created after the previous one is
     * dismissed, so the field always refers to the one showing.
     */
    ProgressDialog progressDialog;
    /**
     * Set by getSignUp's request and read for logging in setDashboard's success branch, which the
     * shown flow reaches only after getSignUp succeeded.
     */
    SignUpResponse signUpResponse;

    private WidgetsResponse widgetsResponse;
    WearablesResponse wearablesResponse;
    private List<WidgetsResponse.Widgets> widgetsList;

    SetAuthTokenResponse setAuthTokenResponse;
    ConfigureDashboardResponse configureDashboardResponse;
    WearablesResponse.Devices androidDevice;
    List<WearablesResponse.Devices> devicesList;
    SimpleResponse weatherResponse;
    ArrayList<String> path = new ArrayList<>();
    /**
     * The fixed widget set that express setup registers for the phone, copied into a new list each
     * time setDashboard runs.
     */
    ArrayList<String> expressWidgets = new ArrayList<>(Arrays.asList("GPS_WIDGET", "SPEED_WIDGET", "BEARING_WIDGET"
            ,"ALTITUDE_WIDGET","ACCELEROMETER_WIDGET"));


    /**
     * Builds the dashboard request and sends it as the last server step of sign-up. Express setup
     * ignores the SignUp's devices and registers one device with id "android" and the five
     * expressWidgets names. Otherwise each SignUp device becomes one entry holding its supported
     * widget names, and the "android" device also the widgets chosen in step 3. An empty device list sends no devices.
     */
    private void setDashboard(final SignUp signUp) {

        final ConfigureDashboard configureDashboard = new ConfigureDashboard();
        //configure the devices
        List<ConfigureDashboard.Devices> devicesList = new ArrayList<>();
        if(signUp.isExpressSetup()) {
            ConfigureDashboard.Devices devices = new ConfigureDashboard.Devices();
            devices.setDeviceId("android");
            List<String> widgets = new ArrayList<>();
            for (int j = 0; j < expressWidgets.size(); j++) {
                widgets.add(expressWidgets.get(j));
            }
            devices.setWidgetNames(widgets);
            devicesList.add(devices);
        }else {
            for (int i = 0; i < signUp.getDevicesList().size(); i++) {
                ConfigureDashboard.Devices devices = new ConfigureDashboard.Devices();
                devices.setDeviceId(signUp.getDevicesList().get(i).getDeviceId());
                List<String> widgets = new ArrayList<>();
                // Widget names are copied in the device's supported order; e.g. supported [A, B]
                // plus step-3 widgets [C] on the "android" device gives [A, B, C].
                for (int j = 0; j < signUp.getDevicesList().get(i).getSupportedWidgets().size(); j++) {
                    widgets.add(signUp.getDevicesList().get(i).getSupportedWidgets().get(j).getName());
                }
                // The widgets chosen in step 3 belong to no device; the phone's own device shows them.
                if (signUp.getWidgetsList() != null && "android".equalsIgnoreCase(signUp.getDevicesList().get(i).getDeviceName())) {
                    for (WidgetsResponse.Widgets widget : signUp.getWidgetsList()) {
                        widgets.add(widget.getName());
                    }
                }
                devices.setWidgetNames(widgets);
                devicesList.add(devices);
            }
        }
        // The activity's guid ties the dashboard request to the account created by getSignUp.
        configureDashboard.setGuid(mActivity.guid);
        configureDashboard.setDevices(devicesList);

        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot leave the screen while the request is in flight and
        // the UI step still runs against it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The background function can only write to final captured locals, so a holder passes its
        // exception to the UI function; a null value there means success.
        final AtomicReference<ConfigureDashboardApi.ConfigureDashboardApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    configureDashboardResponse=configureDashboardApi.setDashboard(configureDashboard);
                } catch (ConfigureDashboardApi.ConfigureDashboardApiException ex) {
                    exception.set(ex);
                    // Clears any reply left from an earlier call so a failed request never leaves
                    // an old response in the field.
                    if (configureDashboardResponse != null)
                        configureDashboardResponse = null;
                }
            }
        };
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    // The chain stops here; the user stays on the current screen and can submit
                    // again.
                    handleError(exception.get());
                }
                else {
                    System.out.println("SIGNUP::>> signUpResponse.getMessage() = "+ signUpResponse.getMessage());
                           commonMethods.showToast(mActivity,mActivity.getString(R.string.signup_success));
                        // The weather token is fetched only when the activity is not stripped and
                        // the setup is express or uses Ocens; e.g. a non-express sign-up without
                        // Ocens goes straight to the welcome screen.
                        if(!mActivity.isStripped && (signUp.isExpressSetup() || signUp.isNeedToUseOcens())) {
                            callWeatherTokenAPI(signUp);
                        }else{
                            goAhead();
                        }

                }
            }

            private void handleError(ConfigureDashboardApi.ConfigureDashboardApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        // Runs the request and then the UI continuation, which reads the exception and response
        // that the request left.
        new MtThread().execute(threadFunction, uiFunction);

    }
    /**
     * First step of the chain, called by a step screen once its form is complete.
     */
    public void getSignUp(final SignUp signUp) {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final AtomicReference<SignUpApi.SignUpApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    // Sends the activity token and the user's entered fields; the password arrives
                    // already trimmed from step 1.
                    signUpResponse = signUpApi.getSignUp(loginApi,mActivity.token,signUp.getUname(),signUp.getFname(),signUp.getLname(),signUp.getEmail(),signUp.getPassword());
                } catch (SignUpApi.SignUpApiException ex) {
                    exception.set(ex);
                    if (signUpResponse != null)
                        signUpResponse = null;
                }
            }

        };
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    handleError(exception.get());
                }
                else {
                    String socialType = signUp.getSocialType();
                    // A null or empty social type, or any express setup, skips the auth-token
                    // step.
                    if(socialType == null || socialType.length() == 0 || signUp.isExpressSetup()) setDashboard(signUp);
                    else
                        setAuthTokenAPI(signUp);
                }
            }

            private void handleError(SignUpApi.SignUpApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        new MtThread().execute(threadFunction, uiFunction);

    }

    /**
     * Registers the social login's access token with the server before the dashboard is
     * configured.
     */
    public void setAuthTokenAPI(final SignUp signUp) {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final AtomicReference<SetAuthTokenApi.SetAuthTokenApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    // A null SignUp sends no request and leaves the reply null, which the UI step
                    // treats as success.
                    if(signUp == null) setAuthTokenResponse = null;
                    else {
                        AccessToken accessToken = signUp.getSocialAccessToken();
                        // With no access token an empty string is sent, so the request is still
                        // made.
                        setAuthTokenResponse = setAuthTokenApi.setAuthToken(signUp.getSocialType(), accessToken == null? "" :accessToken.getToken(), signUp.getSocialId());
                    }
                } catch (SetAuthTokenApi.SetAuthTokenApiException ex) {
                    exception.set(ex);
                    if (setAuthTokenResponse != null)
                        setAuthTokenResponse = null;
                }
            }

        };
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    handleError(exception.get());
                }
                else {
                    setDashboard(signUp);
                }
            }

            private void handleError(SetAuthTokenApi.SetAuthTokenApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        new MtThread().execute(threadFunction, uiFunction);

    }



    private void callWeatherTokenAPI(final SignUp signUp) {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final AtomicReference<WeatherTokenApi.WeatherTokenApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    // The token is requested by user name only.
                    weatherResponse = weatherTokenApi.weatherToken(signUp.getUname());
                } catch (WeatherTokenApi.WeatherTokenApiException ex) {
                    exception.set(ex);
                    if (weatherResponse != null)
                        weatherResponse = null;
                }
            }

        };
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    handleError(exception.get());
                }
                else {
                    // The weather reply is not inspected; any call that does not throw moves on to
                    // the welcome screen.
                    goAhead();
                }
            }

            private void handleError(WeatherTokenApi.WeatherTokenApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        new MtThread().execute(threadFunction, uiFunction);

    }

    private void goAhead() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        // Pops every back-stack entry, including the sign-up steps added with addToBackStack, so
        // Back from the welcome screen cannot return to the form.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
        // Replaces whatever is left in the container with WelcomeFragment, fading between them.
        fragmentTransaction
                .replace(R.id.fl_splash_container,
                        new WelcomeFragment(),
                        WelcomeFragment.class.getName()).commit();
    }
}
