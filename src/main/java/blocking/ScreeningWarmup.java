/*
 * Touches the blocklist preferences once, so they are loaded before screening reads them.
 */
package blocking;

import android.content.Context;

/**
 * 预先加载黑名单设置，筛查任务读取时无需等待磁盘。
 */
public class ScreeningWarmup {

    public static void warmUp(Context context) {
        ScreeningDecision.blocklist(context);
    }
}
