package b.c.b;

/**
 * An NDEF record, or the record list of a message, with its type.
 */
public class j {

    private final l type;

    public j(l type) {
        this.type = type;
    }

    /**
     * The record's type.
     */
    public l a() {
        return type;
    }
}
