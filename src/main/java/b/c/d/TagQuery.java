package b.c.d;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the query at the end of a tag's URI: ?=&lt;UID&gt;&amp;CCC=&lt;counter&gt;&amp;MMMM=&lt;MAC&gt;.
 */
public class TagQuery {

    private static final Pattern QUERY =
            Pattern.compile("\\?=([0-9A-F]{14})&CCC=([0-9A-F]{6})&MMMM=([0-9A-Z]{16})\\z");

    /**
     * Whether payload is a URI record payload (a prefix code 0x00 to 0x23, then the URI) whose
     * URI ends in the query.
     */
    public static boolean isValid(byte[] payload) {
        return getCode(payload) != null;
    }

    /**
     * The code sent to the server: UID, counter and MAC joined, 36 characters; null
     * when isValid is false.
     */
    public static String getCode(byte[] payload) {
        if (payload == null || payload.length == 0 || payload[0] < 0 || payload[0] > 0x23) {
            return null;
        }
        Matcher query = QUERY.matcher(new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8));
        return query.find() ? query.group(1) + query.group(2) + query.group(3) : null;
    }
}
