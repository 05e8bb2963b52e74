package com.teldavo.ble.socket;

public interface SocketClientListener {
    void clineSuccess(int cmd, String response);

    void clineFaile(int cmd, String reponse);

    void requestTimeOut(String txnNo);
}
