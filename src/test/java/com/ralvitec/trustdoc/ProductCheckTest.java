/*
 * Exercises LoginActivity and the NFC product check under Robolectric, reaching each screen
 * through the activity the one before it started. Sign-in outcomes come from FirebaseAuth's
 * in-memory accounts. Product verdicts come from the verification server, whose per-UID counter
 * accepts only rising values, so the order of scans and requests within a test matters.
 */
package com.ralvitec.trustdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in, then the product check from MainActivity through the server's verdict.
 */
public class ProductCheckTest extends AppTest {

    /**
     * Fills email (editText2) and password (editText) on a fresh LoginActivity and calls loginUser
     * directly, with null standing for the clicked view.
     */
    private LoginActivity signIn(String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText2)).setText(email);
        ((EditText) login.findViewById(R.id.editText)).setText(password);
        login.loginUser(null);
        await(() -> true);
        return login;
    }

    @Test
    public void signIn() throws InterruptedException {
        // The returned task is ignored: accounts live in one map for the whole process, so if this
        // address already exists the call fails, but the same password still signs in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("known@trust.example", "secret1");

        LoginActivity login = signIn("known@trust.example", "secret1");
        follow(login, MainActivity.class);
        assertTrue(login.isFinishing());

        // Only the password differs from the account made above, so FirebaseAuth refuses it and
        // the screen stays with a toast.
        login = signIn("known@trust.example", "secret2");
        assertEquals("Error in signing in !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        login = signIn("", "secret1");
        assertEquals("Please enter email", ((EditText) login.findViewById(R.id.editText2)).getError().toString());

        login.toSetLogin(null);
        assertTrue(login.isFinishing());
        SetLoginActivity account = follow(login, SetLoginActivity.class).get();
        account.toLogin(null);
        assertTrue(account.isFinishing());
        follow(account, LoginActivity.class);
    }

    @Test
    public void genuineProduct() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent delivers the scan to the already running MainActivity through onNewIntent.
        main.newIntent(productScan(PRODUCT, 1));

        DualVerificationActivity check = follow(main.get(), DualVerificationActivity.class).get();
        TextView result = check.findViewById(R.id.resultTextView);
        // This text is shown before the server replies; await then waits until the verdict
        // replaces it.
        assertEquals("Product Verifying ...", result.getText().toString());
        await(() -> result.getText().toString().startsWith("Genuine"));
        assertEquals("Genuine product\nLot number: AR2024", result.getText().toString());
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void counterfeitProducts() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(productScan(DOCUMENT, 1));   // the tag's UID differs from its URI's
        CounterfeitActivity counterfeit = follow(main.get(), CounterfeitActivity.class).get();
        counterfeit.findViewById(R.id.closeButton).performClick();
        assertTrue(counterfeit.isFinishing());

        Intent replayed = productScan(PRODUCT, 1);
        // Sending this code to /checkUid.php ahead of the app spends counter 1, so the app's own
        // request with the same code fails the server's counter check and the check screen turns
        // to CounterfeitActivity.
        server.answer("/checkUid.php", code(PRODUCT, 1), "");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(replayed);
        DualVerificationActivity check = follow(main.get(), DualVerificationActivity.class).get();
        awaitStart(check);
        follow(check, CounterfeitActivity.class);
        assertTrue(check.isFinishing());
    }

    @Test
    public void secondScanWithinThreeSecondsIsIgnored() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(productScan(PRODUCT, 1));
        follow(main.get(), DualVerificationActivity.class);

        // Counter 2 would still be fresh for the server, so only the short gap after the first
        // scan keeps MainActivity from starting a check.
        main.newIntent(productScan(PRODUCT, 2));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
