/*
 * Drives the login path through Robolectric: each test builds the launcher activity, types into
 * its fields and clicks its buttons, then checks the default shared preferences, the next started
 * activity and the latest alert dialog. Checks that depend on a reply from the cloud go through
 * waitFor. Field errors and the no-network message are checked right after the click. The stored
 * username and token decide whether the launcher screen stays open or hands over to the main
 * screen.
 */
package tr.com.norlelio.MuNetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    /**
     * Resolves the package's launch intent, asserts that it targets InitialActivity, and builds
     * that activity through its whole start-up with setup(). Each call gives a fresh activity, so
     * anything carried between two launches lives only in preferences.
     */
    private InitialActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(InitialActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(InitialActivity.class, launcher).setup().get();
    }

    /**
     * Only the most recent dialog is read, so the dialog being checked must be the last one
     * raised; a dialog without a message gives the text "null", which keeps a waitFor condition
     * false instead of failing on a null reference.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void storedAccountGoesStraightToMainScreen() {
        InitialActivity initial = launch();
        // With empty preferences the first launch stays on the login screen.
        assertFalse(initial.isFinishing());
        // commit() writes before returning, so the second launch already sees the stored account
        // and finishes itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", USER).putString("token", "t").commit();
        initial = launch();
        assertTrue(initial.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(initial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInStoresAccountOrStaysWithItsMessage() throws Exception {
        cloud();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        InitialActivity initial = launch();
        EditText email = (EditText) initial.findViewById(R.id.email);
        EditText password = (EditText) initial.findViewById(R.id.password);

        email.setText(USER);
        // An empty password is rejected on its field before any request, so its error can be
        // asserted straight after the click.
        initial.findViewById(R.id.login_button).performClick();
        assertEquals(initial.getString(R.string.error_field_required), String.valueOf(password.getError()));

        password.setText("wrong");
        initial.findViewById(R.id.login_button).performClick();
        // A wrong password leaves no token and starts no activity; its failure message arrives in
        // a dialog once the reply is in.
        waitFor(() -> latestMessage().equals(initial.getString(R.string.login_failed)));
        assertNull(preferences.getString("token", null));
        assertNull(shadowOf(initial).getNextStartedActivity());

        password.setText(PASSWORD);
        initial.findViewById(R.id.login_button).performClick();
        // The token appearing marks the successful reply; the username and the started main screen
        // are checked only after it.
        waitFor(() -> preferences.getString("token", null) != null);
        assertEquals(USER, preferences.getString("username", null));
        assertEquals(MainActivity.class.getName(), shadowOf(initial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordAnswersEachReply() throws Exception {
        cloud();
        InitialActivity initial = launch();
        // Under Robolectric the click only records the intent, so the forgot-password activity is
        // built by hand from it.
        initial.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(initial).getNextStartedActivity()).setup().get();
        TextView email = (TextView) forgot.findViewById(R.id.email);

        email.setText(USER);
        forgot.findViewById(R.id.send_forgot_email).performClick();
        waitFor(() -> latestMessage().equals(forgot.getString(R.string.forgot_password_email_send)));
        assertTrue(cloud().resetMails().contains(USER));

        // An address the cloud does not know is answered with the not-found message.
        email.setText("nobody@example.com");
        forgot.findViewById(R.id.send_forgot_email).performClick();
        waitFor(() -> latestMessage().equals(forgot.getString(R.string.email_not_found)));

        // The count taken before the malformed address proves that no reset request was sent for
        // it.
        int mails = cloud().resetMails().size();
        email.setText("abc");
        forgot.findViewById(R.id.send_forgot_email).performClick();
        // The invalid-address error is a dialog title raised before any request, so it is checked
        // at once.
        assertEquals(forgot.getString(R.string.error_invalid_email),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(mails, cloud().resetMails().size());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network checkNetworkConnectivity is false; the field still holds "abc",
        // so getting the no-network message shows that the connection is checked before the
        // address is validated.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(CloudHandler.checkNetworkConnectivity(app));
        forgot.findViewById(R.id.send_forgot_email).performClick();
        assertEquals(forgot.getString(R.string.no_network_connection), latestMessage());

        // Returning goes back to InitialActivity with FLAG_ACTIVITY_CLEAR_TOP set and finishes
        // this screen.
        forgot.findViewById(R.id.return_to_main_page).performClick();
        Intent back = shadowOf(forgot).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(forgot.isFinishing());
    }
}
