/*
 * Opens the basic information screen from the first Params tab entry and checks each field against
 * the simulated battery. It also checks that the same fields are uploaded to the test cloud and
 * that renaming the Bluetooth module works. openScreen waits for several fields to fill before any
 * assertion is made. A rename must reach the battery, the label, the saved preferences and what a
 * later scan reports.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.google.gson.JsonObject;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.BmsSimulator;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The basic information screen and the Bluetooth rename (FF AA 07). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothInfoActivityTest extends ParamsTabScreenTestBase {

    /**
     * Waits on four of the fields because they fill in only as the battery's answers arrive;
     * checking straight away could see empty text.
     */
    private BluetoothInfoActivity openScreen() throws Exception {
        BluetoothInfoActivity screen = openFromParams(0, BluetoothInfoActivity.class);
        waitFor(() -> text(screen, R.id.tv_Batterymodel).length() > 0 && text(screen, R.id.tv_Serialnumber).length() > 0
                && text(screen, R.id.tv_info_barcode).length() > 0 && text(screen, R.id.tv_Rateddischargepower).length() > 0);
        return screen;
    }

    @Test
    public void basicInformationIsShownAndUploadedAndTheModuleIsRenamed() throws Exception {
        BluetoothInfoActivity screen = openScreen();
        // The name row holds the simulator's default name until the rename below.
        assertEquals(BmsSimulator.DEFAULT_NAME, text(screen, R.id.tv_Bluetooth_name));
        assertEquals("50.0A", text(screen, R.id.tv_Ratedchargingcurrent));
        assertEquals("100.0A", text(screen, R.id.tv_Rateddischargecurrent));
        assertEquals("1280.0W", text(screen, R.id.tv_Rateddischargepower));
        assertEquals("2024-1-15", text(screen, R.id.tv_manufacturingdate));
        assertEquals("1", text(screen, R.id.tv_Serialnumber));
        assertEquals("SIM BATTERY CO", text(screen, R.id.tv_Batterymanufacturer));
        assertEquals("SIM-BMS-4S", text(screen, R.id.tv_BMS_model));
        assertEquals("SIM0000000001", text(screen, R.id.tv_info_barcode));
        assertEquals("SIM-4S-100AH", text(screen, R.id.tv_Batterymodel));
        assertEquals("A4 C1 38 00 00 01 00 00 00 00 00 00", text(screen, R.id.tv_BMS_address));
        assertEquals("20", text(screen, R.id.tv_BMS_version));

        // The upload comes some time after the screen opens, so the test waits for the record
        // under the battery's MAC and the key basicInfobasicInfo before reading it.
        waitFor(() -> cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "basicInfobasicInfo") != null);
        JsonObject up = cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "basicInfobasicInfo").getAsJsonObject();
        // The uploaded values are the same text as shown on screen, units included, as in 100.0A.
        assertEquals("SIM-4S-100AH", up.get("model").getAsString());
        assertEquals("A4 C1 38 00 00 01 00 00 00 00 00 00", up.get("bmsAddr").getAsString());
        assertEquals("SIM0000000001", up.get("barCode").getAsString());
        assertEquals("100.0A", up.get("ratedDischargeCurrent").getAsString());

        // set returns the toast text; after success the new name must show on the battery, on the
        // label and in the BluetoothName preference.
        assertEquals(string(R.string.txt_Setsuccessfully), set(screen, R.id.ed_Bluetooth_name, "MY-PACK", R.id.tv_set_Bluetooth_name));
        assertEquals("MY-PACK", battery.getName());
        assertEquals("MY-PACK", text(screen, R.id.tv_Bluetooth_name));
        assertEquals("MY-PACK", SPUtils.getInstance().getString("BluetoothName"));

        // once disconnected, a scan finds the battery under its new name
        BleManager.getInstance().disconnect(BluetoothUtil.getInstance().getBleDevice());
        // Collects every name reported by onScanning; the other two callbacks are left empty.
        List<String> names = new ArrayList<>();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                names.add(bleDevice.getName());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });
        // Waits only for the first hit, then checks that the new name is among the names found.
        waitFor(() -> !names.isEmpty());
        assertTrue(names.contains("MY-PACK"));
    }

    @Test
    public void aSerialNumberPast32767IsShownAndUploadedUnsigned() throws Exception {
        // 40000 does not fit a signed 16-bit value, where it would read as -25536, so showing
        // 40000 proves the serial number is taken as unsigned.
        battery.setRegister(0x06, 40000);
        BluetoothInfoActivity screen = openScreen();
        assertEquals("40000", text(screen, R.id.tv_Serialnumber));
        // The wait ends only when the uploaded serialNumber is 40000, so an upload carrying a
        // signed value would keep it waiting.
        waitFor(() -> cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "basicInfobasicInfo") != null
                && cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "basicInfobasicInfo").getAsJsonObject().get("serialNumber").getAsString().equals("40000"));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        BluetoothInfoActivity screen = openScreen();
        // Two spaces count as empty input: the ask-for-input toast comes back, and the name stays
        // the default both on the battery and on screen.
        assertEquals(string(R.string.txt_inputparametersmodify), set(screen, R.id.ed_Bluetooth_name, "  ", R.id.tv_set_Bluetooth_name));
        assertEquals(BmsSimulator.DEFAULT_NAME, battery.getName());
        assertEquals(BmsSimulator.DEFAULT_NAME, text(screen, R.id.tv_Bluetooth_name));
    }
}
