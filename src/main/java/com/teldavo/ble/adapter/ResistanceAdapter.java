/*
 * Shows one row per resistance entry with its running number, current value and unit, plus an
 * input box and a button for entering a new value. Data arrives through setData, which copies into
 * the held list, or through the two setItemParamsData overloads that replace an entry or only its
 * value at one index and then redraw all rows. Pressing a row's button hands the trimmed input,
 * row position and entry to the listener set with setOnItemClickListener; blank input shows a
 * toast instead.
 */
package com.teldavo.ble.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavo.ble.R;
import com.teldavo.ble.entity.ResistanceItemBean;

import java.util.List;

public class ResistanceAdapter extends RecyclerView.Adapter<ResistanceAdapter.AdapterViewHolder> {


    private Context mContext;
    private List<ResistanceItemBean> mListData;


    public ResistanceAdapter(Context context) {
        this.mContext = context;
    }

    public ResistanceAdapter(List<ResistanceItemBean> mListData, Context context) {
        this.mListData = mListData;
        this.mContext = context;
    }

    public void setData(List<ResistanceItemBean> data) {
        // Skipping clear() when data is the held list keeps a self-update from wiping the rows
        // before they are copied back.
        if (mListData != null && mListData != data) {
            mListData.clear();
            mListData.addAll(data);
        } else {
            mListData = data;
        }
        notifyDataSetChanged();
    }

    /**
     * 更新对应条目的参数值 -- resistanceItemBean
     *
     * @param pos               下标
     * @param resistanceItemBean 实体内容
     */
    public void setItemParamsData(int pos, ResistanceItemBean resistanceItemBean) {
        // An index at or past the end is ignored; for example with three entries, pos 3 changes
        // nothing.
        if (mListData != null && pos < mListData.size()) {
            mListData.set(pos, resistanceItemBean);
            notifyDataSetChanged();
        }
    }

    /**
     * 更新对应条目的参数值 -- params
     *
     * @param pos    下标
     * @param params 参数值
     */
    public void setItemParamsData(int pos, float params) {
        if (mListData != null && pos < mListData.size()) {
            // Mutates the held entry in place, so any other holder of that entry object sees the
            // new value too.
            mListData.get(pos).setParams(params);
            notifyDataSetChanged();
        }
    }


    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_resistance, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(AdapterViewHolder holder, final int position) {
        // Rows are numbered from one: position 0 shows 1, position 4 shows 5.
        holder.tvDzParamsName.setText("" + (position + 1));
        holder.tvDzParams.setText("" + mListData.get(position).getParams());
        holder.tvDzParamsUnit.setText("" + mListData.get(position).getUnit());


        holder.btnDzParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //设置阻尼
                if (listener != null) {
                    // Input that is empty after trimming, such as only spaces, stops here and
                    // shows a toast; the listener is not called.
                    if (holder.edtDzParams.getText().toString().trim().equals("")) {
                        Toast.makeText(mContext, mContext.getString(R.string.txt_inputblename), Toast.LENGTH_SHORT).show();
                    } else {
                        // The input is passed as text; converting it to a number is left to the
                        // listener.
                        listener.onButtonClick(position, holder.edtDzParams.getText().toString().trim(), mListData.get(position));//input
                    }

                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {


        private TextView tvDzParamsName;
        private TextView tvDzParamsUnit;
        private TextView tvDzParams;
        private EditText edtDzParams;
        private TextView btnDzParams;
        private LinearLayout llyResistanceRoot;


        public AdapterViewHolder(View itemView) {
            super(itemView);
            llyResistanceRoot = itemView.findViewById(R.id.lly_resistance_root);
            tvDzParamsName = itemView.findViewById(R.id.tv_dz_params_name);
            tvDzParams = itemView.findViewById(R.id.tv_dz_params);
            tvDzParamsUnit = itemView.findViewById(R.id.tv_dz_params_unit);
            edtDzParams = itemView.findViewById(R.id.edt_dz_params);
            btnDzParams = itemView.findViewById(R.id.btn_dz_params);

        }
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private OnItemClickListener listener;

    /**
     * onItemClick and onButtonClick both receive the row's position and entry; onButtonClick also
     * gets the typed text.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, ResistanceItemBean data);

        void onButtonClick(int position, String input, ResistanceItemBean data);

    }
}
