/*
 * Shows the signed-in player's username, phone and email, loads them from the server when the view
 * is created, and lets the player submit new email and phone values. onCreateView binds the
 * fields, wires the click handlers, then starts an asynchronous fetch whose success fills the
 * fields through updateEditTexts. Saving goes through updatePlayerInfo, which drives the hosting
 * User2Activity's progress indicator and dialogs. The listener set with setOnChangeListener hears
 * only of a successful save, through the click handler passed with the success dialog.
 */
package com.dalvevo.android.user;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.dalvevo.android.user.userinfo.User2Activity;
import com.dalvevo.android.utils.LoggerUtil;
import com.google.android.material.textfield.TextInputEditText;

public class AccountFragment extends CoreFragment {

    public static final String TAG = "AccountFragment";

    @Override
    protected User2Activity getOwnActivity() {
        return (User2Activity) getActivity();
    }
    @Override
    protected String getFragmentTitle() {
        return getString(R.string.str_account);
    }
    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Stays null until setOnChangeListener is called; only its successful method is used here,
     * with the update-success message as the argument.
     */
    private CallBack.RequestWith<String, String> mCallBack = null;

    private TextInputEditText mEditTextPhone;
    private TextInputEditText mEditTextEmail;
    private TextInputEditText mEditTextUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
        final View view = inflater.inflate(R.layout.fragment_account_info, container, false);
        onApplyViews(view);
        onApplyEvents(view);
        // Runs after onApplyViews because the fetch callback writes into the fields bound there.
        onSyncData();
        return view;
    }

    private void onApplyViews(@NonNull View root) {
        this.mEditTextPhone = root.findViewById(R.id.ed_phone);
        this.mEditTextEmail = root.findViewById(R.id.ed_email);
        this.mEditTextUserName = root.findViewById(R.id.ed_username);
        // the username is read-only; tapping it copies it instead
        mEditTextUserName.setFocusable(false);
        mEditTextUserName.setFocusableInTouchMode(false);
        View layoutEdEmail = root.findViewById(R.id.layout_ed_email);
        // The email row is hidden only when both quick-play checks are true; if either is false it
        // stays visible.
        if(ESdkProperties.self().isQuickPlay() && ESdkProperties.self().isNotUpdateQuickPlay()) {
            layoutEdEmail.setVisibility(View.GONE);
        }
    }

    private void onApplyEvents(@NonNull View root) {
        root.findViewById(R.id.bt_update_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlayerInfo();
            }
        });
        mEditTextUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // String.valueOf turns the field's Editable into the plain text that is placed on
                // the clipboard under the copied-text label.
                ClipData clip = ClipData.newPlainText(getString(R.string.str_label_copied_text), String.valueOf(mEditTextUserName.getText()));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(requireContext(), R.string.str_copied_username_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onSyncData() {
        NetworkManager.self().getUserInfo(new RequestCallBack<ESDKUser>() {
            @Override
            public void onSuccessful(ESDKUser obj) {
                String username = obj.getUsername();
                String phone = obj.getPhone();
                String email = obj.getEmail();
                // An empty email, or one equal to the str_undefined text in any letter case,
                // becomes an empty string, so the field stays blank and, in updateEditTexts, stays
                // editable.
                email = TextUtils.isEmpty(email) || email.equalsIgnoreCase(getString(R.string.str_undefined)) ? "" : email;
                phone = TextUtils.isEmpty(phone) ? "" : phone;
                username = TextUtils.isEmpty(username) ? "" : username;
                // All three values are non-null here, which meets the @NonNull parameters of
                // updateEditTexts.
                updateEditTexts(email, phone, username);
            }

            @Override
            public void onFailure(String detail) {
                // On failure the error is only logged; the fields keep whatever the layout
                // inflated them with.
                LoggerUtil.e(detail);
            }
        });
    }

    private void updateEditTexts(@NonNull String email, @NonNull String phone, @NonNull String username) {
        mEditTextEmail.setText(email);
        // an email that is already set can no longer be edited
        if(!TextUtils.isEmpty(email)) {
            // Both the enabled state and focusability are turned off; an empty email leaves the
            // field as it was.
            mEditTextEmail.setEnabled(false);
            mEditTextEmail.setFocusable(false);
        }
        mEditTextPhone.setText(phone);
        mEditTextUserName.setText(username);
    }

    private void updatePlayerInfo() {
        final String email = String.valueOf(mEditTextEmail.getText());
        final String phone = String.valueOf(mEditTextPhone.getText());
        // Both email and phone must be non-empty before anything is sent; the username is never
        // submitted.
        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(phone)) {
            getOwnActivity().showDialog(getString(R.string.str_require), null);
        } else {
            // The progress indicator shown here is hidden again in both callbacks.
            getOwnActivity().showProgress(true);
            NetworkManager.self().updatePlayerInfo(email, phone, new RequestCallBack<Object>() {
                @Override
                public void onSuccessful(Object obj) {
                    // The response may arrive after the fragment has left its activity, when
                    // getActivity returns null or getString throws; the catch prints the exception
                    // and drops it.
                    try {
                        getOwnActivity().showProgress(false);
                        getOwnActivity().showDialog(getString(R.string.str_update_success), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(mCallBack != null) {
                                    mCallBack.successful(getString(R.string.str_update_success));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String detail) {
                    try {
                        getOwnActivity().showProgress(false);
                        // The server's detail text is shown as it arrives, and the listener is not
                        // told of the failure.
                        getOwnActivity().showDialog(detail, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void setOnChangeListener(CallBack.RequestWith<String, String> listener) {
        mCallBack = listener;
    }
}
