/*
 * Lists the payment packages a user can buy in a two-column grid and passes a tapped package to
 * the host activity's buy method. Each onStart asks NetworkManager for the list, with an optional
 * payload taken from the arguments. The callback fills the shared adapter on success or shows the
 * error message in a dialog on failure. Taps arrive through RecyclerItemClickListener and are
 * looked up in the same adapter, so a tap resolves against the latest list.
 */
package com.dalvevo.android.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.CallBack;
import com.dalvevo.android.internal.ESdkProperties;
import com.dalvevo.android.internal.model.ESDKConfig;
import com.dalvevo.android.internal.model.ESDKPayment;
import com.dalvevo.android.internal.network.NetworkManager;
import com.dalvevo.android.internal.ui.base.CoreFragment;
import com.dalvevo.android.internal.ui.pager.RecyclerItemClickListener;
import com.dalvevo.android.user.userinfo.User2Activity;

import java.util.List;

/**
 * Buying fragment
 * provide functions:
 * 1. get the payments list for purchasing
 * 2. buy the selected payment
 */
public class PaymentFragment extends CoreFragment implements RecyclerItemClickListener.OnItemClickListener {

    public static final String TAG = "PaymentFragment";

    public static PaymentFragment getInstance() {
        return new PaymentFragment();
    }

    /**
     * Stores the payload under the "payload" argument key that onStart reads back.
     */
    public static PaymentFragment getInstance(String payload) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("payload", payload);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Created once and kept when the view is re-created, so a rebuilt view reuses the list already
     * loaded instead of starting empty.
     */
    private PaymentAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getOwnActivity(), 2));
        // Registers this fragment as the listener, so taps on grid rows arrive in onItemClick with
        // their adapter position.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
        if (adapter == null) {
            adapter = new PaymentAdapter();
        }
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle bundle = getArguments();
        // With no arguments the request is sent with an empty payload; otherwise it uses whatever
        // is stored under "payload".
        String payload = "";
        if (bundle != null) {
            payload = bundle.getString("payload");
        }
        // Runs on every start, so returning to the screen fetches the list again and replaceAll
        // refreshes it.
        NetworkManager.self().getPayments(payload, paymentCallback);
    }

    @Override
    protected String getFragmentTitle() {
        return null;
    }

    @Override
    protected User2Activity getOwnActivity() {
        // Throws ClassCastException if the host is not a User2Activity, and yields null while the
        // fragment is detached.
        return (User2Activity) getActivity();
    }

    @Override
    public void onItemClick(View view, int position) {
        ESDKPayment payment = adapter.getItem(position);
        if (payment != null) {
            ESDKConfig config = ESdkProperties.self().getAppConfig();
            // The purchase goes ahead only when an app config exists and its isSetting05 flag is
            // set; otherwise the tap does nothing.
            if (config != null && config.isSetting05()) {
                getOwnActivity().buy(payment.getId(), payment.getPrice(), payment.getCurrency());
            }
        } else {
            // A null payment means the position did not match the current list.
            getOwnActivity().showDialog(getString(R.string.str_st_wrong), null);
        }
    }

    @Override
    public String toString() {
        return TAG;
    }

    // listener for getting the payment list request
    private CallBack.RequestWith<List<ESDKPayment>, String> paymentCallback = new CallBack.RequestWith<List<ESDKPayment>, String>() {
        @Override
        public void successful(List<ESDKPayment> payments) {
            try {
                // A null or empty result leaves the list already shown in place.
                if (payments != null && !payments.isEmpty()) {
                    adapter.replaceAll(payments);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void failure(String message) {
            try {
                // The server message is shown as it is; any exception here, such as when the host
                // activity is gone, is only printed.
                getOwnActivity().showDialog(message, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
