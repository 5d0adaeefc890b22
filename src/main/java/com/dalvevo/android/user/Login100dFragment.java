/*
 * Username-and-password login screen hosted by LoginActivity. A login tap passes through the
 * inherited isEnoughTime check, then login validates both fields and calls NetworkManager.login
 * with the configured app id. On success the returned user becomes the normal user, the quick-play
 * flag is cleared and LoginKit.send runs before the listener set with setOnLoginListener gets the
 * user; on failure the listener gets the error text. The other controls close the screen, go back
 * or hand navigation to LoginActivity.moveTo.
 */
package com.dalvevo.android.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.LoginKit;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.dalvevo.android.internal.ui.xwidgets.XEditText;

public class Login100dFragment extends CoreFragment {

    @Override
    protected LoginActivity getOwnActivity() {
        // Assumes the host is LoginActivity; any other host makes this cast throw
        // ClassCastException.
        return (LoginActivity) getActivity();
    }
    @Override
    protected String getFragmentTitle() {
        return getString(R.string.str_login_by_phoeniz);
    }

    /**
     * Null until setOnLoginListener is called; without a listener a successful login is still
     * stored, but nothing else reacts to it.
     */
    private CallBack.RequestWith<ESDKUser, String> mCallBack = null;
    public static final String TAG = "Login100dFragment";

    private XEditText mEditTextUserName;
    private XEditText mEditTextPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
        final View view = inflater.inflate(R.layout.fragment_login_100d, container, false);
        onApplyViews(view);
        onApplyEvent(view);
        return view;
    }

    private void onApplyViews(@NonNull View root) {
        this.mEditTextUserName = root.findViewById(R.id.ed_username);
        this.mEditTextPassword = root.findViewById(R.id.ed_password);
    }

    private void onApplyEvent(@NonNull View root) {
        root.findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only starts a login when the inherited isEnoughTime() returns true;
                // otherwise it is ignored.
                if(isEnoughTime()) {
                    login();
                }
            }
        });
        root.findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The register and forgot links pass 3 and 2 to moveTo; the support card below
                // passes 5, as ForgotPasswordFragment does.
                getOwnActivity().moveTo(3);
            }
        });
        root.findViewById(R.id.tv_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwnActivity().moveTo(2);
            }
        });
        root.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwnActivity().finish();
            }
        });
        root.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwnActivity().onBackPressed();
            }
        });
        root.findViewById(R.id.cv_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwnActivity().moveTo(5);
            }
        });
    }

    private void login() {
        // The app id is read from ESdkProperties at each attempt and is not stored in the
        // fragment.
        final String appId = ESdkProperties.self().getAppId();
        final String username = String.valueOf(mEditTextUserName.getText());
        final String password = String.valueOf(mEditTextPassword.getText());
        if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            getOwnActivity().showDialog(getString(R.string.str_require), null);
        } else {
            getOwnActivity().showProgress(true);
            NetworkManager.self().login(appId, username, password, new RequestCallBack<ESDKUser>() {
                @Override
                public void onSuccessful(ESDKUser user) {
                    // The response may arrive after the fragment has left its activity; any
                    // exception from the calls below is printed and dropped.
                    try {
                        getOwnActivity().showProgress(false);
                        // The user is stored, quick play is cleared and LoginKit.send is called
                        // before the listener runs, so the listener sees the updated login state.
                        ESdkProperties.self().setNormalUser(user);
                        ESdkProperties.self().setQuickPlay(0);
                        LoginKit.self().send();
                        if(mCallBack != null) {
                            mCallBack.successful(user);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String detail) {
                    try {
                        getOwnActivity().showProgress(false);
                        // No dialog is shown on failure; showing the error detail is left to the
                        // listener.
                        if(mCallBack != null) {
                            mCallBack.failure(detail);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void setOnLoginListener(CallBack.RequestWith<ESDKUser, String> listener) {
        mCallBack = listener;
    }
}
