/*
 * Drives the broadcast path: CHAMELEON_PRECONFIG with a CODE extra makes the receiver start
 * PreconfigService, which the test builds and runs itself. It then checks the raw modem requests,
 * the sales-code file and the MASTER_CLEAR broadcast.
 */
package com.android.Preconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The CHAMELEON_PRECONFIG broadcast and the service it starts. */
@RunWith(RobolectricTestRunner.class)
public class PreconfigServiceTest extends DeviceTestCase {

    /** Sends CHAMELEON_PRECONFIG with CODE; the service the receiver starts runs that command. */
    PreconfigService send(String code) {
        app.sendBroadcast(new Intent("android.intent.action.CHAMELEON_PRECONFIG").putExtra("CODE", code));
        // Delivers the queued broadcast; Robolectric records the service start without running it,
        // so the next lines do.
        runMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(code, started.getStringExtra("CODE"));
        // Runs onStartCommand once, with flags 0 and start id 1.
        return Robolectric.buildService(PreconfigService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void codeSetsSalesCodeThenEndModeThenFactoryReset() throws Exception {
        // The sales-code file has to exist beforehand; here CODE 310120 is expected to turn XAS
        // into SPR.
        currentCode("XAS");

        send("310120");

        assertEquals(2, modem.size());
        assertArrayEquals(new byte[] {6, 1, 0, 9, 0, 0, 'S', 'P', 'R'}, modem.get(0));
        assertEquals("SPR", mpsCode());
        assertFalse(othersMayWriteMpsCode());
        assertArrayEquals(new byte[] {18, 1, 0, 5, 4}, modem.get(1));
        // contains, because the sent CHAMELEON_PRECONFIG broadcast is also in the list.
        assertTrue(broadcastActions().contains(MASTER_CLEAR));
    }

    @Test
    public void noCodeStartsNothing() {
        app.sendBroadcast(new Intent("android.intent.action.CHAMELEON_PRECONFIG"));
        runMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void monkeyBuildStopsAfterFirstRequest() throws Exception {
        // With ro.monkey set, only the first request goes out, still carrying BST for CODE 311870.
        ShadowSystemProperties.override("ro.monkey", "true");
        currentCode("XAS");

        send("311870");

        assertEquals(1, modem.size());
        assertArrayEquals(new byte[] {6, 1, 0, 9, 0, 0, 'B', 'S', 'T'}, modem.get(0));
    }

    @Test
    public void unknownCodeOrNoMpsFileSendsNothingAndStops() throws Exception {
        currentCode("XAS");
        assertTrue(shadowOf(send("123456")).isStoppedBySelf());
        MPS_CODE.delete();
        // The second send runs with no sales-code file; the service must stop without recreating
        // it.
        assertTrue(shadowOf(send("000000")).isStoppedBySelf());

        assertTrue(modem.isEmpty());
        assertFalse(MPS_CODE.exists());
    }
}
