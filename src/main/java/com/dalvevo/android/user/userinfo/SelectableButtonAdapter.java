/*
 * Shows a list of SelectableButtonModel rows, each drawn with either the selected or the normal
 * background and text color, and reports taps through an ISelectableButtonListener. The adapter
 * holds no selection of its own: the owner flips the models' selected flags and passes the list in
 * again with setListButtonModel, which redraws every row.
 */
package com.dalvevo.android.user.userinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevo.android.R;
import com.dalvevo.android.internal.ui.xwidgets.XTextView;

import java.util.List;

public class SelectableButtonAdapter extends RecyclerView.Adapter<SelectableButtonAdapter.ButtonViewHolder> {

    /**
     * May be null, in which case taps are ignored.
     */
    private ISelectableButtonListener mSelectableButtonListener;

    private List<SelectableButtonModel> mListButtonModel;

    public void setOnSelectableButton(ISelectableButtonListener listener) {
        this.mSelectableButtonListener = listener;
    }

    /**
     * A null list is ignored and the current one is kept; the list is held by reference, so the
     * caller's later edits show at the next refresh.
     */
    public void setListButtonModel(List<SelectableButtonModel> list) {
        if (list == null) {
            return;
        }
        this.mListButtonModel = list;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selectable_button, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ButtonViewHolder holder, int position) {
        holder.bind(mListButtonModel.get(position));
    }

    @Override
    public int getItemCount() {
        // Zero until a list is set, so nothing is drawn before then.
        return mListButtonModel == null ? 0 : mListButtonModel.size();
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        private XTextView tvName;

        public ButtonViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_button_name);
        }

        /**
         * Both branches set the background and the text color because holders are recycled and may
         * still carry another row's look.
         */
        void bind(SelectableButtonModel buttonModel) {
            Context context = tvName.getContext();
            tvName.setText(buttonModel.getName());
            if (buttonModel.isSelected()) {
                tvName.setBackground(context.getResources().getDrawable(R.drawable.background_item_menu_selected));
                tvName.setTextColor(context.getResources().getColor(R.color.text_color_item_selected));
            } else {
                tvName.setBackground(context.getResources().getDrawable(R.drawable.background_item_menu_normal));
                tvName.setTextColor(context.getResources().getColor(R.color.text_color_item_normal));
            }

            // A new listener is attached on each bind, replacing the previous one on this recycled
            // view.
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSelectableButtonListener != null) {
                        // The position is read at click time rather than captured at bind time, so
                        // it reflects the row's current place in the list.
                        mSelectableButtonListener.onButtonClicked(getAdapterPosition());
                    }
                }
            });
        }
    }

}
