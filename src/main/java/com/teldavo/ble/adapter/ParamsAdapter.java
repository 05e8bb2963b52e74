/*
 * Shows a list of parameter entries, each row an icon and a name, and reports row taps with the
 * tapped entry. setNewData refills the held list from the given one, or keeps the given list
 * itself when it is already held or none is held, then redraws all rows. Taps go to the listener
 * set through setOnItemClickListener.
 */
package com.teldavo.ble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.ParamsItemBean;

import java.util.List;

public class ParamsAdapter extends RecyclerView.Adapter<ParamsAdapter.AdapterViewHolder> {


    private Context mContext;
    private List<ParamsItemBean> mListData;


    public ParamsAdapter(Context context) {
        this.mContext = context;
    }

    public ParamsAdapter(List<ParamsItemBean> mListData, Context context) {
        this.mListData = mListData;
        this.mContext = context;
    }

    public void setNewData(List<ParamsItemBean> data) {
        // The identity check matters: if data is the held list, clear() would empty it before
        // addAll copies from it, leaving zero rows; such a call instead just redraws the list as
        // it stands.
        if (mListData != null && mListData != data) {
            mListData.clear();
            mListData.addAll(data);
        } else {
            mListData = data;
        }
        notifyDataSetChanged();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_parameter_item, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, final int position) {
        holder.itemParameterIcon.setImageResource(mListData.get(position).getIconImg());
        // Prefixing an empty string makes a null name display as null.
        holder.itemParameterName.setText("" + mListData.get(position).getName());
        holder.relatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The entry is looked up at tap time, so it reflects any change made to the
                    // held list at that position after binding.
                    listener.onClick(position, mListData.get(position));
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // No list yet means zero rows.
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relatItem;
        private ImageView itemParameterIcon;
        private TextView itemParameterName;

        public AdapterViewHolder(View itemView) {
            super(itemView);
            relatItem = itemView.findViewById(R.id.relat_item);
            itemParameterIcon = itemView.findViewById(R.id.item_parameter_icon);
            itemParameterName = itemView.findViewById(R.id.item_parameter_name);
        }
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(int position, ParamsItemBean data);
    }
}
