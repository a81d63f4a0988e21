/*
 * Robolectric tests of the SMS receivers. SmsSentReceiver turns an ordered broadcast's result code
 * into the status of the message row given as the intent data. An incoming SMS has its PDUs read
 * only when privacy is agreed and "sms_gentle_enabled" is on.
 */
package com.cysalor.falcon.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.cysalor.falcon.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.UpdateStatement;

import java.io.Serializable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<UpdateStatement> sendResult(Uri row, int resultCode) {
        // The result code goes in as the ordered broadcast's initial result, which the receiver
        // reads as its result code.
        app.sendOrderedBroadcast(new Intent(app, SmsSentReceiver.class).setData(row),
                null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow keeps every update made so far, so each call returns earlier updates as well.
        // That is why the second check reads index 1 and the third expects a size of 2.
        return shadowOf(app.getContentResolver()).getUpdateStatements();
    }

    @Test
    public void sentResultSetsTheRowStatus() {
        Uri row = Uri.parse("content://sms/7");
        List<UpdateStatement> updates = sendResult(row, Activity.RESULT_OK);
        assertEquals(1, updates.size());
        assertEquals(row, updates.get(0).getUri());
        assertEquals(Telephony.Sms.STATUS_COMPLETE,
                (int) updates.get(0).getContentValues().getAsInteger(Telephony.Sms.STATUS));

        // A generic send failure must turn into STATUS_FAILED, the second update overall.
        updates = sendResult(row, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(Telephony.Sms.STATUS_FAILED,
                (int) updates.get(1).getContentValues().getAsInteger(Telephony.Sms.STATUS));

        // Intent data of null must produce no update, so the total stays at 2.
        assertEquals(2, sendResult(null, Activity.RESULT_OK).size());
    }

    /** Tells whether the receiver read the messages' PDUs. */
    static class SmsIntent extends Intent {
        boolean pdusRead;

        SmsIntent() {
            super(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            // An empty PDU array: the key exists, so a receiver that passes its gates still reads
            // it.
            putExtra("pdus", new Object[0]);
        }

        @Override
        public Serializable getSerializableExtra(String name) {
            // Records any lookup of "pdus"; the |= keeps the flag true once it has been read.
            pdusRead |= "pdus".equals(name);
            return super.getSerializableExtra(name);
        }
    }

    private boolean deliverSms() {
        SmsIntent intent = new SmsIntent();
        // Android sends it as the system, which holds BROADCAST_SMS.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendBroadcast(intent);
        // Idling runs the receiver queued on the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return intent.pdusRead;
    }

    @Test
    public void receivedSmsIsReadOnlyBehindItsGates() {
        // Privacy not agreed but the switch on: the PDUs must not be read.
        TestSupport.protection(app, false, true, 0, "sms_gentle_enabled");
        assertFalse(deliverSms());

        // Privacy agreed but the switch off: still not read.
        TestSupport.protection(app, true, true, 0);
        assertFalse(deliverSms());

        // Both gates pass, so the PDUs are read.
        TestSupport.protection(app, true, true, 0, "sms_gentle_enabled");
        assertTrue(deliverSms());
    }
}
