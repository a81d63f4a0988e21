/*
 * Robolectric tests of CallBlockerService screening. A blocklisted incoming call is rejected,
 * logged, shown in a toast and sent for call-log cleaning. Unlisted calls, outgoing calls and
 * calls with a gate off are allowed. A rejected call that keeps ringing starts the fallback with
 * the captured generation.
 */
package com.cysalor.falcon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;
import android.telephony.TelephonyManager;

import com.cysalor.falcon.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerServiceTest {

    private static final String LISTED = "13800138000";

    private final Application app = RuntimeEnvironment.getApplication();
    private CallBlockerService service;

    @Before
    public void setUp() {
        // Static state survives from test to test, so it is reset before each one.
        CallBlockerService.lastBlockedNumber = null;
        // The blocklist is written before the service is set up, so the first screening already
        // sees it.
        TestSupport.blocklist(app, LISTED);
        service = Robolectric.setupService(CallBlockerService.class);
    }

    private CallResponse screen(int direction, String number) throws InterruptedException {
        service.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(direction)
                .setHandle(Uri.fromParts("tel", number, null)).build());
        // shutdown plus awaitTermination waits until the screening task started by onScreenCall
        // has finished and responded. After shutdown the executor takes no new tasks, so later
        // screens on the same service work only for calls answered without it, as in
        // earlyExitsAllowWithoutScreening.
        service.screeningExecutor.shutdown();
        assertTrue(service.screeningExecutor.awaitTermination(5, TimeUnit.SECONDS));
        ShadowCallScreeningService shadow = Shadow.extract(service);
        // Reads the most recent respondToCall input, which belongs to the call just screened.
        return shadow.getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void listedCallIsRejectedRecordedAndCleaned() throws Exception {
        // Generation 3 with "clean_call_log" on; call-log read and write are granted so the clean
        // request is allowed.
        TestSupport.protection(app, true, true, 3, "clean_call_log");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);

        // The number is written with +86, spaces and hyphens. Normalizing reduces it to LISTED, so
        // it matches, while the toast and the clean extras keep the raw form.
        CallResponse response = screen(Call.Details.DIRECTION_INCOMING, "+86 138-0013-8000");

        assertTrue(response.getDisallowCall());
        assertTrue(response.getRejectCall());
        assertTrue(response.getSkipNotification());
        assertEquals(1, TestSupport.blockLogCount(app));
        // Runs the toast posted to the main looper so it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已拦截来电 +86 138-0013-8000（黑名单）", ShadowToast.getTextOfLatestToast());
        // Takes the first started-service intent not yet consumed; the clean request is expected
        // first.
        Intent clean = shadowOf(app).getNextStartedService();
        assertEquals(CallLogCleanService.class.getName(), clean.getComponent().getClassName());
        assertEquals("+86 138-0013-8000", clean.getStringExtra("number"));
        // Only a positive block time is checked, since the exact clock value is not known.
        assertTrue(clean.getLongExtra("block_time", 0) > 0);
        assertNotNull(clean.getStringExtra("decision_trace_id"));
    }

    @Test
    public void unlistedCallIsAllowed() throws Exception {
        TestSupport.protection(app, true, true, 0);
        // "10086" is not listed, so the call is allowed and nothing is logged.
        assertFalse(screen(Call.Details.DIRECTION_INCOMING, "10086").getDisallowCall());
        assertEquals(0, TestSupport.blockLogCount(app));
    }

    @Test
    public void earlyExitsAllowWithoutScreening() throws Exception {
        TestSupport.protection(app, true, true, 0);
        // These three cases allow LISTED even though it is listed: an outgoing call, privacy not
        // agreed, and protection off.
        assertFalse(screen(Call.Details.DIRECTION_OUTGOING, LISTED).getDisallowCall());
        TestSupport.protection(app, false, true, 0);
        assertFalse(screen(Call.Details.DIRECTION_INCOMING, LISTED).getDisallowCall());
        TestSupport.protection(app, true, false, 0);
        assertFalse(screen(Call.Details.DIRECTION_INCOMING, LISTED).getDisallowCall());
        assertEquals(0, TestSupport.blockLogCount(app));
    }

    @Test
    public void screenedCallThatStillRingsStartsTheFallback() throws Exception {
        // Generation 7 is checked at the end to show that the captured value reaches the fallback
        // intent.
        TestSupport.protection(app, true, true, 7);
        screen(Call.Details.DIRECTION_INCOMING, LISTED);

        // The call state is set to RINGING only after screening has rejected the call.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Advancing one second lets the supplement's 500 ms poll run, read RINGING and start
        // FallbackBlockService.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent fallback = shadowOf(app).getNextStartedService();
        assertEquals(FallbackBlockService.class.getName(), fallback.getComponent().getClassName());
        assertEquals(LISTED, fallback.getStringExtra("number"));
        assertNotNull(fallback.getStringExtra("decision_trace_id"));
        // A default of -1 tells a missing extra apart from a real generation.
        assertEquals(7, fallback.getLongExtra("protection_generation", -1));
    }
}
