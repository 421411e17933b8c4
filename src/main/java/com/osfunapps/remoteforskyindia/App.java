/*
 * When the application starts, builds the shared Prefs over the app_prefs file and applies the
 * remote config defaults. Other code reads the prefs and the current device through static
 * accessors.
 */
package com.osfunapps.remoteforskyindia;

import android.app.Application;
import android.content.Context;

import com.remote.sky.config.RemoteConfigHelper;
import com.remote.sky.models.Device;

/**
 * The application: holds the preferences and the device the app is talking to.
 */
public class App extends Application {

    /**
     * Null until onCreate runs.
     */
    public static Prefs prefs;
    private static Device currentDevice;

    public static Prefs getPrefs() {
        return prefs;
    }

    /**
     * Null until setCurrentDevice is first called.
     */
    public static Device getCurrentDevice() {
        return currentDevice;
    }

    public static void setCurrentDevice(Device device) {
        currentDevice = device;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(getSharedPreferences("app_prefs", Context.MODE_PRIVATE));
        RemoteConfigHelper.getInstance().setDefaults(this, R.xml.remote_config_defaults);
    }
}
