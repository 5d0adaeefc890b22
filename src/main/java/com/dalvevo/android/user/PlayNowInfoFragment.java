/*
 * Shows the stored quick-play account's username, email and phone as read-only fields, with back,
 * close, hotline dialing and copying of the username. onCreateView finds the views, attaches the
 * listeners and then fills the fields from ESdkProperties. The sync must come last because
 * updateViews writes to the fields found in onApplyView. Each field's surrounding layout is hidden
 * when its value is empty.
 */
package com.dalvevo.android.user;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.google.android.material.textfield.TextInputEditText;

public class PlayNowInfoFragment extends CoreFragment {
	public static final String TAG = "PlayNowInfoFragment";
	
	@Override
	protected LoginActivity getOwnActivity() { return (LoginActivity) getActivity(); }
	
	@Override
	protected String getFragmentTitle() {
		return getString(R.string.str_playnow_account_info);
	}
	
	private TextInputEditText mEditTextUserName, mEditTextEmail, mEditTextPhone;
	private View mLayoutUserName, mLayoutEmail, mLayoutPhoneNumber;
	
	@Override
	public String toString() {
		return TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View fragment = inflater.inflate(R.layout.fragment_play_now_info, container, false);
		
		onApplyView(fragment);
		onApplyEvent(fragment);
		onSyncData();
		
		return fragment;
	}
	
	private void onApplyView(View fragment) {
		mEditTextPhone = fragment.findViewById(R.id.ed_phone);
		mEditTextEmail = fragment.findViewById(R.id.ed_email);
		mEditTextUserName = fragment.findViewById(R.id.ed_username);
		
		// The username field stays enabled but not focusable, so it cannot be edited but still
		// receives the click that copies it; phone and email are disabled outright.
		mEditTextUserName.setFocusable(false);
		mEditTextUserName.setFocusableInTouchMode(false);
		
		mEditTextPhone.setEnabled(false);
		mEditTextPhone.setFocusable(false);
		mEditTextPhone.setFocusableInTouchMode(false);
		
		mEditTextEmail.setEnabled(false);
		mEditTextEmail.setFocusable(false);
		mEditTextEmail.setFocusableInTouchMode(false);
		
		mLayoutEmail = fragment.findViewById(R.id.layout_ed_email);
		mLayoutPhoneNumber = fragment.findViewById(R.id.layout_ed_phone_number);
		mLayoutUserName = fragment.findViewById(R.id.layout_ed_name);
	}
	
	private void onApplyEvent(View fragment) {
		// Back hands control to the activity's back handling, while iv_close finishes the whole
		// activity.
		fragment.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getOwnActivity().onBackPressed();
			}
		});
		
		fragment.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getOwnActivity().finish();
			}
		});
		
		fragment.findViewById(R.id.tv_hotline_value).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				ESDKConfig appConfig = ESdkProperties.self().getAppConfig();
				
				if(appConfig != null) {
					// ACTION_DIAL only opens the dialer with the hotline filled in; no call is
					// placed, and nothing happens when no app config is loaded.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + appConfig.getHotline()));
					startActivity(callIntent);
				}
			}
		});
		
		mEditTextUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the field's current text under the copied-text label and confirms with a
				// short toast.
				ClipboardManager clipboardManager = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText(getString(R.string.str_label_copied_text), String.valueOf(mEditTextUserName.getText()));
				clipboardManager.setPrimaryClip(clipData);
				Toast.makeText(requireContext(), getString(R.string.str_copied_username_to_clipboard), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Synchronize data
	 */
	private void onSyncData() {
		
		ESDKUser esdkUser = ESdkProperties.self().getQuickPlayUser();
		
		// With no quick-play user, the fields keep whatever the layout was inflated with.
		if(esdkUser != null) {
			String username = esdkUser.getUsername();
			String phone = esdkUser.getPhone();
			String email = esdkUser.getEmail();
			
			// An email matching the str_undefined text, compared case-insensitively, counts as
			// missing, so its row is hidden like an empty one.
			if(TextUtils.isEmpty(email) || email.equalsIgnoreCase(getString(R.string.str_undefined)))
				email = "";
			
			// Null values are turned into empty strings before they reach setText.
			if(TextUtils.isEmpty(phone)) phone = "";
			if(TextUtils.isEmpty(username)) username = "";
			
			updateViews(email, phone, username);
		}
	}
	
	/**
	 * Update Views
	 *
	 * @param _email    : will be updated in {@link PlayNowInfoFragment#mEditTextEmail}
	 * @param _phone    : will be updated in {@link PlayNowInfoFragment#mEditTextPhone}
	 * @param _username : will be updated in {@link PlayNowInfoFragment#mEditTextUserName}
	 */
	private void updateViews(String _email, String _phone, String _username) {
		mEditTextEmail.setText(_email);
		
		// Email is already disabled in onApplyView, so this only repeats that state when a value
		// is present.
		if(!TextUtils.isEmpty(_email)) {
			mEditTextEmail.setEnabled(false);
			mEditTextEmail.setFocusable(false);
		}
		
		mEditTextPhone.setText(_phone);
		mEditTextUserName.setText(_username);
		
		// Example: a user with a username and a phone but no email shows two rows and hides the
		// email row.
		mLayoutEmail.setVisibility(TextUtils.isEmpty(_email) ? View.GONE : View.VISIBLE);
		mLayoutPhoneNumber.setVisibility(TextUtils.isEmpty(_phone) ? View.GONE : View.VISIBLE);
		mLayoutUserName.setVisibility(TextUtils.isEmpty(_username) ? View.GONE : View.VISIBLE);
	}
}
