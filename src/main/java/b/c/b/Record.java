package b.c.b;

/**
 * An NDEF record, or the record list of a message, with its type.
 */
public class Record {

    private final RecordType type;

    public Record(RecordType type) {
        this.type = type;
    }

    /**
     * The record's type.
     */
    public RecordType getType() {
        return type;
    }
}
