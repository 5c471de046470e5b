package com.jalvonex.tabletize.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.TabletizeApplication;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils {
    /**
     *
     * @return the size of the current device
     */

    public static String getDeviceSizeString() {
        String output = "android_";
        switch (
                TabletizeApplication.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL:
                output += "normal";
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE:
                output += "large";
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE:
                output += "xlarge";
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL:
                output += "small";
                break;
        }

        return output;
    }

    /**
     * Gets the device name.
     *
     * @return the device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getAndroidBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getDisplayWidth(Context ctx) {
        int width;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        if (isHoneyComb()) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        return width;
    }

    public static int getDisplayHeight(Context ctx) {
        int height;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        if (isHoneyComb()) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }

        return height;
    }

    /**
     * Gets the android id. If the Android Id is null, too short or the known invalid value, an id stored in the
     * preferences is used, or a new random id is created and stored.
     *
     * @return the android id
     */
    public static String getAndroidIdDevice() {
        String deviceId = null;
        deviceId = Settings.Secure.getString(
                TabletizeApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        String emulateId = "9774d56d682e549c";
        if (deviceId == null || deviceId.equals(emulateId) || deviceId.length() < 15) {
            isApi14Compatible();
            boolean test = false;
            if (!test) {
                deviceId = SharedPreferencesUtils.getIdAndroid(TabletizeApplication.getContext(),
                        TabletizeApplication.getContext().getString(R.string.app_name));
            }

            if (deviceId == null) {
                SecureRandom random = new SecureRandom();
                deviceId = new BigInteger(64, random).toString(16);
                if (!test) {
                    SharedPreferencesUtils.setIdAndroid(TabletizeApplication.getContext(), deviceId,
                            TabletizeApplication.getContext().getString(R.string.app_name));
                }
            }
        }
        return deviceId;
    }

    public static boolean isApi14Compatible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        }
        return false;
    }

    /**
     * Capitalize the String value.
     *
     * @param s the String value
     * @return the String value after capitalizing
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Gets the size density of Android device.
     *
     * @return the density string
     */

    public static String getDeviceDensityString() {
        DisplayMetrics metrics = TabletizeApplication.getContext().getResources().getDisplayMetrics();
        String output = null;
        switch (metrics.densityDpi) {

            case DisplayMetrics.DENSITY_MEDIUM:
                output = "mdpi";
                break;
            case DisplayMetrics.DENSITY_LOW:
                output = "ldpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                output = "hdpi";
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                output = "xhdpi";
                break;
            default:
                if (metrics.densityDpi > DisplayMetrics.DENSITY_HIGH) {
                    output = "xhdpi";
                } else if (metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
                    output = "hdpi";
                } else if (metrics.densityDpi > DisplayMetrics.DENSITY_LOW) {
                    output = "mdpi";
                } else {
                    output = "ldpi";
                }
                break;
        }

        return output;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     * <p>
     * Parameters:
     *
     * <ul>
     * <li>dp A value in dp (density independent pixels) unit. Which we need to convert into pixels</li>
     * <li>context Context to get resources and device specific display metrics</li>
     * </ul>
     * <p>
     * Returns: A float value to represent px equivalent to dp depending on device density
     */
    public static float dpToPixels(int dp, Context ctx) {
        Resources r = ctx.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
        return px;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     * <p>
     * Parameters:
     *
     * <ul>
     * <li>px A value in px (pixels) unit. Which we need to convert into dp</li>
     * <li>context Context to get resources and device specific display metrics</li>
     * </ul>
     * <p>
     * Returns:
     *
     * A float value to represent dp equivalent to px value
     */
    public static float pixelsToDp(int px, Context ctx) {

        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    /**
     * Scales a pixel value by the device density relative to the default density.
     *
     * @param px the pixel value
     * @param ctx the context
     * @return the scaled value
     */

    public static float pixelsAppleToAndroid(int px, Context ctx) {

        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = metrics.densityDpi * px / (float) DisplayMetrics.DENSITY_DEFAULT;
        return dp;
    }

    public static long getTimestamp() {
        Calendar c = Calendar.getInstance();
        TimeZone tz = c.getTimeZone();

        // shift the current UTC time by the local time zone offset
        int offset = tz.getOffset(System.currentTimeMillis());
        long timestamp = System.currentTimeMillis() + offset;
        return timestamp;

    }


    public static boolean isHoneyComb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return true;
        }
        return false;
    }


    public static boolean isGinger() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? true : false;

    }

    /**
     * Clarify if the Android version is 4.1 or higher.
     *
     * @return true, if is Jelly version
     */

    public static boolean isJelly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? true : false;
    }



    /**
     * Registers a receiver for the app's own broadcasts: on API 33+ it is not exported, so another
     * app's broadcast with the same action does not reach it.
     */
    public static void registerOwnReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            ctx.registerReceiver(receiver, filter);
    }

    public static int getUUIDInt() {
        UUID myuuid = UUID.randomUUID();
        Long leastBits = myuuid.getLeastSignificantBits();
        int rand = leastBits.intValue();
        return rand;
    }

    /**
     * Gets the orientation of the {@link android.app.Activity} with the specified {@link Activity}
     *
     * @param activity the specified Activity
     * @return The orientation of the {@link Activity} parameter.
     */
    public static int getActivityOrientation(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        return config.orientation;
    }

    /**
     * Gets the screen orientation based on the specified {@link Activity}
     *
     * @param activity The specified {@link Activity} activity
     * @return {@link Configuration#ORIENTATION_PORTRAIT} or {@link Configuration#ORIENTATION_LANDSCAPE}
     */
    public static int getScreenOrientation(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        int rotation = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? Configuration.ORIENTATION_PORTRAIT
                    : Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
        }
    }

}
