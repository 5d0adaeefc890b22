/*
 * Hosts the sign-in screens in one container and passes the final result to the SDK-wide callback.
 * onCreate copies ESdk.mCallBack. The first onStart then reads the "open_type" extra and hands it
 * to moveTo. moveTo maps indexes 0 to 6 onto fragments that are built once, and swaps each into
 * layout_main with the swap pushed on the back stack. The login, 100d-login, register and
 * forgot-password fragments share mCallBackListener. A success from any of them reports the
 * exported user and finishes the activity; a failure shows a dialog and keeps the activity open.
 */
package com.dalvevo.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.dalvevo.android.ESDKCallBack;
import com.dalvevo.android.ESdk;
import com.dalvevo.android.R;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.ui.base.CoreActivity;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.facebook.FacebookSdk;

public class LoginActivity extends CoreActivity {
    private FragmentManager mFragmentManager;
    private LoginFragment mLoginFragment;
    private Login100dFragment mLogin100DFragment;
    private ForgotPasswordFragment mForgotPasswordFragment;
    private RegisterFragment mRegisterFragment;
    private QPUpdateInfoFragment mUpdateInfoFragment;
    private SupportFragment mSupportFragment;
    private PlayNowInfoFragment mPlayNowInfoFragment;
    /**
     * Set in onCreate from ESdk.mCallBack. If that is null, a success only finishes the activity
     * and reports nothing.
     */
    private ESDKCallBack mCallBack = null;
    private boolean mIsScreenShown = false;

    /**
     * Shared listener for every fragment that signs the user in. It reports only a non-null user,
     * but it finishes the activity even when the user or mCallBack is null.
     */
    private CallBack.RequestWith<ESDKUser, String> mCallBackListener = new CallBack.RequestWith<ESDKUser, String>() {
        @Override
        public void successful(ESDKUser esdkUser) {
            if (mCallBack != null && esdkUser != null){
                mCallBack.onSuccess(esdkUser.exportString());
            }
            finish();
        }

        @Override
        public void failure(String msg) {
            // The activity and its current fragment stay in place, so the user can retry after the
            // dialog.
            showDialog(msg, null);
        }
    };

    public LoginActivity() {
        // Taken once here and reused by replaceFragment and onBackPressed.
        mFragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.fullyInitialize();
        setContentView(R.layout.activity_login);
        mCallBack = ESdk.mCallBack;
        Log.d(LoginFragment.TAG, " onCreate: YOUR_APP_ID");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The intent's screen is shown on the first start only, so a return to the foreground
        // keeps the screen the user moved to.
        if (getIntent() != null && !mIsScreenShown) {
            mIsScreenShown = true;
            int selectedScreen = getIntent().getIntExtra("open_type", 0);
            // Index 5 is the support screen. showSupportScreen sets IS_HIDE_BACK to true, so that
            // screen opens without its back button. The flag is set on the same instance that
            // moveTo(5) then shows.
            if (selectedScreen == 5) {
                boolean isHideBack = getIntent().getBooleanExtra("IS_HIDE_BACK", false);
                getSupportFragment().setIsHideButtonBack(isHideBack);
            }
            moveTo(selectedScreen);
        }
    }

    /**
     * Each getter builds its fragment on first use and then returns that same instance. The
     * listener is therefore attached once, and later moveTo calls reuse the instance.
     */
    private LoginFragment getLoginFragment() {
        if (mLoginFragment == null) {
            mLoginFragment = new LoginFragment();
            mLoginFragment.setOnLoginListener(mCallBackListener);
        }
        return mLoginFragment;
    }

    private Login100dFragment getLogin100DFragment() {
        if (mLogin100DFragment == null) {
            mLogin100DFragment = new Login100dFragment();
            mLogin100DFragment.setOnLoginListener(mCallBackListener);
        }
        return mLogin100DFragment;
    }

    private RegisterFragment getRegisterFragment() {
        if (mRegisterFragment == null) {
            mRegisterFragment = new RegisterFragment();
            mRegisterFragment.setOnRegisterListener(mCallBackListener);
        }
        return mRegisterFragment;
    }

    private ForgotPasswordFragment getForgotPasswordFragment() {
        if (mForgotPasswordFragment == null) {
            mForgotPasswordFragment = new ForgotPasswordFragment();
            mForgotPasswordFragment.setOnChangePassListener(mCallBackListener);
        }
        return mForgotPasswordFragment;
    }

    /**
     * The update-info, support and play-now fragments get no listener, so they never call
     * mCallBackListener.
     */
    private QPUpdateInfoFragment getQPUpdateInfoFragment() {
        if (mUpdateInfoFragment == null) {
            mUpdateInfoFragment = new QPUpdateInfoFragment();
        }
        return mUpdateInfoFragment;
    }

    private SupportFragment getSupportFragment() {
        if (mSupportFragment == null) {
            mSupportFragment = new SupportFragment();
        }
        return mSupportFragment;
    }

    private PlayNowInfoFragment getPlayNowInfoFragment() {
        if (mPlayNowInfoFragment == null) {
            mPlayNowInfoFragment = new PlayNowInfoFragment();
        }
        return mPlayNowInfoFragment;
    }

    public void showSupportScreen() {
        // After a 100 ms delay it starts a new LoginActivity opened on index 5 with the back
        // button hidden, then finishes this one. The support screen thus replaces the whole login
        // back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ESdk.getContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("open_type", 5);
                intent.putExtra("IS_HIDE_BACK", true);
                startActivity(intent);
                finish();
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        // This never calls super, so Back only pops one fragment. The first screen is also on the
        // back stack, so Back on it finishes the activity instead of leaving layout_main empty.
        if (mFragmentManager != null) {
            if (mFragmentManager.getBackStackEntryCount() > 1) {
                mFragmentManager.popBackStack();
            } else {
                finish();
            }
        }
    }

    /**
     * Indexes match the open_type extra: 0 login, 1 100d login, 2 forgot password, 3 register, 4
     * update info, 5 support, 6 play-now info. Any other value, for example 9, leaves layout_main
     * unchanged, so a fresh activity shows no fragment.
     */
    public void moveTo(int index) {
        switch (index) {
            case 0:
                replaceFragment(getLoginFragment());
                break;
            case 1:
                replaceFragment(getLogin100DFragment());
                break;
            case 2:
                replaceFragment(getForgotPasswordFragment());
                break;
            case 3:
                replaceFragment(getRegisterFragment());
                break;
            case 4:
                replaceFragment(getQPUpdateInfoFragment());
                break;
            case 5:
                replaceFragment(getSupportFragment());
                break;
            case 6:
                replaceFragment(getPlayNowInfoFragment());
                break;
            default:
                // do nothing
        }
    }

    /**
     * Every swap is added to the back stack. After moveTo(0) then moveTo(1) the count is 2, and
     * Back pops to the login screen. replace removes the previous fragment from layout_main.
     */
    private void replaceFragment(CoreFragment fragment) {
        mFragmentManager
                .beginTransaction()
                .replace(R.id.layout_main, fragment, null)
                .addToBackStack(null)
                .commit();
    }
}
