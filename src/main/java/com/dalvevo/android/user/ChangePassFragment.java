/*
 * Changes the signed-in user's password and then logs in again with it. changePassword checks that
 * all three fields are filled and that the new and confirmed values match before it calls
 * NetworkManager.changePassword. On success it picks the quick-play or normal user's username,
 * logs in, stores the returned user as the normal user, clears the quick-play flag and calls
 * LoginKit.send. A failed change is shown in a dialog, while a failed re-login goes only to the
 * listener set with setOnChangeListener.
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
import com.dalvevo.android.user.userinfo.User2Activity;
import com.google.android.material.textfield.TextInputEditText;

public class ChangePassFragment extends CoreFragment {

    public static final String TAG = "ChangePassFragment";

    @Override
    protected User2Activity getOwnActivity() {
        return (User2Activity) getActivity();
    }
    @Override
    protected String getFragmentTitle() {
        return getString(R.string.str_change_password);
    }
    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Null until setOnChangeListener is called; this fragment only calls its failure method, with
     * the re-login error text.
     */
    private CallBack.RequestWith<String, String> mCallBack = null;
    private TextInputEditText mEditTextCurrentPass;
    private TextInputEditText mEditTextNewPass;
    private TextInputEditText mEditTextConfirmPass;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
        final View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        onApplyViews(view);
        onApplyEvent(view);
        return view;
    }

    private void onApplyViews(@NonNull View root) {
        View layoutCurrentPass = root.findViewById(R.id.layout_ed_current_password);
        // All three fields share the ed_password id, so each is looked up inside its own wrapper
        // layout; a lookup from root would return the same first match every time.
        mEditTextCurrentPass = layoutCurrentPass.findViewById(R.id.ed_password);
        View layoutNewPass = root.findViewById(R.id.layout_ed_new_password);
        mEditTextNewPass = layoutNewPass.findViewById(R.id.ed_password);
        // Only the new and confirm fields get hints here; the current-password field keeps the
        // layout's hint.
        mEditTextNewPass.setHint(R.string.str_new_pass);
        View layoutConfirmPass = root.findViewById(R.id.layout_ed_confirm_password);
        mEditTextConfirmPass = layoutConfirmPass.findViewById(R.id.ed_password);
        mEditTextConfirmPass.setHint(R.string.str_confirm_new_pass);
    }

    private void onApplyEvent(@NonNull View root) {
        root.findViewById(R.id.bt_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        final String currentPass = String.valueOf(mEditTextCurrentPass.getText());
        final String newPass = String.valueOf(mEditTextNewPass.getText());
        final String confirmPass = String.valueOf(mEditTextConfirmPass.getText());
        // Empty fields are reported before the match check, so a single empty confirm field shows
        // the required message, not the mismatch one.
        if(TextUtils.isEmpty(currentPass) || TextUtils.isEmpty(newPass) || TextUtils.isEmpty(confirmPass)) {
            getOwnActivity().showDialog(getString(R.string.str_require), null);
        } else {
            // The comparison is exact and case-sensitive: "abc" against "ABC" is rejected.
            if(!newPass.equals(confirmPass)) {
                getOwnActivity().showDialog(getString(R.string.str_confirm_pass_error), null);
            } else {
                getOwnActivity().showProgress(true);
                // The confirmed value is sent along with the new one even though the two are
                // already known to match.
                NetworkManager.self().changePassword(currentPass, newPass, confirmPass, new RequestCallBack<Object>() {
                    @Override
                    public void onSuccessful(Object result) {
                        String appId = ESdkProperties.self().getAppId();
                        ESDKUser user = ESdkProperties.self().getNormalUser();
                        boolean isQuickPlay = ESdkProperties.self().isQuickPlay();
                        String username = "";
                        // In quick play the quick-play user's name is used, otherwise the normal
                        // user's; a missing user leaves the name empty.
                        if(isQuickPlay) {
                            ESDKUser quickPlayUser = ESdkProperties.self().getQuickPlayUser();
                            username = quickPlayUser != null ? quickPlayUser.getUsername() : "";
                        } else {
                            username = user != null ? user.getUsername() : "";
                        }
                        // log in again with the new password
                        NetworkManager.self().login(appId, username, newPass, new RequestCallBack<ESDKUser>() {
                            @Override
                            public void onSuccessful(ESDKUser obj) {
                                try {
                                    getOwnActivity().showProgress(false);
                                    // The re-login result replaces the normal user and quick play
                                    // is switched off, so from here on the session counts as a
                                    // normal login.
                                    ESdkProperties.self().setNormalUser(obj);
                                    ESdkProperties.self().setQuickPlay(0);
                                    LoginKit.self().send();
                                    // The success dialog appears only after both the change and
                                    // the re-login succeed; the listener is not called on success.
                                    getOwnActivity().showDialog(getString(R.string.str_update_success), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String detail) {
                                try {
                                    getOwnActivity().showProgress(false);
                                    // The password has already changed at this point, but no
                                    // dialog is shown; the error detail goes only to the listener.
                                    if(mCallBack != null) {
                                        mCallBack.failure(detail);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String detail) {
                        // When the change itself fails, no re-login is tried and the server's
                        // detail is shown in a dialog.
                        getOwnActivity().showProgress(false);
                        getOwnActivity().showDialog(detail, null);
                    }
                });
            }
        }
    }

    public void setOnChangeListener(CallBack.RequestWith<String, String> listener) {
        mCallBack = listener;
    }
}
