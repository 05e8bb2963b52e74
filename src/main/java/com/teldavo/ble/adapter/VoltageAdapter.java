/*
 * Lists editable parameters; each row shows a name, a current value and a unit, plus an input
 * field and a button. The button passes the typed text and the row's bean to OnItemClickListener.
 * The adapter never parses or stores that text, so shown values only change when a caller pushes
 * them back through setItemParamsData.
 */
package com.teldavo.ble.adapter;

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

public class VoltageAdapter extends RecyclerView.Adapter<VoltageAdapter.AdapterViewHolder> {

    private List<ResistanceItemBean> mListData;
    /**
     * Set through setOnItemClickListener and null until then.
     */
    private OnItemClickListener listener;
    private Context mContext;

    public VoltageAdapter(Context context) {
        this.mContext = context;
    }
    public VoltageAdapter(List<ResistanceItemBean> data, Context context) {
        this.mListData = data;
        this.mContext = context;
    }

    /**
     * A new list instance is copied into the held list; a first list or the same instance is
     * stored by reference.
     */
    public void setData(List<ResistanceItemBean> list) {
        if (mListData != null && mListData != list) {
            mListData.clear();
            mListData.addAll(list);
        }else {
            mListData = list;
        }
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the list size are ignored. An accepted change redraws the whole list,
     * not just that one row.
     */
    public void setItemParamsData(int position, ResistanceItemBean bean) {
        if (mListData != null && position < mListData.size()) {
            mListData.set(position,bean);
            notifyDataSetChanged();
        }
    }

    /**
     * Changes only the params value of the existing bean, so its name and unit stay as they were.
     */
    public void setItemParamsData(int position, float params) {
        if (mListData != null && position < mListData.size()) {
            mListData.get(position).setParams(params);
            notifyDataSetChanged();
        }
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_voltage, parent, false);
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final AdapterViewHolder holder, final int position) {
        holder.tvDzParamsName.setText(mListData.get(position).getName() + "");
        holder.tvDzParams.setText(mListData.get(position).getParams() + "");
        holder.tvDzParamsUnit.setText(mListData.get(position).getUnit() + "");
        // The position is captured when the row is bound, not when the button is clicked.
        holder.btnDzParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The input is trimmed first, so a field holding only spaces counts as empty
                    // and shows the toast instead of calling back. Without a listener nothing
                    // happens, not even the toast.
                    if (holder.edtDzParams.getText().toString().trim().equals("")) {
                        Toast.makeText(mContext, mContext.getString(R.string.txt_inputblename), Toast.LENGTH_SHORT).show();
                    }else {
                        listener.onButtonClick(position, holder.edtDzParams.getText().toString().trim(),mListData.get(position));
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
        private LinearLayout llyResistanceRoot;
        private TextView tvDzParamsName;
        private TextView tvDzParams;
        private TextView tvDzParamsUnit;
        private EditText edtDzParams;
        private TextView btnDzParams;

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


    public interface OnItemClickListener {
        void onItemClick(int position, ResistanceItemBean bean);
        void onButtonClick(int position, String text, ResistanceItemBean bean);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
