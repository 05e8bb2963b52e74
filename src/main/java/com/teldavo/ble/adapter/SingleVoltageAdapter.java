/*
 * Lists battery cell voltages as numbered progress bars and colors the highest and lowest
 * readings. updateData stores the list and calls calculate, which writes the extremes into
 * lowVoltage and highVoltage. onBindViewHolder then compares each cell against them, so the colors
 * are only current after updateData or a direct calculate call.
 */
package com.teldavo.ble.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.SingleVoltageBean;
import com.teldavo.ble.view.CircleTextView;

import java.util.List;

public class SingleVoltageAdapter extends RecyclerView.Adapter<SingleVoltageAdapter.AdapterViewHolder> {

    private List<SingleVoltageBean> mListData;
    private Context mContext;
    /**
     * Extremes of nowVoltage across the current list. Both stay 0 until calculate sees a non-empty
     * list.
     */
    private float lowVoltage,highVoltage;

    public SingleVoltageAdapter(Context context) {
        this.mContext = context;
    }
    public SingleVoltageAdapter(List<SingleVoltageBean> data, Context context) {
        this.mListData = data;
        this.mContext = context;
    }

    /**
     * A new list instance is copied into the list already held. When no list is held yet, or the
     * same instance is passed, the reference itself is kept.
     */
    public void updateData(List<SingleVoltageBean> list) {
        if (mListData != null && mListData != list) {
            mListData.clear();
            mListData.addAll(list);
        }else {
            mListData = list;
        }
        calculate(mListData);
        notifyDataSetChanged();
    }

    //冒泡排序，求最高和最低电压
    public void calculate(List<SingleVoltageBean> list) {
        // A null or empty list leaves the previous extremes unchanged.
        if (list != null && list.size()>0) {
            float arr[] = new float[list.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = list.get(i).getNowVoltage();
            }
            //定义一个变量接收临时数值
            float temp;//arr.length-1是进行到最后一个数据
            for (int i = 0; i < arr.length - 1; i++) {
                //arr.length-i-1也是控制循环的效率，因为没进行一次循环最后一个数据就变成固定的了
                for (int j = 0; j < arr.length - i - 1; j++) {
                    //前面的数据大于后面的数据就交换，从小到大排序
                    if (arr[j] > arr[j + 1]) {
                        temp = arr[j];
                        arr[j] = arr[j + 1];
                        arr[j + 1] = temp;
                    }
                }
            }
            // After the ascending sort the ends of the array are the extremes. Readings 3.31, 3.35
            // and 3.28 sort to 3.28, 3.31, 3.35, giving high 3.35 and low 3.28.
            highVoltage = arr[arr.length-1];
            lowVoltage = arr[0];
        }
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_signle_voltage, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        // The reading is printed as the raw float, so 3.30 appears as 3.3.
        holder.tvSignleVoltage.setText(mListData.get(position).getNowVoltage() + "");
        // The max and the progress are in millivolts, so close cells such as 3.30 V and 3.35 V
        // get bars of different length.
        holder.progressSignleVoltage.setMax(Math.round(mListData.get(position).getMaxVoltage() * 1000));
        holder.progressSignleVoltage.setProgress(Math.round(mListData.get(position).getNowVoltage() * 1000));
        holder.tvCircleVoltageNum.setText(mListData.get(position).getNumber() + "");

        if (mContext != null) {
            // The high test runs first, so a cell equal to both extremes, as when every cell reads
            // the same, is shown red. In the example above 3.35 is red, 3.28 gray and 3.31 blue.
            if (mListData.get(position).getNowVoltage() >= highVoltage) {
                holder.progressSignleVoltage.setProgressDrawable(mContext.getDrawable(R.drawable.shape_progressbar_red_bg));
            }else if (mListData.get(position).getNowVoltage() <= lowVoltage) {
                holder.progressSignleVoltage.setProgressDrawable(mContext.getDrawable(R.drawable.shape_progressbar_gray_bg));
            }else {
                holder.progressSignleVoltage.setProgressDrawable(mContext.getDrawable(R.drawable.shape_progressbar_blue_bg));
            }
        }

    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private CircleTextView tvCircleVoltageNum;
        private ProgressBar progressSignleVoltage;
        private TextView tvSignleVoltage;
        private LinearLayout llyRootBg;

        public AdapterViewHolder(View itemView) {
            super(itemView);
            tvCircleVoltageNum = itemView.findViewById(R.id.tv_circle_voltage_num);
            progressSignleVoltage = itemView.findViewById(R.id.progress_signle_voltage);
            tvSignleVoltage = itemView.findViewById(R.id.tv_signle_voltage);
            llyRootBg = itemView.findViewById(R.id.lly_item_signle_bg);
        }
    }


}
