/*
 * Shows the first sign-in screen, with formal login, Facebook, Google and quick-play options that
 * the app config shows or hides, and runs the chosen sign-in against the SDK backend. Each sign-in
 * path that reaches the backend ends the same way. The returned user is stored as the normal user,
 * tracking kits are sent, and the listener set through setOnLoginListener gets successful or
 * failure. The Facebook and Google clients are built in onActivityCreated. Their results come back
 * through onActivityResult, which feeds the Facebook CallbackManager and handles the Google
 * request code itself. Navigation buttons call moveTo on the owning LoginActivity.
 */
package com.dalvevo.android.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalvevo.android.ESdk;
import com.dalvevo.android.R;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.LoginKit;
import com.dalvevo.android.internal.kit.QuickPlayKit;
import com.dalvevo.android.internal.kit.RegisterKit;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKUser;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.network.RequestCallBack;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.dalvevo.android.internal.ui.xwidgets.XTextView;
import com.dalvevo.android.utils.CacheUtils;
import com.dalvevo.android.utils.LoggerUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

/**
 * Fragment login
 * */
public class LoginFragment extends CoreFragment {
    public static final String TAG = "LoginFragment";
    /**
     * onActivityResult uses this request code to pick out the Google sign-in result from results
     * handled by the Facebook CallbackManager.
     */
    private final int RC_SIGN_IN = 1533;
    private RelativeLayout mLayoutFormalLogin;
    private XTextView mTextViewFacebook;
    private XTextView mTextViewGoogle;
    private RelativeLayout mLayoutQuickPlay;

    private CallbackManager mCallbackManager = null;
    /**
     * Set by the owning activity through setOnLoginListener. Every result path checks it for null,
     * so an unset listener only silences the result.
     */
    private CallBack.RequestWith<ESDKUser, String> mCallBack = null;
    private GoogleSignInClient mGoogleSignInClient = null;

    @Override
    protected LoginActivity getOwnActivity() {
        // The cast assumes the host is LoginActivity; the click handlers call moveTo and
        // showSupportScreen on it.
        return (LoginActivity) super.getActivity();
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.str_login);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before listeners are attached, because onApplyEvent uses the fields
        // that onApplyViews sets.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        onApplyViews(view);
        onApplyEvent(view);

        return view;
    }

    private void onApplyViews(View view) {
        mLayoutFormalLogin = view.findViewById(R.id.rl_login);
        mTextViewFacebook = view.findViewById(R.id.tv_facebook);
        mTextViewGoogle = view.findViewById(R.id.tv_google);
        mLayoutQuickPlay = view.findViewById(R.id.rl_quick_play);
        XTextView tvHotline = view.findViewById(R.id.tv_hotline_value);
        View viewBtnBack = view.findViewById(R.id.iv_back);
        // INVISIBLE rather than GONE, so the back button still takes its space in the layout.
        viewBtnBack.setVisibility(View.INVISIBLE); // just show close btn

        ESDKConfig esdkConfig = ESdkProperties.self().getAppConfig();
        // Without a config the views keep their layout defaults and the hotline text stays unset.
        if (esdkConfig != null) {
            tvHotline.setText(esdkConfig.getHotline());
            mLayoutFormalLogin.setVisibility(esdkConfig.isFormalAuthEnable() ? View.VISIBLE : View.GONE);
            mTextViewFacebook.setVisibility(esdkConfig.isFacebookAuthEnable() ? View.VISIBLE : View.GONE);
            mTextViewGoogle.setVisibility(esdkConfig.isGoogleAuthEnable() ? View.VISIBLE : View.GONE);
            mLayoutQuickPlay.setVisibility(esdkConfig.isQuickPlayEnable() ? View.VISIBLE : View.GONE);
        }
    }

    private void onApplyEvent(View view) {
        mLayoutFormalLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formal login, quick play, Facebook and Google act only when isEnoughTime returns
                // true. Register, close, support and hotline are not gated.
                if (isEnoughTime()) {
                    getOwnActivity().moveTo(1);
                }
            }
        });

        mLayoutQuickPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnoughTime()) {
                    playNow();
                }
            }
        });

        view.findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwnActivity().moveTo(3);
            }
        });

        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwnActivity().finish();
            }
        });

        view.findViewById(R.id.cv_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOwnActivity().moveTo(5);
            }
        });

        mTextViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnoughTime()) {
                    // Progress is shown before the token check. loginFromFacebook hides it again
                    // before the Facebook login screen opens. Exceptions are only printed.
                    try {
                        getOwnActivity().showProgress(true);
                        // The SDK session is cleared before a new social sign-in starts. Google
                        // does the same below.
                        ESdk.logout();
                        loginFromFacebook();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mTextViewGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnoughTime()) {
                    ESdk.logout();
                    // Signing the Google client out first makes the sign-in intent ask for an
                    // account again instead of reusing the last one.
                    mGoogleSignInClient.signOut();
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    // The result arrives in onActivityResult under RC_SIGN_IN.
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
        });

        view.findViewById(R.id.tv_hotline_value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The config is read again at tap time, so the dialed number comes from the config
                // current at the tap.
                ESDKConfig esdkConfig = ESdkProperties.self().getAppConfig();
                if (esdkConfig != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    intent.setData(Uri.parse("tel:" + esdkConfig.getHotline()));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * With no current Facebook token, the login dialog opens at once. With one, the app's
     * permissions are first revoked by a DELETE on /me/permissions/. Only when that request
     * completes is the Facebook session logged out and login started again, so the user is asked
     * to grant email afresh.
     */
    private void loginFromFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            getOwnActivity().showProgress(false);
            // Asks only for the email read permission. The result reaches the callback registered
            // in onActivityCreated.
            LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
            return;
        }
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions/",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        getOwnActivity().showProgress(false);
                        LoginManager.getInstance().logOut();
                        // Runs whether or not the revoke request succeeded, because the response
                        // is never checked.
                        LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, Collections.singletonList("email"));
                    }
                }
        ).executeAsync();
    }

    /**
     * Fetches token_for_business and id for the current token, then caches them under KEY_FB_TOKEN
     * and KEY_FB_ID. Both values are read before either is written. On a Graph error the cache is
     * left as it was. If reading the JSON throws, for example on a missing field, both keys are
     * set to empty strings.
     */
    private void collectFacebookStuffs() {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me?fields=token_for_business",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try {
                            if (response.getError() == null) {
                                String fb_token = response.getJSONObject().getString("token_for_business");
                                String fb_id = response.getJSONObject().getString("id");
                                CacheUtils.self().putToCache(CacheUtils.KEY_FB_TOKEN, fb_token);
                                CacheUtils.self().putToCache(CacheUtils.KEY_FB_ID, fb_id);
                            }
                        } catch (Exception e) {
                            CacheUtils.self().putToCache(CacheUtils.KEY_FB_TOKEN, "");
                            CacheUtils.self().putToCache(CacheUtils.KEY_FB_ID, "");
                            e.printStackTrace();
                        }
                    }
                });

        request.executeAsync();
    }

    private void playNow() {
        ESDKUser quickPlayUser = ESdkProperties.self().getQuickPlayUser();
        // Check to set username/ password, then login of de-vice ID
        if (quickPlayUser != null) { // login account quick play
            String appId = ESdkProperties.self().getAppId();
            String username = quickPlayUser.getUsername();
            String password = quickPlayUser.getPassword();
            getOwnActivity().showProgress(true);
            // This is an existing account, so on success the quick-play status is set to 1 and
            // only LoginKit is sent. The support screen opens only if isNotUpdateQuickPlay returns
            // true, and only after the listener is told. LoginActivity's listener calls finish
            // before that point.
            NetworkManager.self().login(appId, username, password, new RequestCallBack<ESDKUser>() {
                @Override
                public void onSuccessful(ESDKUser object) {
                    try {
                        getOwnActivity().showProgress(false);
                        ESdkProperties.self().setNormalUser(object);
                        ESdkProperties.self().setQuickPlay(1); // change status
                        LoginKit.self().send();
                        if (mCallBack != null) {
                            mCallBack.successful(object);
                        }
                        if (ESdkProperties.self().isNotUpdateQuickPlay()) {
                            getOwnActivity().showSupportScreen();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String message) {
                    getOwnActivity().showProgress(false);
                    if (mCallBack != null) {
                        mCallBack.failure(message);
                    }
                }
            });
        } else { // device ID
            getOwnActivity().showProgress(true);
            // A new device account counts as quick play, login and registration at once, so all
            // three kits are sent. The user is also cached as the quick-play user, so the next
            // quick-play tap takes the username and password branch.
            NetworkManager.self().quickPlay(new RequestCallBack<ESDKUser>() {
                @Override
                public void onSuccessful(ESDKUser object) {
                    getOwnActivity().showProgress(false);
                    ESdkProperties.self().setQuickPlay(1);
                    ESdkProperties.self().setQuickPlayUser(object);
                    ESdkProperties.self().setNormalUser(object);

                    QuickPlayKit.self().send();
                    LoginKit.self().send();
                    RegisterKit.self().send();
                    if (mCallBack != null) {
                        mCallBack.successful(object);
                    }
                }

                @Override
                public void onFailure(String message) {
                    getOwnActivity().showProgress(false);
                    if (mCallBack != null) {
                        mCallBack.failure(message);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, before any Facebook login can start. onActivityResult passes every result
        // to it, so it must be set by then.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getOwnActivity().showProgress(true);
                        // The Facebook access token is exchanged with the backend for an SDK user.
                        NetworkManager.self().facebook(loginResult.getAccessToken().getToken(), new RequestCallBack<ESDKUser>() {
                            @Override
                            public void onSuccessful(ESDKUser object) {
                                getOwnActivity().showProgress(false);
                                // The business token and id are fetched in the background after
                                // sign-in succeeds and do not delay the listener.
                                collectFacebookStuffs();
                                ESdkProperties.self().setNormalUser(object);
                                // A login count of 0 marks a first sign-in, so the account is also
                                // reported as a registration. A user with count 0 sends
                                // RegisterKit and then LoginKit; a user with count 3 sends only
                                // LoginKit.
                                if (object.getLoginCount() == 0) {
                                    RegisterKit.self().send();
                                }
                                LoginKit.self().send();
                                if (mCallBack != null) {
                                    mCallBack.successful(object);
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                getOwnActivity().showProgress(false);
                                if (mCallBack != null) {
                                    mCallBack.failure(message);
                                }
                            }
                        });
                    }

                    // Cancel and error report the same check-your-Facebook-account message to the
                    // listener; only the log text differs.
                    @Override
                    public void onCancel() {
                        if (mCallBack != null) {
                            mCallBack.failure(getString(R.string.str_check_facebook_account));
                        }
                        LoggerUtil.e(TAG, "Facebook cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        LoggerUtil.e(TAG, "Facebook failed: " + exception.toString());
                        if (mCallBack != null) {
                            mCallBack.failure(getString(R.string.str_check_facebook_account));
                        }
                    }
                });

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestServerAuthCode(getString(R.string.google_server_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getOwnActivity(), gso);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook manager first, and super is still called. The Google
        // branch below acts only on RC_SIGN_IN.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in fails or is cancelled, which
                // leads to the catch. A null account returns without telling the listener.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null) return;
                getOwnActivity().showProgress(true);
                // The ID token, not the server auth code, goes to the backend. The success path
                // matches Facebook's, with the same count-0 registration rule but without the
                // business-token fetch.
                NetworkManager.self().google(account.getIdToken(), new RequestCallBack<ESDKUser>() {
                    @Override
                    public void onSuccessful(ESDKUser object) {
                        getOwnActivity().showProgress(false);
                        ESdkProperties.self().setNormalUser(object);
                        if (object.getLoginCount() == 0) {
                            RegisterKit.self().send();
                        }
                        LoginKit.self().send();
                        if (mCallBack != null) {
                            mCallBack.successful(object);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        getOwnActivity().showProgress(false);
                        if (mCallBack != null) {
                            mCallBack.failure(message);
                        }
                    }
                });
            } catch (ApiException e) {
                LoggerUtil.e(TAG, "Google failed: " + e.getStatusCode());
                if (mCallBack != null) {
                    mCallBack.failure(getString(R.string.str_check_google_account));
                }
            }
        }
    }

    /**
     * LoginActivity calls this once, right after it creates the fragment and before the fragment
     * is shown.
     */
    public void setOnLoginListener(CallBack.RequestWith<ESDKUser, String> callBack) {
        mCallBack = callBack;
    }
}
