package com.teldavo.ble.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil {
    /** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(Context context, int type){
        // Passes the result of getOutputMediaFile straight to Uri.fromFile, so the null returned
        // for an unknown type or a failed mkdirs reaches fromFile unchecked.
        return Uri.fromFile(getOutputMediaFile(context, type));
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(Context context, int type){
        File mediaFile = null;

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    
        // Shared Pictures directory when external storage is mounted read-write, otherwise
        // app-private storage; the two branches give different lifetimes and visibility.
        if (PathUtil.isExternalStorageWritable()) {
			File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
		              Environment.DIRECTORY_PICTURES);
			// This location works best if you want the created images to be shared
			// between applications and persist after your app has been uninstalled.

			// Create the storage directory if it does not exist
			if (! mediaStorageDir.exists()){
				if (! mediaStorageDir.mkdirs()){
					LogUtils.d("camera", "failed to create directory");
					return null;
				}
			}

			// Only MEDIA_TYPE_IMAGE and MEDIA_TYPE_VIDEO are accepted; any other type returns null
			// in both branches.
			if (type == MEDIA_TYPE_IMAGE){
				// Names have one-second resolution, so two calls within the same second get the
				// same name, e.g. IMG_20240101_120000.jpg.
				mediaFile = new File(mediaStorageDir, "IMG_"+ timeStamp + ".jpg");
			} else if(type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir, "VID_"+ timeStamp + ".mp4");
			} else {
				return null;
			}
        }else{
        	// No writable external storage: create the file in app-private storage
        	String filename = "";
        	if (type == MEDIA_TYPE_IMAGE) {
        		filename = "IMG_"+ timeStamp + ".jpg";
			} else if(type == MEDIA_TYPE_VIDEO){
				filename = "VID_"+ timeStamp + ".mp4";
			}else {
				return null;
			}
        	try {
				// Opening and closing the stream creates an empty file, so the returned path
				// already exists; an IOException is only printed and the path is returned anyway.
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaFile = context.getFileStreamPath(filename);
        }
        return mediaFile;
    }
    
    /** Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /** Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
    
    public static String getImageLoaderCachePath(Context context) {
		// The cache subdirectory is created on demand; the mkdirs result is ignored, so the path
		// is returned even if creation failed.
		String cachePath = getSystemExternalCachePath(context) + File.separator + "ImageLoader";
		File f = new File(cachePath);
		f.mkdirs();
		return f.toString();
	}
    
    public static String getImageCachePath(Context context) {
		String cachePath = getSystemExternalCachePath(context) + File.separator + "Image";
		File f = new File(cachePath);
		f.mkdirs();
		return f.toString();
	}
	
	public static String getSystemExternalCachePath(Context context){
		File file = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, and toString on
		// it then throws.
		String strSystemCachePath = file.toString();
		return strSystemCachePath;
	}
	
	public static String getImageFilePath(Context context){
		File file = context.getExternalFilesDir("Image");
		file.mkdirs();
		String strDir = file.toString();
		return strDir;
	}
	
	public static String getAudioRecordCachePath(Context context) {
		String cachePath = getSystemExternalCachePath(context) + File.separator + "Audio";
		File f = new File(cachePath);
		f.mkdirs();
		return f.toString();
	}
	
	public static String getAudioRecordFilePath(Context context){
		File file = context.getExternalFilesDir("Audio");
		file.mkdirs();
		String strDir = file.toString();
		return strDir;
	}
	
	public static String getAudioRecordFilePathByTime(Context context){
		// Millisecond timestamp names one file per call; two calls in the same millisecond share a
		// name.
		String strFilePath = getAudioRecordFilePath(context) + File.separator + System.currentTimeMillis() + ".amr"; 
		return strFilePath;
	}
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
}
