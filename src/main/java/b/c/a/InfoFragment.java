package b.c.a;

import com.ralvitec.trustdoc.R;

/**
 * MainActivity's second tab page: a short line of text.
 */
public class InfoFragment extends ScanFragment {

    public InfoFragment() {
        layout = R.layout.fragment_info;
    }

    /**
     * A new page with the two strings in its arguments.
     */
    public static InfoFragment newInstance(String param1, String param2) {
        return withArguments(new InfoFragment(), param1, param2);
    }
}
