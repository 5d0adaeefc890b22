/*
 * Shows a list of ESDKPayment items, each with a comma-formatted price, its currency and an icon.
 * The owning fragment pushes in a whole list through replaceAll and looks up a tapped row through
 * getItem. Every bind reads from the single mData list, so a replacement redraws all rows at once.
 */
package com.dalvevo.android.payment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.model.ESDKPayment;
import com.dalvevo.android.storage.GlideUtil;
import com.dalvevo.android.utils.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for {@link PaymentFragment}
 */
class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder> {

    /**
     * Starts empty rather than null, so getItemCount returns 0 before the first replaceAll.
     */
    private List<ESDKPayment> mData = new ArrayList<>();

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inapp, parent, false);
        return new PaymentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        // The position comes from getItemCount, so it stays within mData, and only non-null
        // entries are bound.
        if (mData != null && mData.size() > 0) {
            ESDKPayment item = mData.get(position);
            if (item != null) {
                holder.bind(item.getPrice(), item.getCurrency(), item.getIcon());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * A null list is ignored and the current rows stay, while an empty list clears them. The items
     * are added into mData, so later changes to the caller's list do not reach the adapter.
     */
    void replaceAll(List<ESDKPayment> list) {
        if (list == null) return;
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.clear();
        mData.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * An index outside mData, such as a tap position that is stale after a replacement, throws
     * inside get and becomes a null return, which callers must check.
     */
    ESDKPayment getItem(int index) {
        try {
            return mData.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The class keep view elements to bind to the view holder
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {

        TextView textPrice;
        AppCompatImageView imageView;

        PaymentViewHolder(View itemView) {
            super(itemView);
            textPrice = itemView.findViewById(R.id.text_price);
            imageView = itemView.findViewById(R.id.image_view);
        }

        /**
         * Bind data
         *
         * @param price values of the payment
         * @param currency values of the currency
         * @param icon values of the icon
         */
        void bind(String price, String currency, String icon) {
            // format the currency
            try {
                // A whole-number price such as "1500" is parsed and passed to
                // UiUtil.formatWithComma before the currency is appended.
                long number = Long.parseLong(price);
                textPrice.setText(String.format("%s %s", UiUtil.formatWithComma(number), currency));
            } catch (Exception e) {
                // Text that is not a long, for example "1.99", fails to parse and is shown as
                // given, giving "1.99 USD".
                textPrice.setText(String.format("%s %s", price, currency));
            }

            // show the icon
            GlideUtil.makeCenterCrop(imageView, icon);
        }
    }
}
