package b.c.b;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An NDEF message as the scan screens read it: its URI records become {@link o}, every other
 * record a {@link j} of type NDEF_SIMPLE_MSG_TYPE_EMPTY.
 */
public class k {

    private final g records;

    public k(NdefMessage message) {
        List<j> list = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                list.add(new o(record.getPayload()));
            } else {
                list.add(new j(l.NDEF_SIMPLE_MSG_TYPE_EMPTY));
            }
        }
        records = new g(list);
    }

    /**
     * The message's record list.
     */
    public j a() {
        return records;
    }

    /**
     * The name of a type, e.g. "NDEF_SIMPLE_MSG_TYPE_URI".
     */
    public static String a(l type) {
        return type.name();
    }
}
