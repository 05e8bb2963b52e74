package com.teldavo.ble.entity;

import java.util.List;

/**
 * Reply to the bound-device list request (132), read by Gson: "data" is an array of
 * {"name": ..., "macAddr": ...}.
 */
public class BindDeviceListBean {

    /**
     * Null when the reply has no "data" field, since Gson leaves the field unset.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String name;
        private String macAddr;

        public String getName() {
            return name;
        }

        public String getMacAddr() {
            return macAddr;
        }
    }
}
