/*
 * Shows a list of named temperature readings, one row per bean with its name and its value
 * followed by ℃. updateData replaces the rows and redraws the whole list.
 */
package com.teldavo.ble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.TemperatureBean;

import java.util.List;

public class TemperatureLeftAdapter extends RecyclerView.Adapter<TemperatureLeftAdapter.AdapterViewHolder> {

    private List<TemperatureBean> mListData;
    private Context mContext;

    public TemperatureLeftAdapter(Context context) {
        this.mContext = context;
    }
    public TemperatureLeftAdapter(List<TemperatureBean> data, Context context) {
        this.mListData = data;
        this.mContext = context;
    }

    /**
     * A different list instance is copied into the one already held, so later additions or
     * removals on the passed list do not reach the adapter. When no list is held yet, or the same
     * instance comes back, the reference is stored directly.
     */
    public void updateData(List<TemperatureBean> list) {
        if (mListData != null && mListData != list) {
            mListData.clear();
            mListData.addAll(list);
        }else {
            mListData = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_temperature_l, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        holder.tvItemTermperatureName.setText(mListData.get(position).getName() + "");
        // The value is printed as the raw float plus ℃, so 25.0 appears as 25.0℃.
        holder.tvItemTermperatureNum.setText(mListData.get(position).getTemperature() + "℃");
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView tvItemTermperatureNum;
        private TextView tvItemTermperatureName;

        public AdapterViewHolder(View itemView) {
            super(itemView);
            tvItemTermperatureNum = itemView.findViewById(R.id.tv_item_termperature_num);
            tvItemTermperatureName = itemView.findViewById(R.id.tv_item_termperature_name);
        }
    }


}
