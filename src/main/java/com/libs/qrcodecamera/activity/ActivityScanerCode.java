/*
 * Shows a camera preview and decodes preview frames, one at a time, as QR codes, reporting one
 * result to a listener held in a static field. The permission is checked in onCreate and onResume.
 * openCamera picks and sets up a camera, and startPreview runs only once both the camera and the
 * surface exist, so whichever of openCamera or surfaceCreated comes last starts it. Each frame
 * with no code asks for the next one. When only AUTO focus exists, a focus request repeats through
 * the handler. Success or failure takes and clears the listener, then finishes the activity, whose
 * onPause releases the camera.
 */
package com.libs.qrcodecamera.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.libs.qrcodecamera.interfaces.OnRxScanerListener;
import com.libs.qrcodecamera.tool.RxVibrateTool;
import com.teldavo.ble.R;

import java.io.IOException;
import java.util.List;

/**
 * QR scan screen: shows the camera preview and decodes preview frames (NV21) with zxing. The
 * first result vibrates once, goes to the static listener's onSuccess and closes the screen; a
 * camera or permission error goes to onFail and closes it too. The close button just closes it.
 */
public class ActivityScanerCode extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.AutoFocusCallback {

    /**
     * Passed as the first argument of both onSuccess and onFail.
     */
    private static final String TYPE = "camera";
    private static final int REQUEST_CAMERA = 1;
    /**
     * Milliseconds from the end of one autofocus to the next request, used only while
     * autoFocusLoop is on.
     */
    private static final long AUTO_FOCUS_INTERVAL = 2000;

    /**
     * Static so a caller can set it before starting the activity; success and fail each read it
     * and set it to null, so one listener gets at most one callback.
     */
    private static OnRxScanerListener mScanerListener;

    private final QRCodeReader reader = new QRCodeReader();
    private final Handler handler = new Handler();
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Keeps startPreview from starting twice, and stops autoFocusRunnable once the camera is
     * released.
     */
    private boolean previewing;
    /**
     * Set only when continuous-picture focus is unsupported but AUTO is.
     */
    private boolean autoFocusLoop;

    /**
     * One autofocus request; onAutoFocus posts it again after the interval, so the loop runs until
     * releaseCamera removes the pending post or previewing turns false.
     */
    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera == null || !previewing) return;
            try {
                camera.autoFocus(ActivityScanerCode.this);
            } catch (RuntimeException e) {
                // Some cameras refuse a focus request now and then; the preview keeps running.
            }
        }
    };

    public static void setScanerListener(OnRxScanerListener scanerListener) {
        mScanerListener = scanerListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scaner_code);
        surfaceHolder = ((SurfaceView) findViewById(R.id.sv_scaner_preview)).getHolder();
        surfaceHolder.addCallback(this);
        findViewById(R.id.iv_scaner_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without the permission the camera is not opened here; onRequestPermissionsResult opens
        // it on grant or fails on denial.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // openCamera returns at once when a camera is already open, so this and
        // onRequestPermissionsResult may both call it.
        if (hasCameraPermission()) openCamera();
    }

    @Override
    protected void onPause() {
        // This also runs after finish(), so every fail and success path ends with the camera
        // freed.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        // An empty grantResults counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            fail(" permission denied");
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        if (camera != null || isFinishing()) return;
        // The first back-facing camera, else the first camera of any kind.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Walks the indices downward: with back camera 0 and front camera 1, i=1 first sets
        // cameraId to 1 (none chosen yet), then i=0 is back-facing and sets 0; with no back camera
        // the highest index stays chosen.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (cameraId < 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) cameraId = i;
        }
        if (cameraId < 0) {
            fail(" not found");
            return;
        }
        try {
            camera = Camera.open(cameraId);
            // The camera's mounting orientation and facing feed displayOrientation.
            Camera.getCameraInfo(cameraId, info);
            camera.setDisplayOrientation(displayOrientation(info));
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            } else {
                // Without continuous focus, AUTO mode gets the repeated request from startPreview;
                // with neither mode, focus is left as it is.
                autoFocusLoop = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Read after setParameters so onPreviewFrame decodes with the size the frames really
            // have.
            previewSize = camera.getParameters().getPreviewSize();
            // Asks for the first frame; onPreviewFrame asks for each later one.
            camera.setOneShotPreviewCallback(this);
        } catch (RuntimeException e) {
            // Frees a camera that opened but could not be set up, so camera is null again before
            // fail finishes the activity.
            releaseCamera();
            fail(" could not be opened");
            return;
        }
        startPreview();
    }

    /**
     * Degrees to turn the preview to match the screen: a back camera mounted at 90 with the
     * display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0; a front camera at 270 with
     * ROTATION_0 gives (360 - 270) % 360 = 90.
     */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        // Needs both an open camera and a surface, and returns when the preview is already
        // running.
        if (camera == null || !hasSurface || previewing) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            fail(" preview could not be shown");
            return;
        }
        camera.startPreview();
        previewing = true;
        // Starts the autofocus loop at once when AUTO mode is in use.
        if (autoFocusLoop) autoFocusRunnable.run();
    }

    private void releaseCamera() {
        // Removed first, even when no camera is open, so no queued focus request runs after
        // release.
        handler.removeCallbacks(autoFocusRunnable);
        if (camera == null) return;
        // Clears the preview callback so no further frame reaches onPreviewFrame.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        previewing = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // A frame can still arrive after releaseCamera; it is dropped.
        if (camera == null) return;
        Result result = null;
        try {
            // The Y plane at the start of an NV21 frame is the luminance zxing needs.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                    0, 0, previewSize.width, previewSize.height, false);
            // Decodes the whole frame; the reset in finally clears reader state before the next
            // frame, whether decoding worked or not.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No QR code in this frame.
        } finally {
            reader.reset();
        }
        if (result == null) {
            // One frame at a time: the next one is asked for only after this one is decoded.
            camera.setOneShotPreviewCallback(this);
            return;
        }
        // The camera is freed before the listener is called, so the listener runs with it already
        // closed.
        releaseCamera();
        RxVibrateTool.vibrateOnce(this, 200);
        // Taken and cleared before the call so a later fail cannot report again.
        OnRxScanerListener listener = mScanerListener;
        mScanerListener = null;
        if (listener != null) listener.onSuccess(TYPE, result);
        finish();
    }

    @Override
    public void onAutoFocus(boolean success, Camera cam) {
        // Posted whether focus succeeded or not, so the loop goes on either way.
        handler.postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL);
    }

    /** The message is appended to TYPE by the caller's toast, e.g. "camera not found". */
    private void fail(String message) {
        // Reads and clears the listener as onPreviewFrame does, so at most one of onSuccess and
        // onFail reaches a listener.
        OnRxScanerListener listener = mScanerListener;
        mScanerListener = null;
        if (listener != null) listener.onFail(TYPE, message);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // startPreview goes on only if openCamera already ran; otherwise openCamera starts it
        // later.
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Holds startPreview back until a new surface exists.
        hasSurface = false;
    }
}
