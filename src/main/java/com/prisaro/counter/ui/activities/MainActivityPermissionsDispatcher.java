/*
 * Runs MainActivity's notification callback only once POST_NOTIFICATIONS is granted: the check
 * method calls it at once or asks the system, and the activity must pass the answer to
 * onRequestPermissionsResult.
 */
package com.prisaro.counter.ui.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    private static final String[] PERMISSION_ONNOTIFICATIONSPERMISSIONALLOWED = {"android.permission.POST_NOTIFICATIONS"};

    /**
     * Tags the system request; any result with another code is ignored.
     */
    private static final int REQUEST_ONNOTIFICATIONSPERMISSIONALLOWED = 1;

    private MainActivityPermissionsDispatcher() {
    }

    static void onNotificationsPermissionAllowedWithPermissionCheck(MainActivity mainActivity) {
        if (PermissionUtils.hasSelfPermissions(mainActivity, PERMISSION_ONNOTIFICATIONSPERMISSIONALLOWED)) {
            mainActivity.onNotificationsPermissionAllowed();
        } else {
            ActivityCompat.requestPermissions(mainActivity, PERMISSION_ONNOTIFICATIONSPERMISSIONALLOWED, REQUEST_ONNOTIFICATIONSPERMISSIONALLOWED);
        }
    }

    static void onRequestPermissionsResult(MainActivity mainActivity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_ONNOTIFICATIONSPERMISSIONALLOWED) {
            return;
        }
        // Allowed when every grant result is granted.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            mainActivity.onNotificationsPermissionAllowed();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(mainActivity, PERMISSION_ONNOTIFICATIONSPERMISSIONALLOWED)) {
            mainActivity.onNotificationsPermissionDenied();
        } else {
            mainActivity.onNotificationsPermissionDenied();
        }
    }
}
