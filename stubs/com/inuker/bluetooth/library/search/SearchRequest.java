package com.inuker.bluetooth.library.search;

/**
 * Stand-in for the BluetoothKit library: a search of Bluetooth LE devices, some rounds of some
 * ms each.
 */
public class SearchRequest {

    private int duration;
    private int times;

    /** Total search time in ms. */
    public int getTotalTime() {
        return duration * times;
    }

    public static class Builder {

        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            // A second call overwrites the first here, whereas BluetoothKit queues each call as
            // another search task.
            request.duration = duration;
            request.times = times;
            return this;
        }

        public SearchRequest build() {
            return request;
        }
    }
}
