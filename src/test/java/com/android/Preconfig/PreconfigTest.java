/*
 * Reaches Preconfig and PreconfigCanada through their secret codes and checks which folders they
 * list and check, when they close at once, and what install, cancel and the menu key send. Install
 * writes the sales-code file and sends the first raw request on the click itself. The second
 * request and MASTER_CLEAR follow only once runMainLooper runs the modem's queued answer. Tests
 * set ro.csc.sales_code, the CSC folders and the current code before opening a screen.
 */
package com.android.Preconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** The secret codes and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class PreconfigTest extends DeviceTestCase {

    static void assertList(ListView list, String checked, String... items) {
        // Compares as sets, so order is free and duplicates collapse; the checked item is matched
        // separately through getCheckedItemPosition.
        HashSet<Object> shown = new HashSet<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        assertEquals(new HashSet<Object>(Arrays.asList(items)), shown);
        assertEquals(checked, list.getAdapter().getItem(list.getCheckedItemPosition()));
    }

    @Test
    public void secretCodesOpenTheirScreens() throws Exception {
        assertEquals(Preconfig.class.getName(), dial(PRECONFIG_HOST).getComponent().getClassName());
        ShadowSystemProperties.override("ro.csc.sales_code", "RWC");
        // The Canada code opens its screen only under the RWC sales code; under XAS dial returns
        // null.
        assertEquals(PreconfigCanada.class.getName(), dial(CANADA_HOST).getComponent().getClassName());
        ShadowSystemProperties.override("ro.csc.sales_code", "XAS");
        assertNull(dial(CANADA_HOST));
    }

    @Test
    public void screenListsThreeLetterFoldersWithCurrentCodeChecked() throws Exception {
        cscFolders("XAS", "SPR", "common");
        // BST is a plain file and common is not three letters, so only XAS and SPR are expected.
        new File(CSC, "BST").createNewFile();
        currentCode("SPR");

        Preconfig screen = open(PRECONFIG_HOST);

        assertList(screen.getListView(), "SPR", "XAS", "SPR");
        // The input field starts with the current code.
        assertEquals("SPR", screen.mInputCode.getText().toString());
    }

    @Test
    public void noCscFoldersToastsAndCloses() throws Exception {
        // With no CSC at all the screen closes too; the toast text is checked only for an empty
        // CSC.
        assertTrue(open(PRECONFIG_HOST).isFinishing());
        cscFolders();
        Preconfig screen = open(PRECONFIG_HOST);

        assertEquals("PreconfigUI does not support SingleCSC.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void installSendsChosenCodeThenEndModeThenFactoryReset() throws Exception {
        cscFolders("XAS", "SPR");
        currentCode("SPR");
        Preconfig screen = open(PRECONFIG_HOST);
        // Clicks the position of XAS in list_fold.
        shadowOf(screen.getListView()).performItemClick(Arrays.asList(screen.list_fold).indexOf("XAS"));

        screen.findViewById(R.id.install_button).performClick();

        // Straight after the click: one request with XAS, the file rewritten without others-write,
        // and no reset yet.
        assertEquals(1, modem.size());
        assertArrayEquals(new byte[] {6, 1, 0, 9, 0, 0, 'X', 'A', 'S'}, modem.get(0));
        assertEquals("XAS", mpsCode());
        assertFalse(othersMayWriteMpsCode());
        assertFalse(broadcastActions().contains(MASTER_CLEAR));
        // After the queued answer runs, the second request and MASTER_CLEAR appear.
        runMainLooper();
        assertEquals(2, modem.size());
        assertArrayEquals(new byte[] {12, 1, 0, 5, 2}, modem.get(1));
        assertTrue(broadcastActions().contains(MASTER_CLEAR));
    }

    /** ro.monkey is read as Preconfig loads: a sandbox of its own loads it anew. */
    @Test
    @Config(instrumentedPackages = "com.android.Preconfig")
    public void monkeyBuildStopsAfterFirstRequest() throws Exception {
        ShadowSystemProperties.override("ro.monkey", "true");
        cscFolders("XAS");
        currentCode("XAS");
        Preconfig screen = open(PRECONFIG_HOST);

        screen.findViewById(R.id.install_button).performClick();
        runMainLooper();

        // Even after the looper runs, ro.monkey leaves it at the first request and no
        // MASTER_CLEAR.
        assertEquals(1, modem.size());
        assertFalse(broadcastActions().contains(MASTER_CLEAR));
    }

    @Test
    public void installWithNothingChosenSendsNothing() throws Exception {
        cscFolders("XAS");
        // No sales-code file and no click leave nothing chosen.
        Preconfig screen = open(PRECONFIG_HOST);

        screen.findViewById(R.id.install_button).performClick();

        assertEquals("Must be THREE chars.", ShadowToast.getTextOfLatestToast());
        assertTrue(modem.isEmpty());
        assertFalse(MPS_CODE.exists());
    }

    @Test
    public void cancelAndMenuKey() throws Exception {
        cscFolders("XAS");
        Preconfig screen = open(PRECONFIG_HOST);

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // get(0) works because nothing else was broadcast earlier in this test.
        assertEquals("android.intent.action.CSC_COMPARE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("PRECONFIG", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("MODE"));
        // The menu key leaves the screen open; only cancel closes it.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void canadaListKeepsCurrentOperatorGroupAndInstalls() throws Exception {
        ShadowSystemProperties.override("ro.csc.sales_code", "RWC");
        // TLS and XAS are left out of the list below, while RCS, RWC and FMC stay, with RWC
        // checked.
        cscFolders("RCS", "RWC", "FMC", "TLS", "XAS");
        currentCode("RWC");
        PreconfigCanada screen = open(CANADA_HOST);

        assertList(screen.getListView(), "RWC", "RCS", "RWC", "FMC");
        screen.findViewById(R.id.install_button).performClick();
        runMainLooper();
        assertArrayEquals(new byte[] {6, 1, 0, 9, 0, 0, 'R', 'W', 'C'}, modem.get(0));
        // Same second request as Preconfig's install.
        assertArrayEquals(new byte[] {12, 1, 0, 5, 2}, modem.get(1));
        assertTrue(broadcastActions().contains(MASTER_CLEAR));
    }

    @Test
    public void canadaClosesWithoutCanadaCodeOrFolderOfItsGroup() throws Exception {
        ShadowSystemProperties.override("ro.csc.sales_code", "RWC");
        // First case: an RWC folder but current code XAS; second: current code RWC with its folder
        // removed. Both close.
        cscFolders("RWC", "XAS");
        currentCode("XAS");
        assertTrue(((PreconfigCanada) open(CANADA_HOST)).isFinishing());

        new File(CSC, "RWC").delete();
        currentCode("RWC");
        assertTrue(((PreconfigCanada) open(CANADA_HOST)).isFinishing());
    }
}
