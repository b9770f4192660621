package tr.com.norlelio.MuNetas;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends one request to the cloud server in the background and hands the reply to an
 * AsyncResponse on the UI thread. The first execute parameter is the command, the rest are its
 * values in the order listed below.
 *
 * Protocol: a plain HTTP POST to the cloud_url resource plus the command (for example
 * http://localhost:8765/cp), with an application/x-www-form-urlencoded UTF-8 body:
 * login: email, password; fp: email; cp and rd: username, token, uuid;
 * panic: username, token, temperature; update_all_peripherals: username, token, then uuid, name,
 * latitude, longitude, seen_at, battery, temperature repeated in that order once per peripheral.
 * The reply body, read whatever the status, is trimmed and passed on: "0" when done, "-1" (403)
 * when refused or (404) for an unknown command, the new token for login, and for fp "0" sent,
 * "1" send error or "-1" unknown email. A failed request gives "" so the reply is never null.
 */
public class CloudHandler extends AsyncTask<String, Void, String> {

    /**
     * Applies separately to connecting and to reading, so a stalled request can take about 20 s
     * before it gives "".
     */
    private static final int TIMEOUT = 10000;

    /**
     * Application context used to read the cloud_url resource; it must be set before execute.
     */
    public static Context context;

    private AsyncResponse delegate;

    public CloudHandler(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean checkNetworkConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // A call without a command throws here. The catch below turns that into "".
            String command = params[0];
            // The length comes from the encoded bytes, not from characters, because the
            // fixed-length mode below must match the bytes written.
            byte[] body = buildForm(params).getBytes("UTF-8");

            URL url = new URL(context.getString(R.string.cloud_url) + command);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact byte count is declared up front. Writing more or fewer bytes than
            // body.length fails the request.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // Error replies (403, 404) carry their body in the error stream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream may be null when the error has no body. That is reported like a
            // failed request.
            if (in == null)
                return "";
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                reply.write(buffer, 0, n);
            in.close();
            // Trimmed so a reply with a trailing newline still equals "0" or "-1".
            return reply.toString("UTF-8").trim();
        } catch (Exception e) {
            System.err.println("cloud request failed: " + e);
            // Any failure, including timeouts, a bad URL or missing params, gives "". Callers test
            // isEmpty() and never null.
            return "";
        } finally {
            // Runs on the early return and on failure as well.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A null delegate makes the request fire-and-forget.
        if (delegate != null)
            delegate.processFinish(result);
    }

    /**
     * Builds the form body for the command in params[0]; an unknown command sends no fields.
     */
    private static String buildForm(String... params) throws UnsupportedEncodingException {
        String[] names;
        switch (params[0]) {
            case "login":
                names = new String[]{"email", "password"};
                break;
            case "fp":
                names = new String[]{"email"};
                break;
            case "cp":
            case "rd":
                names = new String[]{"username", "token", "uuid"};
                break;
            case "panic":
                names = new String[]{"username", "token", "temperature"};
                break;
            case "update_all_peripherals":
                names = new String[]{"username", "token"};
                break;
            default:
                names = new String[0];
        }

        StringBuilder form = new StringBuilder();
        // Only as many fields as the caller supplied are sent. execute("cp", "u", "t") sends
        // username and token but no uuid, and extra params are ignored.
        for (int i = 0; i < names.length && i + 1 < params.length; i++)
            add(form, names[i], params[i + 1]);

        BackgroundConnectionService service = BackgroundConnectionService.self;
        if (params[0].equals("update_all_peripherals") && service != null && service.peripherals != null) {
            List<Peripheral> peripherals = service.peripherals;
            // Uses the same list monitor as MainActivity.updatePeripheralValues, so the list
            // cannot change while the body is built.
            synchronized (peripherals) {
                for (Peripheral peripheral : peripherals) {
                    Location location = peripheral.location;
                    add(form, "uuid", peripheral.getUuidString());
                    add(form, "name", peripheral.getName());
                    // A peripheral with no location sends "0" for both coordinates.
                    add(form, "latitude", location != null ? Double.toString(location.getLatitude()) : "0");
                    add(form, "longitude", location != null ? Double.toString(location.getLongitude()) : "0");
                    add(form, "seen_at", peripheral.getTimestamp());
                    add(form, "battery", Integer.toString(peripheral.getBatteryLevel()));
                    add(form, "temperature", Integer.toString(peripheral.getTemperature()));
                }
            }
        }
        return form.toString();
    }

    /**
     * Appends one URL-encoded field to the form; a null value is sent as "".
     */
    private static void add(StringBuilder form, String name, String value) throws UnsupportedEncodingException {
        // '&' goes only between fields, so a form with no fields is "".
        if (form.length() > 0)
            form.append('&');
        // URLEncoder writes form encoding: "a b&c" becomes "a+b%26c".
        form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
    }
}
