/*
 * Reads NFC tags while this login screen is in the foreground and asks a web service whether the
 * tag's code belongs to a registered tag. In onCreate, a single-top pending intent is built, and
 * onResume passes it to foreground dispatch so scans arrive through onNewIntent. internalNewIntent
 * debounces the scans and then calls validateNdefMessge, which accepts only a lone URI record
 * whose payload TagQuery approves. Before queuing the request, validateNdefMessge stores the
 * normalized tag UID in tagUid. The response listener compares the server's UID with tagUid and
 * opens RegisteredActivity on a match; otherwise it opens TdCounterfeitActivity through
 * displayCounterfeit.
 */
package com.ralvitec.trustdoc;

import android.app.PendingIntent;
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

public class LoginauthenticateActivity extends AppCompatActivity {

    /**
     * Sends scans back to this same instance. It is created only on NFC-capable devices and is
     * handed to enableForegroundDispatch in onResume.
     */
    private PendingIntent nfcPendingIntent;
    private NfcAdapter nfcAdapter;
    /**
     * Epoch time in whole seconds of the last handled or ignored scan. It starts at 0, so the
     * first scan is never debounced.
     */
    private long scanTime = 0;
    private ProgressBar progressBar;
    /**
     * Written by validateNdefMessge just before the request is queued and read later by the
     * response listener, so it holds the UID of the most recently validated scan.
     */
    private String tagUid;

    /**
     * Sends the tag code on a GET request through Volley's shared queue, with the code appended to
     * the query string as given. The outcome is handled asynchronously by the two listeners.
     */
    private void cloudFunction424Certify1(String ndef) {

        String url = "https://server.example/TrustDocLogin.php?code="+ ndef ;

        Log.v(LoginauthenticateActivity.class.getName(), "url " + url);

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // Any reply other than the literal "Invalid" is split into a 14-character
                        // UID and an admin name. For example, a 20-character reply gives the UID
                        // from characters 0-13 and the name from 14-19. A reply shorter than 14
                        // characters makes substring throw.
                        if( response.equals("Invalid") == false) {
                            Log.v(getClass().getName(), "http response:"+response );

                            // Get admin name
                            String adminName = response.substring(14,response.length());

                            // Get Registered Uid
                            String registeredUid = response.substring(0,14);
                            Log.v(getClass().getName(), "admin name:"+adminName );
                            Log.v(getClass().getName(), "uid:"+registeredUid );
                            // Needs an exact match with tagUid, which is lowercased and has no
                            // spaces, so the server must return the same form. The return skips
                            // the counterfeit screen.
                            if( registeredUid.equals(tagUid) ){
                                Intent intent = new Intent(LoginauthenticateActivity.this, RegisteredActivity.class);
                                intent.putExtra("AdminName",adminName);
                                intent.putExtra("RegisterUid",registeredUid);
                                startActivity(intent);
                                return;
                            }
                        }
                        // Reached for an "Invalid" reply and for a UID that does not match.
                        displayCounterfeit();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors only hide the spinner and show a toast; they
                        // never open the counterfeit screen.
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(LoginauthenticateActivity.this,"Internet connection error !",Toast.LENGTH_LONG).show();
                        Log.v(getClass().getName(), "Error  -------->  "+ error);

                    }
                }

        );

        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     *  Internal new intent
     * @param intent the intent delivered by the NFC foreground dispatch
     */
    private void internalNewIntent(Intent intent){
        Log.v(LoginauthenticateActivity.class.getName(), " internalNewIntent()");

        String action = intent.getAction();

        // Only the three NFC discovery actions are handled; any other intent has no effect.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            // Fetch tag
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            Parcelable[] extraMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            // Verify Ndef tag
            if( tag == null || extraMsgs == null ) {
                // A tag without NDEF messages counts as counterfeit. This check runs before
                // debouncing, so it fires even on quick repeats.
                displayCounterfeit();
                return;
            }
            // Debounce. A scan at second 103 after one at second 100 is ignored (103 <= 100 + 3).
            // Each ignored scan also moves scanTime forward, so a tag held in place stays ignored
            // until a gap of more than 3 seconds.
            long scanTimeCurrent = (new Date().getTime()) / 1000;
            if( scanTimeCurrent <= ( scanTime + 3)){
                // Ignore repeated scans within 3 seconds
                scanTime = scanTimeCurrent;
                return;
            }
            progressBar.setVisibility(View.VISIBLE);

            // The extra arrives as Parcelable[], so each element is cast into a typed array for
            // the parser.
            NdefMessage[] msgs = new NdefMessage[extraMsgs.length];
            for (int i = 0; i < extraMsgs.length; i++) {
                msgs[i] = (NdefMessage) extraMsgs[i];
            }

            // verify the ndef message
            if(!validateNdefMessge(new TdNfcParser(tag,msgs))) {
                // On success the request is already queued, and the verdict comes later from the
                // response listener.
                displayCounterfeit();
            }
            // Recorded whether validation passed or failed, so a repeat within 3 seconds is
            // ignored either way.
            scanTime = scanTimeCurrent;
        }
    }

    /**
     * Hides the spinner and opens TdCounterfeitActivity, naming this screen in the "From" extra.
     */
    public void displayCounterfeit() {
        Log.v(LoginauthenticateActivity.class.getName(), "displayCounterfeit()");
        progressBar.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, TdCounterfeitActivity.class);
        intent.putExtra("From","LoginauthenticateActivity");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginauthenticate);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar6);
        // Register NFC adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // The lifecycle methods below check the same feature before touching nfcAdapter or
        // nfcPendingIntent.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // NFC enable device

            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // FLAG_ACTIVITY_SINGLE_TOP delivers the dispatched scans to onNewIntent of the running
            // instance instead of starting a new one.
            nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    LoginauthenticateActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        }
    }

    /**
     *  On new intent
     * @param intent the new intent
     */

    @Override
    protected void onNewIntent(Intent intent){
        Log.v(LoginauthenticateActivity.class.getName(), " onNewIntent()");
        super.onNewIntent(intent);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            internalNewIntent(intent);
        }
    }

    /**
     * Menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     *  When pause
     */

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LoginauthenticateActivity.class.getName(), "onPause()");
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Dispatch must stop before the activity leaves the foreground; this pairs with the
            // enable call in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * When resume
     */

    @Override
    protected void onResume() {
        super.onResume();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Null filters and tech lists make every discovered tag dispatch here.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    /**
     * Verify NDEF message
     * @param message the scanned tag and its NDEF messages
     * @return true if the message was accepted and sent for certification
     */
    public boolean validateNdefMessge(TdNfcParser message) {

        // An index of -1 means the parser found no usable message.
        if( message.getMessageIndex() == -1) {
            return false;
        }

        //get URI record
        ParsedMessage record = message.getMessage(message.getMessageIndex());
        if( record == null) {
            return false;
        }

        //check if TNF is EMPTY
        Record payload = record.getRecord();
        RecordType type = RecordType.NDEF_SIMPLE_MSG_TYPE_EMPTY;
        if (payload != null) {

            type = payload.getType();
            ParsedMessage.getTypeName(type);
            // Accepts only a record list holding exactly one record, and that record must be a
            // URI. Every other shape falls through to return false.
            if (type == RecordType.NDEF_SIMPLE_MULTIPLE_RECORD) {

                // get multiple records in ndef message
                List<Record> recordList = ((RecordList) payload).getRecords();

                // Get record size
                int numberOfRecords = recordList.size();

                if( numberOfRecords == 1) {
                    Log.v(LoginauthenticateActivity.class.getName(), "record size  = "+recordList.size() );

                    // Get message type
                    type = recordList.get(0).getType();
                    Log.v(LoginauthenticateActivity.class.getName(), "record type  = "+type );

                    if( type == RecordType.NDEF_SIMPLE_MSG_TYPE_URI ) {

                        // Get payload
                        UriRecord recordUri = (UriRecord)recordList.get(0);
                        byte[] data = recordUri.getPayload();

                        Log.v(LoginauthenticateActivity.class.getName(), "payload length ="+data.length );

                        // TagQuery alone decides whether the payload is acceptable and supplies
                        // the code sent to the server.
                        if( TagQuery.isValid(data) == false ){
                            return false;
                        }

                        // Fetch universal Id
                        tagUid = message.getUid();
                        if(tagUid == null ) {
                            return false;
                        }
                        // Remove 0x20 from the uid
                        tagUid = tagUid.replaceAll(" ", "");

                        tagUid = tagUid.toLowerCase();

                        Log.v(LoginauthenticateActivity.class.getName(), "tagUid :"+tagUid);

                        // Returns true once the request is queued; the final verdict is
                        // asynchronous.
                        cloudFunction424Certify1(TagQuery.getCode(data));

                        return true;
                    }
                }
            }
        }

        return false;
    }
}
