package b.c.b;

import java.util.List;

/**
 * The records of one NDEF message.
 */
public class g extends j {

    private final List<j> records;

    public g(List<j> records) {
        super(l.NDEF_SIMPLE_MULTIPLE_RECORD);
        this.records = records;
    }

    /**
     * The message's records, in order.
     */
    public List<j> b() {
        return records;
    }
}
