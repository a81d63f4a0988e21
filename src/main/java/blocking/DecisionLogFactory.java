/*
 * Starts each call's trace under a random UUID and logs a "start" line with the source and the raw
 * number.
 */
package blocking;

import android.content.Context;

import java.util.UUID;

/**
 * 以新的追踪 ID 开始一条决策追踪，并记录其来源。
 */
public class DecisionLogFactory {

    public static DecisionLog create(Context context, String number, String source) {
        DecisionLog log = new DecisionLog(context, number, UUID.randomUUID().toString());
        log.record("start", "source", source, "number", number);
        return log;
    }
}
