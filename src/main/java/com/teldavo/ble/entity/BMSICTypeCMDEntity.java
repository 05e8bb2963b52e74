/*
 * Reads the sampling chip type as a 16-bit value from two payload bytes. For types 0 to 3,
 * setCurrentInfo fills overcurrent and short-circuit threshold tables and their delay tables,
 * scaled by a sense resistance. formatParams must run before setCurrentInfo, or icType stays 0 and
 * the type-0 tables are used. For any other type, setCurrentInfo leaves the four public arrays as
 * they were, which is null on a fresh instance.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

/**
 * @Description: 采样芯片类型  0：TI BQ76940 1:SH367309 2:HS3003
 */

public class BMSICTypeCMDEntity extends  BMSCommandEntity{

    private static final char cmd = 0x00;
    private static final int rwMode = BMSCommandEntity.READ_MODE;
    private static final String content = "00 00";
    private static final String TAG = BMSICTypeCMDEntity.class.getName();

    //采样芯片类型
    private int icType = 0;

    public int getIcType() {
        return icType;
    }

    public void setIcType(int icType) {
        this.icType = icType;
    }

    public BMSICTypeCMDEntity(){
        super(cmd, HexConvert.hexStr2Bytes(content), rwMode);
    }

    @Override
    public boolean formatParams(byte[] datas) {
        byte[] con = this.getContent(datas);
        // The high byte comes first and the low byte is masked to 0..255. Example: payload 00 02
        // gives icType 2.
        this.icType = (con[0] << 8) + (con[1] & 0xFF);
        return true;
    }

    //硬件过放电流表
    private float[] TI_hardDISOCDelayArray = new float[]{8, 20, 40, 80, 160, 320, 640, 1280};
    private int[] TI_hardDISOCArray_0 = new int[]{8, 11, 14, 17, 19, 22, 25, 28, 31, 33, 36, 39, 42, 44, 47, 50};
    private int[] TI_hardDISOCArray_1 = new int[]{17, 22, 28, 33, 39, 44, 50, 56, 61, 67, 72, 78, 83, 89, 94, 100};

    private float[] TI_scDelayArray = new float[]{70, 100, 200, 400};
    private int[] TI_scArray_0 = new int[]{22, 33, 44, 56, 67, 78, 89, 100};
    private int[] TI_scArray_1 = new int[]{44, 67, 89, 111, 133, 155, 178, 200};

    //必须要拿到采样电阻才能计算过流阈值及延时时间
    public int[] ocArray;
    public float[] ocDelayArray;
    public int[] scArray;
    public float[] scDelayArray;

    public void setCurrentInfo(float checkResis, boolean is15S){
        // is15S changes only the type-0 tables; types 1 to 3 ignore it. For type 0 with resistance
        // 0, the threshold fields refer to the private tables themselves, and the delay fields do
        // so for any resistance.
        if (this.icType == 0){

            //放电过流
            this.ocArray = is15S ? TI_hardDISOCArray_1 : TI_hardDISOCArray_0;
            ocArray = this.getCurrentUnit(this.ocArray, checkResis);
            this.ocDelayArray = TI_hardDISOCDelayArray;
            //短路
            this.scArray = is15S ? TI_scArray_1 : TI_scArray_0;
            this.scArray = this.getCurrentUnit(this.scArray, checkResis);
            this.scDelayArray = TI_scDelayArray;

        } else if (this.icType == 1){

            //放电过流
            ocArray = new int[16];
            // Type 1 thresholds are (10i + 5) / resistance, truncated toward zero; a resistance of
            // 0 or less keeps the raw values. Example: i = 3 with resistance 2 gives 35 / 2 = 17.
            for (int i = 0; i <= 15; i++) {
                if (checkResis > 0){
                    ocArray[i] = (int) (((i * 10) + 5) / checkResis);
                } else {
                    ocArray[i] = (i * 10) + 5;
                }
            }

            // Type 1 overcurrent delays run from 500 to 2500 in steps of 500.
            ocDelayArray = new float[5];
            for (int i = 0; i < 5; i++) {
                ocDelayArray[i] =(i + 1) * 500;
            }

            //短路
            this.scArray = new int[16];
            for (int i = 0; i <= 15; i++) {
                if (checkResis > 0){
                    this.scArray[i] = (int) (((i + 1) * 20) / checkResis);
                } else {
                    this.scArray[i] = (i + 1) * 20;
                }
            }
            // Type 1 short-circuit delays run from 62.5 to 1000 in steps of 62.5.
            this.scDelayArray = new float[16];
            for (int i = 0; i < 16; i++) {
                scDelayArray[i] =(float) ((i + 1) * 62.5);
            }
        } else if (this.icType == 2){
            //放电过流
            ocArray = new int[16];
            for (int i = 0; i <= 15; i++) {
                if (checkResis > 0){
                    ocArray[i] = (int) (((i * 20) + 10) / checkResis);
                } else {
                    ocArray[i] = (i * 20) + 10;
                }
            }

            ocDelayArray = new float[16];
            for (int i = 0; i < 16; i++) {
                // Type 2 overcurrent delays run from 10 to 310 in steps of 20, and its
                // short-circuit delays below run from 31.25 to 968.75 in steps of 62.5.
                ocDelayArray[i] =(i * 20) + 10;
            }

            //短路
            this.scArray = new int[16];
            for (int i = 0; i <= 15; i++) {
                if (checkResis > 0){
                    scArray[i] = (int) (((i * 40) + 20) / checkResis);
                } else {
                    scArray[i] = (i * 40) + 20;
                }
            }

            this.scDelayArray = new float[16];
            for (int i = 0; i < 16; i++) {
                scDelayArray[i] =(float) ((i * 62.5) + 31.25);
            }
        } else if (this.icType == 3){
            //放电过流
            this.ocArray = new int[]{20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 160, 180, 200};
            this.ocArray = this.getCurrentUnit(this.ocArray, checkResis);
            this.ocDelayArray = new float[]{50, 100, 200, 400, 600, 800, 1000, 2000, 4000, 6000, 8000, 10000, 15000, 20000, 30000, 40000};

            //短路
            this.scArray = new int[]{50, 80, 110, 140, 170, 200, 230, 260, 290, 320, 350, 400, 500, 600, 800, 1000};
            this.scArray = this.getCurrentUnit(this.scArray, checkResis);
            this.scDelayArray = new float[16];
            //数组的第一个只能为 0
            for (int i = 1; i < 16; i++) {
                scDelayArray[i] = i * 64;
            }
        }
    }

    /**
     * Only an exact zero returns the input array itself; any other value, negatives included,
     * divides each entry into a new array and truncates. Example: 100 / 2.5f gives 40.
     */
    private int[] getCurrentUnit(int[] arr, float resis){
        if(resis == 0){
            return arr;
        }
        //换算到新数组，避免重复调用时改写原始表
        int[] result = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            result[i] = (int) (arr[i] / resis);
        }
        return result;
    }

}
