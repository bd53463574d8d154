package com.ralvono.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsHelper {

    // request code answered in onRequestPermissionsResult
    public static final int REQUEST_STORAGE_PERMISSION = 4;

    public interface Listener {
        void onPermissionNotGranted();
    }

    /**
     * Checks the permission to read images from the device, asking for it when missing.
     *
     * @return true if the permission was missing and has been requested (the answer arrives in
     * onRequestPermissionsResult with REQUEST_STORAGE_PERMISSION), false if it is granted
     */
    public static boolean checkForStoragePermission(Activity activity, Listener listener) {
        String permission = Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // the user already refused it once
        if (listener != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionNotGranted();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_STORAGE_PERMISSION);
        return true;
    }
}
