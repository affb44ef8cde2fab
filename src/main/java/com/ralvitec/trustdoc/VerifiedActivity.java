/*
 * Shows the details of a verified page, unpacked from a single comma-separated "Data" extra, with
 * the owner's logo loaded from a URL and a button to email the owner. Back and the toolbar home
 * arrow both return to TdloginActivity with CLEAR_TOP instead of simply closing this screen.
 * Picasso fetches the logo with caching off, and a failed load shows a toast.
 */
package com.ralvitec.trustdoc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;

public class VerifiedActivity extends AppCompatActivity {

    private TextView companyNameTextView, pageTextView, versionTextView, approvalDateTextView,
            approvalPersonTextView, titleTextView;
    private String url, desc;
    private ImageView customerLogoImageView;
    private ProgressBar progressBar;
    private FirebaseFunctions mFunctions;
    private Button contactOwnerButton;
    private String email;

    private TextView textView;
    private ImageView imageView;

    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener mAuthListener;


    /**
     * Does not call super, so this screen is not just popped; TdloginActivity is brought back and
     * the screens above it are cleared.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, TdloginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(VerifiedActivity.class.getName(), "onCreate()");
        setContentView(R.layout.activity_verifiedpage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        customerLogoImageView = findViewById(R.id.customerLogoImageView);
        companyNameTextView = findViewById(R.id.companyNameTextView);
        pageTextView = findViewById(R.id.pageTextView);
        versionTextView = findViewById(R.id.versionTextView);
        approvalDateTextView = findViewById(R.id.approvalDateTextView);
        approvalPersonTextView = findViewById(R.id.approvalPersonTextView);
        titleTextView = findViewById(R.id.titleTextView);
        contactOwnerButton = findViewById(R.id.contactOwnerButton);

        Intent intent = getIntent();
        String verifiedPageData = intent.getStringExtra("Data");
        // In "Data" '*' stands for a space and is replaced before splitting; the fields that
        // Registerauthenticate2Activity sends hold their commas as %2C and are decoded. Fields in
        // order: title, page, version, approval date, approver, company, logo URL, email. Fewer
        // than eight fields cannot fill the screen. Example: "My%2C*Doc,3,..." gives title "My, Doc".
        verifiedPageData = verifiedPageData.replaceAll("[*]", " ");
        String[] pageField = verifiedPageData.split(",");

        // Every field except the company name and the logo URL is percent-decoded before display.
        titleTextView.setText(Uri.decode(pageField[0]));
        pageTextView.setText("Page: " + Uri.decode(pageField[1]));
        versionTextView.setText("Version: " + Uri.decode(pageField[2]));
        approvalDateTextView.setText("Approved Date: " + Uri.decode(pageField[3]));
        approvalPersonTextView.setText("Approved by: " + Uri.decode(pageField[4]));
        companyNameTextView.setText(pageField[5]);

        // Kept undecoded and loaded at the end of onCreate, once the views are bound.
        url = pageField[6];
        email = Uri.decode(pageField[7]);


        contactOwnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the email at tap time; onCreate sets it before the listener can run.
                String recipientList = email;
                String[] recipients = {recipientList};

                // EXTRA_EMAIL takes a String array, hence the one-element wrap; the subject is the
                // title as shown, already decoded.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(Intent.EXTRA_SUBJECT, titleTextView.getText());

                // message/rfc822 asks the chooser for apps that handle email. If none can, the
                // exception is caught and the tap does nothing.
                intent.setType("message/rfc822");
                try {
                    VerifiedActivity.this.startActivity(Intent.createChooser(intent, "Send email.."));
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });


        setImage(url);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * The home arrow behaves like back here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, TdloginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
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
     * fit() waits until the ImageView is measured and scales the image to its size, so the target
     * must be a view in the layout. NO_CACHE on both memory and network makes every visit fetch
     * the logo again instead of reusing a stored copy.
     */
    public void setImage(String url) {

        Log.v(VerifiedActivity.class.getName(), "setImage()");

        RequestCreator requestCreator = Picasso
                .with(this)
                .load(url);

        requestCreator.fit();
        requestCreator.placeholder(R.drawable.dummyimage);
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
        requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        requestCreator.into(customerLogoImageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                Toast.makeText(VerifiedActivity.this, "Image error !", Toast.LENGTH_LONG).show();
            }
        });
    }
}
