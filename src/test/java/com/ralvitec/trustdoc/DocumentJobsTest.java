/*
 * Drives the document-verification, admin-login and page-registration screens end to end under
 * Robolectric. Each test opens a screen, hands it a scanned tag with newIntent and, where a server
 * reply is involved, pumps the main looper until the reply lands. It then checks which screen was
 * started next and what that screen shows. The verification tests depend on the server state that
 * registerDeed creates, so they call it first. The counter in each scan matters: a counter already
 * used for a tag leads to the counterfeit screen.
 */
package com.ralvitec.trustdoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that run through the verification server: verify a document, admin login, register a
 * page.
 */
public class DocumentJobsTest extends AppTest {

    /**
     * A UID that is never registered, used for the unregistered-tag and wrong-second-tag cases.
     */
    private static final String OTHER = "04EEEEEEEEEEEE";
    /**
     * These are in the order the register form checks them. registerPage relies on that order:
     * each click must report the first field still left empty.
     */
    private static final int[] FIELDS = {R.id.titleEditText, R.id.pageEditText, R.id.dateEditText,
            R.id.approvedNameEditText, R.id.emailEditText, R.id.versionEditText};

    private static String text(Activity screen, int id) {
        // EditText is a TextView, so this helper also reads the form's input fields.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Scans tag on screen and waits for the next screen it starts. */
    private static <T extends Activity> ActivityController<T> scanThenFollow(
            ActivityController<? extends Activity> screen, Intent tag, Class<T> next) throws InterruptedException {
        // Delivers the scan the way NFC dispatch reaches a screen that is already running.
        screen.newIntent(tag);
        // The reaction may depend on a server reply that is handled on the main looper, so this
        // waits rather than checking at once.
        awaitStart(screen.get());
        // Fails unless the started screen is exactly the expected class.
        return follow(screen.get(), next);
    }

    /** Registers page 2 of "Deed, A" on DOCUMENT at counter 1, as the admin's second scan would. */
    private void registerDeed() {
        // Registers the page straight through the server, with no screens involved. The query is
        // the tag's code at counter 1 (UID, 000001, MAC), then the lower-case tag UID with counter
        // 000000, then the lower-case admin UID, then the comma-separated fields. In those fields,
        // spaces are written as * and the title's comma as %2C. The third argument is the logo URL
        // on this server. Counter 1 is now used, so verification scans must start at 2.
        assertEquals("Registered", server.answer("/TrustDocRegister2.php", code(DOCUMENT, 1)
                + DOCUMENT.toLowerCase() + "000000" + ADMIN.toLowerCase() + "Deed%2C*A,2,2026-01-05,Bob*Stone,bob@acme.example,3",
                "http://127.0.0.1:" + server.port() + "/logo.png"));
    }

    @Test
    public void verifyDocument() throws InterruptedException {
        // Without this, DOCUMENT is unregistered and the flow ends on the counterfeit screen.
        registerDeed();
        TdloginActivity start = Robolectric.buildActivity(TdloginActivity.class).setup().get();
        start.findViewById(R.id.purchasePaperButton).performClick();
        ActivityController<CertifyAuthenticate1Activity> first = follow(start, CertifyAuthenticate1Activity.class);

        // Verification takes two scans of the same tag, at counters 2 and 3, each above the
        // counter already used by registration.
        ActivityController<CertifyAuthenticate2Activity> second =
                scanThenFollow(first, documentScan(DOCUMENT, 2), CertifyAuthenticate2Activity.class);
        VerifiedActivity verified = scanThenFollow(second, documentScan(DOCUMENT, 3), VerifiedActivity.class).get();

        // The stored * and %2C come back as a space and a comma.
        assertEquals("Deed, A", text(verified, R.id.titleTextView));
        assertEquals("Acme Papers", text(verified, R.id.companyNameTextView));
        assertEquals("Page: 2", text(verified, R.id.pageTextView));
        assertEquals("Version: 3", text(verified, R.id.versionTextView));
        assertEquals("Approved Date: 2026-01-05", text(verified, R.id.approvalDateTextView));
        assertEquals("Approved by: Bob Stone", text(verified, R.id.approvalPersonTextView));
        ImageView logo = verified.findViewById(R.id.customerLogoImageView);
        // The logo is fetched asynchronously from the registered URL. This waits until the image
        // view holds Picasso's drawable, meaning the load has finished.
        await(() -> logo.getDrawable() != null && logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // No toast confirms that no request failed along the way.
        assertNull(ShadowToast.getLatestToast());

        verified.findViewById(R.id.contactOwnerButton).performClick();
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(verified).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"bob@acme.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void replayedOrUnregisteredTagIsCounterfeit() throws InterruptedException {
        registerDeed();
        ActivityController<CertifyAuthenticate1Activity> first = open(CertifyAuthenticate1Activity.class, new Intent());
        // Counter 1 was already used by registerDeed, so this scan is a replay and fails on the
        // first step.
        TdCounterfeitActivity counterfeit =
                scanThenFollow(first, documentScan(DOCUMENT, 1), TdCounterfeitActivity.class).get();
        // The counterfeit screen's close button leads back to the start screen.
        counterfeit.findViewById(R.id.closeButton).performClick();
        follow(counterfeit, TdloginActivity.class);

        first = open(CertifyAuthenticate1Activity.class, new Intent());
        ActivityController<CertifyAuthenticate2Activity> second =
                scanThenFollow(first, documentScan(OTHER, 1), CertifyAuthenticate2Activity.class);
        scanThenFollow(second, documentScan(OTHER, 2), TdCounterfeitActivity.class);
    }

    @Test
    public void noServerShowsConnectionError() throws InterruptedException {
        // Stopping the server first makes the Volley request fail with an error instead of getting
        // a reply.
        server.stop();
        ActivityController<CertifyAuthenticate1Activity> first = open(CertifyAuthenticate1Activity.class, new Intent());
        first.newIntent(documentScan(DOCUMENT, 1));

        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Internet connection error !", ShadowToast.getTextOfLatestToast());
        // A connection error starts no screen at all, counterfeit or otherwise.
        assertNull(shadowOf(first.get()).getNextStartedActivity());
    }

    @Test
    public void adminLogin() throws InterruptedException {
        TdloginActivity start = Robolectric.buildActivity(TdloginActivity.class).setup().get();
        // On this start screen, logoutButton opens the admin login scan screen.
        start.findViewById(R.id.logoutButton).performClick();
        ActivityController<LoginauthenticateActivity> login = follow(start, LoginauthenticateActivity.class);

        // The greeting uses the admin name that the server returns for the admin tag.
        RegisteredActivity home = scanThenFollow(login, documentScan(ADMIN, 1), RegisteredActivity.class).get();
        assertEquals("Hello Alice Martin", text(home, R.id.adminNameTextView));

        login = open(LoginauthenticateActivity.class, new Intent());
        TdCounterfeitActivity counterfeit = scanThenFollow(login, documentScan(DOCUMENT, 1), TdCounterfeitActivity.class).get();
        // The counterfeit screen is told which screen sent it through the From extra.
        assertEquals("LoginauthenticateActivity", counterfeit.getIntent().getStringExtra("From"));
    }

    @Test
    public void adminHomeButtons() {
        // Opened directly with the extras that a successful admin login passes, so no scan or
        // server is needed.
        RegisteredActivity home = open(RegisteredActivity.class, new Intent()
                .putExtra("AdminName", "Alice Martin").putExtra("RegisterUid", ADMIN.toLowerCase())).get();

        home.findViewById(R.id.logoutButton).performClick();
        Intent logout = shadowOf(home).getNextStartedActivity();
        assertEquals(TdloginActivity.class.getName(), logout.getComponent().getClassName());
        // CLEAR_TOP drops the screens stacked above the start screen instead of adding a new one
        // on top.
        assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        home.findViewById(R.id.purchasePaperButton).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"enquiry@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The form opens empty but carries RegisterUid forward.
        home.findViewById(R.id.registerLinearLayout).performClick();
        RegisterpageActivity form = follow(home, RegisterpageActivity.class).get();
        assertEquals("", text(form, R.id.titleEditText));
        assertEquals(ADMIN.toLowerCase(), form.getIntent().getStringExtra("RegisterUid"));
    }

    @Test
    public void registerPage() throws InterruptedException {
        // A fresh DOCUMENT is used here, with no registerDeed call, so counters 1 and 2 are both
        // unused.
        RegisterpageActivity form = open(RegisterpageActivity.class, new Intent()
                .putExtra("NewPage", "yes").putExtra("RegisterUid", ADMIN.toLowerCase())).get();
        String[] toasts = {"Invalid Title !", "Invalid Page !", "Invalid Date !", "Invalid Approval person !",
                "Invalid Email !", "Invalid Version !"};
        String[] values = {"Deed, A", "4", "2026-01-05", "Bob Stone", "bob@acme.example", "3"};
        for (int i = 0; i < FIELDS.length; i++) {
            // On click i, fields 0 to i-1 are filled, so the toast must name field i and nothing
            // is started.
            form.findViewById(R.id.registerLinearLayout).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(form).getNextStartedActivity());
            ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
        }
        // All six fields are now filled, so this click moves on to the first register scan.
        form.findViewById(R.id.registerLinearLayout).performClick();

        ActivityController<Registerauthenticate1Activity> first = follow(form, Registerauthenticate1Activity.class);
        ActivityController<Registerauthenticate2Activity> second =
                scanThenFollow(first, documentScan(DOCUMENT, 1), Registerauthenticate2Activity.class);
        // The second scan triggers the register request; the result dialog appears only after the
        // reply.
        second.newIntent(documentScan(DOCUMENT, 2));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Successfully Registered !", shadowOf(done).getTitle().toString());
        // Reads the stored page back with a new code at counter 3, plus the lower-case UID and the
        // last used counter 000002. The reply fields are title, page, version, date, approver,
        // company and a logo URL on this server.
        assertTrue(server.answer("/TrustDoc2.php", code(DOCUMENT, 3) + DOCUMENT.toLowerCase() + "000002", "")
                .startsWith("Deed%2C*A,4,3,2026-01-05,Bob*Stone,Acme*Papers,http://127.0.0.1:"));

        // The dialog's button click is delivered through a message on the main looper, so idling
        // is needed before the started screen can be seen.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RegisterpageActivity next = follow(second.get(), RegisterpageActivity.class).get();
        // For the next page, the form is pre-filled with the page number increased by one (4 to 5)
        // and the title kept.
        assertEquals("5", text(next, R.id.pageEditText));
        assertEquals("Deed, A", text(next, R.id.titleEditText));
        // The negative button returns to the admin home instead.
        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        follow(second.get(), RegisteredActivity.class);
    }

    @Test
    public void rejectedRegisterScanRefillsForm() throws InterruptedException {
        // The extras carry the form's values so that a rejected scan can hand them back to the
        // form.
        ActivityController<Registerauthenticate1Activity> first = open(Registerauthenticate1Activity.class, new Intent()
                .putExtra("RegisterUid", ADMIN.toLowerCase()).putExtra("Title", "Deed A").putExtra("Page", "4")
                .putExtra("Version", "3").putExtra("Date", "2026-01-05").putExtra("Name", "Bob").putExtra("Email", "b@x.example"));
        // The query matches the format that TagQuery accepts, so a request is sent, but its MAC is
        // not one the server accepts for this UID and counter.
        String badMac = "https://tags.example/doc#?=" + DOCUMENT + "&CCC=000001&MMMM=0000000000000000";

        TdCounterfeitActivity counterfeit = scanThenFollow(first, scan(DOCUMENT, badMac, true), TdCounterfeitActivity.class).get();
        counterfeit.findViewById(R.id.closeButton).performClick();
        // Closing the counterfeit screen reopens the form, refilled from the values passed along.
        RegisterpageActivity form = follow(counterfeit, RegisterpageActivity.class).get();
        assertEquals("4", text(form, R.id.pageEditText));
        assertEquals("Deed A", text(form, R.id.titleEditText));
        assertEquals("b@x.example", text(form, R.id.emailEditText));
    }

    @Test
    public void badRepliesAndSecondTagsAreCounterfeit() throws Exception {
        // A one-element array, so the handler lambda sees each new answer the loop assigns.
        String[] reply = new String[1];
        // Port 0 gets a free port. Each request is answered with whatever reply[0] holds at that
        // moment.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        // Overrides the property that AppTest set, so the screens talk to this server instead;
        // AppTest's cleanup clears it afterwards.
        System.setProperty("trustdoc.server", "http://127.0.0.1:" + fake.getAddress().getPort());
        try {
            String uid = DOCUMENT.toLowerCase();
            // Each answer must make both the verify screen and the register screen report
            // counterfeit on their first step.
            for (String answer : new String[] {"Invalid", uid + "00001", "04eeeeeeeeeeee000001"}) {
                reply[0] = answer;   // Invalid, short, another tag's UID
                scanThenFollow(open(CertifyAuthenticate1Activity.class, new Intent()), documentScan(DOCUMENT, 1),
                        TdCounterfeitActivity.class);
                scanThenFollow(open(Registerauthenticate1Activity.class, new Intent()), documentScan(DOCUMENT, 1),
                        TdCounterfeitActivity.class);
            }
            // Refers to another tag's UID, so the admin login must reject it even though a name
            // follows.
            reply[0] = "04eeeeeeeeeeeeAlice";
            scanThenFollow(open(LoginauthenticateActivity.class, new Intent()), documentScan(DOCUMENT, 1),
                    TdCounterfeitActivity.class);
        } finally {
            // Done in finally so the port is released even when an assertion fails.
            fake.stop(0);
        }
        // Mimics the first screen's hand-off: Data holds the lower-case UID followed by the
        // counter.
        Intent afterFirst = new Intent().putExtra("Data", DOCUMENT.toLowerCase() + "000001");
        ActivityController<CertifyAuthenticate2Activity> second = open(CertifyAuthenticate2Activity.class, afterFirst);
        second.newIntent(documentScan(OTHER, 2));
        // follow runs straight after newIntent with no waiting, while the property still points at
        // the stopped server. So a second scan of a different tag must be rejected during the scan
        // itself, before any request.
        follow(second.get(), TdCounterfeitActivity.class);
        ActivityController<Registerauthenticate2Activity> register = open(Registerauthenticate2Activity.class, afterFirst);
        register.newIntent(documentScan(OTHER, 2));
        follow(register.get(), TdCounterfeitActivity.class);
    }
}
