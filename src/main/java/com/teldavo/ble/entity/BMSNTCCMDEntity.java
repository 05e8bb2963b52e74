/*
 * Reads and edits the NTC enable byte. formatParams copies the reply's data area into content and
 * splits content[1] into eight 0/1 fields, from ntc1 at bit 0 to ntc8 at bit 7. Each setter stores
 * its value, sets or clears its bit in that same array and passes it back through setContent.
 * formatParams must run before any setter, because content stays null until then.
 */
package com.teldavo.ble.entity;

/**
 * NTC检测指令，content[1] 的每一位对应一个NTC的开关
 */
public class BMSNTCCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSNTCCMDEntity.class.getName();

    private static final char cmd = CommandDefineEntity.NtcConfig;
    private static final int rwMode = BMSCommandEntity.READ_MODE;
    private static final byte[] cmdContent = new byte[0];

    private int ntc1 = 0;
    private int ntc2 = 0;
    private int ntc3 = 0;
    private int ntc4 = 0;
    private int ntc5 = 0;
    private int ntc6 = 0;
    private int ntc7 = 0;
    private int ntc8 = 0;

    /**
     * Data area from the last formatParams; the setters edit this array in place.
     */
    private byte[] content;
    public BMSNTCCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }


    /**
     * @param datas command
     */
    @Override
    public boolean  formatParams(byte[] datas) {
        // Needs at least two bytes in the data area, or reading content[1] throws
        // ArrayIndexOutOfBoundsException.
        content = this.getContent(datas);
        ntc1 = (content[1] & 0x01);
        // The byte widens to a signed int, but & 0x01 keeps only the shifted bit. For example,
        // 0xA5 (1010 0101) gives ntc1=1, ntc2=0, ntc3=1, ntc6=1 and ntc8=1, with the rest 0.
        ntc2 = (content[1] >> 1) & 0x01;
        ntc3 = (content[1] >> 2) & 0x01;
        ntc4 = (content[1] >> 3) & 0x01;
        ntc5 = (content[1] >> 4) & 0x01;
        ntc6 = (content[1] >> 5) & 0x01;
        ntc7 = (content[1] >> 6) & 0x01;
        // For a negative byte the arithmetic shift fills with ones, yet & 0x01 still yields bit 7.
        ntc8 = (content[1] >> 7) & 0x01;

        return true;
    }
    public int getNtc1() {
        return ntc1;
    }

    public void setNtc1(int ntc1) {
        this.ntc1 = ntc1;
        // Only the exact value 0x01 sets the bit. Any other value, such as 2, clears it, while the
        // field keeps the raw value.
        if(ntc1==0x01){
            content[1] |=0x01;
        }else{
            // 0xff-0x01 is 0xFE, a mask that clears only bit 0; the compound &= narrows the result
            // back to a byte.
            content[1] &=(0xff-0x01);
        }
        this.setContent(content);
    }

    public int getNtc2() {
        return ntc2;
    }

    /**
     * Same pattern for bit 1: 0x02 sets it and the mask 0xFD clears it.
     */
    public void setNtc2(int ntc2) {
        this.ntc2 = ntc2;
        if(ntc2==0x01){
            content[1] |=0x02;
        }else{

            content[1] &=(0xff-0x02);

        }
        this.setContent(content);
    }

    public int getNtc3() {
        return ntc3;
    }

    public void setNtc3(int ntc3) {
        this.ntc3 = ntc3;
        if(ntc3==0x01){
            content[1] |=0x04;
        }else{
            content[1] &=(0xff-0x04);

        }
        this.setContent(content);
    }

    public int getNtc4() {
        return ntc4;
    }

    public void setNtc4(int ntc4) {
        this.ntc4 = ntc4;
        if(ntc4==0x01){
            content[1] |=0x08;
        }else{
            content[1] &=(0xff-0x08);

        }
        this.setContent(content);
    }

    public int getNtc5() {
        return ntc5;
    }

    public void setNtc5(int ntc5) {
        this.ntc5 = ntc5;
        if(ntc5==0x01){
            content[1] |=0x10;
        }else{
            content[1] &=(0xff-0x10);

        }
        this.setContent(content);
    }

    public int getNtc6() {
        return ntc6;
    }

    public void setNtc6(int ntc6) {
        this.ntc6 = ntc6;
        if(ntc6==0x01){
            content[1] |=0x20;
        }else{
            // The mask 0xDF clears bit 5 only.
            content[1] &=(0xff- 0x20);

        }
        this.setContent(content);
    }

    public int getNtc7() {
        return ntc7;
    }

    public void setNtc7(int ntc7) {
        this.ntc7 = ntc7;
        if(ntc7==0x01){
            content[1] |=0x40;
        }else{
            content[1] &=(0xff-0x40);
        }
        this.setContent(content);
    }

    public int getNtc8() {
        return ntc8;
    }

    public void setNtc8(int ntc8) {
        this.ntc8 = ntc8;
        if(ntc8==0x01){
            content[1] |=0x80;
        }else{
            // The mask 0x7F clears bit 7, which is the sign bit of the byte.
            content[1] &=(0xff-0x80);
        }
        this.setContent(content);
    }

}
