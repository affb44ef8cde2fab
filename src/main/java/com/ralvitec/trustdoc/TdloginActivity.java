/*
 * Home screen after sign-in: one button starts the CertifyAuthenticate1Activity flow and the other
 * opens LoginauthenticateActivity for logout. On devices with NFC, onCreate sets up foreground
 * dispatch and, if NFC is switched off, asks whether to open the settings to turn it on. Dispatch
 * runs from onResume to onPause, so tags scanned here come back to this instance through
 * onNewIntent, which only logs them.
 */
package com.ralvitec.trustdoc;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class TdloginActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;

    /**
     * Called from onCreate only after the feature check, so on that path nfcAdapter is already set
     * when isEnabled is read.
     */
    private void checkNfc() {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            Toast.makeText(this, "Mobile not support NFC feature !", Toast.LENGTH_LONG).show();
        } else {
            if (!nfcAdapter.isEnabled()) {
                showAlertDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tdlogin);

        Button purchasePaperButton = findViewById(R.id.purchasePaperButton);
        purchasePaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TdloginActivity.this, CertifyAuthenticate1Activity.class);
                startActivity(intent);
            }
        });

        Button logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TdloginActivity.this, LoginauthenticateActivity.class);
                startActivity(intent);
            }
        });

        // Without NFC, nfcAdapter stays null and the dialog is never offered; onPause and onResume
        // check the feature again for that reason.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, TdloginActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            checkNfc();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TdloginActivity.class.getName(), " onNewIntent()");
        super.onNewIntent(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TdloginActivity.class.getName(), "onPause()");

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


    /**
     * The dialog can be dismissed with back or with NO; neither changes anything.
     */
    public void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setCancelable(true)
                .setTitle("Enable NFC feature ?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent;
                        // The NFC settings action exists from API 16 (Jelly Bean); older devices
                        // get the general wireless settings screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        } else {
                            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        }
                        // The dialog is not shown again on return, because it is raised only from
                        // onCreate.
                        startActivity(intent);
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
