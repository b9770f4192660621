/*
 * Collects an email address and requests a password reset through CloudHandler with the "fp"
 * command, reporting the result in a dialog. The send button checks network connectivity first.
 * When the network is up, it disables itself and shows a progress dialog until the cloud reply or
 * the local email check ends, and both paths re-enable it. A link returns to InitialActivity, and
 * touching the main layout hides the soft keyboard.
 */
package tr.com.norlelio.MuNetas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tr.com.norlelio.MuNetas.utils.ActivityUtils;

public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        findViewById(R.id.main_content).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ActivityUtils.hideSoftKeyboard(ForgotPasswordActivity.this);
                // Returning false leaves the touch unconsumed, so the views under it still receive
                // it after the keyboard is hidden.
                return false;
            }
        });

        TextView returnToMainPage = (TextView)findViewById(R.id.return_to_main_page);
        returnToMainPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (ForgotPasswordActivity.this, InitialActivity.class);
                // CLEAR_TOP removes activities above an existing InitialActivity in the task, and
                // finish removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        final TextView emailText = (TextView)findViewById(R.id.email);
        final Button forgotPasswordButton = (Button)findViewById(R.id.send_forgot_email);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, only a message dialog appears; no progress dialog is shown
                // and the button stays enabled.
                if (!CloudHandler.checkNetworkConnectivity(getApplicationContext())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                    builder.setMessage(getString(R.string.no_network_connection));
                    builder.setPositiveButton(getString(R.string.ok), null);
                    builder.show();

                } else {
                    final ProgressDialog progressDialog = ProgressDialog.show(ForgotPasswordActivity.this,
                            "", getString(R.string.please_wait_email_is_being_sent), true);

                    String email = emailText.getText().toString();
                    // Greyed out and disabled so a second tap cannot send another request while
                    // one is pending.
                    forgotPasswordButton.setTextColor(Color.GRAY);
                    forgotPasswordButton.setEnabled(false);

                    // The only email check is that it contains "@"; for example, "a@b" is sent and
                    // "user.example" is rejected locally.
                    if (email != null && email.contains("@")) {
                        CloudHandler cloudHandler = new CloudHandler(new AsyncResponse() {
                            @Override
                            public void processFinish(String output) {
                                // Runs when the cloud reply arrives, so the progress dialog and
                                // the disabled button last for the whole request.
                                progressDialog.dismiss();

                                forgotPasswordButton.setEnabled(true);
                                forgotPasswordButton.setTextColor(Color.WHITE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                                // Reply codes: "0" means the email was sent, "1" a send error,
                                // "-1" an unknown address; any other output shows a dialog with
                                // only an OK button and no message.
                                if (output.equalsIgnoreCase("0")) {
                                    builder.setMessage(getString(R.string.forgot_password_email_send));
                                } else if (output.equalsIgnoreCase("1")) {
                                    builder.setMessage(getString(R.string.an_error_has_occurred_email_send));
                                } else if (output.equalsIgnoreCase("-1")) {
                                    builder.setMessage(getString(R.string.email_not_found));
                                }
                                builder.setPositiveButton(getString(R.string.ok), null);
                                builder.show();
                            }
                        });
                        cloudHandler.execute("fp",email);
                    } else {
                        // The rejected-email path undoes the progress dialog and the disabled
                        // button at once, because no request was started.
                        progressDialog.dismiss();
                        forgotPasswordButton.setEnabled(true);
                        forgotPasswordButton.setTextColor(Color.WHITE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                        builder.setTitle(getString(R.string.error_invalid_email));
                        builder.setPositiveButton(getString(R.string.ok), null);
                        builder.show();
                    }
                    // Prints as soon as the request has been started or rejected, before any cloud
                    // reply; the button itself is re-enabled in the callback.
                    System.out.println("i will enable the forget pw button");
                }
            }
        });
    }
}
