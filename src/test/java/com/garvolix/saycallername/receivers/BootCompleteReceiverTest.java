/*
 * Sends BOOT_COMPLETED to the app. With autostart left on, the call and SMS detection services
 * must both start, in that order; with autostart off, none may start.
 */
package com.garvolix.saycallername.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.services.IncomingCallDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionService;

import org.junit.Test;

public class BootCompleteReceiverTest extends HostTestBase {

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void bootStartsBothAnnouncersWhenAutostartIsOn() {
        boot();
        // getNextStartedService takes entries in start order, so the call service must have been
        // started before the SMS service.
        assertEquals(IncomingCallDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(IncomingSMSDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsNoneWhenAutostartIsOff() {
        setPref("GENERAL_AUTOSTART", false);
        boot();
        // One null proves that no service was started at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
