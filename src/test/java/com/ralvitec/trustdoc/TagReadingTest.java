/*
 * Checks tag reading at three levels. TagQuery works on a raw URI record payload, TdNfcParser on
 * the tag and NDEF messages a scan intent carries, and MainActivity.validateNdefMessge on a parsed
 * product tag. All of them share one URI layout: a prefix byte, then host and path, then a query
 * ending in a 16-character MAC.
 */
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

import b.c.b.Record;
import b.c.b.RecordList;
import b.c.b.RecordType;
import b.c.b.UriRecord;
import b.c.d.TagQuery;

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

    /**
     * Only the scan's first NDEF message is handed to the parser.
     */
    private static TdNfcParser parser(Intent scan) {
        Tag tag = scan.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NdefMessage message = (NdefMessage) scan.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
        return new TdNfcParser(tag, new NdefMessage[] {message});
    }

    @Test
    public void queryRules() {
        String query = query(DOCUMENT, 0x1A2B);
        byte[] good = payload(4, "tags.example/doc#" + query);
        assertTrue(TagQuery.isValid(good));
        // The code joins the tag's UID, the counter as six upper-case hex digits (0x1A2B gives
        // 001A2B) and the query's last 16 characters, the MAC.
        assertEquals(DOCUMENT + "001A2B" + query.substring(query.length() - 16), TagQuery.getCode(good));

        // Each case below breaks one rule and must be refused: the parameter name, hex case, MAC
        // characters, the query's place at the end, and the prefix byte, where 0x41 is the letter
        // A rather than a URI code.
        assertFalse("wrong query", TagQuery.isValid(payload(4, "tags.example/doc#" + query.replace("&CCC=", "&CC="))));
        assertFalse("lower-case hex", TagQuery.isValid(payload(4, "x" + query.replace(DOCUMENT, DOCUMENT.toLowerCase()))));
        assertFalse("bad MAC character", TagQuery.isValid(payload(4, "x" + query.substring(0, query.length() - 1) + "-")));
        assertFalse("query not at the end", TagQuery.isValid(payload(4, "x" + query + "&more")));
        assertFalse("no prefix code", TagQuery.isValid(payload(0x41, query)));
        // An empty payload yields null rather than throwing.
        assertNull(TagQuery.getCode(new byte[0]));
    }

    @Test
    public void parserReadsTagAndMessages() {
        Intent scan = documentScan(DOCUMENT, 1);
        TdNfcParser withIsoDep = parser(scan);

        assertEquals(0, withIsoDep.getMessageIndex());
        assertEquals("04 DD CC 00 11 22 33", withIsoDep.getUid());
        assertTrue(withIsoDep.isAuthenticationEnabled());
        Record records = withIsoDep.getMessage(0).getRecord();
        assertEquals(RecordType.NDEF_SIMPLE_MULTIPLE_RECORD, records.getType());
        List<Record> list = ((RecordList) records).getRecords();
        assertEquals(1, list.size());
        assertEquals(RecordType.NDEF_SIMPLE_MSG_TYPE_URI, list.get(0).getType());
        assertArrayEquals(payload(4, "tags.example/doc#" + query(DOCUMENT, 1)), ((UriRecord) list.get(0)).getPayload());

        // With the false flag the tag lacks IsoDep, so authentication reads as off, and with no
        // messages the index is -1.
        Tag noIsoDep = scan(DOCUMENT, "https://tags.example/doc", false).getParcelableExtra(NfcAdapter.EXTRA_TAG);
        assertFalse(new TdNfcParser(noIsoDep, new NdefMessage[0]).isAuthenticationEnabled());
        assertEquals(-1, new TdNfcParser(noIsoDep, new NdefMessage[0]).getMessageIndex());
        assertNull(new TdNfcParser(Tag.createMockTag(new byte[0], new int[0], new Bundle[0], 1), new NdefMessage[0]).getUid());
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
        // COUNTER keeps the six-digit hex form, so counter 1 arrives as 000001.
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
        // The accepted tag's start was already taken off the queue above, so any start seen here
        // would come from a rejected tag.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
