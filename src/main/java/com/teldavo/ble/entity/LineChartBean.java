/*
 * Holds one chart point: a string x label and a float y value. The constructor sets both, and the
 * setters can change them later.
 */
package com.teldavo.ble.entity;

public class LineChartBean {

    private String xChartData;

    private float yChartData;

    public LineChartBean(String xChartData, float yChartData) {
        this.xChartData = xChartData;
        this.yChartData = yChartData;
    }

    public String getxChartData() {
        return xChartData;
    }

    public void setxChartData(String xChartData) {
        this.xChartData = xChartData;
    }

    public float getyChartData() {
        return yChartData;
    }

    public void setyChartData(float yChartData) {
        this.yChartData = yChartData;
    }
}
