package com.teldavo.ble.util;

import android.util.Log;

import com.teldavo.ble.entity.BMSCommandEntity;

import java.util.Arrays;
import java.util.Queue;

class CommandRunThread extends Thread {

    private BluetoothUtil bluetoothUtil;
    private Queue<BMSCommandEntity> queue;

    public CommandRunThread(BluetoothUtil bluetoothUtil) {
        this.bluetoothUtil = bluetoothUtil;
        this.queue = bluetoothUtil.cmdQueue;
    }

    @Override
    public void run() {

        while (true) {
            if (bluetoothUtil != null && queue.size() > 0) {
                BMSCommandEntity cmdEntity = queue.peek();
                if (cmdEntity == null) {
                    continue;
                }
                if (cmdEntity == null || cmdEntity.readState == BMSCommandEntity.READ_STATE_END) {
                    if (cmdEntity == null) {
                        continue;
                    }
                    cmdEntity.readState = BMSCommandEntity.COMMAND_SENDABLE;
                }
                if (cmdEntity.readState == BMSCommandEntity.COMMAND_SENDABLE) {
                    cmdEntity.startSend();
                    byte[] sendDatas = cmdEntity.getCmdApi();

                    Log.i("data length:", sendDatas.length + "   " + Math.ceil(sendDatas.length / 20f));
                    int sendTimes = (int) Math.ceil(sendDatas.length / 20f);
                    for (int n = 0; n < sendTimes; n++) {
                        int to = (n * 20) + 20;
                        if(to > sendDatas.length){
                            to = sendDatas.length;
                        }
                        byte[] sendBlock = Arrays.copyOfRange(cmdEntity.getCmdApi(), n * 20, to);

                        Log.i("send pack:" + n + "/" + sendTimes, HexConvert.byte2HexStr(sendBlock, sendBlock.length));
                        bluetoothUtil.writeDataToDevice(sendBlock);
                        if (n < sendTimes) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    if ((System.currentTimeMillis() - cmdEntity.lastSendTime) > (2 * 1000)) {
                        synchronized (queue) {
                            bluetoothUtil.readFailed();
                            cmdEntity.setResponseStatus(BMSCommandEntity.RESPONSE_TIMEOUT);
                            ResponseAsyncTask task = new ResponseAsyncTask(null, bluetoothUtil.cmdWaitingList.remove(cmdEntity.getCmdApiStr()), bluetoothUtil);
                            task.executeOnExecutor(bluetoothUtil.responseExecutor);
                            Log.i("TAG", "cmd:" + cmdEntity.getCmdApiStr() + "   read time out  :" + TimeUtil.getFormatTime(cmdEntity.lastSendTime, "HH:mm:SS"));
                            continue;
                        }
                    }
                }

            }
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
