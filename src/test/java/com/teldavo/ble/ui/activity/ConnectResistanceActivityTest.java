/*
 * Opens the connection resistance screen against the battery object and checks the four points it
 * reads, shows and uploads. It then writes one point and reopens the screen to confirm the write
 * reached the battery. It also feeds out-of-range, unparsable and blank input, each of which must
 * leave the register untouched. A write the battery refuses must end factory mode and show the
 * failure toast.
 */
package com.teldavo.ble.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.teldavo.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The connection resistance per point, read and written with command 0xF6 (0.1 mR units). */
@RunWith(RobolectricTestRunner.class)
public class ConnectResistanceActivityTest extends ParamScreenTestBase {

    @Test
    public void showsEachPointAndWritesOneWithTheOthersKept() {
        ConnectResistanceActivity screen = open(ConnectResistanceActivity.class);
        // The four rows are named 1 to 4, and each shows 0.5: the battery's raw value 5 in 0.1
        // units.
        for (int i = 0; i < 4; i++) {
            assertEquals(String.valueOf(i + 1), text(row(screen, i), R.id.tv_dz_params_name));
            assertEquals("0.5", shown(screen, i));
        }
        // The read also uploads all four points as one comma-joined string under the
        // internalResistance key.
        waitForUpload("internalResistance", null, "0.5,0.5,0.5,0.5");

        // Entering 1.5 in row 1 is stored as 15. Rows 0 and 2 still hold 5, so the screen resends
        // the other points unchanged.
        setRow(screen, 1, "1.5");
        waitForToast(string(R.string.txt_Setsuccessfully));
        assertEquals("1.5", shown(screen, 1));
        assertEquals(15, battery.getResistance(1));
        assertEquals(5, battery.getResistance(0));
        assertEquals(5, battery.getResistance(2));
        // Factory mode must be closed again once a successful write is done.
        assertFalse(battery.isFactoryMode());

        // A fresh screen reads back from the battery, so this proves the value was stored and not
        // only displayed.
        ConnectResistanceActivity again = open(ConnectResistanceActivity.class);
        assertEquals("1.5", shown(again, 1));
        assertEquals("0.5", shown(again, 2));
    }

    @Test
    public void valuesOutsideThePlusMinus1000RangeAndEmptyInputAreRefused() {
        ConnectResistanceActivity screen = open(ConnectResistanceActivity.class);
        // "-" fails to parse and gets the same range message as the out-of-range numbers.
        for (String value : new String[]{"1001", "-1001", "4000", "-"}) {
            setRow(screen, 0, value);
            assertEquals(value, string(R.string.txt_setrangebetween, "-1000~1000"), ShadowToast.getTextOfLatestToast());
        }
        // Blank input gets its own message instead of the range one.
        setRow(screen, 0, " ");
        assertEquals(string(R.string.txt_inputblename), ShadowToast.getTextOfLatestToast());
        // Settling lets any stray write finish, so an unchanged 5 shows that nothing was sent.
        settle();
        assertEquals(5, battery.getResistance(0));

        // The lower bound itself is accepted. -1000 is stored as -10000, which reads back as a
        // 16-bit value and needs the short cast to recover its sign.
        setRow(screen, 0, "-1000");
        waitForToast(string(R.string.txt_Setsuccessfully));
        assertEquals(-10000, (short) battery.getResistance(0));
        assertEquals("-1000.0", shown(open(ConnectResistanceActivity.class), 0));
    }

    @Test
    public void aWriteTheBatteryRefusesClosesFactoryModeAndShowsTheFailure() {
        ConnectResistanceActivity screen = open(ConnectResistanceActivity.class);
        battery.setCellCount(2); // the screen still writes four points: the battery refuses them
        setRow(screen, 0, "1.5");
        waitForToast(string(R.string.txt_Settingfailed));
        // Factory mode is closed even though the write failed.
        waitFor(() -> !battery.isFactoryMode());
        settle();
        // No later toast has replaced the failure message.
        assertEquals(string(R.string.txt_Settingfailed), ShadowToast.getTextOfLatestToast());
        assertEquals(5, battery.getResistance(0));
    }
}
