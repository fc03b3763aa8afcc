/*
 * Gives each test the app, the modem's record of raw requests and the device paths, and reaches
 * the app as a user would. A test lays out state with cscFolders and currentCode, calls dial or
 * open, runs queued work with runMainLooper, then checks modem, mpsCode and broadcastActions.
 * clearModem and removeDeviceFiles run around each test, so neither the shared request list nor
 * the created paths carry into the next one.
 */
package com.android.Preconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.internal.telephony.PhoneFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

/** The device paths the app reads, made for a test and removed after it, and the ways a user reaches the app. */
abstract class DeviceTestCase {
    /**
     * Hosts passed to dial; the tests expect the first to start Preconfig and the second
     * PreconfigCanada.
     */
    static final String PRECONFIG_HOST = "773266344";
    static final String CANADA_HOST = "22623277326634424320";
    /**
     * Absolute paths on the machine running the tests, removed after each test.
     */
    static final File CSC = new File("/system/csc");
    static final File MPS_CODE = new File("/efs/imei/mps_code.dat");
    static final String MASTER_CLEAR = "android.intent.action.MASTER_CLEAR";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all tests, since PhoneFactory keeps one static Phone; hence clearModem.
     */
    final List<byte[]> modem = PhoneFactory.getDefaultPhone().oemRilRequests;

    @Before
    public void clearModem() {
        modem.clear();
    }

    @After
    public void removeDeviceFiles() {
        String[] folders = CSC.list();
        // list gives null when CSC is absent.
        for (String folder : folders == null ? new String[0] : folders) {
            new File(CSC, folder).delete();
        }
        // Deepest first, since File.delete fails on a non-empty folder; such failures are ignored.
        for (File f : new File[] {CSC, CSC.getParentFile(), MPS_CODE, MPS_CODE.getParentFile(),
                MPS_CODE.getParentFile().getParentFile()}) {
            f.delete();
        }
    }

    static void cscFolders(String... folders) {
        // With no arguments this makes just an empty CSC.
        CSC.mkdirs();
        for (String folder : folders) {
            new File(CSC, folder).mkdir();
        }
    }

    static void currentCode(String code) throws IOException {
        MPS_CODE.getParentFile().mkdirs();
        // Overwrites any earlier code, using the platform's default charset.
        try (FileWriter out = new FileWriter(MPS_CODE)) {
            out.write(code);
        }
    }

    static String mpsCode() throws IOException {
        return new String(Files.readAllBytes(MPS_CODE.toPath()));
    }

    static boolean othersMayWriteMpsCode() throws IOException {
        return Files.getPosixFilePermissions(MPS_CODE.toPath()).contains(PosixFilePermission.OTHERS_WRITE);
    }

    /** Dials *#*#host#*#*: the dialer resolves the manifest's receiver for the secret code and calls it. */
    Intent dial(String host) throws Exception {
        Intent code = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + host));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(code, 0);
        // Exactly one manifest receiver must answer the code.
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, code);
        // Null when the receiver started no screen; otherwise that intent is taken off the queue.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The screen that dialling host opens, started from the receiver's intent. */
    <T extends Activity> T open(String host) throws Exception {
        Intent started = dial(host);
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Runs what waits on the main thread: broadcasts, and the modem's answers to the app's handler. */
    static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        // Every broadcast sent so far, in order, including ones the test itself sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        return actions;
    }
}
