/*
 * Exercises CallLogCleanService under Robolectric: each test starts the service with an intent,
 * then inspects its pending request queue and worker thread. The deletion test seeds a call-log
 * provider with two calls dated before the block. It starts the service with the blocked number
 * and block time as extras, and joins the CallLogCleanWorker thread before reading the log back.
 */
package com.cysalor.falcon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;

import com.cysalor.falcon.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogCleanServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs one start command with flags 0 and start id 1, and returns the live instance so tests
     * can read its package-visible fields.
     */
    private CallLogCleanService start(Intent intent) {
        return Robolectric.buildService(CallLogCleanService.class, intent)
                .create().startCommand(0, 1).get();
    }

    /**
     * Sets only number and date, and goes through the app's content resolver, so the row lands in
     * whichever provider serves the call-log authority.
     */
    private void addCall(String number, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void cleanDeletesOnlyTheBlockedCallsEntry() throws Exception {
        // Without this provider, inserts and queries on CallLog.Calls.CONTENT_URI would have
        // nothing to reach.
        Robolectric.setupContentProvider(TestSupport.CallLogProvider.class, CallLog.AUTHORITY);
        long blockTime = System.currentTimeMillis();
        // Both calls are dated one second before the block, so only the number tells them apart:
        // 13800138000 must go and 10086 must stay.
        addCall("13800138000", blockTime - 1000);
        addCall("10086", blockTime - 1000);

        CallLogCleanService service = start(new Intent(app, CallLogCleanService.class)
                .putExtra("number", "13800138000").putExtra("block_time", blockTime));
        // Deletion runs on a background thread, so joining it keeps the query from racing the
        // delete.
        TestSupport.joinThreads("CallLogCleanWorker");

        try (Cursor cursor = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("10086", cursor.getString(0));
            assertFalse(cursor.moveToNext());
        }
        // The handled request must have left the queue.
        assertTrue(service.pendingRequests.isEmpty());
    }

    @Test
    public void intentWithoutNumberQueuesNothing() {
        // With no number extra, the service is expected to queue nothing and never create a worker
        // thread.
        CallLogCleanService service = start(new Intent(app, CallLogCleanService.class));
        assertTrue(service.pendingRequests.isEmpty());
        assertNull(service.workerThread);
    }
}
