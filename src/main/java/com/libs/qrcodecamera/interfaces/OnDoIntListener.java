/*
 * Callback interface that delivers one integer result to its implementer.
 */
package com.libs.qrcodecamera.interfaces;

/**
 * @dw 回调整形结果
 */
public interface OnDoIntListener {
    void doSomething(int degree);
}
