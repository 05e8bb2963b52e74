// Stand-in for the RxPermissions library: only what the base classes call (the two constructors and setLogging).
// Nothing requests permissions through it; the screens use ActivityCompat.requestPermissions directly.
package com.tbruyelle.rxpermissions2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class RxPermissions {

    private boolean logging;

    public RxPermissions(FragmentActivity activity) {
    }

    public RxPermissions(Fragment fragment) {
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }
}
