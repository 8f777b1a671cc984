package br.com.welvoria.expertelectronics.expert;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, built on the application context. When the system property
 * "expert.server" is set (e.g. "http://127.0.0.1:8089"), requests meant for the vendor's server
 * go to that address instead; unset, every request goes where it was sent.
 */
public class Handler {

    static final String VENDOR_ORIGIN = "https://www.vendor.example";

    private static Handler instance;
    private final RequestQueue requestQueue;

    private Handler(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = System.getProperty("expert.server");
                if (server != null && originalUrl.startsWith(VENDOR_ORIGIN + "/")) {
                    return server + originalUrl.substring(VENDOR_ORIGIN.length());
                }
                return originalUrl;
            }
        }));
    }

    public static synchronized Handler getInstance(Context context) {
        if (instance == null) {
            instance = new Handler(context);
        }
        return instance;
    }

    public <T> void addToRequestQue(Request<T> request) {
        requestQueue.add(request);
    }
}
