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
// step1 authentication
//
//
public class CertifyAuthenticate1Activity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private ProgressBar progressBar;

    private long scanTime = 0;
    private String tagUid ="";

    /**
     * Step 1: sends the code read from the tag's URI payload to the server and checks that the
     * returned CS data belongs to the same tag before moving on to step 2.
     */
    private void cloudFunction424Certify1(String counter) {
        // The counter string is appended to the query as is, so it must already be fit to use in a
        // URL.
        String url = "https://verify.example/TrustDoc.php?code=" + counter;
        Log.v(CertifyAuthenticate1Activity.class.getName(), "url " + url);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.INVISIBLE);
                Log.v(getClass().getName(), "http response:" + response);

                // program logic : csdata = response data from cloud function = CS Data if valid = uid + counter
                //
                // csdata is invalid
                // data length wrong
                // The match is exact and case sensitive. Only the literal "Invalid" is rejected
                // here; any other body goes on to the length and uid checks.
                if( !response.equals("Invalid")) {    //valid counter
                    // The length check must come before the substring calls. Example:
                    // "04a1b2c3d4e5f6" + "000123" is 20 characters, and the uid is its first 14.
                    if (response.length() == 20) {    // expect CS Data to be 14 char uid + 6 char counter
                        String csUid = response.substring(0, 14);
                        Log.v(getClass().getName(), "response uid :" + csUid);

                        // tagUid was set and normalised in validateNdefMessge before this request
                        // was queued, so the server's uid must also be lowercase hex without
                        // spaces to match.
                        if( csUid.equals(tagUid)) { // check csd uid same as tag uid
                            // continue with step 2
                            Intent intent = new Intent(CertifyAuthenticate1Activity.this, CertifyAuthenticate2Activity.class);
                            // The whole 20 character response is passed on. Step 2 splits it into
                            // uid and counter and appends it to its own request.
                            intent.putExtra("Data", response);
                            startActivity(intent);
                            return;
                        } else {
                            // tag uid differ to uid in CSdata
                            displayCounterfeit();
                        }
                    }else{
                        // response csd from cloud has an unexpected length
                        displayCounterfeit();
                    }
                }else{
                    // cs data is invalid
                    displayCounterfeit();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows a toast rather than the counterfeit screen, so the user
                // can scan again.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(CertifyAuthenticate1Activity.this, "Internet connection error !", Toast.LENGTH_LONG).show();
                Log.v(getClass().getName(), "Error  -------->  " + error);

            }
        });

        // The verdict is handled only in the listeners above. validateNdefMessge has already
        // returned true by then.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Generic cancelable dialog. It also hides the progress bar.
     */
    public void displayDialog(String title, String message) {
        progressBar.setVisibility(View.INVISIBLE);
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
     * Handles a tag delivered through foreground dispatch. A tag without NDEF messages is treated
     * as counterfeit straight away, before the scan throttle is checked.
     */
    private void internalNewIntent(Intent intent) {

        Log.v(getClass().getName(), " internalNewIntent()");
        String action = intent.getAction();

        if (android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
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

    /**
     * "From" records which step opened the counterfeit screen.
     */
    public void displayCounterfeit() {
         Log.v(getClass().getName(), "displayCounterfeit()");
         progressBar.setVisibility(View.INVISIBLE);
         // display Please note, Counterfeit product!! activity
         Intent intent = new Intent( CertifyAuthenticate1Activity.this, TdCounterfeitActivity.class);
         intent.putExtra("From", "CertifyAuthenticate1Activity" );
         startActivity(intent);
    }

    // check the format of NdefMessage - return false if validation fails
    public boolean validateNdefMessge( TdNfcParser ndefParser) {

        // Accepts only this shape: a parsed message whose top record is the multiple-record type
        // holding exactly one URI record, with a payload that passes TagQuery.isValid. Only then is the uid
        // read and the request sent.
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
                                    // get UID; it is compared with the server response later

                                    // Return UID from the information
                                    tagUid = ndefParser.getUid();
                                    // With no uid there is nothing to compare the server's answer
                                    // against, so the tag fails.
                                    if( tagUid == null) {
                                        return false;
                                    }
                                    // Example: "04 A1 B2" becomes "04a1b2", the form compared with
                                    // the server's uid.
                                    tagUid = tagUid.replaceAll(" ", "");
                                    tagUid = tagUid.toLowerCase();
                                    Log.v(getClass().getName(), "tagUid :" + tagUid);

                                    // send the payload code to the server
                                    cloudFunction424Certify1( TagQuery.getCode(byteArrayPayload) );

                                    // true means the request was queued, not that the tag is
                                    // genuine.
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

// ---------------------------------- onCreate ------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certifyauthenticate1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initialized progress bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar4);

        // This is null on devices without NFC. Every use below is guarded by the FEATURE_NFC
        // check.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // 2. Check for NFC Capabilities
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {

            // 2a. Get reference to default NFCAdapter on device.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // 2b. Set up pendingIntent
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, CertifyAuthenticate1Activity.class).
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        } //end of  if PackageManager.FEATURE_NFC

    } // end of onCreate()


    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(getClass().getName(), " onNewIntent()");
        super.onNewIntent(intent);

        // Same guard as onResume and onPause, because nfcAdapter and nfcPendingIntent are only set
        // up when NFC exists.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            internalNewIntent(intent);
        }
    } // end of onNewIntent() ;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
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
