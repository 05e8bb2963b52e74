/*
 * Decodes the basic-status reply to read command 0x03 into public fields for display. formatParams
 * walks the payload with one running index in a fixed order, so every later offset depends on the
 * fields before it. serial and ntcNum, read from the payload itself, size the balance-state array
 * and the temperature list. Helper methods turn packed bits into the date text, the charge and
 * output switch flags, the per-cell balance flags and a protection list named from
 * NowFragment.protectionTypes. Payloads that end after the temperatures set isOldVersion instead
 * of reading the extended fields.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.ui.fragment.NowFragment;
import com.teldavo.ble.util.HexConvert;

import java.util.ArrayList;

public class BMSBaseInfoCMDEntity extends BMSCommandEntity {

    private final static String TAG = BMSBaseInfoCMDEntity.class.getName();

    private final static char cmd = 0X03;
    private final static int rwMode = BMSCommandEntity.READ_MODE;
    private final static byte[] cmdContent = new byte[0];
    public static int[] protectionTypes = NowFragment.protectionTypes;
    /**
     * Index of the highest protection flag found set by the last parse, or -1 when none is set.
     */
    public int protectionStateIndex = -1;//保护状态的类型

    public boolean[] balanceStates;
    public float totalVoltage;          //电池总电压 <解析格式：带符号短整型，单位：10mv>
    public float current;               //电池电流 <解析格式：带符号短整型，单位：10ma>
    public int cycleTimes;              //电池循环次数
    public float remaindPower;          //电池剩余电量 <解析格式：无符号短整型>
    public float nominalPower;          //电池标称容量 <解析格式：无符号短整型>
    public int balanceState;            //电池均衡状态
    public int RSOC;     //电池SOC <解析格式：无符号8位数据取值范围：0-100>
    public byte fetState;               //MOS状态
    //                                                         <bit[0]:1=充电 , 0=关闭>
    //                                                         <bit[1]:1=放电 , 0=关闭>
    public float balanceCurrent;        //学习中均衡电流
    public int alert;                   //预警信息
    public int humidity;                //环境湿度 <解析格式：无符号8位整型>
    public int serial;
    public int ntcNum;
    public boolean isOldVersion;
    public ArrayList<KeyValEntity> protectionStateList; //故障告警信息列表
    public float learnCapacity;         //学习中容量
    public ArrayList<KeyValEntity> tempList;           //电池内NTC温度
    public boolean chargeSwithOnOff; // 充电开关
    public boolean outputSwitchOnOff;// 输出开关

    public String productDate;          //生产日期
    public String version;              //BMS版本号
    private String[] params = {
            "totalVoltage",
            "totalCurrent",
            "remaindPower",
            "nominalPower",
            "cycleTimes",
            "productDate",
            "balanceState",
            "balanceState_h",
            "protectionState",
            "version",
            "RSOC",
            "FETState",
            "batterySerial",
            "NTCNum"
    };

    public byte[] protectionState;

    private String tempTitle = "temp";

    public BMSBaseInfoCMDEntity() {
        super(cmd,cmdContent,rwMode);
        balanceState = 0;
        // Two bytes reused across parses and refilled from payload offsets 16 and 17.
        protectionState = new byte[2];

        chargeSwithOnOff = false;
        outputSwitchOnOff = false;

        isOldVersion = false;
    }

    public void setTempText(String name){
        tempTitle = name;
    }

    @Override
    public boolean formatParams(byte[] returnData) {//高字节在前  低字节在后
        int index = 0;
        byte[] content = getContent(returnData);
        byte[] tCon = new byte[2];
        tempList = new ArrayList<>();

        //total voltage
        tCon[0] = content[index++];
        tCon[1] = content[index++];
        // The high byte is signed, so the pair reads as a signed 16-bit value scaled by 1/100;
        // e.g. 0x14,0x50 gives 5200, i.e. 52.00.
        totalVoltage  = ((tCon[0] << 8) + (tCon[1] & 0xff)) / 100f;

        //current
        tCon[0] = content[index++];
        tCon[1] = content[index++];
        // Also signed, so a negative current comes out below zero; e.g. 0xFF,0x38 gives -200, i.e.
        // -2.00.
        current = ((tCon[0] << 8) + (tCon[1] & 0xff)) / 100f;

        //remainding capacity
        tCon[0] = content[index++];
        tCon[1] = content[index++];
        remaindPower = ((tCon[0] << 8) + (tCon[1] & 0xff)) / 100f;

        //nominal capacity
        tCon[0] = content[index++];
        tCon[1] = content[index++];
        nominalPower = ((tCon[0] << 8) + (tCon[1] & 0xff)) / 100f;

        // Capacities are unsigned, so a negative signed reading is shifted up by 655.36; e.g.
        // 0xC3,0x50 first reads -155.36 and becomes 500.00.
        if (nominalPower < 0){
            nominalPower += 65536 / 100f;
        }
        if (remaindPower < 0){
            remaindPower += 65536 / 100f;
        }

        //cycle times
        tCon[0] = content[index++];
        tCon[1] = content[index++];
        cycleTimes = (tCon[0] << 8) + (tCon[1] & 0xff);

        //date
        tCon[0] = content[index++];
        tCon[1] = content[index++];
        formatProductDate((tCon[0] << 8) + (tCon[1] & 0xff));

        //balance states
        byte[] balanceTempState = new byte[]{content[index++],content[index++],content[index++],content[index++]};
        balanceState = content[index - 4] & 0xff | (content[index - 3] & 0xff) | (content[index - 2] & 0xff) | (content[index - 1] & 0xff);

        protectionState[0] = content[index++];
        protectionState[1] = content[index++];

        formatProtectionState(protectionState);

        //version
        formatVersion(content[index++]);

        //rsoc
        RSOC = content[index++] & 0XFF;

        // Kept raw here; formatFetState reads it after the temperatures are collected.
        fetState = content[index++];

        // Cell count, which sizes balanceStates below, so it must be read before
        // formatBalanceStates runs.
        serial = content[index++] & 0XFF;

        ntcNum = content[index++] & 0XFF;

        ArrayList<Byte> ntcTempList = new ArrayList<Byte>();
        // A pair is read only if both of its bytes exist, so a short payload yields fewer
        // temperatures than ntcNum instead of throwing.
        for (int i = 0; i < ntcNum; i++) {
            if (content.length - 1 >= index + 1) {
                ntcTempList.add(content[index++]);
                ntcTempList.add(content[index++]);
            }
        }

        formatFetState(fetState);

        balanceStates = new boolean[serial];
        formatBalanceStates(balanceTempState);

        formatTemp(ntcNum,ntcTempList);

        // The extended fields follow when more than four bytes remain: humidity (1 byte), alert
        // (2), learnCapacity (2) and balanceCurrent (2), the last three read with a signed high
        // byte.
        if (content.length > index + 4) {
            isOldVersion = false;
            humidity = content[index++] & 0xff;
            alert = (content[index++] << 8) + (content[index++] & 0xff);
            learnCapacity = ((content[index++] << 8)
                    + (content[index++] & 0xff)) / 100f;
            balanceCurrent = ((content[index++] << 8)
                    + (content[index++] & 0xff)) / 100f;
        } else {
            isOldVersion = true;
        }

        return true;
    }


    private void formatProductDate(int date){
        // Bits 0 to 4 hold the day, bits 5 to 8 the month and the bits above them the years after
        // 2000; month and day are not zero-padded.
        int day = date & 0X1f;
        int month = (date >> 5) & 0xf;
        int year = (date >> 9) + 2000;
        productDate= year + "-" + month + "-" + day;
    }

    private void formatVersion(byte version1){
        version = HexConvert.byte2HexStr(new byte[]{version1},1);
    }

    private void formatFetState(byte state){
        // Bit 0 drives the charge switch flag and bit 1 the output switch flag; the other bits are
        // ignored.
        if ((state & 0X01) == 0X01){
            chargeSwithOnOff = true;
        }else {
            chargeSwithOnOff = false;
        }
        if ((state & 0X02) == 0X02){
            outputSwitchOnOff = true;
        }else {
            outputSwitchOnOff = false;
        }
    }


    /**
     * 将protectionState中的二进制索引
     * 拆分出状态到集合中
     * @param state
     */
    private void formatProtectionState(byte[] state){
        // The list is created once and cleared on each parse, so anyone holding the reference sees
        // the new flags.
        if (protectionStateList == null){
            protectionStateList = new ArrayList<>();
        }
        protectionStateList.clear();

        protectionStateIndex = -1;
        // The number of flags reported equals protectionTypes.length, the names NowFragment lists.
        for (int i = 0;i < protectionTypes.length;i++){
            byte cur;
            int offSet;
            // Flags 0 to 7 come from the second protection byte at bit i, and flags from 8 upward
            // come from the first byte at bit i - 8.
            if (i < 8){
                cur = state[1];
                offSet = i;
            }else {
                cur = state[0];
                offSet = i - 8;
            }
            boolean alr = (((cur & 0xff) >> offSet) & 0X01 )== 0x01;
            if (alr){
                // Later indexes overwrite earlier ones, so the highest set flag wins; every type
                // still gets an entry, set or not.
                protectionStateIndex = i;
            }
            KeyValEntity keyValEntity = new KeyValEntity(protectionTypes[i],alr);
            protectionStateList.add(keyValEntity);
        }
    }

    private void formatBalanceStates(byte[] state){
        for (int i = 0; i < balanceStates.length; i++) {
            byte cur;
            // Byte order is swapped within each pair: cells 1 to 8 use state[1], 9 to 16 state[0],
            // 17 to 24 state[3] and the rest state[2], each at bit i % 8; e.g. cell 10 (i = 9)
            // reads bit 1 of state[0].
            if (i < 8) {
                cur = state[1];
            } else if (i >= 8 && i < 16) {
                cur = state[0];
            } else if (i >= 16 && i < 24) {
                cur = state[3];
            } else {
                cur = state[2];
            }
            int offset = i % 8;
            boolean isBalance = (cur >>> offset & 1) == 1;
            balanceStates[i] = isBalance;
        }
    }

    private void formatTemp(int ntcNum, ArrayList<Byte> ntcTempList){
        for (int i = 0; i < ntcTempList.size(); i += 2) {

            int h = ntcTempList.get(i) & 0xff;
            int l = ntcTempList.get(i + 1) & 0xff;

            // Both bytes are unsigned; e.g. 0x0B,0xA5 gives (2981 - 2731) / 10 = 25.0.
            float temp = (256 * h + l - 2731) / 10f;

            // Keys number the sensors from 1 in the order their pairs appear.
            KeyValEntity entity = new KeyValEntity(tempList.size() + 1, temp);
            tempList.add(entity);
        }
    }
}
