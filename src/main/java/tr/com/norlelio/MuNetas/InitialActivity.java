/*
 * Decides at launch whether to show the log-in form: with a stored username and token it opens the
 * main screen at once, otherwise it shows the form. The log-in button checks the fields in order
 * and then checks for a network. It then runs a CloudHandler "login" call behind a progress
 * dialog. The reply either stores the email as username along with the returned token, or shows an
 * error. Each way out of this screen goes through openMainActivity, which finishes it.
 */
package tr.com.norlelio.MuNetas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import tr.com.norlelio.MuNetas.utils.ActivityUtils;

/**
 * Launcher: logs in to the cloud and stores "username" and "token", which the cloud calls of the
 * other screens read. With both already stored it goes straight on to the main screen.
 */
public class InitialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both values must be present; a stored username without a token still shows the form.
        if (sharedPreferences.getString("username", null) != null && sharedPreferences.getString("token", null) != null) {
            openMainActivity();
            // Returns before setContentView, so no views or listeners are set up for a screen that
            // is already finishing.
            return;
        }
        setContentView(R.layout.activity_initial);

        findViewById(R.id.main_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ActivityUtils.hideSoftKeyboard(InitialActivity.this);
                // Returning false leaves the touch unconsumed, so the views underneath still
                // receive it after the keyboard hides.
                return false;
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InitialActivity.this, ForgotPasswordActivity.class));
            }
        });

        // The account is optional: every cloud call is skipped without stored credentials.
        findViewById(R.id.continue_without_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        final EditText emailText = (EditText) findViewById(R.id.email);
        final EditText passwordText = (EditText) findViewById(R.id.password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailText.getText().toString();
                String password = passwordText.getText().toString();
                // Only the first failing check is reported: an empty email hides any problem with
                // the password until the email is filled in.
                if (email.isEmpty()) {
                    emailText.setError(getString(R.string.error_field_required));
                } else if (password.isEmpty()) {
                    passwordText.setError(getString(R.string.error_field_required));
                } else if (!CloudHandler.checkNetworkConnectivity(getApplicationContext())) {
                    showMessage(getString(R.string.no_network_connection));
                } else {
                    final ProgressDialog progressDialog = ProgressDialog.show(InitialActivity.this,
                            "", getString(R.string.please_wait_logging_in), true);
                    new CloudHandler(new AsyncResponse() {
                        @Override
                        public void processFinish(String output) {
                            // Dismissed before any branch, so the dialog closes on failure as well
                            // as on success.
                            progressDialog.dismiss();
                            // The cloud replies a token, or "-1" when it refuses the log-in.
                            if (output.isEmpty()) {
                                // An empty reply is what CloudHandler returns when the request
                                // itself failed, so it is shown as a network problem rather than a
                                // refused log-in.
                                showMessage(getString(R.string.no_network_connection));
                            } else if (output.equals("-1")) {
                                showMessage(getString(R.string.login_failed));
                            } else {
                                // apply writes to disk in the background, but the new values are
                                // visible in memory at once to the screens opened next.
                                sharedPreferences.edit().putString("username", email).putString("token", output).apply();
                                openMainActivity();
                            }
                        }
                    }).execute("login", email, password);
                }
            }
        });
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.show();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back on the main screen does not
        // return to the log-in form.
        finish();
    }
}
