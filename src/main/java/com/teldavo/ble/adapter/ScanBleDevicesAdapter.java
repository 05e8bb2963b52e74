/*
 * Shows BLE scan results in a RecyclerView, one row per scanned device with its name, MAC, a
 * signal label and a connect/disconnect button. notifyLocalDevice loads the devices saved in the
 * local database into listLocalBle. addDevice then uses that list to decide whether a new scan row
 * starts checked, so the database read has to come first. addDevice and removeDevice edit
 * mListData in place without notifying, while the clear methods notify on their own. Row actions
 * go to the OnDeviceClickListener together with the device and its adapter position.
 */
package com.teldavo.ble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.teldavo.ble.R;
import com.teldavo.ble.db.BleDeviceController;
import com.teldavo.ble.db.BleDeviceListBean;
import com.teldavo.ble.entity.ScanBleDevicesBean;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanBleDevicesAdapter extends RecyclerView.Adapter<ScanBleDevicesAdapter.AdapterViewHolder> {

    /**
     * Rows in display order, with the newest scanned device at index 0. It stays null until
     * getDataList or the list constructor supplies one, and most methods here use it directly.
     */
    private List<ScanBleDevicesBean> mListData;
    private OnDeviceClickListener mListener;

    private Context mContext;
    public ScanBleDevicesAdapter(Context context) {
        this.mContext = context;
    }
    public ScanBleDevicesAdapter(List<ScanBleDevicesBean> data, Context context) {
        this.mListData = data;
        this.mContext = context;
    }

    /**
     * Creates an empty list on first use, so callers always get a non-null list.
     */
    public List<ScanBleDevicesBean> getDataList() {
        if (mListData == null) {
            mListData = new ArrayList<>();
        }
        return mListData;
    }

    /**
     * Passing the list the adapter already holds does nothing. Any other list replaces the
     * contents through clear, which notifies for the emptied state; the rows added afterwards are
     * not notified again.
     */
    public void addDeviceList(List<ScanBleDevicesBean> list) {
        if (mListData != list) {
            clear();
            mListData.addAll(list);
        }
    }

    /**
     * Snapshot of the saved devices from the database, refreshed only by notifyLocalDevice;
     * addDevice reads it for every scan result.
     */
    List<BleDeviceListBean> listLocalBle = new ArrayList<>();
    public void notifyLocalDevice() {
        LogUtils.i("---db-mac:", "刷新");
        // Cleared first so that repeated refreshes replace the snapshot instead of appending
        // duplicates.
        listLocalBle.clear();
        List<BleDeviceListBean> listBeans = BleDeviceController.getInstance(mContext.getApplicationContext()).searchAll();
        listLocalBle.addAll(listBeans);
        for (int i = 0; i < listLocalBle.size(); i++) {
            LogUtils.i("---db-mac:", listLocalBle.get(i).getBleMacAddress() + "===" + listLocalBle.get(i).getBleName());
        }
    }

    /**
     * Inserts a scan result at the top, replacing any row with the same key, and marks it checked
     * when its MAC matches a saved device.
     */
    public void addDevice(BleDevice bleDevice) {
        // Removing first keeps one row per device key when later scans report the same device
        // again.
        removeDevice(bleDevice);

        boolean isCheck = false;
        if (mContext != null) {
            for (int i = 0; i < listLocalBle.size(); i++) {
                LogUtils.i("---scan-ad:", bleDevice.getMac() + ">>===>>" + i + "____" + listLocalBle.get(i).getBleMacAddress());
                try {
                    // MACs are compared after trimming and ignoring case, so a saved "
                    // aa:bb:cc:dd:ee:ff" matches a scanned "AA:BB:CC:DD:EE:FF". A null or empty
                    // address on either side never matches.
                    if (listLocalBle.get(i).getBleMacAddress() != null && bleDevice != null
                            && !TextUtils.isEmpty(listLocalBle.get(i).getBleMacAddress()) && !TextUtils.isEmpty(bleDevice.getMac())
                            && listLocalBle.get(i).getBleMacAddress().trim().equalsIgnoreCase(bleDevice.getMac().trim())) {
                        LogUtils.i("---scan-ad:" + listLocalBle.size(), bleDevice.getMac() + "=======>>>" + listLocalBle.get(i).toString());
                        isCheck = true;
                    }
                } catch (Exception e) {
                    LogUtils.i("---scan-ad:", bleDevice.getMac() + "====error===>>>" + listLocalBle.get(i).toString() + e.getMessage());
                    // An exception on any entry sets the flag back to false, even if an earlier
                    // entry had already matched.
                    isCheck = false;
                }
            }
        }
        LogUtils.i("---scan-ad:" + listLocalBle.size(), isCheck + ">>>>=======>>>" + bleDevice.getMac());
        // Nothing is notified here, so the caller must refresh the RecyclerView after adding.
        mListData.add(0, new ScanBleDevicesBean(isCheck, bleDevice));

    }

    /**
     * Matches rows by device key and removes every row with that key.
     */
    public void removeDevice(BleDevice bleDevice) {
        for (int i = 0; i < mListData.size(); i++) {
            ScanBleDevicesBean device = mListData.get(i);
            if (bleDevice.getKey().equals(device.getBleDevice().getKey())) {
                mListData.remove(i);
                // After a removal the loop steps back so it re-examines the index that the next
                // element has just shifted into; without this, adjacent matches would be skipped.
                i--;
            }
        }

    }

    /**
     * Drops the rows whose device BleManager reports as connected, then redraws the whole list.
     * clearScanDevice does the opposite and keeps only connected devices.
     */
    public void clearConnectedDevice() {
        for (int i = 0; i < mListData.size(); i++) {
            ScanBleDevicesBean device = mListData.get(i);
            if (BleManager.getInstance().isConnected(device.getBleDevice())) {
                mListData.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();

    }

    public void clearScanDevice() {
        for (int i = 0; i < mListData.size(); i++) {
            ScanBleDevicesBean device = mListData.get(i);
            if (!BleManager.getInstance().isConnected(device.getBleDevice())) {
                mListData.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mListData.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_scan_ble, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        final BleDevice bleDevice = mListData.get(position).getBleDevice();
        holder.tvItemScanBleName.setText(TextUtils.isEmpty(bleDevice.getName()) ? "" : bleDevice.getName());
        holder.tvItemScanBleMac.setText(!TextUtils.isEmpty(bleDevice.getMac()) ? bleDevice.getMac() : "");
        boolean isConnected = false;
        // A device's connection state is only checked when BluetoothUtil reports a BLE connection
        // at all; otherwise every row shows as not connected.
        if (BluetoothUtil.getInstance().isBleConnected()) {
            isConnected = BleManager.getInstance().isConnected(bleDevice);
        }

        holder.checkScanBle.setChecked(mListData.get(position).isCheckState());
        final boolean finalIsConnected = isConnected;
        // setChecked above runs before this new listener is installed. On a recycled holder it
        // therefore fires the listener left over from the previous binding, and the isPressed test
        // below ignores that call.
        holder.checkScanBle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) { // 这句非常重要，判断CheckBox是不是真被点击的。
                    return;
                }
                if (mListener != null) {
                    mListener.onClickCheckBluetooth(buttonView, position, isChecked, bleDevice);
                }
            }
        });

        if (mContext != null) {
            // A device that is not connected gets the connect text in blue; a connected one gets
            // the disconnect text in red.
            if (!isConnected) {
                holder.tvItemScanConnect.setText(mContext.getResources().getString(R.string.txt_ble_connect_ok));
                holder.tvItemScanConnect.setTextColor(mContext.getResources().getColor(R.color.text_blue_1));
                holder.tvItemScanConnect.setBackground(mContext.getResources().getDrawable(R.drawable.shape_stroke_blue_radius_180dp));
            } else {
                holder.tvItemScanConnect.setText(mContext.getResources().getString(R.string.txt_ble_connect_no));
                holder.tvItemScanConnect.setTextColor(mContext.getResources().getColor(R.color.line_red));
                holder.tvItemScanConnect.setBackground(mContext.getResources().getDrawable(R.drawable.shape_stroke_red_radius_180dp));
            }

            StringBuffer signalBuffer = new StringBuffer();
            // RSSI buckets in dBm: -65 and above is strong, -75 to -66 middle, -85 to -76 weak,
            // anything lower very weak. For -70 the text becomes the middle label followed by -70.
            if (bleDevice.getRssi() >= -65) {
                signalBuffer.append(mContext.getString(R.string.txt_signal_strong));
            } else if (bleDevice.getRssi() >= -75 && bleDevice.getRssi() < -65) {
                signalBuffer.append(mContext.getString(R.string.txt_signal_middle));
            } else if (bleDevice.getRssi() >= -85 && bleDevice.getRssi() < -75) {
                signalBuffer.append(mContext.getString(R.string.txt_signal_weak));
            } else {
                signalBuffer.append(mContext.getString(R.string.txt_signal_vweak));
            }
            signalBuffer.append(bleDevice.getRssi());
            holder.tvItemScanBleSignal.setText(signalBuffer.toString());
        }

        // The action comes from the connection state captured at bind time, so the button only
        // switches once the row is bound again.
        holder.tvItemScanConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    if (!finalIsConnected) {
                        mListener.onConnect(bleDevice,position);
                    }else {
                        mListener.onDisConnect(bleDevice,position);
                    }

                }
            }
        });

    }


    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Callbacks receive the position the row had when it was bound, not its position at click
     * time.
     */
    public interface OnDeviceClickListener {
        void onConnect(BleDevice bleDevice, int position);

        void onDisConnect(BleDevice bleDevice, int position);

        void onClickCheckBluetooth(View view, int position, boolean isChecked, BleDevice bleDevice);
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkScanBle;
        private TextView tvItemScanBleName;
        private TextView tvItemScanBleMac;
        private TextView tvItemScanBleSignal;
        private Button tvItemScanConnect;

        public AdapterViewHolder(View itemView) {
            super(itemView);
            checkScanBle = itemView.findViewById(R.id.check_scan_ble);
            tvItemScanBleName = itemView.findViewById(R.id.tv_item_scan_ble_name);
            tvItemScanBleMac = itemView.findViewById(R.id.tv_item_scan_ble_mac);
            tvItemScanBleSignal = itemView.findViewById(R.id.tv_item_scan_ble_signal);
            tvItemScanConnect = itemView.findViewById(R.id.tv_item_scan_connect);
        }
    }


}
