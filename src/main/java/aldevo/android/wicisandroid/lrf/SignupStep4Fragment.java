/*
 * Fourth sign-up step: asks a yes/no question about Ocens through a radio group, records the
 * answer in the SignUp parcel, and opens SignupStep6Fragment. Next is accepted only after one
 * radio button is checked.
 */
package aldevo.android.wicisandroid.lrf;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import aldevo.android.wicisandroid.BaseFragment;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.model.SignUp;

public class SignupStep4Fragment extends BaseFragment implements View.OnClickListener {

    ImageView iv_back;
    Button btn_next;
    RadioGroup rg_ocens;

    SignUp signUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the SignUp from step 3; a missing argument leaves signUp null, and onClick then
        // skips both the write and the bundle entry.
        if(getArguments() !=null && getArguments().containsKey("SIGNUP"))
            signUp = getArguments().getParcelable("SIGNUP");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_step_4_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rg_ocens = (RadioGroup) view.findViewById(R.id.rg_ocens);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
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
                if(isValidationOk()){
                    if(signUp != null)
                        signUp.setNeedToUseOcens(rg_ocens.getCheckedRadioButtonId() == R.id.rb_yes);
                    SignupStep6Fragment signupStep6Fragment = new SignupStep6Fragment();
                    Bundle bundle = new Bundle();
                    if(signUp != null)
                        bundle.putParcelable("SIGNUP", signUp);
                    // When signUp is null, step 6 still receives a bundle, just without the
                    // "SIGNUP" key.
                    signupStep6Fragment.setArguments(bundle);
                    FragmentManager signupFragmentManager = mActivity.getSupportFragmentManager();
                    FragmentTransaction signupFragmentTransaction = signupFragmentManager.beginTransaction();
                    // The next step is layered over this one with a named back-stack entry, so
                    // going back pops it and shows this radio choice again.
                    signupFragmentTransaction.add(R.id.fl_splash_container, signupStep6Fragment);
                    signupFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    signupFragmentTransaction.addToBackStack(signupStep6Fragment.getClass().getName());
                    signupFragmentTransaction.commit();
                }else {
                    commonMethods.showToast(mActivity, getString(R.string.val_ocens));
                }
                break;
        }
    }

    private boolean isValidationOk() {
            // RadioGroup reports -1 when no button is checked, so this returns true once either
            // answer is picked.
            if(rg_ocens.getCheckedRadioButtonId() != -1) {
                return true;
            }
        return false;
    }

}
