/*
 * Gives the web app one bridge method that opens the system's app-details settings screen for this
 * package. The call resolves once the activity has been started, and it is rejected with a message
 * and the caught exception if starting fails.
 */
package com.brinovan.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens this app's page in the system settings, so the user can grant a permission that was
 * denied (contacts, photos and videos).
 */
@CapacitorPlugin(name = "BrinoVanDeviceSettings")
public class DeviceSettingsPlugin extends Plugin {

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // Starting an activity from a context that is not an Activity throws without this
            // flag; with the flag the start works whatever getContext() returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Settings open nahi hui.", e);
        }
    }
}
