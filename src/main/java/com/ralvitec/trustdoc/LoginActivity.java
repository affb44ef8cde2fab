/*
 * Signs a user in with Firebase email and password, then opens MainActivity. loginUser trims both
 * fields and stops at the first empty one, marking it with an error and focus. Otherwise it shows
 * the progress bar and calls Firebase. The completion callback hides the bar for either outcome.
 * Success opens MainActivity and finishes this screen; failure leaves the entered values and shows
 * a toast. toSetLogin swaps this screen for SetLoginActivity.
 */
package com.ralvitec.trustdoc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs in with a Firebase email and password account, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    EditText email, password;
    ProgressBar progressBar;

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The email is read from editText2 and the password from editText.
        email = findViewById(R.id.editText2);
        password = findViewById(R.id.editText);
        progressBar = findViewById(R.id.progressBar);

        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * An empty field is marked as in SetLoginActivity and nothing is sent.
     */
    public void loginUser(View view) {

        // Trimming makes a whitespace-only entry count as empty. It also means the password is
        // sent without any leading or trailing spaces.
        String passwordStr = password.getText().toString().trim();
        String emailStr = email.getText().toString().trim();

        // The email is checked first, so when both fields are empty only the email field gets the
        // error and the focus.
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

        // The bar is shown only once both checks pass, and onComplete hides it again whether
        // sign-in worked or failed.
        progressBar.setVisibility(View.VISIBLE);

        // The listener is added without an executor, so onComplete runs on the main thread and may
        // touch the views directly.
        mAuth.signInWithEmailAndPassword(emailStr, passwordStr).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                progressBar.setVisibility(View.INVISIBLE);
                if (task.isSuccessful()) {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finished so that Back from MainActivity does not return to the login form.
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, "Error in signing in !", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void toSetLogin(View view) {
        startActivity(new Intent(this, SetLoginActivity.class));
        // Finished so the login and register screens don't stack up.
        finish();
    }
}
