/*
 * The blocking rule shared by screening and the fallback: a call is blocked when its normalized
 * number is in the string set "numbers" of the SharedPreferences "blocklist".
 */
package blocking;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

/**
 * 筛查决策：是否拦截及原因。
 */
public class ScreeningDecision {

    public final boolean block;
    public final String reason;

    public ScreeningDecision(boolean block, String reason) {
        this.block = block;
        this.reason = reason;
    }

    static SharedPreferences blocklist(Context context) {
        return CallBlockHelper.prefsContext(context)
                .getSharedPreferences("blocklist", Context.MODE_PRIVATE);
    }

    public static ScreeningDecision decide(Context context, String number) {
        String normalized = NumberNormalizer.normalize(number);
        if (!normalized.isEmpty() && blocklist(context)
                .getStringSet("numbers", Collections.emptySet()).contains(normalized)) {
            return new ScreeningDecision(true, "黑名单");
        }
        return new ScreeningDecision(false, "放行");
    }
}
