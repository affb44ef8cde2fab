/*
 * Sends the scanned code to the server and compares the reply with the lot number. In onCreate it
 * joins the UID, COUNTER and ENCMESS extras into one GET request and puts it on the shared Volley
 * queue. When the reply arrives on the main thread, a body equal to the LOTNUMBER extra shows the
 * genuine text in place. Any other body starts CounterfeitActivity and finishes this screen. A
 * network failure only shows a toast, and the verifying text stays.
 */
package com.ralvitec.trustdoc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import b.c.e.VolleySingleton;

/**
 * The product check's server verdict: the server must answer the scanned code with the lot
 * number of the tag's URI.
 */
public class DualVerificationActivity extends AppCompatActivity {

    private TextView resultTextView;
    private String lotNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_verification);
        resultTextView = findViewById(R.id.resultTextView);
        resultTextView.setText("Product Verifying ...");

        Intent intent = getIntent();
        // Kept in a field because the response listener reads it after onCreate has returned.
        lotNumber = intent.getStringExtra("LOTNUMBER");
        // A missing extra is concatenated as the text "null", so the request is still sent. The
        // scheme and host are swapped for the trustdoc.server property inside VolleySingleton when
        // that property is set.
        String url = "https://server.example/checkUid.php?code=" + intent.getStringExtra("UID")
                + intent.getStringExtra("COUNTER") + intent.getStringExtra("ENCMESS");
        Log.v(DualVerificationActivity.class.getName(), "url " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(getClass().getName(), "http response:" + response);
                // This is an exact, case-sensitive match. When LOTNUMBER was absent, lotNumber is
                // null, equals is false, and the result is counterfeit.
                if (response.equals(lotNumber)) {
                    resultTextView.setText("Genuine product\nLot number: " + lotNumber);
                } else {
                    startActivity(new Intent(DualVerificationActivity.this, CounterfeitActivity.class));
                    // Finished so that closing the counterfeit screen returns to MainActivity.
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing retries the request, and the screen keeps showing its verifying text.
                Toast.makeText(DualVerificationActivity.this, "Internet connection error !", Toast.LENGTH_LONG).show();
                Log.v(getClass().getName(), "Error  -------->  " + error);
            }
        });
        // The application context is passed so the singleton, which lives as long as the app,
        // holds no reference to this activity.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }
}
