/*
 * Drives the temperature protection screen, opened from the parameters tab, for twelve values:
 * eight temperatures and four delays. Each value is typed and Set in turn, then its label and
 * register are checked, and a reopened screen must show every value again. A second test walks
 * each field's fixed limits and its relation to its partner value. It checks the refusal message
 * each time and that the registers keep their opening values. Temperatures convert as the class
 * comment says, so 60 °C becomes 600 + 2731 = 3331, while the four delay registers take the typed
 * number unchanged.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;

import com.teldavo.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The temperature protection screen, °C on screen and 0.1 K (°C * 10 + 2731) in the registers. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureSettingsActivityTest extends ParamsTabScreenTestBase {

    /** edit, Set, label, typed value, register, register value after the write; in an order the relations allow. */
    private static final Object[][] FIELDS = {
            {R.id.ed_ChargingHighTemp, R.id.tv_set_ChargingHighTemp, R.id.tv_ChargingHighTemp, "60", 0x08, 3331},
            {R.id.ed_ChargingHighRecovery, R.id.tv_set_ChargingHighRecovery, R.id.tv_ChargingHighRecovery, "45", 0x09, 3181},
            {R.id.ed_ChargingHighDelayed, R.id.tv_set_ChargingHighDelayed, R.id.tv_ChargingHighDelayed, "5", 0x2D, 5},
            {R.id.ed_ChargingLowTemp, R.id.tv_set_ChargingLowTemp, R.id.tv_ChargingLowTemp, "-5", 0x0A, 2681},
            {R.id.ed_ChargingLowRecovery, R.id.tv_set_ChargingLowRecovery, R.id.tv_ChargingLowRecovery, "3", 0x0B, 2761},
            {R.id.ed_ChargingLowDelayed, R.id.tv_set_ChargingLowDelayed, R.id.tv_ChargingLowDelayed, "6", 0x2C, 6},
            {R.id.ed_DischargeHighTemp, R.id.tv_set_DischargeHighTemp, R.id.tv_DischargeHigh, "70", 0x0C, 3431},
            {R.id.ed_DischargeHighRecovery, R.id.tv_set_DischargeHighRecovery, R.id.tv_DischargeHighRecovery, "65", 0x0D, 3381},
            {R.id.ed_DischargeHighDelayed, R.id.tv_set_DischargeHighDelayed, R.id.tv_DischargeHighDelayed, "7", 0x2F, 7},
            {R.id.ed_DischargeLow, R.id.tv_set_DischargeLow, R.id.tv_DischargeLow, "-25", 0x0E, 2481},
            {R.id.ed_DischargeLowRecovery, R.id.tv_set_DischargeLowRecovery, R.id.tv_DischargeLowRecovery, "-15", 0x0F, 2581},
            {R.id.ed_DischargeLowDelayed, R.id.tv_set_DischargeLowDelayed, R.id.tv_DischargeLowDelayed, "8", 0x2E, 8},
    };

    /**
     * Waits until the first and last labels hold their read values, 55.0 and 2, so every field has
     * been read before a test types anything.
     */
    private TemperatureSettingsActivity openScreen() throws Exception {
        TemperatureSettingsActivity screen = openFromParams(4, TemperatureSettingsActivity.class);
        waitFor(() -> text(screen, R.id.tv_ChargingHighTemp).equals("55.0") && text(screen, R.id.tv_DischargeLowDelayed).equals("2"));
        return screen;
    }

    @Test
    public void twelveTemperatureProtectionsAreReadAndWritten() throws Exception {
        TemperatureSettingsActivity screen = openScreen();
        // The opening values follow from the registers; for example, the 0.0 shown for charge low
        // comes from 2731.
        assertEquals("50.0", text(screen, R.id.tv_ChargingHighRecovery));
        assertEquals("0.0", text(screen, R.id.tv_ChargingLowTemp));
        assertEquals("-20.0", text(screen, R.id.tv_DischargeLow));
        assertEquals("-10.0", text(screen, R.id.tv_DischargeLowRecovery));

        // Row order matters: each threshold is set while its recovery still holds the opening
        // value, and the recovery is then set inside the band the new threshold allows.
        for (Object[] f : FIELDS) {
            // set returns the toast text for that write, and success is expected for every row.
            assertEquals(string(R.string.txt_Setsuccessfully), set(screen, (int) f[0], (String) f[3], (int) f[1]));
            // Right after the write, the label shows the typed text as it was entered, without the
            // one decimal that a fresh read adds.
            assertEquals(f[3], text(screen, (int) f[2]));
            // For example, -25 typed for discharge low gives -250 + 2731 = 2481.
            assertEquals(f[5], battery.getRegister((int) f[4]));
        }

        // Waiting for the last field, the discharge low delay of 8, confirms that every register
        // has been read back.
        TemperatureSettingsActivity again = reopen(4, TemperatureSettingsActivity.class);
        waitFor(() -> text(again, R.id.tv_DischargeLowDelayed).equals("8"));
        for (Object[] f : FIELDS) {
            // Registers below 0x2C are temperatures and are shown with one decimal, so 60 appears
            // as 60.0; registers 0x2C to 0x2F are delays and are shown as whole numbers.
            String shown = (int) f[4] < 0x2C ? f[3] + ".0" : (String) f[3];
            assertEquals(shown, text(again, (int) f[2]));
        }
    }

    @Test
    public void temperatureLimitsAndRelationsAreChecked() throws Exception {
        TemperatureSettingsActivity screen = openScreen();
        // Empty text and a lone minus sign are not numbers, so both get the generic input message.
        assertEquals(string(R.string.txt_inputparametersmodify), set(screen, R.id.ed_ChargingLowTemp, "", R.id.tv_set_ChargingLowTemp));
        assertEquals(string(R.string.txt_inputparametersmodify), set(screen, R.id.ed_ChargingLowTemp, "-", R.id.tv_set_ChargingLowTemp));
        // A delay of 1 is refused with the value-range message, not a quoted range.
        assertEquals(string(R.string.txt_setvaluerange), set(screen, R.id.ed_ChargingHighDelayed, "1", R.id.tv_set_ChargingHighDelayed));
        // charge high: from its recovery (50) to 85; its recovery up to 20 below it (55)
        assertEquals(string(R.string.txt_setrangebetween, "50~85"), set(screen, R.id.ed_ChargingHighTemp, "86", R.id.tv_set_ChargingHighTemp));
        // Above the fixed top the message quotes the range; below the recovery value a relation
        // message is shown instead.
        assertEquals(string(R.string.txt_Charghightempprotectionvalue), set(screen, R.id.ed_ChargingHighTemp, "49", R.id.tv_set_ChargingHighTemp));
        assertEquals(string(R.string.txt_setrangebetween, "35~55"), set(screen, R.id.ed_ChargingHighRecovery, "34", R.id.tv_set_ChargingHighRecovery));
        assertEquals(string(R.string.txt_Chargehightemprecoveryvalue), set(screen, R.id.ed_ChargingHighRecovery, "56", R.id.tv_set_ChargingHighRecovery));
        // charge low: from -40 to its recovery (5); its recovery up to 20 above it (0)
        assertEquals(string(R.string.txt_setrangebetween, "-40~5"), set(screen, R.id.ed_ChargingLowTemp, "-41", R.id.tv_set_ChargingLowTemp));
        assertEquals(string(R.string.txt_Chargelowtempprotectionvalue), set(screen, R.id.ed_ChargingLowTemp, "6", R.id.tv_set_ChargingLowTemp));
        assertEquals(string(R.string.txt_setrangebetween, "20~0"), set(screen, R.id.ed_ChargingLowRecovery, "21", R.id.tv_set_ChargingLowRecovery));
        // This refusal appends the typed value after the message, unlike the others.
        assertEquals(string(R.string.txt_Chargelowtemprecoveryvalue) + " -1", set(screen, R.id.ed_ChargingLowRecovery, "-1", R.id.tv_set_ChargingLowRecovery));
        // discharge high: from its recovery (55) to 85; its recovery up to 20 below it (60)
        assertEquals(string(R.string.txt_setrangebetween, "55~85"), set(screen, R.id.ed_DischargeHighTemp, "86", R.id.tv_set_DischargeHighTemp));
        assertEquals(string(R.string.txt_Dischargehightempprotectionvalue), set(screen, R.id.ed_DischargeHighTemp, "54", R.id.tv_set_DischargeHighTemp));
        assertEquals(string(R.string.Dischargehightemprecoveryvalue), set(screen, R.id.ed_DischargeHighRecovery, "61", R.id.tv_set_DischargeHighRecovery));
        // discharge low: from -30 to its recovery (-10); its recovery up to 20 above it (-20)
        assertEquals(string(R.string.txt_setrangebetween, "-30~-10"), set(screen, R.id.ed_DischargeLow, "-31", R.id.tv_set_DischargeLow));
        assertEquals(string(R.string.txt_Dischargelowtempprotectionvalu), set(screen, R.id.ed_DischargeLow, "-9", R.id.tv_set_DischargeLow));
        assertEquals(string(R.string.txt_setrangebetween, "-20~0"), set(screen, R.id.ed_DischargeLowRecovery, "1", R.id.tv_set_DischargeLowRecovery));
        assertEquals(string(R.string.txt_Dischargelowtemprecoveryvalue), set(screen, R.id.ed_DischargeLowRecovery, "-21", R.id.tv_set_DischargeLowRecovery));
        // After all the refusals, the two thresholds still hold their opening values: 55 °C as
        // 3281 and 0 °C as 2731.
        assertEquals(3281, battery.getRegister(0x08));
        assertEquals(2731, battery.getRegister(0x0A));
    }
}
