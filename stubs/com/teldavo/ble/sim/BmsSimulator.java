package com.teldavo.ble.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BMS boards in radio range: the list of simulated batteries that the FastBle
 * and BluetoothKit stand-ins (stubs/com/clj/fastble, stubs/com/inuker/bluetooth/library) scan,
 * connect to and talk with. Starts with one default battery, "BMS-SIM-01" at A4:C1:38:00:00:01
 * (see {@link SimBattery} for its state and protocol). Tests add, find, change and remove
 * batteries here; {@link #reset()} puts the single default battery back.
 */
public class BmsSimulator {

    public static final String DEFAULT_NAME = "BMS-SIM-01";
    public static final String DEFAULT_MAC = "A4:C1:38:00:00:01";

    /** Told when a battery leaves range or everything is reset. */
    public interface Listener {
        void onOutOfRange(SimBattery battery);

        void onReset();
    }

    private static final List<SimBattery> batteries = new ArrayList<>();
    private static final List<Listener> listeners = new ArrayList<>();

    static {
        batteries.add(new SimBattery(DEFAULT_NAME, DEFAULT_MAC));
    }

    /** Puts a new battery with default state in range and returns it. */
    public static synchronized SimBattery addBattery(String name, String mac) {
        SimBattery battery = new SimBattery(name, mac);
        batteries.add(battery);
        return battery;
    }

    /** The battery in range with this MAC (any case), or null. */
    public static synchronized SimBattery getBattery(String mac) {
        for (SimBattery battery : batteries) {
            if (battery.getMac().equalsIgnoreCase(mac)) {
                return battery;
            }
        }
        return null;
    }

    public static synchronized SimBattery getDefaultBattery() {
        return getBattery(DEFAULT_MAC);
    }

    /** Batteries in range, in the order they were added. */
    public static synchronized List<SimBattery> getBatteries() {
        return new ArrayList<>(batteries);
    }

    /** Takes a battery out of range; a link to it drops as an unexpected disconnect. */
    public static void removeBattery(String mac) {
        SimBattery battery;
        List<Listener> copy;
        synchronized (BmsSimulator.class) {
            battery = getBattery(mac);
            if (battery == null) {
                return;
            }
            batteries.remove(battery);
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            listener.onOutOfRange(battery);
        }
    }

    /** Only the default battery, in its default state; links are dropped without callbacks. */
    public static void reset() {
        List<Listener> copy;
        synchronized (BmsSimulator.class) {
            batteries.clear();
            batteries.add(new SimBattery(DEFAULT_NAME, DEFAULT_MAC));
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            listener.onReset();
        }
    }

    public static synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }
}
