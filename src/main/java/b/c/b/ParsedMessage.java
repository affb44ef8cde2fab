package b.c.b;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An NDEF message as the scan screens read it: its URI records become {@link UriRecord}, every
 * other record a {@link Record} of type NDEF_SIMPLE_MSG_TYPE_EMPTY.
 */
public class ParsedMessage {

    private final RecordList records;

    public ParsedMessage(NdefMessage message) {
        List<Record> list = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                list.add(new UriRecord(record.getPayload()));
            } else {
                list.add(new Record(RecordType.NDEF_SIMPLE_MSG_TYPE_EMPTY));
            }
        }
        records = new RecordList(list);
    }

    /**
     * The message's record list.
     */
    public Record getRecord() {
        return records;
    }

    /**
     * The name of a type, e.g. "NDEF_SIMPLE_MSG_TYPE_URI".
     */
    public static String getTypeName(RecordType type) {
        return type.name();
    }
}
