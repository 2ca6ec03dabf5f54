/*
 * Static device helpers. They check the network and airplane mode, and reach optional USB
 * monitoring through reflection so that a missing method does nothing. They also set window flags
 * for keep-screen-on and immersive fullscreen, make an AES key as hex, probe an H.264 encoder, map
 * a color index to RGB and blur a bitmap with RenderScript. The methods use no shared state and
 * can be called in any order.
 */
package com.renlarel.face_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.WindowManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.neutralbase.y3l.safex.UsbMonitorCtrl;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class DeviceUtil {
    public static WorkerThreadPool uploadPool;

    /**
     * Returns true only for a connected Wi-Fi or mobile network; with airplane mode on, any
     * connected network counts, and with no connection the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        String mode = Settings.System.getString(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON);
        // Airplane mode counts as on only when the setting reads "1"; a missing setting gives null
        // and is treated as off.
        boolean AIRPLANE_MODE_ON = mode != null && mode.equalsIgnoreCase("1");

        // -1 means airplane mode, 1 means connected, 0 means neither; the value only picks a
        // branch below.
        int resultState = 0;
        if (AIRPLANE_MODE_ON) {
            resultState = -1;
        } else if (info != null && info.isConnected()) {
            resultState = 1;
        }
        if (resultState == 1) {
            // Reads the active network again instead of reusing info; if that read returns null
            // the method falls through to false.
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = manager.getActiveNetworkInfo();
            if (netinfo != null) {
                int netWorkType = netinfo.getType();
                NetworkInfo.State state = netinfo.getState();
                // Other network types, such as Ethernet or Bluetooth, give false even when
                // connected.
                if ((netWorkType == ConnectivityManager.TYPE_WIFI && state == NetworkInfo.State.CONNECTED)
                        || (netWorkType == ConnectivityManager.TYPE_MOBILE && state == NetworkInfo.State.CONNECTED)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (resultState == 0) {
        } else if (resultState == -1) {
            // Airplane mode returns true only if a network is still connected.
            return info != null && info.isConnected();
        }
        return false;
    }

    public static boolean checkUsbConnected(Context context){
        try {
            // Looks the method up by name at run time; if UsbMonitorCtrl lacks it, getMethod
            // throws and the catch returns false.
            Class<?> clazz = UsbMonitorCtrl.class;
            Method method = clazz.getMethod("isUsbConnected", Context.class);
            // Invoked with a null receiver, so the method must be static; a null or non-boolean
            // result makes the cast throw, which also ends in false.
            Object result = method.invoke(null, context);
            return (boolean) result;
        } catch (Throwable e) {
            return false; // ✅ 方法不存在 → 永远不检测
        }
    }

    public static void startUsbMonitoring(Context context){
        try {
            Class<?> clazz = UsbMonitorCtrl.class;
            // Same reflective lookup as checkUsbConnected; any failure, including an exception
            // thrown inside startMonitoring, is swallowed.
            Method method = clazz.getMethod("startMonitoring", Context.class);
            method.invoke(null, context);
        } catch (Throwable ignore) {
            // 方法不存在就不管
        }
    }

    public static void stopUsbMonitoring(Context context){
        try {
            Class<?> clazz = UsbMonitorCtrl.class;
            // Mirrors startUsbMonitoring, so a missing or failing stopMonitoring is ignored the
            // same way.
            Method method = clazz.getMethod("stopMonitoring", Context.class);
            method.invoke(null, context);
        } catch (Throwable ignore) {
            // 方法不存在就不管
        }
    }

    /** Keeps the screen on while the activity's window shows. */
    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void toggleFullscreen(Activity activity) {

        // XOR flips each of the three bits, so a second call restores the earlier state; any other
        // flags already set are kept.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        flags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static String generateAesKeyHex() {

        try {
            // A 128-bit key is 16 bytes, which gives 32 hex characters; if AES is unavailable the
            // stack trace is printed and an empty string is returned.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128); // 使用128位密钥，可根据需要调整为128或256位
            SecretKey secretKey = keyGenerator.generateKey();
            byte[] keyBytes = secretKey.getEncoded();
            return bytesToHex(keyBytes);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // toHexString sees the byte widened to int, so -1 gives "ffffffff" (8 characters) and
            // 10 gives "a".
            String hex = Integer.toHexString(bytes[i]);

            // 负数会被符号扩展为8位十六进制，只保留最后两位
            if (hex.length() > 3) {
                // Only negative bytes get here, and they always have 8 characters; dropping the
                // first 6 keeps the low two, e.g. "ffffff80" becomes "80".
                hex = hex.substring(6);
            } else if (hex.length() < 2) {
                // Single-digit values get a leading zero, e.g. 10 becomes "a" and then "0a", so
                // every byte yields exactly two characters.
                hex = "0".concat(hex);
            }
            md5str.append(hex);
        }

        return md5str.toString();
    }

    public static void hideSystemUi(Activity activity) {

        // Replaces all current UI visibility flags with these three, whereas toggleFullscreen
        // flips bits and keeps the rest.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Probes an encoder by configuring it for 640x480 H.264 at 30 fps and 1 Mbit/s, starting it
     * and asking once for an input and an output buffer; it returns true if none of this throws.
     * Both branches stop and release the codec, so the caller must not use it afterwards.
     */
    public static boolean isCodecSupported(MediaCodec codec) {

        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

            // 尝试启动一次
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The timeouts are in microseconds; the returned buffer indices are ignored, and only
            // an exception changes the result.
            codec.dequeueInputBuffer(5000);  // 模拟一次输入缓冲请求
            codec.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 5000); // 试读一个输出帧

            codec.stop();
            codec.release();
            return true; // ✅ 支持
        } catch (Throwable t) { // ⚠️ 捕获 Throwable
            // 捕获所有错误
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            return false; // ❌ 不支持
        }
    }

    // 获取颜色
    public static int[] getColorRgb(int colorIndexp) {
        // Indices 0 to 7 map to RGB triples; any other index leaves the array all zero, so it
        // reads as black, like index 0.
        int[] color = new int[3];

        if (colorIndexp == 0) {
            color[0] = 0;
            color[1] = 0;
            color[2] = 0;
            return color;
        } else if (colorIndexp == 1) {//蓝色
            color[0] = 0;
            color[1] = 0;
            color[2] = 255;
            return color;
        } else if (colorIndexp == 2) {//绿色
            color[0] = 0;
            color[1] = 255;
            color[2] = 0;
            return color;
        } else if (colorIndexp == 3) {//青色
            color[0] = 0;
            color[1] = 255;
            color[2] = 255;
            return color;
        } else if (colorIndexp == 4) {//红色
            color[0] = 255;
            color[1] = 0;
            color[2] = 0;
            return color;
        } else if (colorIndexp == 5) {//紫色
            color[0] = 255;
            color[1] = 0;
            color[2] = 255;
            return color;
        } else if (colorIndexp == 6) {//黄色
            color[0] = 255;
            color[1] = 255;
            color[2] = 1;
            return color;
        } else if (colorIndexp == 7) {//白色
            color[0] = 255;
            color[1] = 255;
            color[2] = 255;
        }
        return color;
    }

    /**
     * 高斯模糊效果
     *
     * @param radius  模糊程度
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blurBitmap(Context context, Bitmap image, float radius) {
        // 计算图片的长宽
        int width = Math.round(image.getWidth() * 1);
        // Scaling by 1 keeps the original size, so createScaledBitmap does no resizing here.
        int height = Math.round(image.getHeight() * 1);
        // 将缩放后的图片做为预渲染的图片。
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // 创建一张渲染后的输出图片。
        Bitmap outputBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // 创建RenderScript内核对象
        RenderScript rs = RenderScript.create(context);
        // 创建一个模糊效果的RenderScript的工具对象
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // 由于RenderScript并没有使用VM来分配内存,所以需要使用Allocation类来创建和分配内存空间。
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        // The output allocation wraps the mutable copy, which receives the blurred pixels; the
        // radius given to setRadius below must be above 0 and at most 25, or it throws.
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // 设置渲染的模糊程度, 25f是最大模糊度
        blurScript.setRadius(radius);
        // 设置blurScript对象的输入内存
        blurScript.setInput(tmpIn);
        // 将输出数据保存到输出内存中
        blurScript.forEach(tmpOut);
        // 将Allocation中的数据复制到输出图片
        tmpOut.copyTo(outputBitmap);
        // The allocations, the script and the RenderScript context hold native resources and are
        // freed once the pixels sit in outputBitmap; the input image itself is not written to.
        tmpIn.destroy();
        tmpOut.destroy();
        blurScript.destroy();
        rs.destroy();
        return outputBitmap;
    }


}
