/*
 * Lets JavaScript set the app's background mode and recolor the status and navigation bars. The
 * mode is stored through RNBackgroundModeManager. setDefaultNavigationBarColor turns the stored or
 * system mode into white or black and passes it to setNavigationBarColor.
 * setDefaultOSNavigationBarColor follows only the system night setting. Bar changes run on the UI
 * thread, pick icon contrast from the color, and log exceptions instead of throwing.
 */
package com.allania.host.backgroundmode;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class RNBackgroundMode extends ReactContextBaseJavaModule {
    ReactApplicationContext context;

    public RNBackgroundMode(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    /**
     * Clearing both light flags makes the system draw light icons, which suit dark bar colors.
     */
    private void clearLightNavigationStatusBar(Activity activity) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public String getName() {
        return "RNBackgroundMode";
    }

    /**
     * Setting both light flags gives dark icons on a light bar. Reading, changing and writing the
     * flags back keeps every other visibility flag as it was.
     */
    private void setLightNavigationStatusBar(Activity activity) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();

        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @ReactMethod
    public void setBackgroundMode(String mode) {
        RNBackgroundModeManager.getInstance().setBackgroundMode(context, mode);
    }

    @ReactMethod
    public void setDefaultNavigationBarColor() {
        String hexColor;
        // Only the exact string light selects white; dark, or any other stored value, selects
        // black.
        if(RNBackgroundModeManager.getInstance().getBackgroundMode(context).compareTo("light") == 0) {
            hexColor = "#FFFFFF";

        } else{
            hexColor = "#000000";
        }
        setNavigationBarColor(hexColor);
    }
    @ReactMethod
    public void setDefaultOSNavigationBarColor() {
        // With no current activity there is no window to color, so the call is dropped silently.
        if (getCurrentActivity() == null) return;
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int colorCode;
                try {
                    Context c = getReactApplicationContext();
                    // This reads the system night bit directly and ignores any mode saved with
                    // setBackgroundMode.
                    boolean isDarkMode = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                    if (!isDarkMode) {
                        colorCode = Color.WHITE;
                        setLightNavigationStatusBar(getCurrentActivity());
                    } else {
                        colorCode = Color.BLACK;
                        clearLightNavigationStatusBar(getCurrentActivity());
                    }
                    getCurrentActivity().getWindow().setNavigationBarColor(colorCode);
                    getCurrentActivity().getWindow().setStatusBarColor(colorCode);
                } catch (Exception e) {
                    Log.e(getName(), e.toString());
                }
            }
        });
    }
    @ReactMethod
    public void setNavigationBarColor(final String color) {
        if (getCurrentActivity() == null) return;
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty color leaves the bars and icons unchanged.
                    if (color == null || color.isEmpty()) {
                        return;
                    }
                    // dark colors get light bar icons, all others dark icons
                    switch (color) {
                        case "#000000":
                        case "#3F3F40":
                            clearLightNavigationStatusBar(getCurrentActivity());
                            break;
                        default:
                            setLightNavigationStatusBar(getCurrentActivity());
                            break;
                    }
                    // parseColor takes forms such as #RRGGBB. A malformed string throws, and the
                    // catch below logs it.
                    getCurrentActivity().getWindow().setNavigationBarColor(Color.parseColor(color));
                    getCurrentActivity().getWindow().setStatusBarColor(Color.parseColor(color));
                } catch (Exception e) {
                    Log.e(getName(), e.toString());
                }
            }
        });
    }
}
