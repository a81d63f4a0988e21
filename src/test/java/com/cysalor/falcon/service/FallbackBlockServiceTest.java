/*
 * Exercises FallbackBlockService, which the tests expect to block a ringing call from a
 * blocklisted number unless the call was already screened or the request is stale. setUp clears
 * CallBlockerService's static last blocked number, sets protection with generation 2, puts LISTED
 * on the blocklist and makes the shadow phone ring. runFallback then starts the service with a
 * number and generation and joins the FallbackBlockWorker thread. Outcomes are read through
 * TestSupport.blockLogCount, the DecisionLog tag in ShadowLog and the shadow notification manager.
 */
package com.cysalor.falcon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.cysalor.falcon.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FallbackBlockServiceTest {

    private static final String LISTED = "13800138000";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The field is static, so it is reset to keep one test's screened call from suppressing
        // the next test's block.
        CallBlockerService.lastBlockedNumber = null;
        TestSupport.protection(app, true, true, 2);
        TestSupport.blocklist(app, LISTED);
        // Every test runs with the phone ringing, so each outcome depends only on number,
        // generation and screening state.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    /**
     * A null number leaves the service to find the number itself; generation 2 matches setUp, and
     * any other value makes the request stale.
     */
    private void runFallback(String number, long generation) throws InterruptedException {
        Robolectric.buildService(FallbackBlockService.class,
                        new Intent(app, FallbackBlockService.class)
                                .putExtra("number", number)
                                .putExtra("protection_generation", generation))
                .create().startCommand(0, 1);
        // Joins the worker so the block-log count is final before asserting.
        TestSupport.joinThreads("FallbackBlockWorker");
    }

    @Test
    public void ringingListedCallIsBlocked() throws Exception {
        runFallback(LISTED, 2);
        assertEquals(1, TestSupport.blockLogCount(app));
    }

    @Test
    public void screenedOrStaleCallIsSkipped() throws Exception {
        // Simulates the screening service having just blocked the same number with a +86 prefix,
        // so the fallback must treat the call as handled.
        CallBlockerService.lastBlockedNumber = "+86 " + LISTED;
        CallBlockerService.lastBlockTime = System.currentTimeMillis();
        runFallback(LISTED, 2);
        // With screening cleared, generation 1 is older than the 2 from setUp, so this run must
        // also be skipped and the count stays 0.
        CallBlockerService.lastBlockedNumber = null;
        runFallback(LISTED, 1);
        assertEquals(0, TestSupport.blockLogCount(app));
    }

    @Test
    public void numberIsFoundInRecentCallLog() throws Exception {
        Robolectric.setupContentProvider(TestSupport.CallLogProvider.class, CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, LISTED);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        // With no number extra, the service must find LISTED in the call-log row dated now and
        // block it.
        runFallback(null, 2);
        assertEquals(1, TestSupport.blockLogCount(app));
    }

    @Test
    public void missingNumberIsReportedWithPermissionNotice() throws Exception {
        // With no call-log provider registered, the number cannot be found, so the service must
        // log fallback_number_unavailable and post notification 1004.
        runFallback(null, 2);
        assertTrue(ShadowLog.getLogsForTag("DecisionLog").stream()
                .anyMatch(item -> item.msg.endsWith("fallback_number_unavailable")));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1004));
    }
}
