/*
 * Gates ChartActivity.saveContractionChart behind WRITE_EXTERNAL_STORAGE. If the permission is
 * held the save runs at once; otherwise a request is sent with code 0. ChartActivity then routes
 * the result back through onRequestPermissionsResult, which saves on a grant or shows a denial
 * toast.
 */
package com.prisaro.counter.ui.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

// Permissions request helper for ChartActivity
final class ChartActivityPermissionsDispatcher {

    private static final int REQUEST_SAVECONTRACTIONCHART = 0;

    private static final String[] PERMISSION_SAVECONTRACTIONCHART = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};


    private ChartActivityPermissionsDispatcher() {
    }

    static void saveContractionChartWithPermissionCheck(ChartActivity target) {
        // A granted permission means no dialog, so the save runs synchronously from the click.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVECONTRACTIONCHART)) {
            target.saveContractionChart();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SAVECONTRACTIONCHART, REQUEST_SAVECONTRACTIONCHART);
        }
    }

    static void onRequestPermissionsResult(ChartActivity target, int requestCode,
                                           int[] grantResults) {
        // Other request codes are ignored, so other permission requests in the activity pass
        // through unchanged.
        switch (requestCode) {
            case REQUEST_SAVECONTRACTIONCHART:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.saveContractionChart();
                } else {
                    // Both branches call the same callback, so the user sees one denial toast
                    // whether or not a rationale would be shown.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVECONTRACTIONCHART)) {
                        target.onWriteExternalStoragePermissionDenied();
                    } else {
                        target.onWriteExternalStoragePermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }
}
