/*
 * Handles the first scan of a tag during page registration and passes the server's reply to the
 * second scan screen if the reply matches the tag. onCreate keeps the registration fields from the
 * launching intent and prepares a single-top pending intent. onResume and onPause turn foreground
 * dispatch on and off, so tags seen while this screen is in front arrive through onNewIntent.
 * internalNewIntent debounces and parses each scan. validateNdefMessge checks its structure and
 * stores the normalized UID in tagUid, and cloudFunction424Certify1 asks the server about the
 * tag's code and compares the reply with that stored UID. Failed checks open the counterfeit
 * screen; a network error only shows a toast.
 */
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

/**
 * First of two scans of the same tag when registering a page. A scan passes only if two things
 * hold. The tag must hold one URI record that TagQuery.isValid accepts. The server's reply must start with
 * the UID the tag reports. The whole reply is then handed to Registerauthenticate2Activity as
 * "Data".
 */
public class Registerauthenticate1Activity extends AppCompatActivity {

    /**
     * Made visible when a scan passes the debounce check, and hidden again on a reply, a network
     * error or the counterfeit screen.
     */
    private ProgressBar progressBar;
    /**
     * Registration fields come from the launching intent and are forwarded unchanged to the next
     * screen or the counterfeit screen. tagUid holds the UID of the latest scan that reached the
     * UID step, and the reply handler reads it later.
     */
    private String registerUid, page, version, date, name, email, title, tagUid;
    /**
     * Time of the latest tap in whole seconds since the epoch; starting at 0 lets the first scan
     * through, since any current time is far above 3.
     */
    private long scanTime = 0;

    private NfcAdapter nfcAdapter;
    /**
     * Created only when the device has NFC, and the same feature check guards each use of it and
     * of nfcAdapter.
     */
    private PendingIntent nfcPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerauthenticate1);
        tagUid = "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar7);

        Intent intent = getIntent();
        registerUid = intent.getStringExtra("RegisterUid");
        page = intent.getStringExtra("Page");
        version = intent.getStringExtra("Version");
        date = intent.getStringExtra("Date");
        name = intent.getStringExtra("Name");
        email = intent.getStringExtra("Email");
        title = intent.getStringExtra("Title");

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // FLAG_ACTIVITY_SINGLE_TOP makes a scan reuse this running instance through
            // onNewIntent instead of starting a new copy, so the registration fields kept here
            // stay available.
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, Registerauthenticate1Activity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(Registerauthenticate1Activity.class.getName(), " onNewIntent()");
        super.onNewIntent(intent);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            internalNewIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // With null filters and tech lists, foreground dispatch sends every discovered tag to
            // this activity while it is in front.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(Registerauthenticate1Activity.class.getName(), "onPause()");

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Android requires foreground dispatch to be disabled before the activity is paused,
            // so this pairs with the enable call in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {  // event when up button is pressed
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs for each intent delivered by foreground dispatch; intents with any other action are
     * ignored.
     */
    private void internalNewIntent(Intent intent) {
        Log.v(Registerauthenticate1Activity.class.getName(), " internalNewIntent()");
        String action = intent.getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Parcelable[] rawMsg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            // This check runs before the debounce, so a tag without NDEF messages is reported as
            // counterfeit even right after another scan.
            if(tag == null || rawMsg == null){
                displayCounterfeit();
                return;
            }

            long scannedTime = ((new Date()).getTime() / 1000);

            if(scannedTime <= (scanTime + 3)){    // ignore scans within 3 seconds of the previous one
                // An ignored tap also moves the window forward. With a scan processed at second
                // 100, taps at 102 and 105 are both dropped, and the next tap is checked only from
                // 109 on.
                scanTime = scannedTime;
                return;
            }
            scanTime = scannedTime;
            progressBar.setVisibility(View.VISIBLE);

            // Copies the extras into a typed array for the parser; each element must be an
            // NdefMessage or the cast throws.
            NdefMessage[] msgs = new NdefMessage[rawMsg.length];
            for (int index = 0; index < rawMsg.length; index++) {
                msgs[index] = (NdefMessage) rawMsg[index];
            }

            TdNfcParser nfcMessage = new TdNfcParser(tag, msgs); // for android ndef message

            // Only a false result is handled here. A true one means the request was queued, and
            // the verdict comes later in the response handler.
            if(!validateNdefMessge(nfcMessage)){
                displayCounterfeit();
            }
        }
    }

    /**
     * Returns false, which leads to displayCounterfeit, unless all of these hold: the record at
     * nfcMessage.getMessageIndex() holds a multiple-record payload with exactly one URI entry, TagQuery.isValid accepts it,
     * and the tag reports a UID. On true, tagUid is set and the server request has been sent.
     */
    public boolean validateNdefMessge(TdNfcParser nfcMessage){
        int index = nfcMessage.getMessageIndex();   // get record index
        if (index != -1){
            ParsedMessage record = nfcMessage.getMessage(index);
            if (record != null){
                Record payload = record.getRecord();
                if (payload != null) {
                    RecordType recordType = payload.getType();
                    ParsedMessage.getTypeName(recordType);
                    if (recordType == RecordType.NDEF_SIMPLE_MULTIPLE_RECORD){  // only accept simple multiple record format
                        // The cast holds because the type was just checked to be a multiple-record
                        // list.
                        RecordList oneSizeArray = (RecordList) payload;
                        List<Record> recordArray = oneSizeArray.getRecords();

                        if (recordArray.size() != 1)  // expect exactly one record
                            return false;

                        Log.v(Registerauthenticate1Activity.class.getName(), "record size  = " + recordArray.size());
                        recordType = recordArray.get(0).getType();

                        Log.v(Registerauthenticate1Activity.class.getName(), "record type  = " + recordType);
                        if (recordType == RecordType.NDEF_SIMPLE_MSG_TYPE_URI) {   // only accept a uri record
                            byte[] temp = ((UriRecord) recordArray.get(0)).getPayload();
                            Log.v(Registerauthenticate1Activity.class.getName(), "payload length =" + temp.length);
                            if (TagQuery.isValid(temp)) {
                                tagUid = nfcMessage.getUid();
                                if(tagUid == null)
                                    return false;

                                // Spaces are removed and letters lowered so the UID can be
                                // compared character for character with the server reply; a UID
                                // reported as "04 AB" becomes "04ab".
                                tagUid = tagUid.replaceAll(" ", "");
                                tagUid = tagUid.toLowerCase();
                                Log.v(Registerauthenticate1Activity.class.getName(), "tagUid :" + tagUid);
                                // Sent only after tagUid is set, because the response handler
                                // compares the reply against that field.
                                cloudFunction424Certify1(TagQuery.getCode(temp));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private void cloudFunction424Certify1(String code){
        // The code and registerUid are joined with no separator and no encoding.
        String url = "https://registry.example/TrustDocRegister.php?code="+code + registerUid;
        Log.v(Registerauthenticate1Activity.class.getName(), "url " + url);

        // Volley delivers both callbacks on the main thread, so they can update views and start
        // activities directly.
        StringRequest stringReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.v(getClass().getName(), "http response:" + response);

                        // Any reply other than exactly 20 characters, including "Invalid", leads
                        // to the counterfeit screen.
                        if(response.equals("Invalid") || response.length() != 20){
                            displayCounterfeit();
                            return;
                        }

                        // This slice is always 14 characters long, so a tagUid of any other length
                        // never matches.
                        String cloudUid = response.substring(0, 14);  // uid part of the cloud response

                        Log.v(getClass().getName(), "response uid :" + cloudUid);

                        // tagUid is read when the reply arrives, so it reflects the most recent
                        // scan that reached the UID step.
                        if(cloudUid.equals(tagUid)){
                            Intent intent = new Intent(Registerauthenticate1Activity.this, Registerauthenticate2Activity.class);
                            // The whole 20-character reply goes forward, and the next screen takes
                            // its first 14 characters as the UID the second scan must match.
                            intent.putExtra("Data", response);
                            intent.putExtra("RegisterUid",registerUid);
                            intent.putExtra("Page",page);
                            intent.putExtra("Title",title);
                            intent.putExtra("Version",version);
                            intent.putExtra("Date",date);
                            intent.putExtra("Name",name);
                            intent.putExtra("Email",email);
                            startActivity(intent);
                        }else{  // tag uid does not match the uid from the cloud
                            displayCounterfeit();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // A network failure is not treated as counterfeit; the user can scan again
                        // once the debounce window has passed.
                        Toast.makeText(Registerauthenticate1Activity.this, "Internet connection error !", Toast.LENGTH_LONG).show();
                        Log.v(getClass().getName(), "Error  -------->  " + error);
                    }
                });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringReq);
    }

    /**
     * Builds a cancelable dialog whose only button, labelled CANCEL, just dismisses it.
     */
    public void displayDialog(String title, String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Does not finish this activity, so it stays on the back stack beneath the counterfeit screen;
     * the From extra names this step.
     */
    public void displayCounterfeit(){
        Log.v(Registerauthenticate1Activity.class.getName(), "displayCounterfeit()");
        progressBar.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(Registerauthenticate1Activity.this, TdCounterfeitActivity.class);
        intent.putExtra("From","Registerauthenticate1Activity");
        intent.putExtra("Name",name);
        intent.putExtra("Version",version);
        intent.putExtra("Date",date);
        intent.putExtra("Title",title);
        intent.putExtra("Page",page);
        intent.putExtra("Email",email);
        intent.putExtra("RegisterUid",registerUid);
        startActivity(intent);
    }
}
