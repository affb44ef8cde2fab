package com.ralvitec.trustdoc;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import b.c.b.ParsedMessage;
import b.c.b.Record;
import b.c.b.RecordList;
import b.c.b.RecordType;
import b.c.b.UriRecord;
import b.c.d.TagQuery;
import b.c.e.VolleySingleton;

import com.ralvitec.NFC.TdNfcParser;

import java.util.Date;
import java.util.List;

//
// step2 authentication
//
public class CertifyAuthenticate2Activity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private ProgressBar progressBar;

    private long scanTime = 0;
    private String tagUid;
    private String data;
    private String firstUid;
    private String firstCounter;

    /**
     * Step 2: sends the new scan's payload code followed by the full step-1 CS data (uid +
     * counter), so the server sees both scans in one request.
     */
    private void cloudFunction424Certify1( String counter ) {
        // Example: code "000124" and data "04a1b2c3d4e5f6000123" give
        // code=00012404a1b2c3d4e5f6000123.
        String url = "https://verify.example/TrustDoc2.php?code=" + counter + data;
        Log.v(getClass().getName(), "url " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.INVISIBLE);
                Log.v(getClass().getName(), "http response:" + response);
                // if Invalid
                if( response.equals("Invalid") ) {
                    // display Please note, Counterfeit product!! activity
                    displayCounterfeit();
                } else {
                    // Verified.
                    Intent intent = new Intent( CertifyAuthenticate2Activity.this, VerifiedActivity.class);
                    intent.putExtra("Data", response );
                    startActivity(intent);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressBar.setVisibility(View.INVISIBLE);
                // A network failure leaves the user here to scan again, rather than declaring the
                // tag counterfeit.
                Toast.makeText(CertifyAuthenticate2Activity.this, "Internet connection error !", Toast.LENGTH_LONG).show();
                Log.v(getClass().getName(), "Error  -------->  " + error);
            }
        });

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Unlike step 1, this does not hide the progress bar.
     */
    public void displayDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dispatch handling as step 1. A tag with no NDEF messages goes straight to the
     * counterfeit screen.
     */
    private void internalNewIntent(Intent intent) {

        Log.v(getClass().getName(), " internalNewIntent()");
        String action = intent.getAction();

        if ( android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            // incoming tag is recognized
            Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (detectedTag != null && rawMsgs !=null ) {
                //
                // prevent scan too quickly (to avoid duplicate intent )
                // therefore minimum interval between tag (same or different) scan if 3 seconds
                //
                long current_second_now = (new Date()).getTime()/1000;

                // scan only if more than 3 seconds
                if( current_second_now > scanTime + 3) {
                    progressBar.setVisibility(View.VISIBLE);

                    // convert rawMsg to NdefMessage[] messages - reqd to make TdNfcParser
                    NdefMessage[] ndefMessages = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++) {
                        // Android supplies EXTRA_NDEF_MESSAGES elements as NdefMessage, so this
                        // cast holds for intents from the NFC dispatch.
                        ndefMessages[i] = (NdefMessage) rawMsgs[i];
                    }

                    //Parse and retrieve data within the message
                    TdNfcParser tdNfcParser= new TdNfcParser(detectedTag, ndefMessages);

                    //derive and verify UID
                    if (!validateNdefMessge(tdNfcParser)) { //validate  Nfc Parser
                        // display Please note, Counterfeit product!! activity
                        displayCounterfeit();
                    }
                }
                // update scan time
                scanTime = current_second_now;
            }
            // detectedTag or rawMsgs is null
            else {
                // display Please note, Counterfeit product!! activity
                displayCounterfeit();
            }

        }  // if Action is an NFC discovery

    }  // End of internalNewIntent();


    public void displayCounterfeit() {
        Log.v(getClass().getName(), "displayCounterfeit()");
        progressBar.setVisibility(View.INVISIBLE);
        // display Please note, Counterfeit product!! activity
        Intent intent = new Intent( CertifyAuthenticate2Activity.this, TdCounterfeitActivity.class);
        intent.putExtra("From", "CertifyAuthenticate2Activity" );
        startActivity(intent);
    }

    // check the format of NdefMessage - return false if validation fails
    public boolean validateNdefMessge( TdNfcParser ndefParser) {

        // Same format checks as step 1, plus the uid must equal the uid from the first scan before
        // the second request is sent.
        if( ndefParser.getMessageIndex() != -1) {
            ParsedMessage msg = ndefParser.getMessage(ndefParser.getMessageIndex());

            if (msg != null) {

                RecordType nType = RecordType.NDEF_SIMPLE_MSG_TYPE_EMPTY;

                Record record = msg.getRecord();
                if (record != null) {
                    nType = record.getType();
                    ParsedMessage.getTypeName(nType);

                    // check if this is multiple URI records
                    if (nType == RecordType.NDEF_SIMPLE_MULTIPLE_RECORD) {
                        // This cast relies on the multiple-record type check just above.
                        List<Record> nr = ((RecordList) record).getRecords();

                        // check record size
                        if( nr.size() == 1) {
                            Log.v(getClass().getName(), "record size  = " + nr.size());

                            RecordType recType = nr.get(0).getType();
                            Log.v(getClass().getName(), "record type  = " + recType);

                            // check if this is URI type
                            if ( recType == RecordType.NDEF_SIMPLE_MSG_TYPE_URI) {

                                // This cast relies on the URI type check above.
                                UriRecord rn = (UriRecord) nr.get(0);

                                byte[] byteArrayPayload = rn.getPayload();
                                Log.v(getClass().getName(), "payload length ="+byteArrayPayload.length);

                                //  check the URI pattern of the payload
                                if(  TagQuery.isValid(byteArrayPayload ) ){

                                    // ** we have found the data block **
                                    // get UID and compare it with the uid of the first scan

                                    // Return UID from the information
                                    tagUid = ndefParser.getUid();
                                    if( tagUid == null) {
                                        return false;
                                    }
                                    // Normalised the same way as in step 1, for example "04 A1 B2"
                                    // becomes "04a1b2", so that the comparison with firstUid is
                                    // like for like.
                                    tagUid = tagUid.replaceAll(" ", "");
                                    tagUid = tagUid.toLowerCase();

                                    // not the same uid as the first scan
                                    if( !tagUid.equals(firstUid)){
                                        return false;
                                    }

                                    Log.v(getClass().getName(), "tagUid :" + tagUid);

                                    // send the payload code to the server
                                    cloudFunction424Certify1(TagQuery.getCode(byteArrayPayload));

                                    // true means the request was queued; the verdict comes later
                                    // in onResponse.
                                    return true;
                                }

                            } // if URI record f  validation
                        } //if record size == 1
                    }  // if Multiple / Simple
                } // if record != null
            } // if NdefMessage[p] mgs != null
        } // if ndefParser is != NO NFC
        return false;
    }


    @Override
    public void onBackPressed() {
        // Back skips step 1 and returns to TdloginActivity. CLEAR_TOP removes the activities above
        // it if it is already in the task.
        Intent intent = new Intent( this, TdloginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    //================================= onCreate ==========================================================


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certifyauthenticate2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initialized progress bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar5);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // "Data" must hold at least 14 characters. Step 1 only starts this activity with a 20
        // character response.
        data = getIntent().getStringExtra("Data");
        // csData is 14 char uid followed by the counter
        firstUid = data.substring(0, 14);
        // With a 20 character response this is the 6 character counter, for example "000123".
        firstCounter = data.substring(14);

        // 2. Check for NFC Capabilities
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {

            // 2a. Get reference to default NFCAdapter on device.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // 2b. Set up pendingIntent
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, CertifyAuthenticate2Activity.class).
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        } //end of  if PackageManager.FEATURE_NFC

    } // end of onCreate()

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(getClass().getName(), " onNewIntent()");
        super.onNewIntent(intent);

        // The NFC fields are only initialised when the feature exists, so handling stays behind
        // the same check.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            internalNewIntent(intent);
        }
    } // end of onNewIntent() ;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes to the same place as back, not to step 1.
            Intent intent = new Intent( this, TdloginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {  // 1. Call super onPause()
        super.onPause();
        Log.v(getClass().getName(), "onPause()");
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // This must pair with enableForegroundDispatch in onResume, so that tags stop coming
            // here while the activity is not in front.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() { // 1. Call super onResume()
        super.onResume();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Null filters and tech lists route every discovered tag to this activity while it is
            // resumed.
            nfcAdapter.enableForegroundDispatch(this,
                    nfcPendingIntent, // PendingIntent
                    null, // No NFC filters array
                    null); // TechLists array
        }
    }

}
