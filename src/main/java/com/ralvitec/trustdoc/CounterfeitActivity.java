/*
 * Shows the counterfeit result layout and waits for the close button, which finishes this screen
 * so the one beneath comes back; that is MainActivity when DualVerificationActivity finished
 * itself before starting this screen.
 */
package com.ralvitec.trustdoc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The product check's counterfeit result; its close button goes back to MainActivity.
 */
public class CounterfeitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tdcounterfeit);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts no new screen: it only pops this one off the back stack.
                finish();
            }
        });
    }
}
