package b.c.b;

/**
 * A well-known URI record.
 */
public class UriRecord extends Record {

    private final byte[] payload;

    public UriRecord(byte[] payload) {
        super(RecordType.NDEF_SIMPLE_MSG_TYPE_URI);
        this.payload = payload;
    }

    /**
     * The record's raw payload: the URI prefix code byte, then the rest of the URI.
     */
    public byte[] getPayload() {
        return payload;
    }
}
