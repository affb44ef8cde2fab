/*
 * Home screen after login: it greets the admin by name and offers logout, an email enquiry and
 * page registration. onCreate reads AdminName and RegisterUid from the launching intent and wires
 * the three controls, and registerUid is handed to the page form when registration starts. While
 * this screen is in front, foreground dispatch routes scanned tags here, where onNewIntent only
 * logs them.
 */
package com.ralvitec.trustdoc;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RegisteredActivity extends AppCompatActivity {

    private Button logoutButton, purchasepaperButton;
    private LinearLayout registerButton;
    /**
     * Either may be null when the screen is opened without these extras, as the success dialog's
     * Home button does; a null name leaves the greeting unset.
     */
    private String adminName, registerUid;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private TextView adminNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered);
        logoutButton = (Button) findViewById(R.id.logoutButton);
        purchasepaperButton = (Button) findViewById(R.id.purchasePaperButton);
        registerButton = (LinearLayout) findViewById(R.id.registerLinearLayout);
        adminNameTextView = (TextView) findViewById(R.id.adminNameTextView);

        Intent intent = getIntent();
        adminName = intent.getStringExtra("AdminName");
        registerUid = intent.getStringExtra("RegisterUid");

        if(adminName != null){
            adminNameTextView.setText("Hello " + adminName);
        }

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // CLEAR_TOP drops the screens above an existing login screen in this task.
                Intent intent = new Intent(RegisteredActivity.this, TdloginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        purchasepaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String[] to = { "enquiry@company.example" };
                Intent email = new Intent(Intent.ACTION_SEND);

                // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
                email.putExtra(Intent.EXTRA_EMAIL, to);
                email.putExtra(Intent.EXTRA_SUBJECT, "Enquiry about TrustDoc");

                // limit the chooser to email clients
                email.setType("message/rfc822");
                try {
                    startActivity(Intent.createChooser(email, "Send email.."));
                } catch (ActivityNotFoundException NoMail) {}
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(RegisteredActivity.this, RegisterpageActivity.class);
                intent.putExtra("RegisterUid",registerUid);
                // The scan screens send "no" here when returning to the form, so this is the only
                // path shown that sends "yes".
                intent.putExtra("NewPage","yes");  // first page
                startActivity(intent);
            }
        });

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, RegisteredActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(RegisteredActivity.class.getName(), " onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in front.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(RegisteredActivity.class.getName(), "onPause()");

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

}
