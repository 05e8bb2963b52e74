package com.teldavo.ble.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandFrameTest {

    @Test
    public void cellVoltageCommandBuildsItsFrameAndParsesTheReply() {
        BMSBatteryVoltageCMDEntity entity = new BMSBatteryVoltageCMDEntity();
        assertEquals("DD A5 04 00 FF FC 77", entity.getCmdApiStr());

        byte[] content = {0x0C, (byte) 0xE4, 0x0D, 0x48, 0x0C, (byte) 0x80};
        byte[] sum = BMSCommandEntity.checkSum((char) 0x00, content, content.length);
        byte[] reply = {(byte) 0xDD, 0x04, 0x00, 0x06, 0x0C, (byte) 0xE4, 0x0D, 0x48, 0x0C, (byte) 0x80,
                sum[0], sum[1], 0x77};
        assertTrue(entity.checkSum(reply));
        assertTrue(entity.formatParams(reply));

        assertEquals(3, entity.getVoltageList().size());
        assertEquals(3.3f, entity.getVoltageList().get(0).voltage, 1e-4);
        assertEquals(3.4f, entity.maxVoltage, 1e-4);
        assertEquals(3.2f, entity.minVoltage, 1e-4);
        assertEquals('\u0002', entity.getVoltageList().get(1).voltageLevel);
        assertEquals('\u0001', entity.getVoltageList().get(2).voltageLevel);
    }

    @Test
    public void defaultCommandsKeepTheirFrameAfterAnInstanceBuiltWithOtherValues() {
        new BMSLockOldCMDEntity();
        assertEquals("DD 5A FB 00 FF 05 77", new BMSLockCMDEntity().getCmdApiStr());
        new BMSBalanceCMDEntity((char) 0x03, new byte[0], BMSCommandEntity.READ_MODE);
        assertEquals("DD 5A F4 00 FF 0C 77", new BMSBalanceCMDEntity().getCmdApiStr());
    }

    @Test
    public void anEmptyOrNonNumericFieldIsNotAValidValue() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        BMSBatchExecCMDEntity.EditViewShow show = new BMSBatchExecCMDEntity.EditViewShow(field, 1, 10);
        assertFalse(show.isValueAvailable());
        field.setText("abc");
        assertFalse(show.isValueAvailable());
        field.setText("5");
        assertTrue(show.isValueAvailable());
    }
}
