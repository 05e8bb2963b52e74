package com.teldavo.ble.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.teldavo.ble.entity.BMSBaseInfoCMDEntity;
import com.teldavo.ble.entity.BMSBatteryVoltageCMDEntity;
import com.teldavo.ble.entity.BMSCommandEntity;
import com.teldavo.ble.entity.BleCommand;
import com.teldavo.ble.entity.ICMDResponse;
import com.teldavo.ble.ui.fragment.NowFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothUtil {

    private BMSBaseInfoCMDEntity baseInfoCMDEntity;

    private BMSBatteryVoltageCMDEntity voltageCMDEntity;
    private static final String TAG = BluetoothUtil.class.getName();
    public byte[] readContent = new byte[0];
    private Thread mCommandRunThread;


    public void setBaseInfoCMDEntity(BMSBaseInfoCMDEntity baseInfoCMDEntity) {
        this.baseInfoCMDEntity = baseInfoCMDEntity;
    }

    public BMSBaseInfoCMDEntity getBaseInfoCMDEntity() {
        return this.baseInfoCMDEntity;
    }

    public void setVoltageCMDEntity(BMSBatteryVoltageCMDEntity voltageCMDEntity) {
        this.voltageCMDEntity = voltageCMDEntity;
    }

    public BMSBatteryVoltageCMDEntity getVoltageCMDEntity() {
        return this.voltageCMDEntity;
    }
    public Context context;

    /***********************************resource_start****************************************************************/
    public BluetoothUtil(Context mContext) {
        context = mContext;
    }

    private static volatile BluetoothUtil mInstance;

    public ExecutorService responseExecutor;

    /**
     * 主服务uuid
     */
    public final static String uuid_service = "0000ff00-0000-1000-8000-00805f9b34fb";
    /**
     * 写特征uuid
     */
    public final static String uuid_char = "0000ff02-0000-1000-8000-00805f9b34fb";

    /**
     * 通知特征uuid
     */
    public final static String uuid_readChara = "0000ff01-0000-1000-8000-00805f9b34fb";

    public static BleDevice bleDevice;

    /**
     * 设置当前蓝牙设备
     */
    public BleDevice setBleDevice(BleDevice ble) {
        if (cmdQueue == null) {
            //创建命令列表
            cmdQueue = new LinkedBlockingQueue<BMSCommandEntity>();
        }
        if (cmdWaitingList == null) {
            //不需要排序的命令等待队列
            cmdWaitingList = new HashMap<String, ArrayList<BMSCommandEntity>>();
        }
        if (responseExecutor == null) {
            //等待响应线程池
            this.responseExecutor = Executors.newSingleThreadExecutor();
        }

        cmdQueue.clear();
        cmdWaitingList.clear();
        bleDevice = ble;
        return bleDevice;
    }



    /**
     * 获取当前蓝牙设备
     */
    public BleDevice getBleDevice() {
        return bleDevice;
    }

    /**************************************resource_end************************************************************/

    /***********************************single_start****************************************************************/
    public static BluetoothUtil getInstance() {
        if (mInstance == null) {
            synchronized (BluetoothUtil.class) {
                if (mInstance == null) {
                    mInstance = new BluetoothUtil();
                }
            }
        }
        return mInstance;
    }

    private BluetoothUtil() {
        if (cmdQueue == null) {
            //创建命令列表
            cmdQueue = new LinkedBlockingQueue<BMSCommandEntity>();
        }
        cmdWaitingList = new HashMap<String, ArrayList<BMSCommandEntity>>();
        responseExecutor = Executors.newSingleThreadExecutor();
    }

    public static String QueueTag;
    public static Map<String, Boolean> appLastConnectBleMap = new HashMap<String, Boolean>(); //当前APP手动断开连接记录的map
    public static boolean isCanAutoConnect = true;
    public static Queue<byte[]> mDataQueue = new LinkedList<>();
    /**
     * 测试日志
     */

    public static StringBuffer TestLine = new StringBuffer("测试读取指令---\n");
    public static boolean penetrateData = true;

    /**
     * 判断当前设备蓝牙是否连接
     */
    public boolean isBleConnected() {
        try {
            BleDevice device = getBleDevice();
            if (device == null) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 通过mac判断蓝牙是否连接
     */
    public static boolean isMacConnected(String mac) {
        try {
            if (BleManager.getInstance().isConnected(mac)) {
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }


    /**
     * 打开通知，接收蓝牙的指令返回
     */

    //GATT包括Service和Characteristic

    public void openNotify(BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                uuid_service,
                uuid_readChara,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                        LogUtils.d("--BleActivity", "打开通知操作成功: ");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtils.d("--BleActivity", "打开通知操作失败: ");
                    }


                    /**
                     * 在这里获取蓝牙发送过来的数据
                     */
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        readData(data);
                    }
                });
    }

    public static boolean checkposition(byte[] oldByte, byte[] newByte) {

        if (NowFragment.compareByteArray(oldByte, newByte)) {
            return true;
        } else {
            return false;
        }
    }

    public static byte[] ResDatacheckSum(char cmd, byte[] con, int cLen) {
        int checkSum = 0;
        for (int i = 0; i < con.length; i++) {
            checkSum += (con[i] & 0xff);
        }
        checkSum += ((cLen + cmd) & 0xff);
        byte[] checkByte = CommonUtil.intToByteArray(checkSum);

        byte byte1 = checkByte[checkByte.length - 2];
        byte byte2 = checkByte[checkByte.length - 1];

        byte[] returnBytes = {byte2};

        return returnBytes;

    }

    /**
     * 对比两个byte数组是否相同，相同返回true，否则false
     */
    public static boolean contrastByteArray(byte[] b1, byte[] b2) {
        if (b1.length == 0 || b2.length == 0) {
            return false;
        } else if (b1.length != b2.length) {
            return false;
        } else {
            boolean flag = true;
            for (int i = 0; i < b1.length && i < b2.length; i++) {

                if (b1[i] != b2[i]) {
                    flag = false;
                    break;
                }

            }
            return flag;
        }
    }

    /**
     * 删除前四项和最后三项
     */
    public byte[] getContent(byte[] datas) {
        return Arrays.copyOfRange(datas, 4, datas.length - 3);
    }

    /**
     * 删除前六项和最后三项
     */
    public byte[] getInfoContent(byte[] datas) {
        return Arrays.copyOfRange(datas, 6, datas.length - 3);
    }


    /**
     * 打开indicate通知
     */
    public void openIndicate(BleDevice bleDevice) {
        BleManager.getInstance().indicate(
                bleDevice,
                uuid_service,
                uuid_readChara,
                new BleIndicateCallback() {

                    @Override
                    public void onIndicateSuccess() {
                        LogUtils.d("BleActivity", "indicate打开通知操作成功: ");
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                        LogUtils.d("BleActivity", "indicate打开通知操作成功: ");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        //这里处理服务端返回的信息
                        LogUtils.d("BleActivity", "indicate接到通知: " + BleCommand.byte2HexStr(data, data.length));
                    }
                });
    }

    /**
     * 关闭indicate通知
     */
    public void closeIndicate(BleDevice bleDevice) {
        BleManager.getInstance().stopIndicate(
                bleDevice,
                uuid_service,
                uuid_readChara);
    }

    /**
     * 取消接受通知
     */
    public void closeNotify(BleDevice bleDevice) {
        BleManager.getInstance().stopNotify(
                bleDevice,
                uuid_service,
                uuid_readChara);
    }

    /**
     * 写入
     */
    public void writeDataToDevice(byte[] data) {

        BleManager.getInstance().write(
                getBleDevice(),
                uuid_service,
                uuid_char,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite) {
                        LogUtils.d(TAG, "current: " + current + "--" + total);
                        if (penetrateTimeCount != null) {
                            penetrateTimeCount.cancel();
                        }
                        penetrateTimeCount = new CountDownTimer(3000, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (!penetrateData) {
                                    Date time = new Date();
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                                    TestLine.append("发送--重新justWrite：" + formatter.format(time) + "--" + BleCommand.byte2HexStr(justWrite, justWrite.length) + "\n---重新发送mDataQueue：" + BleCommand.byte2HexStr(data, data.length) + "\n");
                                    writeData(bleDevice, mDataQueue.peek());
                                }

                            }
                        };
                        penetrateTimeCount.start();

                        Date time = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送--justWrite：" + formatter.format(time) + "--" + BleCommand.byte2HexStr(justWrite, justWrite.length) + "\n---mDataQueue：" + BleCommand.byte2HexStr(data, data.length) + "\n");
                        LogUtils.d("BleActivity", "justWrite: " + formatter.format(time) + "--" + BleCommand.byte2HexStr(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Date time = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送数据到设备失败：" + formatter.format(time) + "--" + BleCommand.byte2HexStr(data, data.length) + "\n");
                        LogUtils.d("BleActivity", "justWrite err: " + "发送数据到设备失败" + exception.getDescription());

                    }
                });
    }

    /********************************************新**************************************************************************************/

    public LinkedBlockingQueue<BMSCommandEntity> cmdQueue;
    public HashMap<String, ArrayList<BMSCommandEntity>> cmdWaitingList;

    /**
     * 发送指令
     */
    public boolean send(BMSCommandEntity cmdEntity) {
        return send(cmdEntity, null);
    }

    /**
     * 发送指令
     *
     * @param cmdEntity 指令
     * @param response  接受返回值
     * @return true
     */
    public boolean send(BMSCommandEntity cmdEntity, ICMDResponse response) {
        synchronized (cmdQueue) {
            if (cmdWaitingList != null && cmdWaitingList.containsKey(cmdEntity.getCmdApiStr())) {
                try {
                    // 指令去重
                    if (!cmdWaitingList.get(cmdEntity.getCmdApiStr()).contains(cmdEntity)) {
                        cmdWaitingList.get(cmdEntity.getCmdApiStr()).add(cmdEntity);
                    }
                } catch (NullPointerException e) {

                }
                cmdQueue.notifyAll();
                return true;
            }

            if (mCommandRunThread == null) {
                //防止频繁创建并销毁Thread
                mCommandRunThread = new CommandRunThread(this);
                mCommandRunThread.start();
            }

            cmdEntity.getCmdApi();

            ArrayList<BMSCommandEntity> cmds = new ArrayList<BMSCommandEntity>();
            cmds.add(cmdEntity);


            cmdWaitingList.put(cmdEntity.getCmdApiStr(), cmds);
            cmdQueue.add(cmdEntity);
            cmdQueue.notifyAll();

        }

        return true;
    }

    public void writeData(BleDevice bleDevice, byte[] bytes) {
        writeData("", bleDevice, bytes);
    }

    /**
     * 写指令
     */
    public void writeData(String classTag, BleDevice bleDevice, byte[] bytes) {
        if (TextUtils.isEmpty(classTag)) {
            classTag = "-->";
        }
        if (bleDevice == null || bytes == null || bytes.length == 0) {
            LogUtils.d("--BleActivity", "指令未发送被返回--: ");
            TestLine.append("指令未发送被返回--: \n");
            mDataQueue.poll();
            return;
        }


        penetrateData = false;
        readContent = new byte[0];
        Date time = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

        TestLine.append("发送--writeData：" + classTag + formatter.format(time) + "\n");

        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_char,
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite) {
                        LogUtils.d("BleActivity", "current: " + current + "--" + total);
                        if (penetrateTimeCount != null) {
                            penetrateTimeCount.cancel();
                        }
                        penetrateTimeCount = new CountDownTimer(3000, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (!penetrateData) {
                                    Date time = new Date();
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                                    TestLine.append("发送--重新justWrite：" + formatter.format(time) + "--" + BleCommand.byte2HexStr(justWrite, justWrite.length) + "\n---重新发送mDataQueue：" + BleCommand.byte2HexStr(bytes, bytes.length) + "\n");
                                    writeData(BluetoothUtil.bleDevice, mDataQueue.peek());
                                }

                            }
                        };
                        penetrateTimeCount.start();

                        Date time = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送--justWrite：" + formatter.format(time) + "--" + BleCommand.byte2HexStr(justWrite, justWrite.length) + "\n---mDataQueue：" + BleCommand.byte2HexStr(bytes, bytes.length) + "\n");
                        LogUtils.d("BleActivity", "justWrite: " + formatter.format(time) + "--" + BleCommand.byte2HexStr(justWrite, justWrite.length));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Date time = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送数据到设备失败：" + formatter.format(time) + "--" + BleCommand.byte2HexStr(bytes, bytes.length) + "\n");
                        LogUtils.d("BleActivity", "justWrite err: " + "发送数据到设备失败" + exception.getDescription());

                    }
                });


    }

    /**
     * 返回处理（发一条取一条）
     */
    public void readData(byte[] datas) {

        BMSCommandEntity cmdEntity = cmdQueue.peek();
        if (cmdEntity == null) {
            return;
        }


        if ((datas[0] == -35 || datas[0] == -1) && cmdEntity.readState == BMSCommandEntity.READ_STATE_WAIT) {
            // 十进制-35等于十六进制DD，-1等于FF，包头为DD或FF时开始读取新的返回
            cmdEntity.startRead();
            readContent = datas;
        } else if (cmdEntity.readState == BMSCommandEntity.READ_STATE_WAIT) {
            return;
        } else if (readContent == null) {
            return;
        } else {
            //拼接后续数据包
            int curLen = readContent.length;
            readContent = Arrays.copyOf(readContent, curLen + datas.length);
            System.arraycopy(datas, 0, readContent, curLen, datas.length);
        }

        if (readContent.length < 4) {
            return;
        }

        byte cLen = readContent[3];
        int baseLen = BMSCommandEntity.BASE_BYTE_LEN;
        if (readContent[0] == -35) {
            cLen = readContent[3];
        } else if (readContent[0] == -1) {
            cLen = readContent[3];
            baseLen = baseLen - 2;
        }

        // The length byte is unsigned: a payload of 128-255 bytes reads as a negative byte.
        if (readContent.length == (baseLen + (cLen & 0xff))) {
            Log.i(TAG, "send:" + cmdEntity.getCmdApiStr() + "   read:" + HexConvert.byte2HexStr(readContent, readContent.length));

            boolean isCorrect = cmdEntity.checkSum(readContent);


            synchronized (cmdQueue) {

                ArrayList<BMSCommandEntity> entitys = cmdWaitingList.remove(cmdEntity.getCmdApiStr());
                if (isCorrect) {
                    cmdEntity.setResponseStatus(BMSCommandEntity.RESPONSE_SUCCESS);
                    ResponseAsyncTask task = new ResponseAsyncTask(Arrays.copyOfRange(readContent, 0, readContent.length), entitys, this);
                    task.executeOnExecutor(responseExecutor);
                    readComplete();
                } else {
                    Log.i(TAG, "校验失败:" + HexConvert.byte2HexStr(readContent, readContent.length));
                    ResponseAsyncTask task = new ResponseAsyncTask(null, entitys, this);
                    task.executeOnExecutor(responseExecutor);
                    readFailed();
                }
                cmdQueue.notifyAll();
            }
        }
    }

    private CountDownTimer penetrateTimeCount;

    public BMSCommandEntity readComplete() {
        readContent = null;

        BMSCommandEntity cmdEntity = cmdQueue.remove();
        cmdEntity.readComplete();

        return cmdEntity;
    }

    public BMSCommandEntity readFailed() {
        readContent = null;

        if (cmdQueue == null || cmdQueue.size() <= 0) {
            return null;
        }
        BMSCommandEntity cmdEntity = cmdQueue.remove();
        cmdEntity.readComplete();
        Log.i(TAG, "read failed:" + cmdEntity.getCmdApiStr());
        return cmdEntity;
    }
}
