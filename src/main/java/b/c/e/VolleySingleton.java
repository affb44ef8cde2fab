package b.c.e;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue. When the system property trustdoc.server is set (e.g.
 * http://127.0.0.1:8099), it replaces each request's scheme and host; unset, URLs go out as
 * written.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue queue;

    private VolleySingleton(Context context) {
        queue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                String server = System.getProperty("trustdoc.server");
                return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
            }
        }));
    }

    /**
     * The single instance.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Adds request to the queue.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        queue.add(request);
    }
}
