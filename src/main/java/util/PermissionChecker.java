/*
 * Reports whether the app holds a runtime permission by comparing l_2.lI0's result with
 * PERMISSION_GRANTED. isPermissionDenied is just the negation.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import r8.l_2;

/**
 * 运行时权限检查。
 */
public class PermissionChecker {

    public static boolean hasPermission(Context context, String permission) {
        return l_2.lI0(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionDenied(Context context, String permission) {
        return !hasPermission(context, permission);
    }
}
