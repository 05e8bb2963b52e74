/*
 * Opens the capacities screen and checks its read and write of nominal, cycle and full-charge
 * capacity. The shown values are ten times the register values. Reopening must show the written
 * values, and the screen must upload them to the cloud under initData. Empty and out-of-range
 * entries must be refused with the matching message and leave the registers unchanged.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.teldavo.ble.R;
import com.teldavo.ble.sim.BmsSimulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The capacities screen reads, checks and writes nominal, cycle and full-charge capacity. */
@RunWith(RobolectricTestRunner.class)
public class InitSettingsActivityTest extends ParamsTabScreenTestBase {

    private InitSettingsActivity openScreen() throws Exception {
        InitSettingsActivity screen = openFromParams(1, InitSettingsActivity.class);
        // Returns only once nominal capacity has left 0, so the read has reached the screen.
        waitFor(() -> !text(screen, R.id.tv_NominalCapacity).equals("0"));
        return screen;
    }

    @Test
    public void capacitiesAreReadWrittenAndUploaded() throws Exception {
        // Register 0x70 is set to 9000 before opening, so full capacity shows as 90000.
        battery.setRegister(0x70, 9000);
        InitSettingsActivity screen = openScreen();
        // Full capacity may arrive after the other fields, so it gets its own wait.
        waitFor(() -> text(screen, R.id.tv_FullCapacity).equals("90000"));
        assertEquals("100000", text(screen, R.id.tv_NominalCapacity));
        assertEquals("80000", text(screen, R.id.tv_LoopCapacity));
        assertEquals("90000", text(screen, R.id.tv_FullCapacity));

        String ok = string(R.string.txt_Setsuccessfully);
        // 400000 entered is stored as 40000, one tenth.
        assertEquals(ok, set(screen, R.id.ed_NominalCapacity, "400000", R.id.tv_set_NominalCapacity));
        assertEquals(40000, battery.getRegister(0x00)); // past 32767: the high byte reads back unsigned
        assertEquals(ok, set(screen, R.id.ed_LoopCapacity, "350000", R.id.tv_set_LoopCapacity));
        assertEquals(35000, battery.getRegister(0x01));
        assertEquals(ok, set(screen, R.id.ed_FullCapacity, "380000", R.id.tv_set_FullCapacity));
        assertEquals(38000, battery.getRegister(0x70));

        InitSettingsActivity again = reopen(1, InitSettingsActivity.class);
        waitFor(() -> text(again, R.id.tv_FullCapacity).equals("380000"));
        assertEquals("400000", text(again, R.id.tv_NominalCapacity));
        assertEquals("350000", text(again, R.id.tv_LoopCapacity));
        // The upload happens asynchronously, so this waits until the cloud holds the new
        // full-charge value before reading the other fields.
        waitFor(() -> cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "initData") != null
                && cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "initData").getAsJsonObject().get("fullChargeCapacity").getAsString().equals("380000"));
        JsonObject up = cloud.getUploaded(BmsSimulator.DEFAULT_MAC, "initData").getAsJsonObject();
        assertEquals("400000", up.get("nominalCapacity").getAsString());
        assertEquals("350000", up.get("cyclicCapacity").getAsString());
    }

    @Test
    public void inputsOutsideTheirRangesAreRefused() throws Exception {
        InitSettingsActivity screen = openScreen();
        String empty = string(R.string.txt_inputparametersmodify);
        // Blank and empty input are both refused with the same prompt.
        assertEquals(empty, set(screen, R.id.ed_NominalCapacity, " ", R.id.tv_set_NominalCapacity));
        assertEquals(empty, set(screen, R.id.ed_LoopCapacity, "", R.id.tv_set_LoopCapacity));
        assertEquals(empty, set(screen, R.id.ed_FullCapacity, "", R.id.tv_set_FullCapacity));

        // 1000 to 655350 is ten times the 16-bit register range 100 to 65535.
        String nominalRange = string(R.string.txt_setrangebetween, "1000~655350");
        assertEquals(nominalRange, set(screen, R.id.ed_NominalCapacity, "999", R.id.tv_set_NominalCapacity));
        assertEquals(nominalRange, set(screen, R.id.ed_NominalCapacity, "655351", R.id.tv_set_NominalCapacity));
        // A refused entry clears the input field.
        assertEquals("", text(screen, R.id.ed_NominalCapacity));
        assertEquals(string(R.string.txt_setrangebetween, "800~524280"), set(screen, R.id.ed_LoopCapacity, "799", R.id.tv_set_LoopCapacity));
        // Full capacity is checked against the same range as nominal capacity.
        assertEquals(nominalRange, set(screen, R.id.ed_FullCapacity, "999", R.id.tv_set_FullCapacity));
        assertEquals(nominalRange, set(screen, R.id.ed_FullCapacity, "700000", R.id.tv_set_FullCapacity));

        // None of the refusals wrote anything: the defaults 10000, 8000 and 0 remain.
        assertEquals(10000, battery.getRegister(0x00));
        assertEquals(8000, battery.getRegister(0x01));
        assertEquals(0, battery.getRegister(0x70));
        assertEquals("100000", text(screen, R.id.tv_NominalCapacity));
    }
}
