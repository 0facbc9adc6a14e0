/*
 * Keeps the background mode as a string in private shared preferences and tells registered
 * listeners when it is set. getBackgroundMode prefers the saved value and falls back to the system
 * night setting. One process-wide instance, created on the first getInstance call, holds the
 * listener list.
 */
package com.allania.host.backgroundmode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

public class RNBackgroundModeManager {
    private static RNBackgroundModeManager instance;

    List<OnRNBackgroundModeListener> listeners = new ArrayList<>();

    private RNBackgroundModeManager() {}

    public static RNBackgroundModeManager getInstance() {
        if(instance == null) {
            instance = new RNBackgroundModeManager();
        }
        return instance;
    }

    public String getBackgroundMode(Context context)
    {
        if(context != null){
            String defaultMode = "light";
            Configuration configuration = context.getResources().getConfiguration();
            int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // An undefined night mode leaves the default at light.
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // light mode
                    defaultMode = "light";
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // dark mode
                    defaultMode = "dark";
                    break;
            }
            SharedPreferences sharedpreferences = context.getSharedPreferences("RNBackgroundModeFile", Context.MODE_PRIVATE);
            // A saved value always wins, so after any setBackgroundMode call the system setting no
            // longer affects the result.
            return  sharedpreferences.getString("backgroundMode", defaultMode);
        }
        // With a null context nothing can be read, so the answer is light.
        return "light";

    }

    public void registerListener(OnRNBackgroundModeListener listener) {
        // Registering the same listener twice is ignored, so each listener is told once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setBackgroundMode(Context context, String theme)
    {
        if(context != null)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("RNBackgroundModeFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("backgroundMode", theme);
            // apply writes in the background, and listeners are called right after, in
            // registration order, on the caller's thread. With a null context nothing is saved and
            // no listener is told.
            editor.apply();
            for (OnRNBackgroundModeListener listener : listeners) {
                listener.onBackgroundModeChanged(theme);
            }
        }
    }

    public void unregisterListener(OnRNBackgroundModeListener listener) {
        if (listener != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listeners.indexOf(listener));
            }
        }
    }
    public interface OnRNBackgroundModeListener {
        void onBackgroundModeChanged(String newBackgroundMode);
    }
}
