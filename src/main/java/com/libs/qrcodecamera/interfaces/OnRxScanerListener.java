/*
 * Reports a tagged scan outcome: a ZXing Result, or a failure message.
 */
package com.libs.qrcodecamera.interfaces;

import com.google.zxing.Result;

public interface OnRxScanerListener {
    void onSuccess(String type, Result result);
    void onFail(String type, String message);
}
