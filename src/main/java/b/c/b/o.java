package b.c.b;

/**
 * A well-known URI record.
 */
public class o extends j {

    private final byte[] payload;

    public o(byte[] payload) {
        super(l.NDEF_SIMPLE_MSG_TYPE_URI);
        this.payload = payload;
    }

    /**
     * The record's raw payload: the URI prefix code byte, then the rest of the URI.
     */
    public byte[] b() {
        return payload;
    }
}
