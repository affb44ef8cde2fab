/*
 * Main two-tab screen, with a scan page and an info page, that also checks NFC tags while in the
 * foreground. onCreate wires the pager to the tabs, builds the single-top pending intent for
 * foreground dispatch and prompts the user to turn NFC on if it is off. onResume and onPause
 * switch dispatch on and off. A scan goes through onNewIntent to internalNewIntent, which acts
 * only while the scan tab is shown and debounces repeats, and then to validateNdefMessge. That
 * method checks a fixed 78-byte URI payload field by field, matches its UID to the tag, and hands
 * the extracted fields to DualVerificationActivity. A failure opens CounterfeitActivity.
 */
package com.ralvitec.trustdoc;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import b.c.a.InfoFragment;
import b.c.a.ScanFragment;
import b.c.b.ParsedMessage;
import b.c.b.Record;
import b.c.b.RecordList;
import b.c.b.RecordType;
import b.c.b.UriRecord;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections.
     */

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */

    private ViewPager mViewPager;
    /**
     * Built in onCreate only on NFC-capable devices and passed to enableForegroundDispatch in
     * onResume, so scans come back to this instance.
     */
    private PendingIntent nfcPendingIntent;
    private NfcAdapter nfcAdapter;

    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseFunctions mFunctions;
    Toolbar toolbar;
    private ProgressBar progressBar;
    private static String TAG = "Main";
    /**
     * Epoch seconds of the last handled or ignored scan, used for the 3-second debounce. It starts
     * at 0, so the first scan always passes.
     */
    private long scanTime = 0;
    private String LotNumber = "ARXXXX";
    ProgressDialog pDialog;
    AlertDialog alertDialogCopy;
    public String url = "https://server.example/checkUid.php";

    /**
     * Check NFC
     */
    private void checkNfc() {

        // Shows a toast when there is no NFC hardware and the enable dialog when hardware is
        // present but turned off; otherwise it does nothing. It reads nfcAdapter, so it must run
        // after onCreate assigns it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {

            Toast.makeText(this,"Mobile not support NFC feature !",Toast.LENGTH_LONG).show();
        } else {
            if (!nfcAdapter.isEnabled()) {
                showAlertDialog();
            }
        }
    }

    /**
     *  Internal new intent
     * @param intent the intent delivered by the NFC foreground dispatch
     */
    private void internalNewIntent(Intent intent){
        Log.v(MainActivity.class.getName(), "internnalNewIntent()");
        // Verify current item
        if( mViewPager.getCurrentItem() != 0) {
            return;
        }
        String action = intent.getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            // Fetch tag
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            Parcelable[] extraMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Verify Ndef tag
            if( tag == null || extraMsgs == null ) {
                // A tag without NDEF messages counts as counterfeit, before debouncing.
                displayCounterfeit();
                return;
            }
            long scanTimeCurrent = (new Date().getTime()) / 1000;
            // Example: a scan at second 102 after one at second 100 is ignored and moves scanTime
            // to 102, so a tag held in place stays ignored until a gap of more than 3 seconds.
            if( scanTimeCurrent <= ( scanTime + 3)){
                // Ignore repeated scans within 3 seconds
                scanTime = scanTimeCurrent;
                return;
            }
            Log.v(MainActivity.class.getName(), "scan time > 3");
            // The extra arrives as Parcelable[], so each element is cast into a typed array for
            // the parser.
            NdefMessage[] msgs = new NdefMessage[extraMsgs.length];
            for (int i = 0; i < extraMsgs.length; i++) {
                msgs[i] = (NdefMessage) extraMsgs[i];
            }
            // verify the ndef message
            if(!validateNdefMessge(new com.ralvitec.NFC.TdNfcParser(tag,msgs))) {
                displayCounterfeit();

            }
            // Recorded whether validation passed or failed.
            scanTime = scanTimeCurrent;
        }
    }

    /**
     * Appends each character's hex code with no padding, for example "AB" gives "4142". Characters
     * below 0x10 give a single digit.
     */
    public String AsciiToHex(String input){
        char ch;
        String output = "";
        for( int i=0; i<input.length();i++) {
            ch = input.charAt(i);
            output = output + Integer.toHexString(ch);

        }
        return output;
    }

    public boolean checkAllCharactersInString(String str) {

        // True only if every character is 0-9 or uppercase A-Z: "AR12CD" passes and "ar12cd"
        // fails. An empty string returns true.
        boolean result = true;


        int len = str.length();
        char c;
        for ( int i = 0; i < len; i++ ){
            c = str.charAt(i);
            if( !(( c >= '0' && c <= '9') || ( c >= 'A' && c <= 'Z'))) {
                result = false;
                break;
            }
        }
        return result;

    }

    public boolean checkAllHexDecimalInString(String str) {
        // Uppercase hex only: "0A1F" passes and "0a1f" fails. An empty string returns true.
        boolean result = true;

        int len = str.length();
        char c;
        for ( int i = 0; i < len; i++ ){
            c = str.charAt(i);
            if( !(( c >= '0' && c <= '9') || ( c >= 'A' && c <= 'F'))) {
                result = false;
                break;
            }
        }
        return result;
    }



    public void displayCounterfeit() {
        Log.v(MainActivity.class.getName(), "displayCounterfeit()");
        // Opens CounterfeitActivity with no extras.
        Intent intent = new Intent(this, CounterfeitActivity.class);
        startActivity(intent);
       }

    public void dualVerification(String encMess,String uid,String counter,String lotNumber,String payload){
         // Passes every field as a string extra under a fixed key, so the receiving activity must
         // read the same keys.
         Intent intent = new Intent(this, DualVerificationActivity.class);
        intent.putExtra("ENCMESS",encMess);
        intent.putExtra("UID",uid);
        intent.putExtra("COUNTER",counter);
        intent.putExtra("LOTNUMBER",lotNumber);
        intent.putExtra("PAYLOAD",payload);
        startActivity(intent);
    }

    /**
     *  For trigger tab item
     */
   public void findTabFragment(boolean scan) {
       // FragmentPagerAdapter tags its fragments as "android:switcher:<container id>:<position>",
       // so this rebuilds that tag to find the live fragment for the current page. The result is
       // null before the page's fragment exists, and then nothing happens.
       Fragment f =
               getSupportFragmentManager().findFragmentByTag(
                       "android:switcher:" + R.id.container + ":"
                               + mViewPager.getCurrentItem());
       // Position 0 becomes case 1 (ScanFragment) and position 1 becomes case 2 (InfoFragment),
       // matching the order in getItem.
       int currentTab = mViewPager.getCurrentItem()+1;
       if( f != null) {
           switch (currentTab) {
               case 1:
                   ((ScanFragment)f).showProgress(scan);
                   break;
               case 2:
                   ((InfoFragment)f).showProgress(scan);

                   break;
           }
       }
   }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(null);
        // This progress bar lives inside the toolbar, so it is looked up there.
        progressBar = (ProgressBar) toolbar.findViewById(R.id.toolbar_progress_bar);
        // Register NFC adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The two listeners keep the tabs and the pager in sync in both directions: swiping
        // selects the tab, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // NFC enable device

            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // FLAG_ACTIVITY_SINGLE_TOP delivers dispatched scans to onNewIntent instead of
            // creating a new instance.
            nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        }
        // Runs last because it dereferences nfcAdapter on NFC devices.
        checkNfc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent){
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
        // No item is handled here; every selection goes to the default handling.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     *  When pause
     */

    @Override
    protected void onPause() {
        super.onPause();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // Must stop dispatch before leaving the foreground; this pairs with onResume.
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
            // Null filters and tech lists make every discovered tag dispatch to this activity.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Show alert dialog to enable NFC feature
     */
    public void showAlertDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setCancelable(true)
                .setTitle("Enable NFC feature ?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // To popup NFC settings
                        Intent intent;

                        // check whether the NFC settings screen is available
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                            // For Jelly Bean and up
                            intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        } else {
                            // for older version
                            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        }
                        // The NFC settings action exists from Jelly Bean on; older releases fall
                        // back to the wireless settings screen.
                        startActivity(intent);
                    }

                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * The spinner is kept in pDialog so it can be dismissed later. setCancelable(false) stops the
     * back button from closing it.
     */
    public void showDialog() {
        pDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
        pDialog.setTitle("Product Verifying ...");
        pDialog.setCancelable(false);
        pDialog.show();


    }
    /**
     * Verify NDEF massage
     * @param message the scanned tag and its NDEF messages
     * @return true if the message passed all checks
     */

    public boolean validateNdefMessge(com.ralvitec.NFC.TdNfcParser message) {

        String lotNumber;
        String counterLSB;
        String counterSB;
        String counterMSB;
        String encryptedMessage;
        String content2;
        String content3;
        String content4;
        String questionMark;
        String equalMark;
        String uidHex;
        String uniqueUid;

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
            // Only a list of exactly one record, and that record a URI, gets past these checks;
            // every other shape returns false at the end.
            if (type == RecordType.NDEF_SIMPLE_MULTIPLE_RECORD) {

                // get multiple records in ndef message
                List<Record> recordList = ((RecordList) payload).getRecords();

                // Get record size
                int numberOfRecords = recordList.size();

                if (numberOfRecords == 1) {
                    Log.v(MainActivity.class.getName(), "record size  = " + recordList.size());

                    // Get message type
                    type = recordList.get(0).getType();
                    Log.v(MainActivity.class.getName(), "record type  = " + type);

                    if (type == RecordType.NDEF_SIMPLE_MSG_TYPE_URI) {

                        // Get record
                        UriRecord recordUri = (UriRecord) recordList.get(0);

                        // Get payload
                        byte[] data = recordUri.getPayload();
                        // The layout is fixed. Byte 0 is 1, characters 1-22 are a fixed prefix,
                        // 23-28 the lot, 29 "?", 30 "=", 31-44 the UID, 45-49 "&CCC=", 50-55 the
                        // counter, 56-61 "&MMMM=" and 62-77 the message. Requiring exactly 78
                        // bytes keeps every substring below in range.
                        if (data.length == 78) {
                            Log.v(MainActivity.class.getName(), "payload length=" + data.length);

                        } else {
                            return false;
                        }

                        // Together the two comparisons require byte 0 to equal exactly 1.
                        if (( data[0] > 1 ) || ( data[0] < 1 )) {
                            Log.v(MainActivity.class.getName(), "payload 0 != 0x01");
                            return false;
                        }

                        // US-ASCII decoding maps one byte to one character, so string indices
                        // equal payload byte offsets.
                        String payloadString = new String(recordUri.getPayload(), Charset.forName("US-ASCII"));
                        Log.v(MainActivity.class.getName(), "ndef content ="+payloadString );

                        // verify content2
                        content2 = payloadString.substring(1, 23);
                        if (!content2.equals("tags.example/products#")) {
                            Log.v(MainActivity.class.getName(), "Content2 fail !");
                            return false;
                        }

                        // verify lot number string
                        lotNumber = payloadString.substring(23, 29);
                        // The lot field is 6 characters of digits or uppercase letters.
                        if (!checkAllCharactersInString(lotNumber)) {
                            Log.v(MainActivity.class.getName(), "Lot number fail !");
                            return false;
                        }

                        // verify question mark
                        questionMark = payloadString.substring(29, 30);
                        if (!questionMark.equals("?")) {
                            Log.v(MainActivity.class.getName(), "question mark fail !");
                            return false;
                        }

                        // verify equal mark and uid string
                        equalMark = payloadString.substring(30, 31);
                        if (!equalMark.equals("=")) {
                            Log.v(MainActivity.class.getName(), "Equal fail !");
                            return false;
                        }
                        uniqueUid = payloadString.substring(31, 45);
                        // The UID field is 14 uppercase hex characters.
                        if (!checkAllHexDecimalInString(uniqueUid)) {
                            Log.v(MainActivity.class.getName(), "Uid fail!");
                            return false;
                        }


                        // Fetch universal Id
                        uidHex = message.getUid();
                        if (uidHex == null) {
                            return false;
                        }
                        // Remove 0x20 from the uid
                        uidHex = uidHex.replaceAll(" ", "");

                        // The tag's UID with spaces removed must match exactly. It is not
                        // lowercased here, so a lowercase UID from the parser would fail against
                        // the uppercase-only payload field.
                        if(!uidHex.equals(uniqueUid)) {
                            return false;
                        }

                        // verify String3
                        content3 = payloadString.substring(45, 50);
                        if (!content3.equals("&CCC=")) {
                            Log.v(MainActivity.class.getName(), "Content1 fail!");
                            return false;
                        }

                        // verify counter
                        counterMSB = payloadString.substring(50, 52);
                        // The counter is three hex byte pairs, most significant first. For
                        // example, "00012A" splits into MSB "00", middle "01" and LSB "2A".
                        if (!checkAllHexDecimalInString(counterMSB)) {
                            Log.v(MainActivity.class.getName(), "C2 fail!");
                            return false;
                        }
                        counterSB = payloadString.substring(52, 54);
                        if (!checkAllHexDecimalInString(counterSB)) {
                            Log.v(MainActivity.class.getName(), "C1 fail!");
                            return false;
                        }
                        counterLSB = payloadString.substring(54, 56);
                        if (!checkAllHexDecimalInString(counterLSB)) {
                            Log.v(MainActivity.class.getName(), "C0 fail!");
                            return false;
                        }

                        // verify String4
                        content4 = payloadString.substring(56, 62);
                        if (!content4.equals("&MMMM=")) {
                            Log.v(MainActivity.class.getName(), "Content fail!");
                            return false;
                        }

                        // verify Encrypted message
                        encryptedMessage = payloadString.substring(62, 78);
                        Log.v(MainActivity.class.getName(), "encryted message =" + encryptedMessage);
                        // The message is checked with the uppercase alphanumeric rule, not the hex
                        // rule, so letters G-Z are allowed.
                        if (!checkAllCharactersInString(encryptedMessage)) {
                            Log.v(MainActivity.class.getName(), "Encry message fail!");
                            return false;
                        }

                        // Check whether authentication enable
                        if (!message.isAuthenticationEnabled()) {
                            Log.v(MainActivity.class.getName(), "File settings error!");
                            return false;
                        }

                        Log.v(MainActivity.class.getName(), "content2="+content2+",lot number="+lotNumber+",question="+questionMark+",equal="+equalMark+",uid string="+uniqueUid+",content1="+content3+",c2="+counterMSB+",c1="+counterSB+",c0="+counterLSB+",content="+content4+",encryted message="+encryptedMessage);

                        // Joins a fixed prefix, the UID and the counter in LSB-first order;
                        // counter "00012A" contributes "2A0100".
                        String certify2 = "3CC300010080" + uniqueUid + counterLSB + counterSB + counterMSB;

                        // Rebuilds the payload's span from "=" through "&MMMM=", with the counter
                        // back in MSB-first order.
                        String certify3 = "" + equalMark + uniqueUid +content3 + counterMSB + counterSB + counterLSB + content4;

                        // Hands over the counter as a 6-character MSB-first string along with the
                        // full ASCII payload. Returning true keeps the counterfeit screen from
                        // opening.
                        dualVerification(encryptedMessage,uniqueUid,counterMSB + counterSB + counterLSB,lotNumber,payloadString);

                        return true;
                    }
                }
            }
        }
        // Reached when the record is missing or is not a single-record list.
        return false;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position + 1) {
                case 1:
                    return ScanFragment.newInstance("","");
                case 2:
                    return InfoFragment.newInstance("", "");
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
