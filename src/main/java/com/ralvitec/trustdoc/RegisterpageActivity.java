/*
 * Collects a document page's title, page number, date, approver, email and version, checks that
 * none is empty, and passes them with the register id to Registerauthenticate1Activity. onCreate
 * binds the views, wires the register button and sets up NFC, then updateFields prefills the form
 * from the launching intent's extras. While the screen is in front, NFC foreground dispatch sends
 * every tag to this activity, where onNewIntent only logs it, so a scanned tag does not start
 * another app. Dispatch is turned on in onResume and off in onPause, in both cases only on devices
 * with NFC.
 */
package com.ralvitec.trustdoc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class RegisterpageActivity extends AppCompatActivity {

    private EditText approvedNameEditText;
    private LinearLayout registerLinearLayout;

    private EditText titleEditText, pageEditText, dateEditText, versionEditText, emailEditText;

    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    /**
     * Register id taken from the launching intent in updateFields and forwarded unchanged on
     * submit; it is never read from the form.
     */
    private String registerUid;


    /**
     * Checks the fields in a fixed order and stops at the first empty one with a toast naming it,
     * so only one problem is reported per tap. A field holding only spaces counts as filled, since
     * TextUtils.isEmpty tests length alone. When all six pass, each value is sent as a string
     * extra under the same keys updateFields reads.
     */
    public void checkInputFields() {

        if (TextUtils.isEmpty(titleEditText.getText().toString())) {
            Toast.makeText(this, "Invalid Title !", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(pageEditText.getText().toString())) {
            Toast.makeText(this, "Invalid Page !", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(dateEditText.getText().toString())) {
            Toast.makeText(this, "Invalid Date !", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(approvedNameEditText.getText().toString())) {
            Toast.makeText(this, "Invalid Approval person !", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(emailEditText.getText().toString())) {
            Toast.makeText(this, "Invalid Email !", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(versionEditText.getText().toString())) {
            Toast.makeText(this, "Invalid Version !", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(RegisterpageActivity.this, Registerauthenticate1Activity.class);
        intent.putExtra("RegisterUid", registerUid);
        intent.putExtra("Page", pageEditText.getText().toString());
        intent.putExtra("Title", titleEditText.getText().toString());
        intent.putExtra("Version", versionEditText.getText().toString());
        intent.putExtra("Date", dateEditText.getText().toString());
        intent.putExtra("Name", approvedNameEditText.getText().toString());
        intent.putExtra("Email", emailEditText.getText().toString());
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(RegisterpageActivity.class.getName(), "onCreate()");
        setContentView(R.layout.activity_registerpage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        titleEditText = findViewById(R.id.titleEditText);
        pageEditText = findViewById(R.id.pageEditText);
        versionEditText = findViewById(R.id.versionEditText);
        emailEditText = findViewById(R.id.emailEditText);
        dateEditText = findViewById(R.id.dateEditText);
        approvedNameEditText = findViewById(R.id.approvedNameEditText);
        registerLinearLayout = findViewById(R.id.registerLinearLayout);


        // The whole layout acts as the submit button.
        registerLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputFields();
            }
        });


        // nfcAdapter and nfcPendingIntent stay null without NFC; onPause and onResume repeat the
        // same feature check before touching them.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // SINGLE_TOP makes tag intents reach this running instance through onNewIntent instead
            // of starting a new one.
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, RegisterpageActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        // Must run after the views are bound, since it writes into them.
        updateFields();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(RegisterpageActivity.class.getName(), " onNewIntent()");
        super.onNewIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.v(RegisterpageActivity.class.getName(), "onPause()");

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Null filters and tech lists mean every tag type is dispatched here.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }


    /**
     * Reads the intent that created the activity, because onNewIntent does not replace it. Both
     * NewPage and PageIncrease extras are expected: NewPage "yes" leaves the form empty, and
     * anything else copies every field back. With PageIncrease "yes" the page must parse as an
     * integer and is raised by one, e.g. Page "3" shows 4; otherwise the text is copied as is.
     */
    public void updateFields() {
        Intent intent = getIntent();
        registerUid = intent.getStringExtra("RegisterUid");

        if (!intent.getStringExtra("NewPage").equals("yes")) {

            if (intent.getStringExtra("PageIncrease").equals("yes")) {
                int pageInt = Integer.parseInt(intent.getStringExtra("Page")) + 1;
                pageEditText.setText(String.valueOf(pageInt));
            } else {
                String pageText = intent.getStringExtra("Page");
                pageEditText.setText(pageText);
            }

            String approvedNameText = intent.getStringExtra("Name");
            approvedNameEditText.setText(approvedNameText);

            String versionText = intent.getStringExtra("Version");
            versionEditText.setText(versionText);

            String dateText = intent.getStringExtra("Date");
            dateEditText.setText(dateText);

            String titleText = intent.getStringExtra("Title");
            titleEditText.setText(titleText);

            String emailText = intent.getStringExtra("Email");
            emailEditText.setText(emailText);
        }
    }
}
