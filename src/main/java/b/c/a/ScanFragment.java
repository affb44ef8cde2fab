package b.c.a;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralvitec.trustdoc.R;

/**
 * MainActivity's first tab page: asks the user to tap a product tag.
 */
public class ScanFragment extends Fragment {

    int layout = R.layout.fragment_scan;
    private ProgressBar progressBar;

    /**
     * A new page with the two strings in its arguments.
     */
    public static ScanFragment newInstance(String param1, String param2) {
        return withArguments(new ScanFragment(), param1, param2);
    }

    static <T extends Fragment> T withArguments(T page, String param1, String param2) {
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    /**
     * Shows the page's progress indicator while scan is true, hides it otherwise.
     */
    public void showProgress(boolean scan) {
        progressBar.setVisibility(scan ? View.VISIBLE : View.INVISIBLE);
    }
}
