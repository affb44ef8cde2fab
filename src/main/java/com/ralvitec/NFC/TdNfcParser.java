package com.ralvitec.NFC;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import b.c.b.ParsedMessage;

import java.util.Arrays;

/**
 * A scanned tag and the NDEF messages it gave.
 */
public class TdNfcParser {

    private final Tag tag;
    private final NdefMessage[] messages;

    public TdNfcParser(Tag tag, NdefMessage[] messages) {
        this.tag = tag;
        this.messages = messages;
    }

    /**
     * The index of the message to read: the first one the tag gave, -1 when there is none.
     */
    public int getMessageIndex() {
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The message at index.
     */
    public ParsedMessage getMessage(int index) {
        return new ParsedMessage(messages[index]);
    }

    /**
     * The tag's UID as upper-case hex bytes joined by single spaces, e.g. "04 A1 B2", null when
     * the tag gives none.
     */
    public String getUid() {
        byte[] id = tag.getId();
        if (id == null || id.length == 0) {
            return null;
        }
        StringBuilder uid = new StringBuilder();
        for (byte b : id) {
            if (uid.length() > 0) {
                uid.append(' ');
            }
            uid.append(String.format("%02X", b));
        }
        return uid.toString();
    }

    /**
     * Whether the tag can do the authentication that the product check asks for: it offers IsoDep.
     */
    public boolean isAuthenticationEnabled() {
        return Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName());
    }
}
