/*
 * Runs the signup step that asks whether the user wants a personal logo. The radio group switches
 * the submit button's label between "select logo" and "submit", and that label decides what a tap
 * does: open the FishBun album picker for one image, or validate and pass the SignUp to getSignUp.
 * The picked image returns in onActivityResult, where the inherited path list and selectedLogoPath
 * are filled and the button goes back to submit.
 */
package aldevo.android.wicisandroid.lrf;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.define.Define;

import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.model.SignUp;

public class SignupStep6Fragment extends SignUpFragment implements View.OnClickListener {


    Button btn_submit;
    ImageView iv_back;
    RadioGroup rg_personal_logo;
    private SignUp signUp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // signUp stays null unless the "SIGNUP" argument was supplied, and setData writes into it.
        if (getArguments() != null && getArguments().containsKey("SIGNUP")) {
            signUp = getArguments().getParcelable("SIGNUP");

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_step_6_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rg_personal_logo = (RadioGroup) view.findViewById(R.id.rg_personal_logo);
        rg_personal_logo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_yes) {
                    btn_submit.setText(getString(R.string.select_logo));
                } else {
                    // Choosing anything other than yes drops an earlier pick, so an old logo
                    // cannot be submitted.
                    path.clear();
                    selectedLogoPath = null;
                    btn_submit.setText(getString(R.string.submit));
                }
            }
        });
        btn_submit = (Button) view.findViewById(R.id.btn_submit);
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
                // The button label doubles as the state: with the select-logo text a tap opens the
                // picker, and any other text submits.
                if (btn_submit.getText().toString().equals(getString(R.string.select_logo))) {

                    // Allows only one image and passes the current path list to the picker. The
                    // result comes back under Define.ALBUM_REQUEST_CODE.
                    FishBun.with(this)
                            .setPickerCount(1)
                            .setActionBarColor(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color
                                    .colorPrimaryDark))
                            .textOnImagesSelectionLimitReached(getString(R.string.val_max_logo_limit))
                            .textOnNothingSelected(getString(R.string.val_select_logo))
                            .setArrayPaths(path)
                            .startAlbum();

                } else {

                    if (isValidationOk()) {
                        if (rg_personal_logo.getCheckedRadioButtonId() == R.id.rb_yes) {
                            // The logo path is copied into SignUp only when yes is checked. A "no"
                            // answer goes through with no logo.
                            setData();
                        }
                        getSignUp(signUp);
                    }
                }
                break;
        }
    }

    private void setData() {
        if (selectedLogoPath != null) {
            signUp.setLogoPath(selectedLogoPath);
            System.out.println("signUp path <=> " + signUp.getLogoPath());
        }
    }

    /**
     * No checked button (id -1) shows a toast and fails. Yes without a picked logo shows a toast
     * and fails. No passes.
     */
    private boolean isValidationOk() {

        if (rg_personal_logo.getCheckedRadioButtonId() == -1) {
            commonMethods.showToast(mActivity, getString(R.string.val_personal_logo));
        } else if (rg_personal_logo.getCheckedRadioButtonId() == R.id.rb_yes) {
            if (selectedLogoPath != null) {
                return true;
            } else {
                commonMethods.showToast(mActivity, getString(R.string.val_select_logo));
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // album picker result
            case Define.ALBUM_REQUEST_CODE:
                if (resultCode == mActivity.RESULT_OK) {
                    // Only RESULT_OK is handled. Because the picker count is 1, the first path is
                    // the chosen logo.
                    path = data.getStringArrayListExtra(Define.INTENT_PATH);
                    selectedLogoPath = path.get(0);
                    commonMethods.showToast(mActivity, getString(R.string.logo_selected));
                    btn_submit.setText(getString(R.string.submit));
                }
                break;

        }
    }
}
