/*
 * Password-recovery screen hosted by LoginActivity: the player enters an email, and
 * playerForgotPassword asks NetworkManager to send recovery information to it. The hotline from
 * the app config is shown and can be tapped to open the dialer. The other controls go back, close
 * the activity or hand navigation to LoginActivity.moveTo. Results reach the listener set with
 * setOnChangePassListener: success after the confirmation dialog's click handler fires, failure
 * directly.
 */
package com.dalvevo.android.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.internal.ui.base.CoreFragment;

public class ForgotPasswordFragment extends CoreFragment {
    @Override
    protected LoginActivity getOwnActivity() {
        // Assumes the host is LoginActivity; any other host makes this cast throw
        // ClassCastException.
        return (LoginActivity) super.getActivity();
    }
    @Override
    protected String getFragmentTitle() {
        return getString(R.string.str_forgot);
    }

    /**
     * Null until setOnChangePassListener is called; its successful method always receives null
     * here, since recovery returns no user.
     */
    private CallBack.RequestWith<ESDKUser, String> mCallBack = null;

    private EditText mEditTextEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
        final View view = inflater.inflate(R.layout.fragment_forgot, container, false);
        onApplyViews(view);
        onApplyEvents(view);
        return view;
    }

    private void onApplyViews(@NonNull View root) {
        this.mEditTextEmail = root.findViewById(R.id.ed_email);
        TextView tvHotline = root.findViewById(R.id.tv_hotline_value);
        ESDKConfig eConfig = ESdkProperties.self().getAppConfig();
        // Without an app config the hotline view keeps its layout text.
        if(eConfig != null) {
            tvHotline.setText(eConfig.getHotline());
        }
    }

    private void onApplyEvents(@NonNull View root) {
        root.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwnActivity().onBackPressed();
            }
        });
        root.findViewById(R.id.bt_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerForgotPassword();
            }
        });
        root.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOwnActivity().finish();
            }
        });
        root.findViewById(R.id.cv_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes 5, the same value Login100dFragment uses for its support card.
                getOwnActivity().moveTo(5);
            }
        });
        root.findViewById(R.id.tv_hotline_value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The config is read again at tap time rather than cached; with no config the tap
                // does nothing.
                ESDKConfig eConfig = ESdkProperties.self().getAppConfig();
                if(eConfig != null) {
                    // ACTION_DIAL only opens the dialer with the number from the tel: URI filled
                    // in; it places no call and needs no call permission.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + eConfig.getHotline()));
                    startActivity(intent);
                }
            }
        });
    }

    private void playerForgotPassword() {
        final String email = String.valueOf(mEditTextEmail.getText());
        // Only emptiness is checked locally; the email's format is left to the server.
        if(TextUtils.isEmpty(email)) {
            getOwnActivity().showDialog(getString(R.string.str_require), null);
        } else {
            getOwnActivity().showProgress(true);
            NetworkManager.self().forgotPassword(email, new RequestCallBack<Object>() {
                @Override
                public void onSuccessful(Object obj) {
                    getOwnActivity().showProgress(false);
                    getOwnActivity().showDialog(getString(R.string.str_recover_acc_info_is_sent), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mCallBack != null) {
                                mCallBack.successful(null);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String detail) {
                    // No dialog is shown on failure; showing the error is left to the listener,
                    // and without one the player sees only the progress indicator disappear.
                    getOwnActivity().showProgress(false);
                    if(mCallBack != null) {
                        mCallBack.failure(detail);
                    }
                }
            });
        }
    }

    public void setOnChangePassListener(CallBack.RequestWith<ESDKUser, String> listener) {
        mCallBack = listener;
    }
}
