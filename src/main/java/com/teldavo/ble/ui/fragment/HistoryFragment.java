/*
 * Shows three line charts of battery readings recorded over the last 100 minutes, reloaded from
 * the local database every 5 seconds by a Handler loop that starts in onResume and stops in
 * onDestroy. Each reload empties the charts and the shared list allBmsHistoryList. If the user is
 * logged in and Bluetooth is connected, it then queries the rows for the stored device MAC and
 * keeps those with a non-zero average voltage. Finally initLineChart_A, _B and _C configure each
 * chart and fill it from that list. Every point's x value is its index in the list, and the x-axis
 * formatter maps that index back to the row's timestamp.
 */
package com.teldavo.ble.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.teldavo.ble.R;
import com.teldavo.ble.db.BMSRealTimeController;
import com.teldavo.ble.db.BMSRealTimeDataBean;
import com.teldavo.ble.ui.base.BaseLazyFragment;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.LogUtils;
import com.teldavo.ble.util.RxTimeTool;
import com.teldavo.ble.util.SPUtils;
import com.teldavo.ble.view.DialogHelper;
import com.teldavo.ble.view.MyLineChart;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseLazyFragment {

    private static final String TAG = HistoryFragment.class.getName();

    private RelativeLayout llyTopTitleBg;
    private FrameLayout flTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;

    private MyLineChart lineChartHistoryA, lineChartHistoryB, lineChartHistoryC;

    /**
     * Passed to setNoDrawLineValue on all three charts in initView, so every chart treats the same
     * value as its no-line marker.
     */
    private float initChartDataValue = -0.2111f;//图表中等于此值的点不绘制线

    /**
     * The no-argument Handler posts to the Looper of the thread that builds the fragment, so
     * getDBChartData and every chart update run on that thread.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dropping every queued message first collapses duplicates. For example, if onResume
            // posts a second message while one is pending, whichever runs first removes the other,
            // so only one 5-second loop survives.
            timeHandler.removeCallbacksAndMessages(null);
            LogUtils.i("--handler:", "===定时刷新====");
            getDBChartData();
            // Reschedules itself, so the refresh repeats every 5000 ms until onDestroy removes all
            // messages.
            timeHandler.sendEmptyMessageDelayed(0, 5000);
        }
    };

    /**
     * The same list object is passed to every chart builder, and the x-axis formatters capture it.
     * It is therefore cleared and refilled in place, never replaced, so the formatters always read
     * the current rows.
     */
    private List<BMSRealTimeDataBean> allBmsHistoryList = new ArrayList<>();
    /**
     * Of these, only minVoltage and minCapacity are read, to set the left-axis minimum of charts A
     * and B. A value of 0 or more pins the minimum at 0, and a negative value pushes it one lower,
     * for example -2 gives -3.
     */
    private float maxElectricity = 0, minElectricity = 0, maxTemperatures = 0, minTemperatures = 0, maxVoltage = 0, minVoltage = 0, maxCapacity = 0, minCapacity = 0;

    /**
     * Read by initDataSetParams when each data set is built, so it must be set before the
     * initLineChart calls in getDBChartData.
     */
    private boolean lineHaveActualData = true;//标记图表是否有真实数据：true - 有数据时，false - 无数据：设置初始化数据，以默认展现图表
    private final int chartTotalMinutes = 100;
    private final int chartIntervalTime = 1;
    private final int chartMillis = 1000 * 60;//一分钟的毫秒值
    private int chartAverageTimeNum = 100;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_frag_history;
    }

    @Override
    protected void initView(View view) {
        llyTopTitleBg = view.findViewById(R.id.lly_top_title_bg);
        flTopBack = view.findViewById(R.id.fl_top_back);
        tvTopTitle = view.findViewById(R.id.tv_top_title);
        tvTopTitleR = view.findViewById(R.id.tv_top_title_r);
        // The right-hand title text acts as the clear-history button; initData attaches its click
        // handler.
        setTitle(getResources().getString(R.string.tab_history), getResources().getString(R.string.tab_Curve_clear), flTopBack, tvTopTitle, tvTopTitleR);
        lineChartHistoryA = view.findViewById(R.id.lineChart_history_a);
        lineChartHistoryB = view.findViewById(R.id.lineChart_history_b);
        lineChartHistoryC = view.findViewById(R.id.lineChart_history_c);

        lineChartHistoryA.setNoDrawLineValue(initChartDataValue);
        lineChartHistoryB.setNoDrawLineValue(initChartDataValue);
        lineChartHistoryC.setNoDrawLineValue(initChartDataValue);
    }

    @Override
    protected void initViewPager(View view) {

    }

    @Override
    protected void initData() {
        // Clearing needs a login. Without one, only a message is shown and neither the charts nor
        // the database are touched.
        tvTopTitleR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清除图表历史数据
                if (!isLogin()) {
                    showDefaultMsg(getResources().getString(R.string.txt_my_gologin));
                    return;
                }
                DialogHelper.showDialog(getActivity(), getResources().getString(R.string.txt_history_clear), new DialogHelper.DialogMyListener() {
                    @Override
                    public void leftBottomViewClick(Dialog dialog, View v) {
                    }

                    // Runs only on the dialog's right button; the left button and dismissal do
                    // nothing.
                    @Override
                    public void rightBottomViewClick(Dialog dialog, View v) {
                        //删除LineChar所有数据重新画图
                        long nowMillis = System.currentTimeMillis();
                        // Clearing first leaves allBmsHistoryList empty, so each rebuild draws
                        // just the single placeholder point per series. lineHaveActualData is not
                        // changed here, so the line widths keep the value from the last refresh.
                        clearChartData(nowMillis);
                        initLineChart_A(lineChartHistoryA, allBmsHistoryList);
                        initLineChart_B(lineChartHistoryB, allBmsHistoryList);
                        initLineChart_C(lineChartHistoryC, allBmsHistoryList);
                        //删除数据库中所有历史数据
                        BMSRealTimeController.getInstance(getActivity()).deleteAll();
                    }

                    @Override
                    public void DismissListener(Dialog dialog, DialogInterface dialogInterface) {

                    }
                });

            }
        });
        // Draws empty placeholder charts, so axes and legends appear before the first timer
        // refresh loads real rows.
        long nowMillis = System.currentTimeMillis();
        //初始化图表时，先删除图表所有数据
        clearChartData(nowMillis);
        initLineChart_A(lineChartHistoryA, allBmsHistoryList);
        initLineChart_B(lineChartHistoryB, allBmsHistoryList);
        initLineChart_C(lineChartHistoryC, allBmsHistoryList);
    }

    /**
     * Handles charts that may or may not already hold data. getLineData is null until setData has
     * been called once, hence the checks. clearValues drops every data set, notifyDataChanged
     * recomputes the data bounds, notifyDataSetChanged recomputes the chart's axes, and invalidate
     * redraws. The nowMillis argument is not read.
     */
    private void clearChartData(long nowMillis) {
        if (lineChartHistoryA.getLineData() != null) {
            lineChartHistoryA.getLineData().clearValues();
            //更新数据
            lineChartHistoryA.getLineData().notifyDataChanged();
            lineChartHistoryA.notifyDataSetChanged();
            //更新视图
            lineChartHistoryA.invalidate();
        }
        if (lineChartHistoryB.getLineData() != null) {
            lineChartHistoryB.getLineData().clearValues();
            //更新数据
            lineChartHistoryB.getLineData().notifyDataChanged();
            lineChartHistoryB.notifyDataSetChanged();
            //更新视图
            lineChartHistoryB.invalidate();
        }
        if (lineChartHistoryC.getLineData() != null) {
            lineChartHistoryC.getLineData().clearValues();
            //更新数据
            lineChartHistoryC.getLineData().notifyDataChanged();
            lineChartHistoryC.notifyDataSetChanged();
            //更新视图
            lineChartHistoryC.invalidate();
        }
        // Emptied in place so the captured formatter list and the next builders see zero rows.
        allBmsHistoryList.clear();
    }


    //请求历史画图数据列表：最近100分钟内的历史数据
    private void getDBChartData() {
        long nowMillis = System.currentTimeMillis();
        // Always starts from empty, so the list holds only this query's rows and never accumulates
        // across ticks.
        clearChartData(nowMillis);
        // Both conditions are needed. If either fails, the charts are rebuilt from the empty list
        // with lineHaveActualData false, giving near-invisible placeholder lines.
        if (isLogin() && BluetoothUtil.getInstance().isBleConnected()) {
            lineHaveActualData = true;
            // The bounds are clock times rendered with the formatDate_HHMM pattern and parsed as
            // numbers. The pattern must therefore yield digits only, or parseLong throws
            // NumberFormatException.
            long endtime = Long.parseLong(RxTimeTool.milliseconds2String(nowMillis, RxTimeTool.formatDate_HHMM));//当前时间
            // 100 × 60 × 1000 = 6,000,000 ms, which fits in int before being subtracted from the
            // long.
            long startMillis = nowMillis - 100 * 60 * 1000;//100分钟前
            long starttime = Long.parseLong(RxTimeTool.milliseconds2String(startMillis, RxTimeTool.formatDate_HHMM));//100分钟前
            // Rows are limited to the device whose MAC was stored under the key BluetoothMac.
            List<BMSRealTimeDataBean> listChartDataAll = BMSRealTimeController.getInstance(getActivity()).searchByWhereTime(starttime, endtime, SPUtils.getInstance().getString("BluetoothMac"));
            LogUtils.i("---chart-list-size:", "listChartDataAll.siz：" + listChartDataAll.size() + "===chartAverageTimeNum:" + chartAverageTimeNum);
            //倒序加入平均电压不为0的数据
            for (int i = listChartDataAll.size() - 1; i >= 0; i--) {
                LogUtils.i("---chart-list:", i + "===time:" + listChartDataAll.get(i).getTimeStamp() + "===最低电压:" + listChartDataAll.get(i).getMinimumVoltage());
                if (listChartDataAll.get(i).getAvgVoltage() != 0) {
                    allBmsHistoryList.add(listChartDataAll.get(i));
                }
            }
            Log.i(TAG, allBmsHistoryList.toString());
            initLineChart_A(lineChartHistoryA, allBmsHistoryList);
            initLineChart_B(lineChartHistoryB, allBmsHistoryList);
            initLineChart_C(lineChartHistoryC, allBmsHistoryList);
        } else {
            lineHaveActualData = false;
            initLineChart_A(lineChartHistoryA, allBmsHistoryList);
            initLineChart_B(lineChartHistoryB, allBmsHistoryList);
            initLineChart_C(lineChartHistoryC, allBmsHistoryList);
        }
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible) {
            // Each time the fragment becomes visible it sets BluetoothUtil's shared QueueTag to
            // this class name; lazyLoad does the same on first load.
            BluetoothUtil.QueueTag = TAG;
        }
    }

    @Override
    protected void lazyLoad() {
        BluetoothUtil.QueueTag = TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        //定时获取图表实时数据
        timeHandler.sendEmptyMessageDelayed(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeHandler != null) timeHandler.removeCallbacksAndMessages(null);
    }

    //初始化曲线图：电压、电流
    private void initLineChart_A(LineChart chart, List<BMSRealTimeDataBean> bmsHistoryList) {
        // Shown only while the chart has no data. Because every builder adds a placeholder point
        // on empty input, this text appears only before the first build.
        chart.setNoDataText(getResources().getString(R.string.txt_history_nodata));
        // The no-op listener keeps tap selection enabled without side effects; the marker view
        // shows the tapped value.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        YAxis leftAxis = chart.getAxisLeft();
        // Set before initLineChartParams and the data are applied. This uses the voltage minimum
        // rule described at the fields: 0 or more gives 0, otherwise one below it.
        leftAxis.setAxisMinimum(minVoltage >= 0 ? 0 : minVoltage - 1);//left轴最小值：显示最低电压值
        YAxis rightAxis = chart.getAxisRight();
        //设置折线图的相关属性
        initLineChartParams(chart, bmsHistoryList);
        //开始填相关数据
        setLineChartData_A(chart, bmsHistoryList);
        chart.invalidate();
    }

    //初始化曲线图：剩余容量、电流
    private void initLineChart_B(LineChart chart, List<BMSRealTimeDataBean> bmsHistoryList) {
        chart.setNoDataText(getResources().getString(R.string.txt_history_nodata));
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        YAxis leftAxis = chart.getAxisLeft();
        // Same rule for capacity. For example, minCapacity 0 gives an axis minimum of 0.
        leftAxis.setAxisMinimum(minCapacity >= 0 ? 0 : minCapacity - 1);//left轴最小值：显示最低容量值
        YAxis rightAxis = chart.getAxisRight();
        //设置折线图的相关属性
        initLineChartParams(chart, bmsHistoryList);
        //开始填相关数据
        setLineChartData_B(chart, bmsHistoryList);
        chart.invalidate();
    }

    //初始化曲线图：温度、电流
    private void initLineChart_C(LineChart chart, List<BMSRealTimeDataBean> bmsHistoryList) {
        chart.setNoDataText(getResources().getString(R.string.txt_history_nodata));
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        // Unlike charts A and B, no left-axis minimum is set, so temperature keeps the library's
        // auto-computed lower bound.
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        //设置折线图的相关属性
        initLineChartParams(chart, bmsHistoryList);
        //开始填相关数据
        setLineChartData_C(chart, bmsHistoryList);
        chart.invalidate();
    }

    //填相关数据:平均电压、最高电压、最低电压、电流
    private void setLineChartData_A(LineChart mChart, List<BMSRealTimeDataBean> bmsHistoryList) {
        // 折线图的第一条线
        ArrayList<Entry> values1 = new ArrayList<>();
        // An empty list still yields one Entry(0, 0) per series. The chart then has data and draws
        // its axes instead of the no-data text. The x formatter labels that point "00:00", because
        // the index check fails on an empty list.
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values1.add(new Entry(0, 0));
        }
        // X is the row index, so all four series line up point for point, for example x = 2 is the
        // third kept row in every line.
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float val = bmsHistoryList.get(i).getAvgVoltage();
            values1.add(new Entry(i, val));
        }
        //折线图的第二条线
        ArrayList<Entry> values2 = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values2.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float val = bmsHistoryList.get(i).getCeilingVoltage();
            values2.add(new Entry(i, val));
        }
        //折线图的第三条线
        ArrayList<Entry> values3 = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values3.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float val = bmsHistoryList.get(i).getMinimumVoltage();
            values3.add(new Entry(i, val));
        }
        //折线图的第四条线
        ArrayList<Entry> values4 = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values4.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float val = bmsHistoryList.get(i).getElectricity();
            values4.add(new Entry(i, val));
        }

        // 填数据到线
        LineDataSet set1 = new LineDataSet(values1, getResources().getString(R.string.txt_average_voltage));
        set1.setColor(Color.parseColor("#28EC19"));
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set1);
        LineDataSet set2 = new LineDataSet(values2, getResources().getString(R.string.txt_height_voltage));
        set2.setColor(Color.parseColor("#EC381A"));
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set2);
        LineDataSet set3 = new LineDataSet(values3, getResources().getString(R.string.txt_low_voltage));
        set3.setColor(Color.parseColor("#487CF1"));
        set3.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set3);
        LineDataSet set4 = new LineDataSet(values4, getResources().getString(R.string.txt_chart_electric));
        set4.setColor(Color.parseColor("#FACE1F"));
        // Current is the only series on the right axis. Its amperage scale is kept apart from the
        // voltages on the left, and it uses the same colour and axis in all three charts.
        set4.setAxisDependency(YAxis.AxisDependency.RIGHT);
        initDataSetParams(set4);
        // 创建数据集并给它一个类型
        LineData linedata = new LineData(set1, set2, set3, set4);
        linedata.setValueTextColor(Color.BLUE);
        linedata.setValueTextSize(9f);
        //数据值是否显示在线
        linedata.setDrawValues(false);
        // 设置数据
        MarkerView mv = new SampleMarkerView(getContext(), R.layout.custom_marker_view);
        mChart.setMarker(mv); // Set the marker to the chart
        mChart.setData(linedata);
    }

    //填相关数据:电池剩余容量、电流
    private void setLineChartData_B(LineChart mChart, List<BMSRealTimeDataBean> bmsHistoryList) {
        // 折线图的第一条线
        ArrayList<Entry> values1 = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values1.add(new Entry(0, 0));
        }
        // The capacity series goes on the left axis and current on the right, following the same
        // index-as-x rule as chart A.
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float val = bmsHistoryList.get(i).getSurplusCapacity();
            LogUtils.i("---yyyy:", "容量:" + val);
            values1.add(new Entry(i, val));
        }

        // 折线图的第二条线
        ArrayList<Entry> values2 = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values2.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float val = bmsHistoryList.get(i).getElectricity();
            values2.add(new Entry(i, val));
        }
        // 填数据到线
        LineDataSet set1 = new LineDataSet(values1, getResources().getString(R.string.txt_chart_capacitance));
        set1.setColor(Color.parseColor("#28EC19"));
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set1);
        LineDataSet set2 = new LineDataSet(values2, getResources().getString(R.string.txt_chart_electric));
        set2.setColor(Color.parseColor("#FACE1F"));
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        initDataSetParams(set2);
        // 创建数据集并给它一个类型
        LineData linedata = new LineData(set1, set2);
        linedata.setValueTextColor(Color.BLUE);
        linedata.setValueTextSize(9f);
        //数据值是否显示在线
        linedata.setDrawValues(false);
        // 设置数据
        MarkerView mv = new SampleMarkerView(getContext(), R.layout.custom_marker_view);
        mChart.setMarker(mv); // Set the marker to the chart
        mChart.setData(linedata);
    }

    //填相关数据:电池温度、电流
    private void setLineChartData_C(LineChart mChart, List<BMSRealTimeDataBean> bmsHistoryList) {
        // 折线图的第一条线
        ArrayList<Entry> values1 = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values1.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            // Only the first comma-separated temperature is plotted. A string made only of commas
            // splits to an empty array, so the row is skipped and that x has no temperature point.
            // An empty or non-numeric first field makes parseFloat throw NumberFormatException.
            String[] temps = bmsHistoryList.get(i).getTemperatures().split(",");
            if (temps.length > 0) {
                float val = Float.parseFloat(temps[0]);
                values1.add(new Entry(i, val));
            }
        }

        // 折线图的第二条线
        ArrayList<Entry> values2 = new ArrayList<>();
        if (bmsHistoryList.size() == 0) {
            //无数据时添加一个占位点
            values2.add(new Entry(0, 0));
        }
        for (int i = 0; i < bmsHistoryList.size(); i++) {
            float val = bmsHistoryList.get(i).getElectricity();
            values2.add(new Entry(i, val));
        }
        // 填数据到线
        LineDataSet set1 = new LineDataSet(values1, getResources().getString(R.string.txt_chart_temperature));
        set1.setColor(Color.parseColor("#5988F2"));
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        initDataSetParams(set1);
        LineDataSet set2 = new LineDataSet(values2, getResources().getString(R.string.txt_chart_electric));
        set2.setColor(Color.parseColor("#FACE1F"));
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        initDataSetParams(set2);
        // 创建数据集并给它一个类型
        LineData linedata = new LineData(set1, set2);
        linedata.setValueTextColor(Color.BLUE);
        linedata.setValueTextSize(9f);
        //数据值是否显示在线
        linedata.setDrawValues(false);
        // 设置数据
        MarkerView mv = new SampleMarkerView(getContext(), R.layout.custom_marker_view);
        mChart.setMarker(mv); // Set the marker to the chart
        mChart.setData(linedata);
    }

    //折线图的相关属性设置
    private void initLineChartParams(LineChart mChart, List<BMSRealTimeDataBean> bmsHistoryList) {
        mChart.setDragEnabled(false);// 不可以拖动曲线
        mChart.setScaleEnabled(false);// 不让曲线缩放
        mChart.setPinchZoom(false);
        mChart.setTouchEnabled(true);
        //不绘制边框
        mChart.setDrawBorders(false);
        mChart.getDescription().setEnabled(false);//不显示表的右下角描述
        mChart.setDragDecelerationFrictionCoef(0.9f);// 设置惯性
        // 不显示网格背景
        mChart.setDrawGridBackground(false);
        // 拖动时不高亮
        mChart.setHighlightPerDragEnabled(false);
        // 设置曲线背景色
        mChart.setBackgroundColor(Color.TRANSPARENT);
        Legend chartLegend = mChart.getLegend();//图例

        // 设置图例
        chartLegend.setForm(Legend.LegendForm.LINE);
        chartLegend.setTextSize(11f);
        chartLegend.setTextColor(Color.BLACK);
        //显示位置 底部居中
        chartLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        chartLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        chartLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        // Keeps the legend outside the plot area, below it, so it never covers the lines.
        chartLegend.setDrawInside(false);
        //X轴属性
        XAxis xAxis = mChart.getXAxis();
        //X轴设置显示位置在底部
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(9f);
        //X轴设置字体颜色
        xAxis.setTextColor(Color.BLACK);
        //X轴设置网格
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setLabelCount(5, false);
        if (xAxis.getLabelCount() > 5)
            xAxis.setLabelRotationAngle(45);//底部坐标值旋转度
        xAxis.enableGridDashedLine(5f, 5f, 0f);
        xAxis.setAvoidFirstLastClipping(true);//图表将避免第一个和最后一个标签条目被裁减在图表的边缘
        // A step of 1 keeps labels on whole indices, matching the integer x values the formatter
        // casts back to rows.
        xAxis.setGranularity(1f);//X轴刻度间隔值
        //X轴显示对应数据的时间
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Casting truncates, for example 3.0 gives row 3. The timestamp is multiplied by
                // 1000L, so getTimeStamp is treated as seconds and the product is computed as a
                // long. Any index outside the list, or an empty list, shows "00:00".
                int index = (int) value;
                if (bmsHistoryList.size() > 0 && index >= 0 && index < bmsHistoryList.size()) {
                    return RxTimeTool.milliseconds2String(bmsHistoryList.get(index).getTimeStamp() * 1000L, RxTimeTool.formatDateTime_HHMM);
                }
                return "00:00";
            }
        });
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextSize(12f);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(false);//纵坐标网格线
        leftAxis.setDrawAxisLine(false);//坐标轴
        leftAxis.setGranularityEnabled(true);
        // With granularity enabled, left-axis label steps never go below 0.1.
        leftAxis.setGranularity(0.1f);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float val) {
                // Exactly zero prints as "0". Other values use one or two decimals rounded
                // half-up, for example 3.456 gives "3.46", 12.3 gives "12.3" and -0.5 gives
                // "-0.5".
                if (val == 0) return 0 + "";
                if (val < 0) {
                    DecimalFormat dft = new DecimalFormat("##0.0#");
                    dft.setRoundingMode(RoundingMode.HALF_UP);//设置为四舍五入模式
                    return dft.format(val);
                }
                LogUtils.i("---chart:", "left---:" + val);
                DecimalFormat dft = new DecimalFormat("##0.0#");
                dft.setRoundingMode(RoundingMode.HALF_UP);//设置为四舍五入模式
                return dft.format(val);
            }
        });
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextSize(12f);
        rightAxis.setTextColor(Color.BLACK);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        rightAxis.setGranularity(0.1f);
        //右轴数值格式
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float val) {
                // Right-axis labels follow the same rule as the left axis, for example 1.005 shows
                // one or two decimals and 0 shows "0".
                if (val == 0) return 0 + "";
                if (val < 0) {
                    DecimalFormat dft = new DecimalFormat("##0.0#");
                    dft.setRoundingMode(RoundingMode.HALF_UP);//设置为四舍五入模式
                    return dft.format(val);
                }
                LogUtils.i("---chart:", "right:" + val);
                DecimalFormat dft = new DecimalFormat("##0.0#");
                dft.setRoundingMode(RoundingMode.HALF_UP);//设置为四舍五入模式
                return dft.format(val);
            }
        });
    }

    //初始化数据集
    private void initDataSetParams(LineDataSet mLineDataSet) {
        // Applied to each data set after its colour and axis are chosen. Circles are off, so the
        // circle colour and radius settings take effect only if circles are turned on.
        mLineDataSet.setDrawCircles(false);
        mLineDataSet.setCircleColor(Color.YELLOW);
        // Without real data the width drops to 0.01, leaving the placeholder series practically
        // invisible while the chart frame still draws.
        mLineDataSet.setLineWidth(lineHaveActualData ? 1.5f : 0.01f);
        mLineDataSet.setMode(LineDataSet.Mode.LINEAR);//折线
        mLineDataSet.setCircleRadius(3f);
        mLineDataSet.setFillAlpha(65);
        mLineDataSet.setFillColor(ColorTemplate.getHoloBlue());
        mLineDataSet.setHighlightEnabled(true);
        // 选中时高亮线的颜色
        mLineDataSet.setHighLightColor(Color.BLACK);
        //高亮线为虚线
        mLineDataSet.enableDashedHighlightLine(10f, 5f, 0f);
        // Uses the same flag, so tapping a placeholder point shows an almost invisible highlight
        // line.
        mLineDataSet.setHighlightLineWidth(lineHaveActualData ? 0.8f : 0.01f);
        mLineDataSet.setCircleColors();
    }

    /**
     * Custom implementation of the MarkerView.
     */
    public class SampleMarkerView extends MarkerView {

        private MPPointF mOffset;
        /**
         * Initialised after the MarkerView constructor has inflated the layout resource, so
         * findViewById can find the tvContent view inside it.
         */
        private TextView tvContent = findViewById(R.id.tvContent);

        public SampleMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            //e.getY()是获得纵坐标y，getX则是获得横坐标
            tvContent.setText("" + e.getY());
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            if (mOffset == null) {
                // Computed once and cached, centring the bubble horizontally and lifting it by its
                // full height. For example, a 120 × 40 view gives an offset of (-60, -40). The
                // offset is not recomputed if the view's size later changes.
                mOffset = new MPPointF(-(getWidth() / 2), -getHeight());
            }
            return mOffset;
        }
    }
}
