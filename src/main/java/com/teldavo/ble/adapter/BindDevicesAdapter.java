/*
 * Shows a list of bound devices in a RecyclerView, one row per entry with its name, MAC address
 * and a red unbind button. The list is filled through a constructor or addDeviceList, which
 * refills the held list without refreshing the view, so the caller must notify after it. Tapping a
 * row's button passes that entry's MAC address and row position to the listener set with
 * setOnDeviceClickListener; with no listener set, the tap does nothing.
 */
package com.teldavo.ble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.BindDeviceListBean;

import java.util.ArrayList;
import java.util.List;

public class BindDevicesAdapter extends RecyclerView.Adapter<BindDevicesAdapter.AdapterViewHolder> {

    private Context mContext;
    private List<BindDeviceListBean.DataBean> mListData;

    public BindDevicesAdapter(Context context) {
        this.mContext = context;
    }

    public BindDevicesAdapter(List<BindDeviceListBean.DataBean> listData, Context context) {
        this.mListData = listData;
        this.mContext = context;
    }

    public void addDeviceList(List<BindDeviceListBean.DataBean> listData) {
        // Replaces rather than appends; does not call notifyDataSetChanged, so the caller must
        // refresh the view. The list the adapter holds already is kept as it is.
        if (listData != null && listData == mListData) return;
        clear();
        // Created lazily when the adapter was built with the context-only constructor.
        if (mListData==null) mListData = new ArrayList<>();
        if (listData!=null) mListData.addAll(listData);

    }

    public void clear(){
        if (mListData!=null) mListData.clear();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an id changes whenever entries move.
        return position;
    }

    @Override
    public int getItemCount() {

        // A null list, as left by the context-only constructor before addDeviceList, counts as
        // empty.
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_bind_ble, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        final BindDeviceListBean.DataBean bleDevice = mListData.get(position);

        // A null or empty name or MAC is shown as blank text.
        holder.tvItemScanBleName.setText(TextUtils.isEmpty(bleDevice.getName()) ? "" : bleDevice.getName());
        holder.tvItemScanBleMac.setText(!TextUtils.isEmpty(bleDevice.getMacAddr()) ? bleDevice.getMacAddr() : "");
        // Every row gets the same unbind label, red text and red rounded outline; nothing here
        // varies per entry.
        holder.tvItemScanConnect.setText(mContext.getResources().getString(R.string.txt_unbind_ble));
        holder.tvItemScanConnect.setTextColor(mContext.getResources().getColor(R.color.line_red));
        holder.tvItemScanConnect.setBackground(mContext.getResources().getDrawable(R.drawable.shape_stroke_red_radius_180dp));
        holder.tvItemScanConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The MAC and position are those captured when this row was last bound.
                if (mListener != null)
                    mListener.onUnBind(bleDevice.getMacAddr(), position);

            }
        });

    }


    public class AdapterViewHolder extends RecyclerView.ViewHolder {

        private TextView tvItemScanBleName;
        private TextView tvItemScanBleMac;
        private TextView tvItemScanConnect;

        public AdapterViewHolder(View itemView) {
            super(itemView);

            tvItemScanBleName = itemView.findViewById(R.id.tv_item_scan_ble_name);
            tvItemScanBleMac = itemView.findViewById(R.id.tv_item_scan_ble_mac);
            tvItemScanConnect = itemView.findViewById(R.id.tv_item_scan_connect);
        }
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.mListener = listener;
    }

    private OnDeviceClickListener mListener;

    /**
     * Implemented by the screen to act on an unbind tap for a row.
     */
    public interface OnDeviceClickListener {
        void onUnBind(String macAddr, int pos);
    }


}
