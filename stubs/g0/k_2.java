/*
 * Stand-in for androidx.core's notification builder (NotificationCompat.Builder) under the shrunk
 * name the services use, which the published androidx.core does not hold. It holds the fields
 * the callers set and builds the notification with Android's own Notification.Builder.
 */
package g0;

import android.app.Notification;
import android.content.Context;

public class k_2 {

    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    /** Title. */
    public CharSequence lI;
    /** Text. */
    public CharSequence I1;
    /** The notification whose icon and flags the callers set. */
    public final Notification I0l = new Notification();
    /** Priority. */
    public int II;

    public k_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        I0l.when = System.currentTimeMillis();
    }

    /** The text as a field takes it: over-long text is cut. */
    public static CharSequence l(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH
                ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    /** Sets that flag. */
    public void O(int flag) {
        I0l.flags |= flag;
    }

    /** Builds the notification. */
    @SuppressWarnings("deprecation")
    public Notification I() {
        Notification notification = new Notification.Builder(context, channelId)
                .setContentTitle(lI)
                .setContentText(I1)
                .setSmallIcon(I0l.icon)
                .setWhen(I0l.when)
                .build();
        notification.flags |= I0l.flags;
        notification.priority = II;
        return notification;
    }
}
