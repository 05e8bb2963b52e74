/*
 * Converts byte 1 of a response into two flags and back. Bit 2 (0x04) belongs to the open-balance
 * command passed in, and bit 3 (0x08) is the value this format returns and writes.
 */
package com.teldavo.ble.util;

import com.teldavo.ble.entity.BMSBatchExecCMDEntity;

public class FunctionConfigFormat implements ParamFormat.FormatCMDParam{
    private final String TAG = FunctionConfigFormat.class.getName();
    private BMSBatchExecCMDEntity mOpenBalanceCMD;
    public FunctionConfigFormat(BMSBatchExecCMDEntity openBalanceCmd){
        mOpenBalanceCMD = openBalanceCmd;
    }

    @Override
    public Integer format(byte[] content) {
        mOpenBalanceCMD.setVal((content[1] & 0x04) >> 2);
        return (content[1] & 0x08) >> 3;
    }

    @Override
    public byte[] format2ByteArray(Object content) {
        int src = 0;
        // The stored response is the base, so other bits of byte 1 are kept. For example, old byte
        // 0x01 with val 1 and content 0 gives 0x05.
        byte[] oldDatas = mOpenBalanceCMD.getContent(mOpenBalanceCMD.getResponseSrcDatas());
        src = oldDatas[1] & 0xff;
        if(mOpenBalanceCMD.val == 1){
            src = src | 0x04;
        }else{
            src = src & (~0x04);
        }

        // content must be an Integer, because the cast throws on any other type or on null; any
        // value other than 1 clears bit 3.
        if((int)content == 1){
            src = src | 0x08;
        }else{
            src = src & (~0x08);
        }

        oldDatas[1] = CommonUtil.charToByteArray(src)[1];
        return oldDatas;
    }
}
