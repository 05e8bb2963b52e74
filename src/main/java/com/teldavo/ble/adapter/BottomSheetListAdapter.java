/*
 * Lists selectable items in a bottom sheet, one checkbox per item labelled with its name and
 * checked from its select flag. updateData copies new items into the held list, or adopts the new
 * list if none is held, then refreshes every row. A user's check change reaches the listener set
 * with setBottomItemListener with the row's position and new state; the adapter does not itself
 * write the state back to the item.
 */
package com.teldavo.ble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.BottomSelectBean;

import java.util.List;

public class BottomSheetListAdapter extends RecyclerView.Adapter<BottomSheetListAdapter.AdapterViewHolder> {


    private Context mContext;
    private List<BottomSelectBean> mListData;


    public BottomSheetListAdapter(List<BottomSelectBean> mListData, Context context) {
        this.mListData = mListData;
        this.mContext = context;
    }

    public void updateData(List<BottomSelectBean> data) {
        if (mListData != null) {
            mListData.clear();
            mListData.addAll(data);
        } else {
            mListData = data;
        }
        notifyDataSetChanged();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_bottom, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, final int position) {
        // Concatenating with an empty string shows a null name as the text null rather than
        // throwing.
        holder.bottomCheckBox.setText("" + mListData.get(position).getItemName());
        // A recycled row's old listener is dropped first, so setting the bound item's state
        // reports no check change for the row's old position.
        holder.bottomCheckBox.setOnCheckedChangeListener(null);
        holder.bottomCheckBox.setChecked(mListData.get(position).isItemSelect());
        holder.bottomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                if (itemListener != null) {
                    // The listener receives the checkbox itself, so it can read or reset the box.
                    itemListener.onClickCheck(checkBox, position, isChecked);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {


        private CheckBox bottomCheckBox;

        public AdapterViewHolder(View itemView) {
            super(itemView);

            bottomCheckBox = itemView.findViewById(R.id.item_check_bottom);

        }
    }


    public void setBottomItemListener(BottomItemListener listener) {
        this.itemListener = listener;
    }

    private BottomItemListener itemListener;

    /**
     * Lets the owner react to a checkbox toggle for a given row.
     */
    public interface BottomItemListener {
        void onClickCheck(View view,int position,boolean isChecked);


    }

}
