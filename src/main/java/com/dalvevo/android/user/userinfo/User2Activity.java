/*
 * Hosts the user account screens and an in-app purchase flow. onCreate reads the intent extras and
 * starts the billing client. It builds a side list of two buttons, paired by index with an
 * AccountFragment and a ChangePassFragment, and shows the fragment chosen by open_type. Tapping a
 * button swaps the fragment and moves the highlight. Once billing setup succeeds, leftover owned
 * purchases are consumed, and an immediate payment, if requested, runs buy with the screen hidden.
 * A completed purchase is saved to a JSON list in preferences and verified by PaymentUtil; on
 * success it is removed from the list, consumed and reported, and the activity finishes.
 */
package com.dalvevo.android.user.userinfo;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.dalvevo.android.ESDKCallBack;
import com.dalvevo.android.ESdk;
import com.dalvevo.android.R;
import com.dalvevo.android.appflyer.AppFlyer;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkDefine;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.kit.PaymentKit;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.network.NetworkEndPoint;
import com.dalvevo.android.internal.ui.base.CoreActivity;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.dalvevo.android.payment.iabv3.IABHelper;
import com.dalvevo.android.payment.iabv3.IABResult;
import com.dalvevo.android.payment.inapp.ESDKPurchase;
import com.dalvevo.android.payment.inapp.LocalPurchaseListModel;
import com.dalvevo.android.payment.inapp.LocalPurchaseModel;
import com.dalvevo.android.payment.inapp.PaymentUtil;
import com.dalvevo.android.payment.inapp.PreferenceUtils;
import com.dalvevo.android.storage.GlideUtil;
import com.dalvevo.android.user.AccountFragment;
import com.dalvevo.android.user.ChangePassFragment;
import com.dalvevo.android.utils.LoggerUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class User2Activity extends CoreActivity {

    private static final String TAG = User2Activity.class.getSimpleName();
    /**
     * Taken from the static ESdk.mCallBack in onCreate; fragment results and purchase outcomes go
     * to it when it is present.
     */
    private ESDKCallBack mESDKCallback = null;
    private SelectableButtonAdapter mAdapter;
    /**
     * Index i here and index i in mFragmentList name the same screen, and changeCurrentFragment
     * relies on that pairing.
     */
    private ArrayList<SelectableButtonModel> mListButtonModel;

    private ArrayList<CoreFragment> mFragmentList;
    private FrameLayout mMainLayout;

    private IABHelper mIABHelper;
    /**
     * Index of the fragment shown first; it is 0, the account screen, when the extra is missing.
     */
    private int mOpenType;

    /**
     * Passed with each purchase to local storage and to PaymentUtil verification.
     */
    private String mPayload;
    private String mItemId = "";
    private String mPrice = "";
    private String mCurrency = "";
    /**
     * When true, the whole layout is hidden and buy starts on its own once billing setup succeeds.
     */
    private boolean mIsPaymentImmediately = false;

    /**
     * Shared by both fragments: success forwards the message and closes the activity, while
     * failure forwards the error and leaves the screen open.
     */
    private CallBack.RequestWith<String, String> mCallBackListener = new CallBack.RequestWith<String, String>() {
        @Override
        public void successful(String message) {
            if (mESDKCallback != null) {
                mESDKCallback.onSuccess(message);
            }
            finish();
        }

        @Override
        public void failure(String error) {
            if (mESDKCallback != null) {
                mESDKCallback.onFailure(error);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the intent fields feed billing setup and the final fragment switch, and
        // onApplyViews creates mAdapter and mMainLayout before checkIfNeedHideView and
        // onApplyEvents use them.
        setContentView(R.layout.activity_user2);
        mESDKCallback = ESdk.mCallBack;
        getDataFromIntent();
        setupInAppBilling();
        initListButton();
        initFragments();
        onApplyViews();
        checkIfNeedHideView();
        onApplyEvents();
        changeCurrentFragment(mOpenType);
    }

    private void checkIfNeedHideView() {
        if (mMainLayout != null) {
            if (mIsPaymentImmediately) {
                // For an immediate payment, the screen is hidden so only the billing flow is
                // visible.
                mMainLayout.setVisibility(View.INVISIBLE);
            } else {
                mMainLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The payment string extras are null when absent; the immediate flag defaults to
            // false.
            mOpenType = intent.getIntExtra("open_type", 0);
            mPayload = intent.getStringExtra(ESdkDefine.PAYMENT_PAYLOAD);
            mItemId = getIntent().getStringExtra(ESdkDefine.PAYMENT_ITEM_ID);
            mPrice = getIntent().getStringExtra(ESdkDefine.PAYMENT_PRICE);
            mCurrency = getIntent().getStringExtra(ESdkDefine.PAYMENT_CURRENCY);
            mIsPaymentImmediately = getIntent().getBooleanExtra(ESdkDefine.PAYMENT_IMMEDIATELY, false);
        }
    }

    private void setupInAppBilling() {
        mIABHelper = new IABHelper(this, getString(R.string.publish_key), new IABHelper.SetupBillingClientListener() {
            @Override
            public void onCompleted(IABResult result) {
                if (mIABHelper == null) return;
                // A failed setup does nothing, so in that case no owned purchase is consumed and
                // an immediate payment never starts.
                if (result.isSuccess()) {
                    consumeOwnedPurchase();
                    if (mIsPaymentImmediately) {
                        // Posts buy to this thread's queue 300 ms later, using the item, price and
                        // currency read from the intent; the consume calls started just above are
                        // not awaited.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                buy(mItemId, mPrice, mCurrency);
                            }
                        }, 300);
                    }
                }
            }
        });
    }

    private void consumeOwnedPurchase() {
        // Consumes every purchase the billing client still reports as owned, with no listener, so
        // each consume result goes unchecked; a failed query consumes nothing.
        mIABHelper.queryOwnedPurchase(new IABHelper.QueryOwnedPurchasedListener() {
            @Override
            public void onCompleted(IABResult result, List<Purchase> purchases) {
                if (result.isSuccess()) {
                    for (Purchase purchase : purchases) {
                        mIABHelper.consumePurchaseAsync(purchase, null);
                    }
                }
            }
        });
    }

    private void initListButton() {
        mListButtonModel = new ArrayList<>();
        // The order must match initFragments: account first, change password second.
        mListButtonModel.add(new SelectableButtonModel(getString(R.string.str_account)));
        mListButtonModel.add(new SelectableButtonModel(getString(R.string.str_change_password)));
    }

    private void initFragments() {
        mFragmentList = new ArrayList<>();

        AccountFragment accountFragment = new AccountFragment();
        // Both fragments report through the same mCallBackListener.
        accountFragment.setOnChangeListener(mCallBackListener);
        mFragmentList.add(accountFragment);

        ChangePassFragment changePassFragment = new ChangePassFragment();
        changePassFragment.setOnChangeListener(mCallBackListener);
        mFragmentList.add(changePassFragment);
    }

    private void onApplyViews() {
        mMainLayout = findViewById(R.id.fl_activity);
        RecyclerView recyclerView = findViewById(R.id.rv_list_button);
        mAdapter = new SelectableButtonAdapter();
        mAdapter.setListButtonModel(mListButtonModel);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);

        TextView tvHotLine = findViewById(R.id.tv_hotline_value);
        TextView tvAppName = findViewById(R.id.tv_app_name);
        AppCompatImageView ivAppLogo = findViewById(R.id.iv_app_logo);
        ESDKConfig esdkConfig = ESdkProperties.self().getAppConfig();


        if (esdkConfig != null) {
            tvHotLine.setText(esdkConfig.getHotline());
            String icon = esdkConfig.getIcon();
            // Prefers the icon, then the logo, then a bundled placeholder; a value equal to
            // NetworkEndPoint's resource URL is treated the same as an empty one.
            if (!TextUtils.isEmpty(icon) && !icon.equalsIgnoreCase(NetworkEndPoint.getRESOURCE_URL())) {
                GlideUtil.makeFitCenter(ivAppLogo, icon);
            } else {
                String logo = esdkConfig.getLogo();
                if (!TextUtils.isEmpty(logo) && !logo.equalsIgnoreCase(NetworkEndPoint.getRESOURCE_URL())) {
                    GlideUtil.makeFitCenter(ivAppLogo, logo);
                } else {
                    GlideUtil.makeFitCenter(ivAppLogo, R.drawable.ic_image_holder);
                }
            }

            tvAppName.setText(esdkConfig.getName());
        }
    }

    private void onApplyEvents() {
        mAdapter.setOnSelectableButton(new ISelectableButtonListener() {
            @Override
            public void onButtonClicked(int position) {
                // The adapter position is used directly as the index into mFragmentList.
                changeCurrentFragment(position);
            }
        });

        findViewById(R.id.tv_hotline_value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ESDKConfig esdkConfig = ESdkProperties.self().getAppConfig();
                if (esdkConfig != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the hotline filled in.
                    intent.setData(Uri.parse("tel:" + esdkConfig.getHotline()));
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing only closes this activity; no result is sent to mESDKCallback.
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the old highlight, marks the row at position, and passes the same list back so the
     * adapter redraws.
     */
    private void updateCurrentSelectedButton(int position) {
        resetButtonModelState();
        SelectableButtonModel currentSelectedModel = mListButtonModel.get(position);
        if (currentSelectedModel != null) {
            currentSelectedModel.setSelected(true);
        }
        mAdapter.setListButtonModel(mListButtonModel);
    }

    private void resetButtonModelState() {
        // Stops at the first selected model, since updateCurrentSelectedButton leaves at most one
        // selected at a time.
        for (SelectableButtonModel model : mListButtonModel) {
            if (model.isSelected()) {
                model.setSelected(false);
                break;
            }
        }
    }

    /**
     * Appends the purchase to a JSON list stored under the str_in_app_purchase preference key
     * before verification; removeLocalPurchase drops it after a successful verification, so an
     * entry that remains was never confirmed.
     */
    private void savePurchaseToLocal(String productId, ESDKPurchase purchase, String price, String currency) {
        LocalPurchaseModel model = new LocalPurchaseModel(ESdkProperties.self().getNormalUser(), purchase, productId, price, currency);
        String jsonListPurchase = (String) PreferenceUtils.getFromPrefs(this,
                getString(R.string.str_in_app_purchase), "");
        // An empty string means nothing is stored yet, so a fresh list is built instead of being
        // parsed.
        if (!jsonListPurchase.isEmpty()) {
            Gson gson = new Gson();
            LocalPurchaseListModel purchaseListModel = gson.fromJson(jsonListPurchase, LocalPurchaseListModel.class);
            purchaseListModel.purchaseModels.add(model);
            PreferenceUtils.saveToPrefs(this, getString(R.string.str_in_app_purchase), new Gson().toJson(purchaseListModel));
        } else {
            LocalPurchaseListModel purchaseListModel = new LocalPurchaseListModel();
            purchaseListModel.purchaseModels = new ArrayList<>();
            purchaseListModel.purchaseModels.add(model);
            PreferenceUtils.saveToPrefs(this, getString(R.string.str_in_app_purchase), new Gson().toJson(purchaseListModel));
        }
    }

    /**
     * Drops every stored entry whose order id matches the given purchase, so duplicates go too,
     * and then writes the list back.
     */
    private void removeLocalPurchase(ESDKPurchase purchase) {
        String jsonListPurchaseModel = (String) PreferenceUtils.getFromPrefs(this,
                getString(R.string.str_in_app_purchase), "");
        Gson gson = new Gson();
        LocalPurchaseListModel localPurchaseListModel = gson.fromJson(jsonListPurchaseModel, LocalPurchaseListModel.class);
        if (localPurchaseListModel != null && !localPurchaseListModel.purchaseModels.isEmpty()) {
            ArrayList<Integer> arrayListIndexRemoved = new ArrayList<>();
            for (int i = 0; i < localPurchaseListModel.purchaseModels.size(); i++) {
                // Collects matching indices first, so the list is not changed while it is being
                // scanned.
                if (purchase.getOrderId().equals(localPurchaseListModel.purchaseModels.get(i).getPurchase().getOrderId())) {
                    arrayListIndexRemoved.add(i);
                }
            }

            if (!arrayListIndexRemoved.isEmpty()) {
                // Remove from the highest index down so earlier removals don't shift the remaining indices
                for (int i = arrayListIndexRemoved.size() - 1; i >= 0; i--) {
                    int index = arrayListIndexRemoved.get(i);
                    localPurchaseListModel.purchaseModels.remove(index);
                }
            }
        }

        PreferenceUtils.saveToPrefs(this, getString(R.string.str_in_app_purchase), new Gson().toJson(localPurchaseListModel));
    }

    public void buy(String productID, final String price, final String currency) {
        // Starts the billing flow for productID with this activity as host; the listener receives
        // the outcome.
        mIABHelper.handleBuying(productID, this, new IABHelper.PurchaseCompleteListener() {
            @Override
            public void onCompleted(IABResult result, Purchase purchase) {
                // Success saves the purchase and then verifies it; any other result reports the
                // error to the callback, logs it and finishes the activity.
                if (result.isSuccess() && purchase != null) {
                    try {
                        savePurchaseToLocal(productID, new ESDKPurchase(purchase.getOriginalJson(),
                                purchase.getSignature(), mPayload), price, currency);
                        verifyPayment(productID, purchase, price, currency);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mESDKCallback != null) {
                            mESDKCallback.onFailure(e.getMessage());
                        }
                    }
                } else {
                    String errorMessage = "ERROR purchasing: " + result.toString();
                    if (mESDKCallback != null) {
                        mESDKCallback.onFailure(errorMessage);
                    }
                    LoggerUtil.e(TAG, errorMessage);
                    finish();
                }
            }
        });
    }

    private void verifyPayment(final String productId, final Purchase purchase,
                               final String price, final String currency) {
        // The progress indicator is hidden first in both outcomes.
        showProgress(true);

        PaymentUtil.verifyPayment(purchase, productId, mPayload, new CallBack.RequestWith<String, String>() {
            @Override
            public void successful(String message) {

                showProgress(false);

                try {
                    // A JSON error during removal is only printed; consuming and reporting still
                    // go ahead.
                    removeLocalPurchase(new ESDKPurchase(purchase.getOriginalJson(),
                            purchase.getSignature(),
                            mPayload));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Consume the purchase
                mIABHelper.consumePurchaseAsync(purchase, null);

                // Records the success with the current time in milliseconds, sends it to AppFlyer,
                // forwards it to the callback and closes the activity.
                PaymentKit.self().setPaymentSuccess(System.currentTimeMillis(),
                        purchase.getOriginalJson(), productId, price, currency);
                AppFlyer.pushInApp(User2Activity.this, productId, price, currency);

                if (mESDKCallback != null) {
                    mESDKCallback.onSuccess(message);
                }

                finish();
            }

            @Override
            public void failure(String error) {
                // On failure the purchase stays in the local list and is not consumed here.
                showProgress(false);
                showDialog(error, null);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the billing connection opened in setupInAppBilling.
        if (mIABHelper != null) {
            mIABHelper.endBillingClientConnection();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this activity handles a configuration change itself, it always returns to the first
        // screen, the account fragment.
        changeCurrentFragment(0);
    }

    /**
     * Replaces the content of layout_fragment, using the fragment's toString as its tag, and then
     * moves the highlight; exceptions from either step are only printed.
     */
    public void changeCurrentFragment(int position) {
        if (mFragmentList != null && mFragmentList.size() > 0) {
            CoreFragment fragment = mFragmentList.get(position);
            if (fragment != null) {
                try {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.layout_fragment, fragment, fragment.toString()).commit();
                    updateCurrentSelectedButton(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
