/*
 * Opens the current protection screen and checks the values it reads from the battery. It writes
 * each text field and checks the register that receives it. The bottom-sheet lists for
 * second-level and short-circuit protection and their delays are picked, and the scheme switch
 * must re-map the lists and shown values to the second-level tables. Reopening must show every
 * written value. A second test feeds empty, unparsable and out-of-range entries, which must be
 * refused with the matching message and leave the registers as they were.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import com.teldavo.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The current protection screen. The default battery has IC type 0 and a 1.0 mOhm sense resistor, so
 * the tables are the IC's own: second level 8, 11, 14, 17, 19, 22 ... A and short circuit 22, 33, 44, 56 ... A
 * (with the second-level scheme: 17, 22, 28, 33, 39, 44 ... and 44, 67, 89, 111 ...).
 */
@RunWith(RobolectricTestRunner.class)
public class ElectricSettingsActivityTest extends ParamsTabScreenTestBase {

    /**
     * Returns only after both delay fields have left 0, so every read reply has reached the screen
     * before any assertion runs.
     */
    private ElectricSettingsActivity openScreen() throws Exception {
        ElectricSettingsActivity screen = openFromParams(3, ElectricSettingsActivity.class);
        waitFor(() -> !text(screen, R.id.tv_ShortRecoveryDelay).equals("0") && !text(screen, R.id.tv_CharCurrentDelay).equals("0"));
        return screen;
    }

    /** Taps a bottom-sheet row of the screen and returns the list entry at this position. */
    private CheckBox entry(ElectricSettingsActivity screen, int rowId, int position) {
        // Measures and lays out the list so its view holders exist.
        // findViewHolderForAdapterPosition returns null for rows that were never laid out. The
        // 2000-pixel height leaves room for the requested position.
        screen.findViewById(rowId).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_bottom);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_check_bottom);
    }

    /** Taps a bottom-sheet row of the screen and picks the list entry at this position. */
    private String pick(ElectricSettingsActivity screen, int rowId, int position) {
        // Resets the toast record first so waitToast returns this pick's toast, not an older one.
        ShadowToast.reset();
        CheckBox choice = entry(screen, rowId, position);
        Dialog sheet = ShadowDialog.getLatestDialog();
        choice.performClick();
        // A pick must close the sheet on its own.
        assertFalse(sheet.isShowing());
        return waitToast();
    }

    @Test
    public void currentProtectionsAreReadAndWritten() throws Exception {
        ElectricSettingsActivity screen = openScreen();
        // The battery's defaults are 10000 and -15000 for charge and discharge protection. The
        // registers hold one tenth of these, 1000 and -1500.
        assertEquals("10000", text(screen, R.id.tv_CharCurrentProtection));
        assertEquals("-15000", text(screen, R.id.tv_DischargeProtection));
        assertEquals("32", text(screen, R.id.tv_DischargeRecoveryDelay));
        assertEquals("14", text(screen, R.id.tv_Secondaryprotection));
        assertEquals("80.0", text(screen, R.id.tv_SecondaryDelay));
        assertEquals("56", text(screen, R.id.tv_Shortprotection));
        assertEquals("200.0", text(screen, R.id.tv_ShortprotectionDelay));
        assertEquals("5", text(screen, R.id.tv_ShortRecoveryDelay));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lly_two_electric).getVisibility());

        String ok = string(R.string.txt_Setsuccessfully);
        assertEquals(ok, set(screen, R.id.ed_CharCurrentProtection, "15000", R.id.tv_set_CharCurrentProtection));
        // 15000 entered is stored as 1500 in register 0x18.
        assertEquals(1500, battery.getRegister(0x18));
        assertEquals(ok, set(screen, R.id.ed_CharCurrentDelay, "10", R.id.tv_set_CharCurrentDelay));
        assertEquals(ok, set(screen, R.id.ed_CharCurrentRecoveryDelay, "40", R.id.tv_set_CharCurrentRecoveryDelay));
        assertEquals(ok, set(screen, R.id.ed_DischargeProtection, "-20000", R.id.tv_set_DischargeProtection));
        // -20000 is stored as -2000. The register reads back as 16 unsigned bits, so the expected
        // value is masked to match.
        assertEquals(-2000 & 0xFFFF, battery.getRegister(0x19));
        assertEquals(ok, set(screen, R.id.ed_DischargeDelay, "12", R.id.tv_set_DischargeDelay));
        assertEquals(ok, set(screen, R.id.ed_DischargeRecoveryDelay, "50", R.id.tv_set_DischargeRecoveryDelay));
        assertEquals(ok, set(screen, R.id.ed_ShortRecoveryDelay, "9", R.id.tv_set_ShortRecoveryDelay));
        // The four delays and the short recovery delay are stored as entered, each in its own
        // register.
        assertEquals(10, battery.getRegister(0x34));
        assertEquals(40, battery.getRegister(0x35));
        assertEquals(12, battery.getRegister(0x36));
        assertEquals(50, battery.getRegister(0x37));
        assertEquals(9, battery.getRegister(0x2B));

        // scrolling a list down and back, so its rows are reused, picks nothing
        screen.findViewById(R.id.lly_second_protection).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = sheet.findViewById(R.id.rv_dialog_bottom);
        // A 150-pixel list shows only a few rows, so scrolling 600 down and back recycles rows and
        // rebinds their checkboxes. Neither the sheet closing nor the value changing may follow
        // from that rebinding.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 150);
        rows.scrollBy(0, 600);
        rows.scrollBy(0, -600);
        assertTrue(sheet.isShowing());
        sheet.dismiss();
        assertEquals("14", text(screen, R.id.tv_Secondaryprotection));

        // Position 5 in the default second-level table 8, 11, 14, 17, 19, 22 is 22.
        assertEquals(ok, pick(screen, R.id.lly_second_protection, 5));
        assertEquals("22", text(screen, R.id.tv_Secondaryprotection));
        assertEquals(0x53, battery.getRegister(0x28));
        assertEquals(ok, pick(screen, R.id.lly_second_delay, 1));
        // The second-level delay lives in the same register 0x28 as its threshold. Picking it
        // changes 0x53 to 0x51 and keeps the threshold bits.
        assertEquals(0x51, battery.getRegister(0x28));
        assertEquals(ok, pick(screen, R.id.lly_short_protection, 1));
        assertEquals(ok, pick(screen, R.id.lly_short_delay, 0));
        assertEquals("70.0", text(screen, R.id.tv_ShortprotectionDelay));
        // Short-circuit threshold and delay share register 0x29, which ends as 0x10 after picking
        // position 1 and position 0.
        assertEquals(0x10, battery.getRegister(0x29));

        ShadowToast.reset();
        screen.findViewById(R.id.tv_Secondaryprotectionvalue).performClick();
        assertEquals(ok, waitToast());
        // The scheme switch sets the top bit of 0x29, turning 0x0010 into 0x8010.
        assertEquals(0x8010, battery.getRegister(0x29));
        // Under the second-level scheme, index 5 of the second-level table is 44 and index 1 of
        // the short-circuit table is 67. The screen re-maps the stored indices instead of keeping
        // 22 and 33.
        assertEquals("44", text(screen, R.id.tv_Secondaryprotection));
        assertEquals("67", text(screen, R.id.tv_Shortprotection));
        // the lists follow the new tables: the ticked entry is the value shown
        CheckBox shown = entry(screen, R.id.lly_second_protection, 5);
        assertEquals("44.0", shown.getText().toString());
        assertTrue(shown.isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        ElectricSettingsActivity again = reopen(3, ElectricSettingsActivity.class);
        // Waiting for the last written register, 9, shows the reopened screen has finished
        // reading.
        waitFor(() -> text(again, R.id.tv_ShortRecoveryDelay).equals("9"));
        assertTrue(((Switch) again.findViewById(R.id.tv_Secondaryprotectionvalue)).isChecked());
        assertEquals("44", text(again, R.id.tv_Secondaryprotection));
        assertEquals("20.0", text(again, R.id.tv_SecondaryDelay));
        assertEquals("67", text(again, R.id.tv_Shortprotection));
        assertEquals("70.0", text(again, R.id.tv_ShortprotectionDelay));
        assertEquals("15000", text(again, R.id.tv_CharCurrentProtection));
        assertEquals("-20000", text(again, R.id.tv_DischargeProtection));
        assertEquals("50", text(again, R.id.tv_DischargeRecoveryDelay));
    }

    @Test
    public void currentLimitsAreChecked() throws Exception {
        ElectricSettingsActivity screen = openScreen();
        // Empty input is refused with the modify prompt, not a range message.
        assertEquals(string(R.string.txt_inputparametersmodify), set(screen, R.id.ed_DischargeProtection, "", R.id.tv_set_DischargeProtection));
        String charge = string(R.string.txt_setrangebetween, "10000~32760");
        assertEquals(charge, set(screen, R.id.ed_CharCurrentProtection, "9999", R.id.tv_set_CharCurrentProtection));
        assertEquals(charge, set(screen, R.id.ed_CharCurrentProtection, "32761", R.id.tv_set_CharCurrentProtection));
        String discharge = string(R.string.txt_setrangebetween, "-10000~-32760");
        assertEquals(discharge, set(screen, R.id.ed_DischargeProtection, "-9999", R.id.tv_set_DischargeProtection));
        assertEquals(discharge, set(screen, R.id.ed_DischargeProtection, "-32761", R.id.tv_set_DischargeProtection));
        // "-" fails to parse and is refused with the discharge range message.
        assertEquals(discharge, set(screen, R.id.ed_DischargeProtection, "-", R.id.tv_set_DischargeProtection));
        // A short recovery delay of 1 and a charge delay of 256 are both outside their ranges and
        // get the generic range message.
        assertEquals(string(R.string.txt_setvaluerange), set(screen, R.id.ed_ShortRecoveryDelay, "1", R.id.tv_set_ShortRecoveryDelay));
        assertEquals(string(R.string.txt_setvaluerange), set(screen, R.id.ed_CharCurrentDelay, "256", R.id.tv_set_CharCurrentDelay));
        // After all the refusals, both registers still hold their defaults of 1000 and -1500.
        assertEquals(1000, battery.getRegister(0x18));
        assertEquals(-1500 & 0xFFFF, battery.getRegister(0x19));
        assertEquals("10000", text(screen, R.id.tv_CharCurrentProtection));
    }
}
