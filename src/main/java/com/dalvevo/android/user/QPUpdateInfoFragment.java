/*
 * Lets a quick-play player protect the account by submitting an email and a new password.
 * onCreateView binds the three inputs and the hotline text, then wires the buttons. The update
 * button runs updateInfoQuickPlayPlayer, which validates locally, shows progress and sends the
 * request through NetworkManager. Both callbacks hide the progress and show a dialog, and after a
 * success, dismissing that dialog finishes the activity.
 */
package com.dalvevo.android.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.google.android.material.textfield.TextInputEditText;

public class QPUpdateInfoFragment extends CoreFragment {
	public static final String TAG = "QPUpdateInfoFragment";
	
	private TextInputEditText mEditTextEmail, mEditTextPass, mEditTextConfirmPass;
	
	@Override
	protected LoginActivity getOwnActivity() { return (LoginActivity) getActivity(); }
	
	@Override
	public String toString() { return TAG; }
	
	@Override
	protected String getFragmentTitle() {
		return getString(R.string.str_protect_account);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_update_info, container, false);
		
		onApplyViews(fragment);
		onApplyEvents(fragment);
		
		return fragment;
	}
	
	private void onApplyViews(View fragment) {
		mEditTextEmail = fragment.findViewById(R.id.ed_email);
		
		View passLayout = fragment.findViewById(R.id.layout_ed_password);
		// Both password inputs use the id ed_password inside different layouts, so each is looked
		// up through its own parent layout rather than the fragment root.
		mEditTextPass = passLayout.findViewById(R.id.ed_password);
		
		View passConfirmLayout = fragment.findViewById(R.id.layout_ed_confirm_password);
		mEditTextConfirmPass = passConfirmLayout.findViewById(R.id.ed_password);
		// The second input reuses the password layout, so only its hint marks it as the
		// confirmation.
		mEditTextConfirmPass.setHint(R.string.str_confirm_new_pass);
		
		TextView textViewHotline = fragment.findViewById(R.id.tv_hotline_value);
		
		ESDKConfig appConfig = ESdkProperties.self().getAppConfig();
		
		// Without an app config the hotline text keeps its layout value, and tapping it does
		// nothing.
		if(appConfig != null)
			textViewHotline.setText(appConfig.getHotline());
	}
	
	private void onApplyEvents(View fragment) {
		
		fragment.findViewById(R.id.bt_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateInfoQuickPlayPlayer();
			}
		});
		
		fragment.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getOwnActivity().finish();
			}
		});
		
		fragment.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getOwnActivity().onBackPressed();
			}
		});
		
		fragment.findViewById(R.id.tv_hotline_value).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				ESDKConfig appConfig = ESdkProperties.self().getAppConfig();
				
				if(appConfig != null) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + appConfig.getHotline()));
					startActivity(callIntent);
				}
			}
		});
	}
	
	private void updateInfoQuickPlayPlayer() {
		String pass = String.valueOf(mEditTextPass.getText());
		String confirmPass = String.valueOf(mEditTextConfirmPass.getText());
		String email = String.valueOf(mEditTextEmail.getText());
		
		// All three fields are required; if one is missing, the str_require dialog is shown and
		// nothing is sent.
		if(TextUtils.isEmpty(pass) || TextUtils.isEmpty(confirmPass) || TextUtils.isEmpty(email)) {
			getOwnActivity().showDialog(getString(R.string.str_require), null);
		} else {
			
			// The comparison is exact and case-sensitive, so "Abc" against "abc" is rejected with
			// the confirm error.
			if(!pass.equals(confirmPass)) {
				getOwnActivity().showDialog(getString(R.string.str_confirm_pass_error), null);
				return;
			}
			
			// Progress is shown only once validation passes, and each callback turns it off again.
			getOwnActivity().showProgress(true);
			
			NetworkManager.self().quickPlayUpdate(email, pass, new RequestCallBack<ESDKUser>() {
				@Override
				public void onSuccessful(ESDKUser result) {
					// The screen may be gone by the time the answer arrives.
					if(getOwnActivity() == null) return;
					getOwnActivity().showProgress(false);
					// The dialog's button finishes the activity, closing the screen after a
					// successful update.
					getOwnActivity().showDialog(getString(R.string.str_update_success), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							getOwnActivity().finish();
						}
					});
				}
				
				@Override
				public void onFailure(String text) {
					if(getOwnActivity() == null) return;
					getOwnActivity().showProgress(false);
					// The failure text from the request is shown unchanged.
					getOwnActivity().showDialog(text, null);
				}
			});
		}
	}
}
