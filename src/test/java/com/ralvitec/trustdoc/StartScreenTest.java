/*
 * Checks the start screen's buttons and account creation in SetLoginActivity, following each
 * expected started activity. FirebaseAuth keeps accounts in one process-wide map. Each test
 * therefore registers its own address, and registering an address a second time fails.
 */
package com.ralvitec.trustdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartScreenTest extends AppTest {

    @Test
    public void launcherButtonsOpenTheirScreens() {
        TdloginActivity start = Robolectric.buildActivity(TdloginActivity.class).setup().get();

        // Each click is checked before the next, so every follow sees only the start caused by its
        // own button.
        start.findViewById(R.id.purchasePaperButton).performClick();
        follow(start, CertifyAuthenticate1Activity.class);
        start.findViewById(R.id.logoutButton).performClick();
        follow(start, LoginauthenticateActivity.class);
    }

    /**
     * Fills a fresh SetLoginActivity's email and password fields and calls registerUser directly,
     * with null standing for the clicked view.
     */
    private SetLoginActivity register(String email, String password) throws InterruptedException {
        SetLoginActivity screen = Robolectric.buildActivity(SetLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText2)).setText(email);
        ((EditText) screen.findViewById(R.id.editText)).setText(password);
        screen.registerUser(null);
        await(() -> true);
        return screen;
    }

    @Test
    public void newAccountReachesMainActivity() throws InterruptedException {
        SetLoginActivity screen = register("new@trust.example", "secret1");

        follow(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyOrShortFieldIsMarkedAndNothingSent() throws InterruptedException {
        SetLoginActivity screen = register("", "secret1");
        assertEquals("Please enter email", ((EditText) screen.findViewById(R.id.editText2)).getError().toString());

        // " abc  " is six characters long but only three once trimmed, and the expected error
        // shows that the length check counts the trimmed text.
        screen = register("short@trust.example", " abc  ");
        assertEquals("Password at least 6 characters", ((EditText) screen.findViewById(R.id.editText)).getError().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        // The address is still free: nothing reached the accounts.
        assertTrue(FirebaseAuth.getInstance().createUserWithEmailAndPassword("short@trust.example", "secret1").isSuccessful());
    }

    @Test
    public void takenEmailShowsErrorToast() throws InterruptedException {
        // The first registration takes the address; reading its started activity here removes it,
        // so it can't be mistaken for one started by the second registration.
        shadowOf(register("taken@trust.example", "secret1")).getNextStartedActivity();
        SetLoginActivity screen = register("taken@trust.example", "secret2");

        assertEquals("Error in creating User !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
