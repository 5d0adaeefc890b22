/*
 * Registers a new account either in a web page or through a native form, as the app config
 * decides. onApplyViews reads the config once, storing the mode and URL and adapting the field
 * visibility. The register button, gated by isEnoughTime, calls register, which either opens
 * WebViewActivity with the stored URL or validates the form and sends it through NetworkManager.
 * Success stores the user, fires the register and login kits and reports to the listener given
 * through setOnRegisterListener; failure reports only the message.
 */
package com.dalvevo.android.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.LoginKit;
import com.dalvevo.android.internal.kit.RegisterKit;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.dalvevo.android.internal.ui.base.WebViewActivity;
import com.dalvevo.android.internal.ui.xwidgets.XEditText;
import com.dalvevo.android.internal.ui.xwidgets.XTextView;
import com.google.android.material.textfield.TextInputLayout;

public class RegisterFragment extends CoreFragment {
	
	private XEditText mEditTextUserName, mEditTextPassword, mEditTextEmail;
	/**
	 * Receives the outcome of a native registration; when it is unset, a request only hides the
	 * progress.
	 */
	private CallBack.RequestWith<ESDKUser, String> mCallBack = null;
	
	/**
	 * Fixed when the view is built; without an app config it stays false and mUrl stays null, so
	 * the native form is used.
	 */
	private boolean isWebRegister = false;
	private String mUrl;
	
	@Override
	protected LoginActivity getOwnActivity() {
		return (LoginActivity) super.getActivity();
	}
	
	@Override
	protected String getFragmentTitle() {
		return getString(R.string.str_register_by_phoeniz);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_register, container, false);
		
		onApplyViews(fragment);
		onApplyEvent(fragment);
		
		return fragment;
	}
	
	private void onApplyViews(View fragment) {
		mEditTextUserName = fragment.findViewById(R.id.ed_username);
		mEditTextPassword = fragment.findViewById(R.id.ed_password);
		mEditTextEmail = fragment.findViewById(R.id.ed_email);
		
		XTextView tvHotline = fragment.findViewById(R.id.tv_hotline_value);
		TextInputLayout textInputLayoutPassword = fragment.findViewById(R.id.layout_ed_password);
		
		ESDKConfig config = ESdkProperties.self().getAppConfig();
		
		if(config != null) {
			
			isWebRegister = config.isSetting22();
			mUrl = isWebRegister ? config.getSetting23() : "";
			
			fragment.findViewById(R.id.layout_ed_user_name).setVisibility(isWebRegister ? View.GONE : View.VISIBLE);
			fragment.findViewById(R.id.layout_ed_email).setVisibility(!isWebRegister ? View.VISIBLE : View.GONE);
			// In web mode the username and email rows are removed, while the password row is only
			// made invisible, so it still takes up its space.
			textInputLayoutPassword.setVisibility(isWebRegister ? View.INVISIBLE : View.VISIBLE);
			
			tvHotline.setText(config.getHotline());
		}
	}
	
	private void onApplyEvent(View fragment) {
		fragment.findViewById(R.id.bt_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// isEnoughTime, inherited from CoreFragment, must allow the click before register
				// runs.
				if (isEnoughTime())
					register();
			}
		});
		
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
		
		fragment.findViewById(R.id.cv_support).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getOwnActivity().moveTo(5);
			}
		});
		
		fragment.findViewById(R.id.tv_hotline_value).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				ESDKConfig config = ESdkProperties.self().getAppConfig();
				
				if(config != null) {
					// Opens the dialer with the hotline from the current config, read again at
					// click time.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + config.getHotline()));
					startActivity(callIntent);
				}
			}
		});
	}
	
	private void register() {
		
		if (isWebRegister) {
			WebViewActivity.start(getOwnActivity(), true, mUrl);
		} else {
			String appID = ESdkProperties.self().getAppId();
			String username = String.valueOf(mEditTextUserName.getText());
			String password = String.valueOf(mEditTextPassword.getText());
			String email = String.valueOf(mEditTextEmail.getText());
			
			// Username and password are required; email may be empty and is sent as typed.
			if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				getOwnActivity().showDialog(getString(R.string.str_require), null);
			} else {
				getOwnActivity().showProgress(true);
				NetworkManager.self().register(appID, username, password, email, username, new RequestCallBack<ESDKUser>() {
					@Override
					public void onSuccessful(ESDKUser data) {
						// Each callback runs inside a try block, so an exception, such as one from
						// a detached fragment whose activity is null, stops the remaining steps
						// and is only printed.
						try {
						    getOwnActivity().showProgress(false);
							// The user is stored before the register and login kits send, and the
							// listener hears of it last.
							ESdkProperties.self().setNormalUser(data);
							
							RegisterKit.self().send();
							LoginKit.self().send();
							
							if(mCallBack != null)
								mCallBack.successful(data);
							
						} catch (Exception exp) {
							exp.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(String text) {
						try {
							getOwnActivity().showProgress(false);
							if(mCallBack != null)
								mCallBack.failure(text);
						} catch (Exception exp) {
							exp.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	public void setOnRegisterListener(CallBack.RequestWith<ESDKUser, String> call) {
		mCallBack = call;
	}
}
