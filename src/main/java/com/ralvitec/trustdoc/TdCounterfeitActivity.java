/*
 * Shows a counterfeit-result screen that the user can leave only through its close button, since
 * back is ignored. The "From" extra, which must be present, names the screen that opened it and
 * decides where close goes. When the screen is opened from either register authenticate screen,
 * the page details are kept so the register form can be refilled with them. NFC foreground
 * dispatch is set up as on the other screens and catches tags while this one is in front.
 */
package com.ralvitec.trustdoc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class TdCounterfeitActivity extends AppCompatActivity {

    private String fromWhichActivity, registerUid, page, version, name, date, email, title;
    private Button closeButton;

    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;


    /**
     * Left empty so back does nothing.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tdcounterfeit);

        Intent intent = getIntent();
        fromWhichActivity = intent.getStringExtra("From");

        // For other callers these fields stay null; they are sent back only on the register path.
        if (fromWhichActivity.equals("Registerauthenticate1Activity") || fromWhichActivity.equals("Registerauthenticate2Activity")) {
            registerUid = intent.getStringExtra("RegisterUid");
            page = intent.getStringExtra("Page");
            version = intent.getStringExtra("Version");
            name = intent.getStringExtra("Name");
            date = intent.getStringExtra("Date");
            email = intent.getStringExtra("Email");
            title = intent.getStringExtra("Title");
        }

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;
                // Certify and login flows return to TdloginActivity. Every other caller, including
                // the register screens, goes to the register form.
                if (fromWhichActivity.equals("CertifyAuthenticate1Activity") || fromWhichActivity.equals("CertifyAuthenticate2Activity") || fromWhichActivity.equals("LoginauthenticateActivity")) {
                    intent = new Intent(TdCounterfeitActivity.this, TdloginActivity.class);
                } else {
                    intent = new Intent(TdCounterfeitActivity.this, RegisterpageActivity.class);
                    // NewPage and PageIncrease set to "no" make RegisterpageActivity refill the
                    // form with these exact values, with the page number unchanged.
                    intent.putExtra("NewPage", "no");
                    intent.putExtra("PageIncrease", "no");
                    intent.putExtra("RegisterUid", registerUid);
                    intent.putExtra("Page", page);
                    intent.putExtra("Title", title);
                    intent.putExtra("Version", version);
                    intent.putExtra("Date", date);
                    intent.putExtra("Name", name);
                    intent.putExtra("Email", email);
                }

                // CLEAR_TOP removes the activities stacked above the target if it is already in
                // the task, so the rejected flow is not left behind it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, TdCounterfeitActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TdCounterfeitActivity.class.getName(), " onNewIntent()");
        super.onNewIntent(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TdCounterfeitActivity.class.getName(), "onPause()");

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }
}
