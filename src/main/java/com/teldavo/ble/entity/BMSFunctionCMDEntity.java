/*
 * Reads and edits a two-byte bit-flag configuration through command
 * CommandDefineEntity.FunctionConfig, built in read mode with an empty payload. formatParams
 * copies the reply payload into content and splits its bits into eleven int fields. Each setter
 * updates one field, sets or clears the matching bit in content, and passes content to setContent
 * so the frame carries the edited flags. formatParams must therefore run before any setter,
 * because content is null until it does.
 */
package com.teldavo.ble.entity;

public class BMSFunctionCMDEntity extends  BMSCommandEntity {


    private static final char cmd = CommandDefineEntity.FunctionConfig;
    private static final int rwMode = BMSCommandEntity.READ_MODE;

    private static final byte[] cmdContent = new byte[]{} ;

    private static final String TAG = BMSFunctionCMDEntity.class.getName();

    public BMSFunctionCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    //是否允许充放电(写MOS管)
    private int switchEnable = 0;
    //负载检测
    private int loadCheckEnable = 0;
    //均衡
    private int balanceEnable = 0;
    //均衡模式（0密集均衡 1充电均衡）
    private int balanceMode = 0;
    //LED使能
    private int ledEnable = 0;
    //LED数量：0 ：4个， 1： 8个
    private int ledNum = 0 ;
    //RTC使能
    private int rtcEnable = 0;
    //FCC限制使能
    private int fccLimit = 0;
    //限流使能, 限流时关闭电池充放电MOS
    private int currentLimit = 0;
    //GPS使能
    private int gpsEnable = 0;
    //蜂鸣器使能
    private int bzEnable = 0;
    /**
     * Copy of the reply payload made by getContent. After the first setter it is the same array as
     * cmdContent, so later setters edit the payload in place before the frame is rebuilt.
     */
    private byte [] content ;

    @Override
    public boolean formatParams(byte[] datas) {
        // content[1] bits 0-7 hold switch, load check, balance, balance mode, LED, LED count, RTC
        // and FCC limit, and content[0] bits 0-2 hold current limit, GPS and buzzer. Masking with
        // 0x01 after each shift drops the sign bits Java adds when shifting a negative byte.
        // Example: content[1] = 0x85 gives switch 1, balance 1 and FCC limit 1, with the other
        // five flags 0.
        this.content = this.getContent(datas);
        this.switchEnable = this.content[1] & 0x01;
        this.loadCheckEnable = (this.content[1] >> 1) & 0x01;
        this.balanceEnable = (this.content[1] >> 2) & 0x01;
        this.balanceMode = (this.content[1] >> 3) & 0x01;
        this.ledEnable = (this.content[1] >> 4) & 0x01;
        this.ledNum = (this.content[1] >> 5) & 0x01;
        this.rtcEnable = (this.content[1] >> 6) & 0x01;
        this.fccLimit = (this.content[1] >> 7) & 0x01;
        this.currentLimit = this.content[0] & 0x01;
        this.gpsEnable = (this.content[0] >> 1) & 0x01;
        this.bzEnable = (this.content[0] >> 2) & 0x01;
        return true;
    }


    public int getSwitchEnable() {
        return switchEnable;
    }

    public void setSwitchEnable(int switchEnable) {
        this.switchEnable = switchEnable;
        // Only the value 1 sets the bit; any other value clears it, while the field keeps the
        // value exactly as passed. Example: with content[1] = 0x04, setSwitchEnable(1) makes it
        // 0x05.
        if (switchEnable == 1){
            this.content[1] |= 0x01 ;
        } else {
            this.content[1] &= ~0x01 ;
        }
        // setContent recomputes the checksum and hex string, so the edited flag reaches getCmdApi
        // and getCmdAction.
        this.setContent(this.content);
    }

    public int getLoadCheckEnable() {
        return loadCheckEnable;
    }

    public void setLoadCheckEnable(int loadCheckEnable) {
        this.loadCheckEnable = loadCheckEnable;
        if (loadCheckEnable == 1){
            this.content[1] |= 0x02 ;
        } else {
            this.content[1] &= ~0x02 ;
        }
        this.setContent(this.content);
    }

    public int getBalanceEnable() {
        return balanceEnable;
    }

    public void setBalanceEnable(int balanceEnable) {
        this.balanceEnable = balanceEnable;
        if (balanceEnable == 1){
            this.content[1] |= 0x04 ;
        } else {
            this.content[1] &= ~0x04 ;
        }
        this.setContent(this.content);
    }

    public int getBalanceMode() {
        return balanceMode;
    }

    public void setBalanceMode(int balanceMode) {
        this.balanceMode = balanceMode;
        if (balanceMode == 1){
            this.content[1] |= 0x08 ;
        } else {
            this.content[1] &= ~0x08 ;
        }
        this.setContent(this.content);
    }

    public int getLedEnable() {
        return ledEnable;
    }

    public void setLedEnable(int ledEnable) {
        this.ledEnable = ledEnable;
        if (ledEnable == 1){
            this.content[1] |= 0x10 ;
        } else {
            this.content[1] &= ~0x10 ;
        }
        this.setContent(this.content);
    }

    public int getLedNum() {
        return ledNum;
    }

    public void setLedNum(int ledNum) {
        this.ledNum = ledNum;
        if (ledNum == 1){
            this.content[1] |= 0x20 ;
        } else {
            this.content[1] &= ~0x20 ;
        }
        this.setContent(this.content);
    }

    public int getRtcEnable() {
        return rtcEnable;
    }

    public void setRtcEnable(int rtcEnable) {
        this.rtcEnable = rtcEnable;
        if (rtcEnable == 1){
            this.content[1] |= 0x40 ;
        } else {
            this.content[1] &= ~0x40 ;
        }
        this.setContent(this.content);
    }

    public int getFccLimit() {
        return fccLimit;
    }

    public void setFccLimit(int fccLimit) {
        this.fccLimit = fccLimit;
        if (fccLimit == 1){
            this.content[1] |= 0x80 ;
        } else {
            this.content[1] &= ~0x80 ;
        }
        this.setContent(this.content);
    }

    public int getCurrentLimit() {
        return currentLimit;
    }

    /**
     * This setter and the two after it edit content[0] instead of content[1].
     */
    public void setCurrentLimit(int currentLimit) {
        this.currentLimit = currentLimit;
        if (currentLimit == 1){
            this.content[0] |= 0x01 ;
        } else {
            this.content[0] &= ~0x01 ;
        }
        this.setContent(this.content);
    }

    public int getGpsEnable() {
        return gpsEnable;
    }

    public void setGpsEnable(int gpsEnable) {
        this.gpsEnable = gpsEnable;
        if (gpsEnable == 1){
            this.content[0] |= 0x02 ;
        } else {
            this.content[0] &= ~0x02 ;
        }
        this.setContent(this.content);
    }

    public int getBzEnable() {
        return bzEnable;
    }

    public void setBzEnable(int bzEnable) {
        this.bzEnable = bzEnable;
        if (bzEnable == 1){
            this.content[0] |= 0x04 ;
        } else {
            this.content[0] &= ~0x04 ;
        }
        this.setContent(this.content);
    }
}
