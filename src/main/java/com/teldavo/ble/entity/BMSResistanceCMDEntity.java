/*
 * Reads and edits per-cell resistance values with command 0xF6. formatParams turns each 2-byte
 * pair of the data area into a ResistanceItemBean whose value is scaled by a tenth and tagged
 * "mR". setResistance changes one item and setContent re-encodes the whole list, so a read must
 * fill mResistanceList first.
 */
package com.teldavo.ble.entity;

import com.teldavo.ble.util.HexConvert;

import java.util.ArrayList;

public class BMSResistanceCMDEntity extends BMSCommandEntity {

    private static final String TAG = BMSResistanceCMDEntity.class.getName();

    private static final char cmd = 0xF6;
    private static final int rwMode = BMSCommandEntity.READ_MODE;
    private static final byte[] cmdContent = new byte[0];
    private ArrayList<ResistanceItemBean> mResistanceList;

    public BMSResistanceCMDEntity() {
        super(cmd, cmdContent, rwMode);
    }


    /**
     * @param returnData
     */
    @Override
    public boolean formatParams(byte[] returnData) {
        //如果是写模式，不用获取数据
        if (this.getMode() == BMSCommandEntity.WRITE_MODE)
            return true;

        // Only reached outside WRITE_MODE; in that mode the list is left as it was.
        byte[] content = this.getContent(returnData);
        if (mResistanceList == null)
            mResistanceList = new ArrayList<>();
        try {
            // Cleared so that a repeated read does not append to the old items.
            mResistanceList.clear();
            for (int i = 0; i < content.length; i += 2) {
                // The high byte is not masked, so it sign-extends. For example, 0x01 0x2C gives
                // 300, stored as 30.0, while 0xFF 0x9C gives -100, stored as -10.0. The index and
                // the name are both the pair number.
                mResistanceList.add(new ResistanceItemBean(i / 2, "" + i / 2, ((content[i] << 8) + (content[i + 1] & 0XFF)) / 10f, "mR"));
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            // An odd-length data area fails on its last pair; the list then keeps the pairs read
            // so far.
            return false;
        }

    }

    /**
     * index must be within the list, and the list is null until a read has run.
     */
    public void setResistance(int index, float val) {
        this.mResistanceList.get(index).setParams(val);
        this.setContent();
    }


    public void setContent() {
        byte[] con = new byte[this.mResistanceList.size() * 2];
        for (int i = 0; i < this.mResistanceList.size(); i++) {
            // Scales by 10 and truncates, so 30.07 becomes 300. Only the first two bytes of
            // intToBytes are used.
            byte[] sr = HexConvert.intToBytes((int) (this.mResistanceList.get(i).getParams() * 10));
            con[i * 2] = sr[0];
            con[i * 2 + 1] = sr[1];
        }

        this.setContent(con);
    }

    /**
     * Returns the live list, so callers' changes reach the next setContent.
     */
    public ArrayList<ResistanceItemBean> getMResistanceList() {
        return mResistanceList;
    }
}
