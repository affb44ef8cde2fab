package com.ralvitec.trustdoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import b.c.b.g;
import b.c.b.j;
import b.c.b.l;
import b.c.b.o;
import b.c.d.a_2;

import com.ralvitec.NFC.TdNfcParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TagReadingTest extends AppTest {

    private static byte[] payload(int prefix, String rest) {
        byte[] uri = rest.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[uri.length + 1];
        payload[0] = (byte) prefix;
        System.arraycopy(uri, 0, payload, 1, uri.length);
        return payload;
    }

    private static TdNfcParser parser(Intent scan) {
        Tag tag = scan.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NdefMessage message = (NdefMessage) scan.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
        return new TdNfcParser(tag, new NdefMessage[] {message});
    }

    @Test
    public void queryRules() {
        String query = query(DOCUMENT, 0x1A2B);
        byte[] good = payload(4, "tags.example/doc#" + query);
        assertTrue(a_2.d(good));
        assertEquals(DOCUMENT + "001A2B" + query.substring(query.length() - 16), a_2.c(good));

        assertFalse("wrong query", a_2.d(payload(4, "tags.example/doc#" + query.replace("&CCC=", "&CC="))));
        assertFalse("lower-case hex", a_2.d(payload(4, "x" + query.replace(DOCUMENT, DOCUMENT.toLowerCase()))));
        assertFalse("bad MAC character", a_2.d(payload(4, "x" + query.substring(0, query.length() - 1) + "-")));
        assertFalse("query not at the end", a_2.d(payload(4, "x" + query + "&more")));
        assertFalse("no prefix code", a_2.d(payload(0x41, query)));
        assertNull(a_2.c(new byte[0]));
    }

    @Test
    public void parserReadsTagAndMessages() {
        Intent scan = documentScan(DOCUMENT, 1);
        TdNfcParser withIsoDep = parser(scan);

        assertEquals(0, withIsoDep.c());
        assertEquals("04 DD CC 00 11 22 33", withIsoDep.i());
        assertTrue(withIsoDep.d());
        j records = withIsoDep.a(0).a();
        assertEquals(l.NDEF_SIMPLE_MULTIPLE_RECORD, records.a());
        List<j> list = ((g) records).b();
        assertEquals(1, list.size());
        assertEquals(l.NDEF_SIMPLE_MSG_TYPE_URI, list.get(0).a());
        assertArrayEquals(payload(4, "tags.example/doc#" + query(DOCUMENT, 1)), ((o) list.get(0)).b());

        Tag noIsoDep = scan(DOCUMENT, "https://tags.example/doc", false).getParcelableExtra(NfcAdapter.EXTRA_TAG);
        assertFalse(new TdNfcParser(noIsoDep, new NdefMessage[0]).d());
        assertEquals(-1, new TdNfcParser(noIsoDep, new NdefMessage[0]).c());
        assertNull(new TdNfcParser(Tag.createMockTag(new byte[0], new int[0], new Bundle[0], 1), new NdefMessage[0]).i());
    }

    @Test
    public void productTagRules() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String good = "http://www.tags.example/products#AR2024" + query(PRODUCT, 1);

        assertTrue(main.validateNdefMessge(parser(scan(PRODUCT, good, true))));
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals(DualVerificationActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("AR2024", check.getStringExtra("LOTNUMBER"));
        assertEquals(PRODUCT, check.getStringExtra("UID"));
        assertEquals("000001", check.getStringExtra("COUNTER"));
        assertEquals(good.substring(good.length() - 16), check.getStringExtra("ENCMESS"));

        String[] rejects = {
                good.replace("AR2024", "AR20245"),                      // length
                good.replace("http://www.", "https://www."),            // prefix
                good.replace("products#", "product5#"),                 // host
                good.replace("AR2024", "-R2024"),                       // lot, its first character too
        };
        for (String uri : rejects) {
            assertFalse(uri, main.validateNdefMessge(parser(scan(PRODUCT, uri, true))));
        }
        assertFalse("UID differs", main.validateNdefMessge(parser(scan(DOCUMENT, good, true))));
        assertFalse("no IsoDep", main.validateNdefMessge(parser(scan(PRODUCT, good, false))));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
