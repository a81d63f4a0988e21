/*
 * Stand-in for the shrunk foreground starts (androidx.core's ServiceCompat.startForeground) that
 * the two services make on Android 14 and later, under a name no published library holds. The
 * first of each pair is for a phone-call foreground service (MANAGE_OWN_CALLS granted), the
 * second for data sync.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public class f0_2 {

    /** CallLogCleanService as a phone-call foreground service. */
    public static void lI0(Service service, Notification notification) {
        service.startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }

    /** CallLogCleanService as a data-sync foreground service. */
    public static void lO0(Service service, Notification notification) {
        service.startForeground(1002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** FallbackBlockService as a phone-call foreground service. */
    public static void O0l(Service service, Notification notification) {
        service.startForeground(1003, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }

    /** FallbackBlockService as a data-sync foreground service. */
    public static void a(Service service, Notification notification) {
        service.startForeground(1003, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
