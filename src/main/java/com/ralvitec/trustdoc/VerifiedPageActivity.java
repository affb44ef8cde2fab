package com.ralvitec.trustdoc;

import android.os.Bundle;
import android.support.v7.app.e;

/**
 * onCreate only calls super, and no layout is set.
 */
public class VerifiedPageActivity extends e {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
