package com.ralvitec.trustdoc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import verify.VerificationServer;

/**
 * What the tests share: an NFC device, the stand-in server on a free port, scanned tags, and
 * waiting for the server's replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String ADMIN = "04A1B2C3D4E5F6";
    static final String PRODUCT = "04C0FFEE123456";
    static final String DOCUMENT = "04DDCC00112233";

    VerificationServer server;

    @Before
    public void startServer() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        server = new VerificationServer(0);
        System.setProperty("trustdoc.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("trustdoc.server");
    }

    /** The code that a tag with uid gives at counter: UID, counter and a good MAC. */
    String code(String uid, int counter) {
        String uidCounter = uid + String.format("%06X", counter);
        return uidCounter + server.mac(uidCounter);
    }

    /** The query of a tag with uid at counter. */
    String query(String uid, int counter) {
        String code = code(uid, counter);
        return "?=" + uid + "&CCC=" + code.substring(14, 20) + "&MMMM=" + code.substring(20);
    }

    /** A document tag's scan: its URI carries uid and the tag itself reports it too. */
    Intent documentScan(String uid, int counter) {
        return scan(uid, "https://tags.example/doc#" + query(uid, counter), true);
    }

    /** A product tag's scan: the 78-byte URI of PRODUCT with lot number AR2024, from a tag with id tagUid. */
    Intent productScan(String tagUid, int counter) {
        return scan(tagUid, "http://www.tags.example/products#AR2024" + query(PRODUCT, counter), true);
    }

    /** The intent of the NFC dispatch for a tag with id tagUid holding one URI record. */
    static Intent scan(String tagUid, String uri, boolean isoDep) {
        byte[] id = new byte[tagUid.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(tagUid.substring(2 * i, 2 * i + 2), 16);
        }
        int[] techs = isoDep ? new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF}
                : new int[] {TagTechnology.NFC_A, TagTechnology.NDEF};
        Tag tag = Tag.createMockTag(id, techs, new Bundle[techs.length], 1);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createUri(uri))});
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the screen that activity started last, with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> follow(Activity activity, Class<T> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        if (!next.getComponent().getClassName().equals(type.getName())) {
            fail("started " + next.getComponent().getClassName());
        }
        return open(type, next);
    }

    /** Runs the main looper at least once and until condition holds, as replies arrive there. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (!condition.getAsBoolean());
    }

    /** Waits for activity to start another screen. */
    static void awaitStart(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }
}
