/*
 * Callback reporting a command's send result: a length on success, an error code on failure.
 */
package com.teldavo.ble.entity;

public interface ICMDResponse {

    /**
     * 指令发送成功
     */
    void success(BMSCommandEntity cmd, int length);

    /**
     * 指令发送失败
     */
    void fail(BMSCommandEntity cmd, int errcode);

}
