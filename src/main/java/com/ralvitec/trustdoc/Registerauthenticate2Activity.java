/*
 * Handles a second scan of the tag during page registration and, if it is the same tag as the
 * first, sends the registration fields to the server to record the page. onCreate takes the first
 * server reply from the "Data" extra and keeps its first 14 characters as firstUid.
 * internalNewIntent debounces each scan, and validateNdefMessge repeats the structural checks and
 * also requires the normalized tag UID to equal firstUid. cloudFunction424Certify1 then sends the
 * tag's code, the first reply, registerUid and the escaped fields in one request. Any reply other
 * than "Invalid" opens the success dialog, which leads to the next page or home; back and up both
 * return to the page form without advancing the page.
 */
package com.ralvitec.trustdoc;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
 * Foreground dispatch is on only between onResume and onPause, so scans reach onNewIntent only
 * while this screen is in front.
 */
public class Registerauthenticate2Activity extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * data is the 20-character first reply forwarded by the first scan screen, and firstUid is its
     * UID prefix. The other fields are registration fields, escaped and sent by
     * cloudFunction424Certify1 and forwarded by the navigation methods.
     */
    private String registerUid, data, page, version, date, name, email, title, firstUid, tagUid;
    /**
     * Seconds since the epoch of the latest tap; 0 lets the first scan through.
     */
    private long scanTime = 0;

    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerauthenticate2);
        tagUid = "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar8);

        Intent intent = getIntent();
        data = intent.getStringExtra("Data");
        // The "Data" extra must be present and at least 14 characters long, or onCreate throws;
        // the first scan screen only sends replies of exactly 20 characters.
        firstUid = data.substring(0, 14);
        registerUid = intent.getStringExtra("RegisterUid");

        page = intent.getStringExtra("Page");
        version = intent.getStringExtra("Version");
        date = intent.getStringExtra("Date");
        name = intent.getStringExtra("Name");
        email = intent.getStringExtra("Email");
        title = intent.getStringExtra("Title");

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // Single-top makes each scan reach onNewIntent of this instance, so data and firstUid
            // are kept.
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, Registerauthenticate2Activity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    public void onBackPressed() {
        returnToFillInPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(Registerauthenticate2Activity.class.getName(), " onNewIntent()");
        super.onNewIntent(intent);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            internalNewIntent(intent);
        }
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
        Log.v(Registerauthenticate2Activity.class.getName(), "onPause()");

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Android requires this before the activity is paused; it pairs with the enable call
            // in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like back here.
            returnToFillInPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void internalNewIntent(Intent intent) {
        Log.v(Registerauthenticate2Activity.class.getName(), " internalNewIntent()");
        String action = intent.getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Parcelable[] rawMsg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            // Checked before the debounce, so a tag without NDEF messages is reported as
            // counterfeit even inside the window.
            if(tag == null || rawMsg == null){
                displayCounterfeit();
                return;
            }

            long scannedTime = ((new Date()).getTime() / 1000);

            if(scannedTime <= (scanTime + 3)){    // ignore scans within 3 seconds of the previous one
                // Each ignored tap also restarts the window, so the next scan is checked only more
                // than three whole seconds after the last tap.
                scanTime = scannedTime;
                return;
            }
            scanTime = scannedTime;
            progressBar.setVisibility(View.VISIBLE);

            NdefMessage[] msgs = new NdefMessage[rawMsg.length];
            for (int index = 0; index < rawMsg.length; index++) {
                msgs[index] = (NdefMessage) rawMsg[index];
            }

            TdNfcParser nfcMessage = new TdNfcParser(tag, msgs); // for android ndef message

            // True only means the request has been queued; success or counterfeit is decided in
            // the response handler.
            if(!validateNdefMessge(nfcMessage)){
                displayCounterfeit();
            }
        }
    }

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
                        RecordList oneSizeArray = (RecordList) payload;
                        List<Record> recordArray = oneSizeArray.getRecords();

                        if (recordArray.size() != 1)  // expect exactly one record
                            return false;

                        Log.v(Registerauthenticate2Activity.class.getName(), "record size  = " + recordArray.size());
                        recordType = recordArray.get(0).getType();

                        Log.v(Registerauthenticate2Activity.class.getName(), "record type  = " + recordType);
                        if (recordType == RecordType.NDEF_SIMPLE_MSG_TYPE_URI) {   // only accept a uri record
                            // The cast holds because the single record was just checked to be a
                            // URI record.
                            byte[] temp = ((UriRecord) recordArray.get(0)).getPayload();
                            Log.v(Registerauthenticate2Activity.class.getName(), "payload length =" + temp.length);
                            if (TagQuery.isValid(temp)) {
                                tagUid = nfcMessage.getUid();
                                if(tagUid == null)
                                    return false;

                                // Normalized as in the first scan, so "04 AB CD" becomes "04abcd"
                                // before the exact comparison with firstUid, which is taken from
                                // the server reply as it came.
                                tagUid = tagUid.replaceAll(" ", "");
                                tagUid = tagUid.toLowerCase();
                                if(!tagUid.equals(firstUid))  // must be the same tag as the first scan
                                    return false;

                                Log.v(Registerauthenticate2Activity.class.getName(), "tagUid :" + tagUid);
                                // This is the only call site, so a registration request is sent
                                // only for a tag whose UID matched the first scan.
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

    /**
     * Every registration field must be non-null, because escapeField calls replace on each one.
     */
    private void cloudFunction424Certify1(String code){

        // Fields are joined in this fixed order. Uri.encode below leaves commas unescaped, so
        // these separators reach the server as written; a comma inside a field is escaped first.
        // For example, title "Deed, A" and page "2" start the list as "Deed%2C A,2", which is sent
        // as "Deed%252C*A,2".
        String contact = escapeField(title) +","+escapeField(page)+","+escapeField(date)+","+escapeField(name)
                +","+escapeField(email)+","+escapeField(version);

        // spaces are sent as '*'; the value is percent-encoded so user text cannot alter the query
        String url = "https://registry.example/TrustDocRegister2.php?code="
                + Uri.encode((code + data + registerUid + contact).replaceAll(" ", "*"), ",");
        Log.v(Registerauthenticate2Activity.class.getName(), "url " + url);

        // Volley delivers both callbacks on the main thread, so they can update views and show
        // dialogs directly.
        StringRequest stringReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.v(getClass().getName(), "http response:" + response);

                        // Only the exact text "Invalid" counts as failure; any other body, even an
                        // empty one, opens the success dialog.
                        if(response.equals("Invalid")){
                            displayCounterfeit();
                        }else{
                            showAlertDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // A network failure leaves this screen in place, and the user may scan
                        // again once the debounce window has passed.
                        Toast.makeText(Registerauthenticate2Activity.this, "Internet connection error !", Toast.LENGTH_LONG).show();
                        Log.v(getClass().getName(), "Error  -------->  " + error);
                    }
                });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringReq);
    }

    /**
     * Escapes '%' and the separator ',' in a field, as VerifiedActivity decodes them.
     */
    private static String escapeField(String field) {
        // '%' is escaped first, since escaping it second would turn the "%2C" written for a comma
        // into "%252C"; for example "5%,x" becomes "5%25%2Cx".
        return field.replace("%", "%25").replace(",", "%2C");
    }

    public void returnToFillInPage(){
        // FLAG_ACTIVITY_CLEAR_TOP removes the screens above an existing page form in this task,
        // including both scan screens, instead of stacking a new form.
        Intent intent = new Intent(Registerauthenticate2Activity.this, RegisterpageActivity.class);
        intent.putExtra("NewPage","no");
        // The "Next page" button in the success dialog sends "yes" here; this path keeps "no".
        intent.putExtra("PageIncrease","no");
        intent.putExtra("RegisterUid", registerUid);
        intent.putExtra("Page",page);
        intent.putExtra("Title",title);
        intent.putExtra("Version",version);
        intent.putExtra("Date",date);
        intent.putExtra("Name",name);
        intent.putExtra("Email",email);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void showAlertDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick one of the two buttons to leave it.
        builder.setCancelable(false).setTitle("Successfully Registered !")
                .setPositiveButton("Next page", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        Intent intent = new Intent(Registerauthenticate2Activity.this, RegisterpageActivity.class);
                        intent.putExtra("NewPage","no");
                        // Differs from returnToFillInPage only in sending PageIncrease as "yes".
                        intent.putExtra("PageIncrease","yes");
                        intent.putExtra("RegisterUid", registerUid);
                        intent.putExtra("Page",page);
                        intent.putExtra("Title",title);
                        intent.putExtra("Version",version);
                        intent.putExtra("Date",date);
                        intent.putExtra("Name",name);
                        intent.putExtra("Email",email);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }).setNegativeButton("Home", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                // Opens the home screen with no extras, clearing the screens above it if it is
                // already in this task.
                Intent intent = new Intent(Registerauthenticate2Activity.this, RegisteredActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void displayCounterfeit(){
        Log.v(Registerauthenticate2Activity.class.getName(), "displayCounterfeit()");
        progressBar.setVisibility(View.INVISIBLE);
        // This activity is not finished, so it stays beneath the counterfeit screen; From names
        // this step.
        Intent intent = new Intent(Registerauthenticate2Activity.this, TdCounterfeitActivity.class);
        intent.putExtra("From","Registerauthenticate2Activity");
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
