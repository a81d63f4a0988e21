/*
 * Stand-in for androidx.core's ContextCompat.checkSelfPermission under the shrunk name the services
 * use, which the published androidx.core does not hold. It asks Android's own permission check.
 */
package r8;

import android.content.Context;
import android.os.Process;

public class l_2 {

    public static int lI0(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
