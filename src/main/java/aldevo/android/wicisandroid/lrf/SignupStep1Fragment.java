/*
 * Shows the first sign-up form and gathers first name, last name, user name, email and password
 * with confirmation. It checks them in a fixed order and then writes them into a SignUp taken from
 * the "SIGNUP" argument, or a new one. With the "IES" argument true it starts the server chain
 * from SignUpFragment at once. Otherwise it stacks SignupStep2Fragment on top and passes the
 * SignUp on under the same key.
 */
package aldevo.android.wicisandroid.lrf;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.model.SignUp;

/**
 * Extends SignUpFragment only so express setup can call getSignUp from this screen.
 */
public class SignupStep1Fragment extends SignUpFragment implements View.OnClickListener {

    ImageView iv_back;
    EditText et_fname,et_lname,et_uname,et_email,et_password,et_verify_password;
    Button btn_next;
    String   fName,lName,uName,email,password,verifyPassword;
    /**
     * Comes from the "IES" argument and stays false when that key or the whole bundle is missing.
     */
    boolean isExpressSetup = false;
    private SignUp signUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments signUp stays null until setData creates one.
        if(bundle != null) {
            if (bundle.containsKey("SIGNUP")) {
                signUp = bundle.getParcelable("SIGNUP");
            } else {
                signUp = new SignUp();
            }
            if(bundle.containsKey("IES")) isExpressSetup =  bundle.getBoolean("IES",  false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_step_1_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        et_fname=(EditText)view.findViewById(R.id.et_fname);
        et_lname=(EditText)view.findViewById(R.id.et_lname);
        et_uname=(EditText)view.findViewById(R.id.et_uname);
        et_email=(EditText)view.findViewById(R.id.et_email);
        et_password=(EditText)view.findViewById(R.id.et_password);
        et_verify_password=(EditText)view.findViewById(R.id.et_verify_password);
        btn_next=(Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        iv_back=(ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        // Refills the names and email from an earlier SignUp; the password fields always start
        // empty.
        if(signUp !=null) {
            et_fname.setText(signUp.getFname());
            et_lname.setText(signUp.getLname());
            et_uname.setText(signUp.getUname());
            et_email.setText(signUp.getEmail());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                mActivity.onBackPressed();
                break;


            case R.id.btn_next:

                if(isValidationOk()) {
                    setData();
                    // Express setup skips the later steps and submits straight from this screen.
                    if(isExpressSetup) doExpressSetup();
                    else {
                        SignupStep2Fragment signupStep2Fragment = new SignupStep2Fragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("SIGNUP",signUp);
                        signupStep2Fragment.setArguments(bundle);
                        FragmentManager signupFragmentManager = mActivity.getSupportFragmentManager();
                        FragmentTransaction signupFragmentTransaction = signupFragmentManager.beginTransaction();
                        // Adds step 2 on top instead of replacing this screen, and the back-stack
                        // entry lets Back return here with the fields intact.
                        signupFragmentTransaction.add(R.id.fl_splash_container, signupStep2Fragment);
                        signupFragmentTransaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
                        signupFragmentTransaction.addToBackStack(signupStep2Fragment.getClass().getName());
                        signupFragmentTransaction.commit();
                    }
                }

                break;

        }
    }

    private void doExpressSetup() {
            getSignUp(signUp);
    }

    /**
     * Uses the given view's window token, so the view must be attached for the keyboard to close.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fills in the SignUp passed through the arguments (a new one without), so the social type and
     * id of a social log-in go on with these fields and the express flag.
     */
    private void setData(){
        if (signUp == null) signUp = new SignUp();
        signUp.setExpressSetup(isExpressSetup);
        signUp.setFname(fName);
        signUp.setLname(lName);
        signUp.setUname(uName);
        signUp.setEmail(email);
        signUp.setPassword(password);

    }

    /**
     * Validate all fields
     * @return true, if all fields are valid, else false
     */

    private boolean isValidationOk() {
         // Fields are read again on every check, and setData later uses these trimmed values.
         fName = et_fname.getText().toString().trim();
         lName = et_lname.getText().toString().trim();
         uName = et_uname.getText().toString().trim();
         email = et_email.getText().toString().trim();
         password = et_password.getText().toString().trim();
         // Unlike password, this value is not trimmed; e.g. "abcdefgh " typed in both gives
         // "abcdefgh" against "abcdefgh " and fails the match check.
         verifyPassword = et_verify_password.getText().toString();

        // Checks run in order and stop at the first failure, so only one toast shows, and only the
        // first problem is reported.
        if (!commonMethods.isValidString(fName)) {
            commonMethods.showToast(mActivity, getString(R.string.val_fname));
        }
        else if (!commonMethods.isValidString(lName)) {
            commonMethods.showToast(mActivity, getString(R.string.val_lname));
        }
        else if (!commonMethods.isValidString(uName)) {
            commonMethods.showToast(mActivity, getString(R.string.val_uname));
        }
        else if(uName.length() < 4){
            commonMethods.showToast(mActivity, getString(R.string.val_uname_length));
        }
        else if(!isLowerCaseAlphanumeric(uName)){
            commonMethods.showToast(mActivity, "User names must be all lowercase with no spaces");
        }
        else if (!commonMethods.isValidString(email)) {
            commonMethods.showToast(mActivity, getString(R.string.val_email));
        }
        else if (!commonMethods.isValidEmail(email)) {
            commonMethods.showToast(mActivity, getString(R.string.val_valid_email));
        }
        else if (!commonMethods.isValidString(password)) {
            commonMethods.showToast(mActivity, getString(R.string.val_password));
        }
        else if(password.length() < 8) {
            commonMethods.showToast(mActivity, getString(R.string.val_password_length));
        }
        else if (!commonMethods.isValidString(verifyPassword)) {
            commonMethods.showToast(mActivity, getString(R.string.val_verify_password));
        }
        else if (!password.equals(verifyPassword)) {
            commonMethods.showToast(mActivity, getString(R.string.val_match_passwords));
        }
        else
        {
            return true;
        }

        return false;
    }
    /**
     * Character.isLowerCase accepts any Unicode lowercase letter, so "josé9" passes while "Jose",
     * "jo se" and "jo_se" fail; an empty string returns true.
     */
    public static boolean isLowerCaseAlphanumeric(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isLowerCase(c) && !Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

}
