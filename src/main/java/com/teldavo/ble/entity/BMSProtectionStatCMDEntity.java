/*
 * Reads protection event counters with read command 0xAA. formatDatas pairs each label in
 * protectItems with a 16-bit big-endian count from consecutive bytes of the data area.
 * formatParams does no parsing.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.KeyValEntity;

import java.util.ArrayList;

public class BMSProtectionStatCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSProtectionStatCMDEntity.class.getName();

    private static final char cmd = 0xAA;
    private static final int rwMode = BMSCommandEntity.READ_MODE;
    private static final byte[] cmdContent = new byte[0];

    /**
     * Eleven labels, so formatDatas reads 22 bytes. Label i takes bytes 2i and 2i+1, so this order
     * must match the device's layout.
     */
    private String[] protectItems = {"短路保护次数", "充电过流次数", "放电过流次数", "单体过压次数", "单体欠压次数", "充电高温次数"
            , "充电低温次数", "放电高温次数", "放电低温次数", "整体过压次数", "整体欠压次数"};

    public BMSProtectionStatCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }

    /**
     * The array length sets how many counters are read. An array longer than the reply makes
     * formatDatas throw ArrayIndexOutOfBoundsException.
     */
    public void setProtectItems(String[] protectItems) {
        this.protectItems = protectItems;
    }


    public ArrayList<KeyValEntity> formatDatas(byte[] returnDatas) {

        byte[] content = this.getContent(returnDatas);
        ArrayList<KeyValEntity> protectionStatList = new ArrayList<>();
        for (int i = 0; i < protectItems.length * 2; i += 2) {
            // For example, bytes 0x00 0x05 give 5 and bytes 0x01 0x00 give 256.
            int val = ((content[i] & 0xFF) << 8) + (content[i + 1] & 0xFF);
            KeyValEntity kValEntity = new KeyValEntity(protectItems[i / 2], val);
            protectionStatList.add(kValEntity);
        }

        return protectionStatList;
    }

    @Override
    public boolean formatParams(byte[] datas) {
        return true;
    }

}
