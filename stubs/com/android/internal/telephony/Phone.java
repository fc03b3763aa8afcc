/*
 * Stand-in for the device's modem, which this machine lacks: it keeps each raw OEM RIL request
 * that reaches it, in order, and answers as the modem does, by sending the response Message to
 * its target. The build puts it into the copy of android-all that Robolectric loads.
 */
package com.android.internal.telephony;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class Phone {
    /** The raw requests that reached the modem, oldest first. */
    public final List<byte[]> oemRilRequests = new ArrayList<byte[]>();

    public void invokeOemRilRequestRaw(byte[] data, Message response) {
        oemRilRequests.add(data);
        response.sendToTarget();
    }
}
