/*
 * Runs only the base onCreate and sets no layout, so it shows no content of its own.
 */
package com.ralvitec.trustdoc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class VerifiedPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
