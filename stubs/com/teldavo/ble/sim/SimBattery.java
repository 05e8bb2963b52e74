package com.teldavo.ble.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for one BMS board in radio range (plain Java, no Android): its Bluetooth name and MAC,
 * the GATT service 0000ff00 with write characteristic ff02 and notify characteristic ff01, and the
 * board's state. {@link #receive(byte[])} takes the bytes written to ff02 (in pieces of any size),
 * reassembles DD and FF AA 07 request frames, applies them to the state and returns the reply as
 * the 20-byte notifications ff01 sends back.
 *
 * Units are the wire units: cell voltages in mV, current in 10 mA (positive = charging),
 * capacities in 10 mAh, temperatures in 0.1 K, register values as 16-bit words. Full (nominal)
 * capacity is register 0x00, production date register 0x05, cell count register 0x1F.
 * Register writes (0xFA), calibration (0xAD/0xAE/0xAF/0xB0+n) and wire resistance writes (0xF6)
 * take effect only between factory mode open (0x00 "56 78") and close (0x01); outside that they
 * are answered with status 0x80 and change nothing.
 */
public class SimBattery {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    /** Characteristic properties, same values as android.bluetooth.BluetoothGattCharacteristic. */
    public static final int PROPERTY_READ = 0x02;
    public static final int PROPERTY_WRITE_NO_RESPONSE = 0x04;
    public static final int PROPERTY_WRITE = 0x08;
    public static final int PROPERTY_NOTIFY = 0x10;
    public static final int PROPERTY_INDICATE = 0x20;

    public static final int STATUS_OK = 0x00;
    public static final int STATUS_ERROR = 0x80;

    /** Protection flag bits of the 0x03 reply, in the order of NowFragment.protectionTypes. */
    public static final int PROT_CELL_OVER_VOLTAGE = 0;
    public static final int PROT_CELL_UNDER_VOLTAGE = 1;
    public static final int PROT_PACK_OVER_VOLTAGE = 2;
    public static final int PROT_PACK_UNDER_VOLTAGE = 3;
    public static final int PROT_CHARGE_OVER_TEMP = 4;
    public static final int PROT_CHARGE_LOW_TEMP = 5;
    public static final int PROT_DISCHARGE_OVER_TEMP = 6;
    public static final int PROT_DISCHARGE_LOW_TEMP = 7;
    public static final int PROT_CHARGE_OVER_CURRENT = 8;
    public static final int PROT_DISCHARGE_OVER_CURRENT = 9;
    public static final int PROT_SHORT_CIRCUIT = 10;
    public static final int PROT_IC_ERROR = 11;
    public static final int PROT_MOS_LOCK = 12;

    private static final int PIECE = 20;
    private static final int FACTORY_PASSWORD = 0x5678;

    private final String mac;
    private String name;
    private int rssi;

    private int[] cellMv;           // measured cell voltages
    private int[] cellCalMv;        // calibration offsets added to the measured values
    private int current;            // measured current, 10 mA
    private int currentCal;         // calibration offset, 10 mA
    private int remaining;          // 10 mAh
    private int cycles;
    private int[] temps;            // 0.1 K
    private boolean chargeMos;
    private boolean dischargeMos;
    private int balanceBits;        // bit i = cell i balancing
    private int protection;         // bit i = PROT_*
    private int version;
    private int humidity;
    private int alarm;
    private int learnCapacity;      // 10 mAh
    private int balanceCurrent;     // 10 mA
    private boolean oldVersion;     // old boards: 0x03 reply without the 7-byte tail
    private int icType;
    private int[] resistance;       // wire resistance per cell, 0.1 mOhm
    private final int[] registers = new int[256];
    private boolean factoryMode;
    private byte[] rxBuffer = new byte[0];

    public SimBattery(String name, String mac) {
        this.name = name;
        this.mac = mac.toUpperCase(Locale.US);
        resetToDefaults();
    }

    /** Puts the deterministic default 4-cell LiFePO4 pack back (the name and MAC are kept). */
    public synchronized void resetToDefaults() {
        rssi = -60;
        cellMv = new int[]{3300, 3310, 3295, 3305};
        cellCalMv = new int[4];
        current = -150;
        currentCal = 0;
        remaining = 8000;
        cycles = 12;
        temps = new int[]{2981, 2991, 2976};
        chargeMos = true;
        dischargeMos = true;
        balanceBits = 0;
        protection = 0;
        version = 0x20;
        humidity = 45;
        alarm = 0;
        learnCapacity = 0;
        balanceCurrent = 0;
        oldVersion = false;
        icType = 0;
        resistance = new int[]{5, 5, 5, 5};
        factoryMode = false;
        rxBuffer = new byte[0];

        Arrays.fill(registers, 0);
        int[] r = registers;
        r[0x00] = 10000;        // design (full) capacity, 10 mAh: 100 Ah
        r[0x01] = 8000;         // cycle capacity, 10 mAh
        r[0x02] = 3650;         // full-charge cell voltage, mV
        r[0x03] = 2500;         // empty cell voltage, mV
        r[0x05] = (24 << 9) | (1 << 5) | 15;    // production date 2024-1-15
        r[0x06] = 1;            // serial number
        r[0x08] = 3281;         // charge over-temperature 55 C
        r[0x09] = 3231;         // release 50 C
        r[0x0A] = 2731;         // charge under-temperature 0 C
        r[0x0B] = 2781;         // release 5 C
        r[0x0C] = 3331;         // discharge over-temperature 60 C
        r[0x0D] = 3281;         // release 55 C
        r[0x0E] = 2531;         // discharge under-temperature -20 C
        r[0x0F] = 2631;         // release -10 C
        r[0x10] = 1460;         // pack over-voltage, 10 mV
        r[0x11] = 1380;
        r[0x12] = 1000;         // pack under-voltage, 10 mV
        r[0x13] = 1100;
        r[0x14] = 3650;         // cell over-voltage, mV
        r[0x15] = 3400;
        r[0x16] = 2500;         // cell under-voltage, mV
        r[0x17] = 2900;
        r[0x18] = 1000;         // charge over-current, 10 mA
        r[0x19] = -1500 & 0xFFFF;   // discharge over-current, 10 mA (negative)
        r[0x1A] = 3400;         // balance start voltage, mV
        r[0x1B] = 10;           // balance accuracy, mV
        r[0x1C] = 10;           // sense resistor, 0.1 mOhm
        r[0x1D] = 0x001C;       // function word: balance on, charge balance, LED
        r[0x1E] = 0x0007;       // NTC 1-3 enabled
        r[0x1F] = cellMv.length;    // cell count
        r[0x22] = 3330;         // capacity-voltage points, mV: 80 %
        r[0x23] = 3300;         // 60 %
        r[0x24] = 3270;         // 40 %
        r[0x25] = 3220;         // 20 %
        r[0x28] = 0x0023;       // second-level over-current: value index 2, delay index 3
        r[0x29] = 0x0032;       // short circuit: value index 3, delay index 2
        r[0x2B] = 5;            // short-circuit release delay, s
        for (int i = 0x2C; i <= 0x33; i++) {
            r[i] = 2;           // temperature and voltage delays, s
        }
        r[0x34] = 8;            // charge over-current delay, s
        r[0x35] = 32;
        r[0x36] = 8;            // discharge over-current delay, s
        r[0x37] = 32;
        putString(0x38, 16, "SIM BATTERY CO");
        putString(0x48, 16, "SIM-BMS-4S");
        putString(0x58, 16, "SIM0000000001");
        r[0x6A] = 3350;         // 90 %
        r[0x6B] = 3310;         // 70 %
        r[0x6C] = 3290;         // 50 %
        r[0x6D] = 3250;         // 30 %
        r[0x6E] = 3150;         // 10 %
        r[0x6F] = 3400;         // 100 %
        r[0x71] = 3600;         // capacity correction interval, s
        r[0x75] = 146;          // rated charge voltage, 0.1 V
        r[0x76] = 100;          // rated discharge current, A
        r[0x77] = 50;           // rated charge current, A
        r[0x78] = 1280;         // rated discharge power, W
        r[0x79] = 100;          // identify current, mA
        r[0x7A] = 60;           // sleep time, s
        r[0x80] = 60;
        putString(0x9E, 12, "SIM-4S-100AH");
        String[] macBytes = mac.split(":");
        for (int i = 0; i < 6 && i < macBytes.length; i += 2) {
            r[0xAA + i / 2] = (Integer.parseInt(macBytes[i], 16) << 8)
                    | (i + 1 < macBytes.length ? Integer.parseInt(macBytes[i + 1], 16) : 0);
        }
    }

    private void putString(int reg, int words, String s) {
        byte[] b = s.getBytes();
        for (int i = 0; i < words; i++) {
            int hi = 2 * i < b.length ? b[2 * i] & 0xFF : 0;
            int lo = 2 * i + 1 < b.length ? b[2 * i + 1] & 0xFF : 0;
            registers[reg + i] = (hi << 8) | lo;
        }
    }

    // ------------------------------------------------------------------ identity and GATT

    public String getMac() {
        return mac;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized int getRssi() {
        return rssi;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Properties of a characteristic of this board, 0 if it has no such service/characteristic. */
    public int getProperties(String service, String characteristic) {
        if (service == null || characteristic == null
                || !SERVICE_UUID.toString().equalsIgnoreCase(service)) {
            return 0;
        }
        if (WRITE_UUID.toString().equalsIgnoreCase(characteristic)) {
            return PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE;
        }
        if (NOTIFY_UUID.toString().equalsIgnoreCase(characteristic)) {
            return PROPERTY_NOTIFY | PROPERTY_INDICATE;
        }
        return 0;
    }

    // ------------------------------------------------------------------ state for tests

    /** Cell voltage as reported (measured value plus calibration), mV; index from 0. */
    public synchronized int getCellVoltage(int index) {
        return cellMv[index] + cellCalMv[index];
    }

    /** Sets the measured voltage of one cell, mV; index from 0. */
    public synchronized void setCellVoltage(int index, int mv) {
        cellMv[index] = mv;
    }

    public synchronized int getCellCount() {
        return cellMv.length;
    }

    /** Changes the number of cells (register 0x1F too); new cells read 3300 mV. */
    public synchronized void setCellCount(int count) {
        int old = cellMv.length;
        cellMv = Arrays.copyOf(cellMv, count);
        cellCalMv = Arrays.copyOf(cellCalMv, count);
        resistance = Arrays.copyOf(resistance, count);
        for (int i = old; i < count; i++) {
            cellMv[i] = 3300;
            resistance[i] = 5;
        }
        balanceBits &= count >= 32 ? -1 : (1 << count) - 1;
        registers[0x1F] = count;
    }

    /** Pack voltage as reported, 10 mV. */
    public synchronized int getTotalVoltage() {
        int sum = 0;
        for (int i = 0; i < cellMv.length; i++) {
            sum += cellMv[i] + cellCalMv[i];
        }
        return sum / 10;
    }

    /** Current as reported (measured plus calibration), 10 mA, positive = charging. */
    public synchronized int getCurrent() {
        return current + currentCal;
    }

    /** Sets the measured current, 10 mA, positive = charging. */
    public synchronized void setCurrent(int current10mA) {
        this.current = current10mA;
    }

    public synchronized int getRemainingCapacity() {
        return remaining;
    }

    public synchronized void setRemainingCapacity(int capacity10mAh) {
        this.remaining = capacity10mAh;
    }

    /** Full (nominal) capacity, register 0x00, 10 mAh. */
    public synchronized int getFullCapacity() {
        return registers[0x00];
    }

    public synchronized void setFullCapacity(int capacity10mAh) {
        registers[0x00] = capacity10mAh & 0xFFFF;
    }

    /** State of charge in %, from remaining and full capacity. */
    public synchronized int getRsoc() {
        int full = registers[0x00];
        if (full == 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, remaining * 100 / full));
    }

    public synchronized int getCycles() {
        return cycles;
    }

    public synchronized void setCycles(int cycles) {
        this.cycles = cycles;
    }

    /** Temperature of NTC index (from 0), 0.1 K. */
    public synchronized int getTemperature(int index) {
        return temps[index];
    }

    public synchronized void setTemperature(int index, int deciKelvin) {
        temps[index] = deciKelvin;
    }

    public synchronized int getTemperatureCount() {
        return temps.length;
    }

    /** Changes the number of NTC sensors; new ones read 25.0 C. */
    public synchronized void setTemperatureCount(int count) {
        int old = temps.length;
        temps = Arrays.copyOf(temps, count);
        for (int i = old; i < count; i++) {
            temps[i] = 2981;
        }
    }

    public synchronized boolean isChargeMosOn() {
        return chargeMos;
    }

    public synchronized void setChargeMosOn(boolean on) {
        chargeMos = on;
    }

    public synchronized boolean isDischargeMosOn() {
        return dischargeMos;
    }

    public synchronized void setDischargeMosOn(boolean on) {
        dischargeMos = on;
    }

    public synchronized boolean isBalancing(int cell) {
        return (balanceBits >>> cell & 1) == 1;
    }

    public synchronized void setBalancing(int cell, boolean on) {
        balanceBits = on ? balanceBits | 1 << cell : balanceBits & ~(1 << cell);
    }

    /** One of the PROT_* flags. */
    public synchronized boolean getProtection(int flag) {
        return (protection >> flag & 1) == 1;
    }

    public synchronized void setProtection(int flag, boolean on) {
        protection = on ? protection | 1 << flag : protection & ~(1 << flag);
    }

    /** All protection flags as the 16-bit word of the 0x03 reply. */
    public synchronized int getProtectionWord() {
        return protection;
    }

    public synchronized int getRegister(int address) {
        return registers[address];
    }

    /** Sets a register directly (no factory mode needed); 0x1F also resizes the cells. */
    public synchronized void setRegister(int address, int value) {
        if (address == 0x1F) {
            setCellCount(value & 0xFFFF);
        }
        registers[address] = value & 0xFFFF;
    }

    public synchronized boolean isFactoryMode() {
        return factoryMode;
    }

    public synchronized int getIcType() {
        return icType;
    }

    public synchronized void setIcType(int icType) {
        this.icType = icType;
    }

    /** Wire resistance of one link, 0.1 mOhm; index from 0. */
    public synchronized int getResistance(int index) {
        return resistance[index];
    }

    public synchronized void setResistance(int index, int deciMilliOhm) {
        resistance[index] = deciMilliOhm;
    }

    /** Cell calibration offset set by 0xB0+n, mV. */
    public synchronized int getCellCalibration(int index) {
        return cellCalMv[index];
    }

    /** Current calibration offset set by 0xAD/0xAE/0xAF, 10 mA. */
    public synchronized int getCurrentCalibration() {
        return currentCal;
    }

    public synchronized boolean isOldVersion() {
        return oldVersion;
    }

    /** An old board answers 0x03 without the humidity/alarm/learn/balance-current tail. */
    public synchronized void setOldVersion(boolean old) {
        oldVersion = old;
    }

    public synchronized void setVersion(int version) {
        this.version = version;
    }

    public synchronized void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public synchronized void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    // ------------------------------------------------------------------ radio

    /**
     * Takes one write to ff02. Returns the notifications (each at most 20 bytes) that the board
     * sends on ff01 for the requests completed by these bytes; empty while a frame is incomplete.
     * Bytes that cannot start a frame, and frames with a bad checksum or end byte, are dropped.
     */
    public synchronized List<byte[]> receive(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        byte[] buf = Arrays.copyOf(rxBuffer, rxBuffer.length + data.length);
        System.arraycopy(data, 0, buf, rxBuffer.length, data.length);
        while (buf.length > 0) {
            int start = buf[0] & 0xFF;
            if (start != 0xDD && start != 0xFF) {
                buf = Arrays.copyOfRange(buf, 1, buf.length);
                continue;
            }
            if (buf.length < 4) {
                break;
            }
            int len = (start == 0xDD ? 7 : 5) + (buf[3] & 0xFF);
            if (buf.length < len) {
                break;
            }
            byte[] frame = Arrays.copyOf(buf, len);
            buf = Arrays.copyOfRange(buf, len, buf.length);
            byte[] reply = start == 0xDD ? handleDd(frame) : handleName(frame);
            if (reply != null) {
                for (int i = 0; i < reply.length; i += PIECE) {
                    out.add(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + PIECE)));
                }
            }
        }
        rxBuffer = buf;
        return out;
    }

    private byte[] handleDd(byte[] f) {
        int n = f[3] & 0xFF;
        int sum = 0;
        for (int i = 2; i < 4 + n; i++) {
            sum += f[i] & 0xFF;
        }
        int chk = (0x10000 - sum) & 0xFFFF;
        if ((f[f.length - 1] & 0xFF) != 0x77
                || ((f[4 + n] & 0xFF) << 8 | (f[5 + n] & 0xFF)) != chk) {
            return null;
        }
        boolean write = (f[1] & 0xFF) == 0x5A;
        boolean read = (f[1] & 0xFF) == 0xA5;
        int cmd = f[2] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 4, 4 + n);
        if (read) {
            switch (cmd) {
                case 0x03:
                    return reply(cmd, STATUS_OK, baseInfo());
                case 0x04:
                    return reply(cmd, STATUS_OK, cellVoltages());
                case 0xFA:
                    return readRegisters(p);
                case 0x00:
                    return reply(cmd, STATUS_OK, new byte[]{(byte) (icType >> 8), (byte) icType});
                case 0xF6:
                    return reply(cmd, STATUS_OK, words(resistance));
                default:
                    return reply(cmd, STATUS_ERROR, new byte[0]);
            }
        }
        if (!write) {
            return reply(cmd, STATUS_ERROR, new byte[0]);
        }
        switch (cmd) {
            case 0x00:
                if (n == 2 && word(p, 0) == FACTORY_PASSWORD) {
                    factoryMode = true;
                    return reply(cmd, STATUS_OK, new byte[0]);
                }
                return reply(cmd, STATUS_ERROR, new byte[0]);
            case 0x01:
                factoryMode = false;
                return reply(cmd, STATUS_OK, new byte[0]);
            case 0xFA:
                return writeRegisters(p);
            case 0x0A:
                return reply(cmd, control(p), new byte[0]);
            case 0xFB:
                return reply(cmd, mosSwitch(p), new byte[0]);
            case 0xE1:
                if (n < 2) {
                    return reply(cmd, STATUS_ERROR, new byte[0]);
                }
                chargeMos = (p[1] & 0x01) == 0;
                dischargeMos = (p[1] & 0x02) == 0;
                return reply(cmd, STATUS_OK, new byte[0]);
            case 0xF6:
                if (!factoryMode || n % 2 != 0 || n / 2 > resistance.length) {
                    return reply(cmd, STATUS_ERROR, new byte[0]);
                }
                for (int i = 0; i < n / 2; i++) {
                    resistance[i] = word(p, 2 * i);
                }
                return reply(cmd, STATUS_OK, new byte[0]);
            default:
                if (cmd == 0xAD || cmd == 0xAE || cmd == 0xAF
                        || (cmd >= 0xB0 && cmd < 0xB0 + cellMv.length)) {
                    return reply(cmd, calibrate(cmd, p), new byte[0]);
                }
                return reply(cmd, STATUS_ERROR, new byte[0]);
        }
    }

    private byte[] baseInfo() {
        int ntc = temps.length;
        byte[] c = new byte[23 + 2 * ntc + (oldVersion ? 0 : 7)];
        putWord(c, 0, getTotalVoltage());
        putWord(c, 2, getCurrent());
        putWord(c, 4, remaining);
        putWord(c, 6, registers[0x00]);
        putWord(c, 8, cycles);
        putWord(c, 10, registers[0x05]);
        c[12] = (byte) (balanceBits >> 8);
        c[13] = (byte) balanceBits;
        c[14] = (byte) (balanceBits >> 24);
        c[15] = (byte) (balanceBits >> 16);
        putWord(c, 16, protection);
        c[18] = (byte) version;
        c[19] = (byte) getRsoc();
        c[20] = (byte) ((chargeMos ? 0x01 : 0) | (dischargeMos ? 0x02 : 0));
        c[21] = (byte) cellMv.length;
        c[22] = (byte) ntc;
        for (int i = 0; i < ntc; i++) {
            putWord(c, 23 + 2 * i, temps[i]);
        }
        if (!oldVersion) {
            int i = 23 + 2 * ntc;
            c[i] = (byte) humidity;
            putWord(c, i + 1, alarm);
            putWord(c, i + 3, learnCapacity);
            putWord(c, i + 5, balanceCurrent);
        }
        return c;
    }

    private byte[] cellVoltages() {
        int[] v = new int[cellMv.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = cellMv[i] + cellCalMv[i];
        }
        return words(v);
    }

    private byte[] readRegisters(byte[] p) {
        if (p.length < 3) {
            return reply(0xFA, STATUS_ERROR, new byte[0]);
        }
        int addr = word(p, 0);
        int count = p[2] & 0xFF;
        // at most 62 words (a 127-byte payload) in one reply
        if (addr + count > registers.length || count > 62) {
            return reply(0xFA, STATUS_ERROR, Arrays.copyOf(p, 3));
        }
        byte[] c = new byte[3 + 2 * count];
        System.arraycopy(p, 0, c, 0, 3);
        for (int i = 0; i < count; i++) {
            putWord(c, 3 + 2 * i, registers[addr + i]);
        }
        return reply(0xFA, STATUS_OK, c);
    }

    private byte[] writeRegisters(byte[] p) {
        if (p.length < 3) {
            return reply(0xFA, STATUS_ERROR, new byte[0]);
        }
        int addr = word(p, 0);
        int count = p[2] & 0xFF;
        byte[] echo = Arrays.copyOf(p, 3);
        if (!factoryMode || p.length < 3 + 2 * count || addr + count > registers.length) {
            return reply(0xFA, STATUS_ERROR, echo);
        }
        for (int i = 0; i < count; i++) {
            int value = word(p, 3 + 2 * i);
            if (addr + i == 0x1F) {
                setCellCount(value);
            }
            registers[addr + i] = value;
        }
        return reply(0xFA, STATUS_OK, echo);
    }

    private int control(byte[] p) {
        if (p.length < 1) {
            return STATUS_ERROR;
        }
        switch (p[0]) {
            case 0x01:  // reset capacity: back to full
                remaining = registers[0x00];
                return STATUS_OK;
            case 0x02:  // clear record
            case 0x05:  // sleep
            case 0x06:  // deep sleep
                return STATUS_OK;
            case 0x03:  // reboot
                factoryMode = false;
                balanceBits = 0;
                return STATUS_OK;
            case 0x04:  // clear protection
                protection = 0;
                return STATUS_OK;
            case 0x07:  // start balancing: cells above the lowest by the accuracy (reg 0x1B)
                int min = Integer.MAX_VALUE;
                for (int i = 0; i < cellMv.length; i++) {
                    min = Math.min(min, cellMv[i] + cellCalMv[i]);
                }
                for (int i = 0; i < cellMv.length && i < 32; i++) {
                    if (cellMv[i] + cellCalMv[i] - min >= registers[0x1B]) {
                        balanceBits |= 1 << i;
                    }
                }
                return STATUS_OK;
            default:
                return STATUS_ERROR;
        }
    }

    private int mosSwitch(byte[] p) {
        if (p.length < 2 || (p[1] != 0 && p[1] != 1)) {
            return STATUS_ERROR;
        }
        boolean on = p[1] == 0;     // 0 = open (on), 1 = close (off)
        switch (p[0]) {
            case 0:
                dischargeMos = on;
                return STATUS_OK;
            case 1:
                chargeMos = on;
                return STATUS_OK;
            case 2:                 // pre-discharge: nothing to show
                return STATUS_OK;
            default:
                return STATUS_ERROR;
        }
    }

    private int calibrate(int cmd, byte[] p) {
        if (!factoryMode || p.length < 2) {
            return STATUS_ERROR;
        }
        int v = word(p, 0);
        if (cmd == 0xAD) {
            currentCal = -current;          // zero current
        } else if (cmd == 0xAE) {
            currentCal = v - current;       // charging current is v (10 mA)
        } else if (cmd == 0xAF) {
            currentCal = -v - current;      // discharging current is v (10 mA)
        } else {
            int cell = cmd - 0xB0;
            cellCalMv[cell] = v - cellMv[cell];
        }
        return STATUS_OK;
    }

    /** FF AA 07 N name CHK: renames the Bluetooth module; the reply is FF AA 07 00 07. */
    private byte[] handleName(byte[] f) {
        int n = f[3] & 0xFF;
        int sum = ((f[2] & 0xFF) + n) & 0xFF;
        for (int i = 4; i < 4 + n; i++) {
            sum += f[i] & 0xFF;
        }
        if ((f[1] & 0xFF) != 0xAA || (f[2] & 0xFF) != 0x07 || (sum & 0xFF) != (f[4 + n] & 0xFF)) {
            return null;
        }
        name = new String(f, 4, n);
        return new byte[]{(byte) 0xFF, (byte) 0xAA, 0x07, 0x00, 0x07};
    }

    // ------------------------------------------------------------------ frame helpers

    /** DD cmd status L data CHK_H CHK_L 77, CHK = 0x10000 - (status + L + sum(data)). */
    public static byte[] reply(int cmd, int status, byte[] data) {
        byte[] r = new byte[7 + data.length];
        r[0] = (byte) 0xDD;
        r[1] = (byte) cmd;
        r[2] = (byte) status;
        r[3] = (byte) data.length;
        System.arraycopy(data, 0, r, 4, data.length);
        int sum = status + data.length;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        int chk = (0x10000 - sum) & 0xFFFF;
        r[4 + data.length] = (byte) (chk >> 8);
        r[5 + data.length] = (byte) chk;
        r[6 + data.length] = 0x77;
        return r;
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static void putWord(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }

    private static byte[] words(int[] v) {
        byte[] b = new byte[2 * v.length];
        for (int i = 0; i < v.length; i++) {
            putWord(b, 2 * i, v[i]);
        }
        return b;
    }
}
