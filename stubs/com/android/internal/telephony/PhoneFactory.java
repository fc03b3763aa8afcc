/*
 * Stand-in for the device's telephony factory: it hands out the one modem stand-in, Phone.
 */
package com.android.internal.telephony;

public class PhoneFactory {
    private static final Phone sDefaultPhone = new Phone();

    public static Phone getDefaultPhone() {
        return sDefaultPhone;
    }
}
