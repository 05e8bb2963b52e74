/*
 * Decodes and encodes a two-byte hardware protection setting and spreads its fields over the six
 * command entities given to the constructor. format splits byte 0 into a DSG level, a DSG delay
 * index and a doubling flag, and splits byte 1 into a DIS level and a DIS delay index. It stores
 * the raw indices as tagVal strings and the looked-up table values as val. format2ByteArray
 * rebuilds the two bytes from those tagVals, so the decoded fields pack back to the same bits. The
 * sense resistor entity needs its val before format runs, because the current values are divided
 * by it.
 */
package com.teldavo.ble.util;

import android.util.Log;

import com.teldavo.ble.entity.BMSBatchExecCMDEntity;

public class HardDSGFormat implements ParamFormat.FormatCMDParam {
    private final String TAG = HardDSGFormat.class.getName();
    private BMSBatchExecCMDEntity mHardSCDelayCMD;//短路延时
    private BMSBatchExecCMDEntity mHardDisOverCurrentCMD;//硬件放电过流
    private BMSBatchExecCMDEntity mHardDisOCDelayCMD;//硬件放电延时
    private BMSBatchExecCMDEntity mHardDSGOverCurrentCMD;
    private BMSBatchExecCMDEntity mSenseResistorCMD;//采样电阻
    private BMSBatchExecCMDEntity mDoubleHardValCmd;

    /**
     * Each table has exactly as many entries as its bit field can index: 4 for the 2-bit DSG
     * delay, 8 for the 3-bit fields and 16 for the 4-bit DIS level. format therefore never indexes
     * out of range.
     */
    public static int[] hardDSGCurrentDelayArray = new int[] {70,100,200,400};
    public static int[] hardDSGCurrentArray_0 = new int[] {22,33,44,56,67,78,89,100};
    public static int[] hardDSGCurrentArray_1 = new int[] {44,67,89,111,133,155,178,200};

    public static int[] hardDISCurrentDelayArray = new int[] {8,20,40,80,160,320,640,1280};
    public static int[] hardDISCurrentArray_0 = new int[] {8,11,14,17,19,22,25,28,31,33,36,39,42,44,47,50};
    public static int[] hardDISCurrentArray_1 = new int[] {17,22,28,33,39,44,50,56,61,67,72,78,83,89,94,100};

    /**
     * format sets this to 0 or 1 to match the doubling bit of the last decoded byte.
     */
    private char isDouble = 0;


    public HardDSGFormat(BMSBatchExecCMDEntity mHardSCDelayCMD,//短路延时
                         BMSBatchExecCMDEntity mHardDisOverCurrentCMD,
                         BMSBatchExecCMDEntity mHardDisOCDelayCMD , //硬件放电延时
                         BMSBatchExecCMDEntity mHardDSGOverCurrentCMD,
                         BMSBatchExecCMDEntity mSenseResistorCMD,
                         BMSBatchExecCMDEntity mDoubleHardValCmd){
        this.mHardSCDelayCMD = mHardSCDelayCMD;
        this.mHardDisOverCurrentCMD = mHardDisOverCurrentCMD;
        this.mHardDisOCDelayCMD = mHardDisOCDelayCMD;
        this.mHardDSGOverCurrentCMD = mHardDSGOverCurrentCMD;
        this.mSenseResistorCMD = mSenseResistorCMD;

        this.mDoubleHardValCmd = mDoubleHardValCmd;
    }

    @Override
    public Integer format(byte[] content) {
        // Worked example: byte 0x9A gives DSG level 2, delay index 3 and doubling bit 1. The masks
        // keep this right even though the byte is sign-extended when it is promoted to int.
        int DSGLevel = (content[0] & 0x07);
        int DSGDelayL = (content[0] >>> 3) & 0x03;

        int DISLevel = (content[1] & 0x0f);
        int DISDelayL = (content[1] >>> 4) & 0x07;

        mHardDSGOverCurrentCMD.tagVal = Integer.toString(DSGLevel);

        mHardDisOverCurrentCMD.tagVal = Integer.toString(DISLevel);

        mHardDisOCDelayCMD.tagVal = Integer.toString(DISDelayL);

        mHardSCDelayCMD.tagVal = Integer.toString(DSGDelayL);

        // bit 7 of the first byte selects the doubled current table
        mDoubleHardValCmd.setVal((content[0] >>> 7) & 1);

        if(mDoubleHardValCmd.val == 0){
            isDouble = 0;
            // The division is skipped when the resistor val is 0, and both currents are stored as
            // 0. Otherwise, with 0x9A and the doubling bit set, DSG level 2 takes 89 from the _1
            // table before the division.
            if(mSenseResistorCMD.val != 0){
                mHardDSGOverCurrentCMD.setVal(hardDSGCurrentArray_0[DSGLevel] / mSenseResistorCMD.val);
                mHardDisOverCurrentCMD.setVal(hardDISCurrentArray_0[DISLevel] / mSenseResistorCMD.val);
            }else{
                mHardDSGOverCurrentCMD.setVal(0);
                mHardDisOverCurrentCMD.setVal(0);
            }


        }else {
            isDouble = 1;
            if(mSenseResistorCMD.val != 0) {
                mHardDSGOverCurrentCMD.setVal(hardDSGCurrentArray_1[DSGLevel] / mSenseResistorCMD.val);
                mHardDisOverCurrentCMD.setVal(hardDISCurrentArray_1[DISLevel] / mSenseResistorCMD.val);
            }else{
                mHardDSGOverCurrentCMD.setVal(0);
                mHardDisOverCurrentCMD.setVal(0);
            }
        }

        Log.i(TAG,"resistor:"+mSenseResistorCMD.val);
        mHardDisOCDelayCMD.setVal(hardDISCurrentDelayArray[DISDelayL]);
        mHardSCDelayCMD.setVal(hardDSGCurrentDelayArray[DSGDelayL]);

        // Returns the DSG delay value for the decoded index, for example 400 for index 3.
        return hardDSGCurrentDelayArray[DSGDelayL];
    }

    @Override
    public byte[] format2ByteArray(Object content) {
        // If either level has not been decoded yet, fixed default indices are used, for the
        // delays too, or parseInt fails on their empty tagVals.
        if(mHardDisOverCurrentCMD.tagVal.equals("") || mHardDSGOverCurrentCMD.tagVal.equals("")) {
            mHardDisOverCurrentCMD.tagVal = "2";
            mHardDSGOverCurrentCMD.tagVal = "3";
            mHardDisOCDelayCMD.tagVal = "3";
            mHardSCDelayCMD.tagVal = "3";
            mDoubleHardValCmd.val = 3;
        }
        int DISLevel = Integer.parseInt(mHardDisOverCurrentCMD.tagVal);
        int DSGLevel = Integer.parseInt(mHardDSGOverCurrentCMD.tagVal);
        int DisDelayL = Integer.parseInt(mHardDisOCDelayCMD.tagVal);
        int DSGDelayL = Integer.parseInt(mHardSCDelayCMD.tagVal);

        // Reverses format's masks. With DSG delay 3, DSG level 2, doubling 1, DIS delay 3 and DIS
        // level 5, dsg is 0x9A, dis is 0x35 and the packed value is 0x9A35. The content argument
        // is not read.
        int dsg = (DSGDelayL << 3)|(DSGLevel&0xff);
        dsg |= (int)mDoubleHardValCmd.val<<7;
        int dis = (DisDelayL << 4)|DISLevel;

        Log.i(TAG,Integer.toBinaryString((dsg<<8)|dis));
        return CommonUtil.charToByteArray((dsg<<8)|dis);

    }

    /**
     * Linear search that returns the first exact match. A missing value also returns 0, the same
     * as a match at index 0; for example, 44 is index 2 in hardDSGCurrentArray_0 but index 0 in
     * hardDSGCurrentArray_1.
     */
    public static int getArrayIndex(int value, int[] array){
        for(int i = 0; i < array.length; i++){
            if(array[i] == value){
                return i;
            }
        }
        return 0;
    }



}
