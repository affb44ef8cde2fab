/*
 * Creates a new email-and-password account with Firebase Authentication after checking the input
 * on the screen. registerUser runs the checks and shows the progress bar. On success it opens
 * MainActivity and closes this screen; on failure it shows a toast and leaves the form as it was.
 * toLogin switches to the login screen instead.
 */
package com.ralvitec.trustdoc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class SetLoginActivity extends AppCompatActivity {

    EditText email, password;
    ProgressDialog pDialog;
    ProgressBar progressBar;

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_login);

        // editText2 is the email field and editText the password field.
        email = findViewById(R.id.editText2);
        password = findViewById(R.id.editText);
        progressBar = findViewById(R.id.progressBar);

        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void registerUser(View view) {

        String passwordStr = password.getText().toString().trim();
        final String emailStr = email.getText().toString().trim();

        if (TextUtils.isEmpty(emailStr)) {
            email.setError("Please enter email");
            email.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(passwordStr)) {
            password.setError("Please enter password");
            password.requestFocus();
            return;
        }

        if (passwordStr.length() < 6) {
            password.setError("Password at least 6 characters");
            password.requestFocus();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
            email.setError("Enter a valid email");
            email.requestFocus();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        mAuth.createUserWithEmailAndPassword(emailStr, passwordStr).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // Hidden on both outcomes, so a failed attempt lets the user try again.
                progressBar.setVisibility(View.INVISIBLE);
                if (task.isSuccessful()) {
                    Intent intent = new Intent(SetLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // finish keeps back from returning to the sign-up form.
                    finish();
                } else {
                    Toast.makeText(SetLoginActivity.this, "Error in creating User !", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void showDialog() {
        pDialog = new ProgressDialog(this, 0);
        pDialog.setTitle("Creating account ...");
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void toLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing here means back from the login screen does not return to sign-up.
        finish();
    }


}
