package b.c.a;

import com.ralvitec.trustdoc.R;

/**
 * MainActivity's second tab page: a short line of text.
 */
public class b_2 extends a_2 {

    public b_2() {
        layout = R.layout.fragment_info;
    }

    /**
     * A new page with the two strings in its arguments.
     */
    public static b_2 a(String param1, String param2) {
        return withArguments(new b_2(), param1, param2);
    }
}
