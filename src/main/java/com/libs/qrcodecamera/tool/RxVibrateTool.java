package com.libs.qrcodecamera.tool;

import android.content.Context;
import android.os.Vibrator;

/**
 * 功能：震动Utils
 */
public class RxVibrateTool {

    /**
     * Holds the last Vibrator fetched so vibrateStop can cancel whichever pattern was started most
     * recently.
     */
    private static Vibrator vibrator;

    /***
     * 功能：震动一次
     *
     * @param context     Context
     * @param millisecond 震动的时长，单位是毫秒
     */

    public static void vibrateOnce(Context context, int millisecond) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Uses the deprecated single-duration overload; millisecond is widened to long.
        vibrator.vibrate(millisecond);
    }

    /***
     * 功能：震动复合
     *
     * @param context          Context
     * @param pattern     自定义震动模式 。数组中数字的含义依次是[静止时长，震动时长，静止时长，震动时长。。。]时长的单位是毫秒
     * @param repeat             重复开始的下标。-1为不重复
     */


    /**
     * 在一个指定的时间段内，震动由vibratePattern定义的模式。
     * 如果repeat是一个大于等于0的值，则它表示的是vibratePattern
     * 这个震动模式的下标，这个模式将结合ALARM_STREAM指定的音频流重复。
     * 可以通过调用cancel()方法来停止整个震动模式（也将停止声音的播放）。
     */
    public static void vibrateComplicated(Context context, long[] pattern, int repeat){
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat of -1 plays the pattern once; an index of 0 or more loops from that index
        // until vibrateStop is called.
        vibrator.vibrate(pattern,repeat);
    }

    /**
     * 关闭震动
     */
    public static void vibrateStop() {
        // Null until one of the vibrate methods has run, so calling stop first does nothing.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
