/*
 * Callbacks for a request's success or failure by command code, and for a timeout by transaction
 * number.
 */
package com.teldavo.ble.socket;

public interface SocketClientListener {
    void clientSuccess(int cmd, String response);

    void clientFail(int cmd, String response);

    void requestTimeOut(String txnNo);
}
