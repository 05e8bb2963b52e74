/*
 * Netty inbound handler for the server connection. Each chunk is decoded as UTF-8 and appended to
 * returnDatas until the braces balance. Then the first JSON object is cut off, its txnNo is
 * removed from NettyClient's request map, and an EventBusMsg is posted; any rest of the buffer is
 * processed the same way. On connect and on reader idle it writes a heartbeat registered in the
 * request map. On disconnect it asks NettyClient to connect again, and on an exception it closes
 * the channel.
 */
package com.teldavo.ble.socket;

import android.text.TextUtils;
import android.util.Log;

import com.teldavo.ble.app.Constant_xx;
import com.teldavo.ble.eventbus.EventBusMsg;
import com.teldavo.ble.util.BluetoothUtil;
import com.teldavo.ble.util.SPUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

class ClientHandler extends SimpleChannelInboundHandler<Object> {
    private static final String TAG = "ClientHandler";
    /**
     * Accumulates fragments until the braces balance into complete JSON objects.
     */
    private String returnDatas = "";

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object message) {
        String msgStr = getMessage((ByteBuf) message);
        Log.i(TAG, "resonse read start:" + msgStr);
        returnDatas += msgStr;
        int readState = getReadState(returnDatas);
        // More opening than closing braces means an object is still incomplete: with {"a":1}{"b":
        // the count is 1, and even the complete first object waits for the rest.
        if (readState > 0) {
            return;
        } else if (readState < 0) {
            Log.e(TAG, "resonse data error::" + returnDatas);
            // Text that can never balance is dropped, so the next responses are read.
            returnDatas = "";
            return;
        }
        // The first object leaves the buffer before it is parsed: text that fails to parse is not kept, and a
        // response read in the same chunk after it stays for the next round (see finally).
        String first = returnDatas.substring(0, getFirstObjectLength(returnDatas));
        returnDatas = returnDatas.substring(first.length());
        try {
            JSONObject responseJson = new JSONObject(first);
            HashMap<String, PkgDataBean> requestMap = NettyClient.getInstance().getRequestMap();
            // A response without txnNo is dropped; the finally block still processes what is left
            // in the buffer.
            if (!responseJson.has("txnNo")) {
                Log.e(TAG, "txnNo is null");
                return;
            }
            String txnNo = responseJson.get("txnNo").toString();
            PkgDataBean response = requestMap.get(txnNo);
            // The entry is removed before the code check, so a 1001 response also clears its
            // request, and a duplicate reply finds nothing.
            requestMap.remove(txnNo);

            // Code 1001 is posted with event code 1001 whether or not the request is known, and
            // the request bean gets no response.
            if ((int) responseJson.get("code") == 1001) {
                EventBusMsg msg = new EventBusMsg(1001, responseJson.toString(), null);
                EventBus.getDefault().post(msg);
                return;
            }
            // A known request's msgType becomes the event code and its bean keeps the response
            // JSON. Otherwise getInt throws JSONException when command is absent (caught below),
            // and only SOCKET_DATA_TRANSFER is posted; other commands are just logged.
            if (response != null) {
                //已知请求的回复
                EventBusMsg msg = new EventBusMsg(response.getMsgType(), responseJson.toString(), null);
                response.setResponse(responseJson);
                EventBus.getDefault().post(msg);
            } else {
                //未知请求
                if(responseJson.getInt("command") == Constant_xx.SOCKET_DATA_TRANSFER){
                    //120 - 服务端发起的透传
                    EventBusMsg msg = new EventBusMsg(Constant_xx.SOCKET_DATA_TRANSFER, responseJson.toString(), null);
                    EventBus.getDefault().post(msg);
                }
                Log.i(TAG, "resonse but request unfound");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "resonse parse data error::" + first);
        } finally {
            if (!returnDatas.trim().isEmpty()) {
                // Re-entering with an empty buffer appends nothing and handles the next buffered
                // object, so {"a":1}{"b":2} in one chunk takes two passes, recursing once per
                // extra object.
                channelRead0(channelHandlerContext, Unpooled.EMPTY_BUFFER);
            }
        }
    }

    /**
     * Counts braces outside string values (a brace in a name or message is not the frame's); a string still open
     * at the end of the text counts as string.
     */
    private int getReadState(String response) {
        //判断内容中{和}的数量
        response = response.replaceAll("\"(?:[^\"\\\\]|\\\\.?)*+(?:\"|$)", "");
        // Example: {"msg":"a}b"} strips to {:}, giving 1 - 1 = 0.
        int jsonStartNum = getStringCharCount(response, "{");
        int jsonEndNum = getStringCharCount(response, "}");
        return jsonStartNum - jsonEndNum;
    }

    /**
     * Length of the first object in a balanced buffer: up to the first closing brace where the braces balance, or
     * the whole text if none does.
     */
    private int getFirstObjectLength(String response) {
        int end = response.indexOf('}') + 1;
        // For {"a":{"b":1}}{"c":2} the prefix ending at the first } is still open (state 1), so
        // the next } is tried, giving length 13. When indexOf returns -1, end becomes 0 and the
        // loop stops.
        while (end > 0 && getReadState(response.substring(0, end)) != 0) {
            end = response.indexOf('}', end) + 1;
        }
        return end > 0 ? end : response.length();
    }

    private int getStringCharCount(String str, String key) {
        if (str == null || key == null || "".equals(str.trim()) || "".equals(key.trim())) {
            return 0;
        }
        int count = 0;
        int index = 0;

        // Counts non-overlapping occurrences; a null, empty or blank string counts 0.
        while ((index = str.indexOf(key, index)) != -1) {
            index = index + key.length();
            count++;
        }
        return count;
    }

    private String getMessage(ByteBuf buf) {
        byte[] con = new byte[buf.readableBytes()];
        buf.readBytes(con);
        try {
            return new String(con, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        Log.d(TAG, "与服务端连接成功：" + ctx.toString());
        // A heartbeat goes out as soon as the channel is active, not only after idle time.
        sendHeartPkg(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // NettyClient.doConnect runs on every disconnect, including one caused by exceptionCaught
        // closing the channel.
        Log.d(TAG, "与服务端断开连接：" + ctx.toString());
        //断线重连
        NettyClient.getInstance().doConnect();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);

        if (evt instanceof IdleStateEvent) {
            // Only reader-idle events trigger a heartbeat; writer-idle and all-idle events send
            // nothing.
            if (((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
                sendHeartPkg(ctx);
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        Log.i(TAG, "exceptionCaught");
        cause.printStackTrace();
        ctx.close();
    }

    private void sendHeartPkg(ChannelHandlerContext ctx) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataJsonObject = new JSONObject();
        jsonObject.put("command", Constant_xx.SOCKET_HEARTBEAT);
        String tokenStr = "";
        String macStr = "";
        try {
            tokenStr = SPUtils.getInstance().getString("sp_key_user_token");
            macStr = SPUtils.getInstance().getString("BluetoothMac");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a stored token no heartbeat is sent or registered.
        if (TextUtils.isEmpty(tokenStr)) {
            return;
        }
        dataJsonObject.put("token", tokenStr);
        // macAddr is added only while BluetoothUtil holds a device, using the stored MAC value.
        if (BluetoothUtil.getInstance().getBleDevice() != null) {
            dataJsonObject.put("macAddr", macStr);
        }
        jsonObject.put("data", dataJsonObject);
        String txnNo = "" + System.currentTimeMillis();
        jsonObject.put("txnNo", txnNo);
        String heartValue = jsonObject.toString();
        PkgDataBean bean = new PkgDataBean();
        bean.setCmd(Constant_xx.SOCKET_HEARTBEAT);
        bean.setData(heartValue);
        bean.setTxnNo(txnNo);
        bean.setMsgType(Constant_xx.SOCKET_HEARTBEAT);
        // Registered under its txnNo before writing, so the server's reply is matched and posted
        // with SOCKET_HEARTBEAT as the event code. The frame is written straight to this context,
        // not through sendDatas.
        NettyClient.getInstance().getRequestMap().put(txnNo, bean);
        ctx.writeAndFlush(heartValue);
        Log.d(TAG, "客户端发送心跳成功");
    }
}
