/*
 * Reads the protection settings (SharedPreferences "protection", in device-protected storage). A
 * caller captures the generation when it starts; the work it does later counts only while protection
 * is on and the generation is still the same, so switching protection off or changing it voids it.
 */
package blocking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保护开关与代次校验。
 */
public class ProtectionGuard {

    private static final Object LOCK = new Object();

    public final Context context;
    private final SharedPreferences prefs;

    public ProtectionGuard(Context context, int mode) {
        this.context = context;
        this.prefs = CallBlockHelper.prefsContext(context).getSharedPreferences("protection", mode);
    }

    /** 开关值，未设置时为 false。 */
    public boolean isEnabled(String key) {
        return prefs.getBoolean(key, false);
    }

    public long currentGeneration() {
        return prefs.getLong("generation", 0L);
    }

    /** 保护开启且代次未变时有效。 */
    public boolean isValid(long generation) {
        return prefs.getBoolean("protection_enabled", false) && generation == currentGeneration();
    }

    /** 在同一把锁下校验并执行；仅当仍有效并已执行时返回 true。 */
    public boolean runIfValid(Runnable action, long generation) {
        synchronized (LOCK) {
            if (!isValid(generation)) {
                return false;
            }
            action.run();
            return true;
        }
    }
}
