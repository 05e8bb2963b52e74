/*
 * Keeps one Netty TCP connection to the cloud server as a lazily created singleton, plus a table
 * of outgoing packets keyed by transaction number. doConnect and sendDatas start a connect on a
 * new thread whenever the channel is missing or inactive. They re-check the channel while holding
 * the instance lock, so overlapping calls produce one connection. connect builds a pipeline of
 * idle detection, ClientEncoder and ClientHandler, then blocks until the socket is up. sendDatas
 * records each packet before writing it. If a write fails, a reconnect is scheduled five minutes
 * later on that channel's event loop. Other code reads the table through getRequestMap.
 */
package com.teldavo.ble.socket;

import android.util.Log;

import com.teldavo.ble.app.Constant_xx;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class NettyClient {
    private static final String TAG = "NettyClient";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NettyClient nettyClient;

    /**
     * Replaced on each successful connect. It keeps its last value when a connect fails.
     */
    private Channel channel;
    // One event loop group serves every connect and reconnect, so their threads don't pile up.
    private final NioEventLoopGroup group = new NioEventLoopGroup();
    /**
     * This class only ever adds entries. Because the key is the txnNo, a second packet with the
     * same txnNo replaces the first.
     */
    private HashMap<String,PkgDataBean> requestMap = new HashMap<String,PkgDataBean>(); // 请求列表;

    public static NettyClient getInstance() {
        if (nettyClient == null) {
            nettyClient = new NettyClient();
        }
        return nettyClient;
    }

    private NettyClient() {}

    public void doConnect() {

        // Fast path: a live channel needs no thread at all.
        if (channel != null && channel.isActive()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // One connect at a time: a second call (another broadcast, a send, the retry) finds the link up.
                synchronized (NettyClient.this) {
                    if (channel == null || !channel.isActive()) connect();
                }
            }
        }).start();
    }

    /**
     * Returns null until getInstance has been called at least once.
     */
    public static Channel getChannel() {
        return nettyClient == null ? null:nettyClient.channel;
    }

    public HashMap<String, PkgDataBean> getRequestMap() {
        return requestMap;
    }

    public void sendDatas(PkgDataBean pkgDataBean) {
        // Recorded before any connection check, so the packet is in the table even if it is never
        // written.
        requestMap.put(pkgDataBean.getTxnNo(), pkgDataBean);
        if (nettyClient.channel == null || !nettyClient.channel.isActive()) {
            Log.d(TAG, "连接断开，进行重连");
            new Thread(() -> {
                synchronized (this) {
                    if (channel == null || !channel.isActive()) connect();
                }
                // If connect threw on a first-ever attempt, channel is still null and the packet
                // is not written.
                if (channel != null) channel.writeAndFlush(pkgDataBean.getData());
            }).start();
            return;
        }

        Log.d(TAG, "send datas:" + pkgDataBean.getData());
        // The write is asynchronous; its result only shows up in the listener below.
        ChannelFuture future = nettyClient.channel.writeAndFlush(pkgDataBean.getData());
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                Log.d(TAG, "send state:" + future.isSuccess() + "  isdone:" + future.isDone());
                if (future.isDone()) {
                    if (!future.isSuccess()){
                        // The retry runs on the failed channel's event loop after 5 minutes. By
                        // then doConnect does nothing if some other path has already reconnected.
                        future.channel().eventLoop().schedule(new Runnable() {
                            @Override
                            public void run() {
                                doConnect();
                            }
                        } , 5, TimeUnit.MINUTES);
                    }
                }
            }
        });
    }

    /**
     * Blocks the caller until the connection succeeds or fails; doConnect and sendDatas call it on
     * their own threads.
     */
    public void connect() {
        try {
            Bootstrap bootstrap = new Bootstrap()
                    .channel(NioSocketChannel.class)
                    .group(group)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline cp = ch.pipeline();
                            // Idle limits in seconds: reader idle after 30, writer and all-idle
                            // after 10. The idle events go inbound to ClientHandler, which sits
                            // after this handler.
                            cp.addLast(new IdleStateHandler(30,10,10));
                            // Outbound writes move from tail to head, so whatever ClientHandler
                            // writes passes through ClientEncoder.
                            cp.addLast(new ClientEncoder());
                            cp.addLast(new ClientHandler());
                        }
                    });

            // Host and port come from system properties, with fallbacks. Integer.getInteger
            // returns the fallback port when the property is missing or not a number.
            ChannelFuture cf = bootstrap.connect(new InetSocketAddress(System.getProperty("cloud.host", "cloud.server.example"), Integer.getInteger("cloud.port", Constant_xx.URL_PORT))).addListener(future -> {
                if (future.isSuccess()) {
                    Log.i(TAG, "连接成功!");
                } else {
                    Log.i(TAG, "连接失败!");
                }
            });

            // sync() waits for the connect and rethrows its failure, so a failed attempt skips
            // this assignment and lands in the catch.
            channel = cf.sync().channel();

        } catch (Exception e) {
            // The failure is only logged here; a retry happens only through a later doConnect or
            // send.
            Log.e(TAG, "连接失败：" + e.getMessage());
            e.printStackTrace();
        }


    }


}
