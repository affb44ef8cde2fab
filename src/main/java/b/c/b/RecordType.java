package b.c.b;

/**
 * The kinds of NDEF content that the scan screens tell apart.
 */
public enum RecordType {
    /** A record that holds nothing the app reads. */
    NDEF_SIMPLE_MSG_TYPE_EMPTY,
    /** The record list of a message. */
    NDEF_SIMPLE_MULTIPLE_RECORD,
    /** A well-known URI record. */
    NDEF_SIMPLE_MSG_TYPE_URI
}
