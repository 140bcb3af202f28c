/*
 * Static helpers for result codes and permissions; toSdkError keeps success, permission and
 * timeout, and turns every other ErrorCode into ERROR.FAIL.
 */
package app.status;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.allshare.ERROR;

import allshare.error.ErrorCode;

public abstract class StatusHelper {
    /**
     * A null code throws NullPointerException at the switch.
     */
    public static ERROR toSdkError(ErrorCode errorCode) {
        switch (errorCode) {
            case AS_SUCCESS:
                return ERROR.SUCCESS;
            case AS_PERMISSION_NOT_ALLOWED:
                return ERROR.PERMISSION_NOT_ALLOWED;
            case AS_ACTION_TIMEOUT:
                return ERROR.TIME_OUT;
            default:
                return ERROR.FAIL;
        }
    }

    /**
     * Example: AS_SUCCESS with size 0 gives false.
     */
    public static boolean isSuccessWithCount(ErrorCode errorCode, int size) {
        return errorCode == ErrorCode.AS_SUCCESS && size > 0;
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked.
     */
    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
