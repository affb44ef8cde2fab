package b.c.b;

import java.util.List;

/**
 * The records of one NDEF message.
 */
public class RecordList extends Record {

    private final List<Record> records;

    public RecordList(List<Record> records) {
        super(RecordType.NDEF_SIMPLE_MULTIPLE_RECORD);
        this.records = records;
    }

    /**
     * The message's records, in order.
     */
    public List<Record> getRecords() {
        return records;
    }
}
