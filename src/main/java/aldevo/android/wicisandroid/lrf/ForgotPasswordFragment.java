/*
 * Shows a screen where the user enters a username to request a password reset. A submit click
 * validates the text, storing it in uName, then hands the web API call and a result handler to
 * MtThread while a non-cancelable progress dialog shows. The handler reads the response field or
 * the captured exception. On error it shows the exception message; otherwise it shows a message
 * and navigates back.
 */
package aldevo.android.wicisandroid.lrf;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import aldevo.android.wicisandroid.BaseFragment;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.model.SignUp;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.webapi.ForgotPasswordApi;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener {

    @Inject
    public ForgotPasswordApi forgotPasswordApi;
    SignUp signUp;
    String uName;
    EditText et_uname;
    Button btn_submit;
    ImageView iv_back;
    /**
     * Written by threadFunction and read by uiFunction, so it carries the API result between them;
     * it is cleared when the call fails.
     */
    SimpleResponse response;
    @Inject
    private RemotePortProvider remotePort;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forgot_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        et_uname = (EditText) view.findViewById(R.id.et_uname);
        btn_submit = (Button) view.findViewById(R.id.btn_submit);
        // The submit button and the back image both use this fragment's onClick, which dispatches
        // on the view id.
        btn_submit.setOnClickListener(this);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                mActivity.onBackPressed();
                break;
            case R.id.btn_submit:
                // Validation also stores the entered text in uName, which the API call reads.
                if (isValidationOk()) {
                    mActivity.hideKeyboard();
                    callForgotPasswordAPI(uName);

                }
                break;
        }
    }

    /**
     * Returns true only for text that commonMethods accepts and that has at least four characters.
     * For example, "abc" shows the length toast and returns false, while "abcd" passes. Each
     * failure shows exactly one toast.
     */
    private boolean isValidationOk() {
        boolean valid = false;
        uName = et_uname.getText().toString();
        if (!commonMethods.isValidString(uName)) {
            commonMethods.showToast(mActivity, getString(R.string.val_uname));
        } else if (uName.length() < 4) {
            commonMethods.showToast(mActivity, getString(R.string.val_uname_length));
        } else {
            valid = true;
        }
        return valid;
    }




    public void callForgotPasswordAPI(String username) {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user can't dismiss it; only uiFunction does.
        progressDialog.setCancelable(false);


        // The dialog is not shown on a finishing activity; uiFunction checks isShowing before
        // dismissing, which covers that case.
        if (mActivity != null && !mActivity.isFinishing()) {
            progressDialog.show();
        }

        // Carries a failure from threadFunction to uiFunction; a non-null value selects the error
        // branch.
        final AtomicReference<ForgotPasswordApi.ForgotPasswordApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    // Sends the uName field that was set during validation.
                    response = forgotPasswordApi.forgotPassword(uName);
                } catch (ForgotPasswordApi.ForgotPasswordApiException ex) {
                    exception.set(ex);
                    // Clears any response left from an earlier request, so the field holds no old
                    // result after a failure.
                    if (response != null) {
                        response = null;
                    }
                }
        }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // On error, a long toast shows the exception message and the screen stays open. On
                // success, the server message is shown when it is non-empty, otherwise the
                // forgot_success string, and then the screen goes back.
                if (exception.get() != null) {
                    handleError(exception.get());
                } else {
                    if (response != null && response.getMessage() != null
                            && response.getMessage().length()>0) {
                        commonMethods.showToast(mActivity, response.getMessage());
                    } else {
                        commonMethods.showToast(mActivity, mActivity.getString(R.string.forgot_success));
                    }
                    mActivity.onBackPressed();

                }

            }

            private void handleError(ForgotPasswordApi.ForgotPasswordApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // uiFunction reads what threadFunction stored, so it must run after threadFunction
        // finishes.
        new MtThread().execute(threadFunction, uiFunction);
    }

}
