/*
 * Checks the main screen that startMain builds: the permissions it requests at start, the list of
 * saved tags with its order and connection text, the row click that opens a tag's screen, and the
 * options menu. The menu flips the panic preference and opens web pages. Each page is checked by
 * building WebActivity from the recorded intent and reading the WebView's last loaded URL.
 */
package tr.com.norlelio.MuNetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {

    @Test
    public void savedTagsAreListedAndOpenTheirTagScreen() {
        saveTag("Keys", "MU-1");
        saveTag("Bag", "MU-2");
        startMain();
        // asked for at start: location for the scan, the camera for a tag's button
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        ListView list = (ListView) main.findViewById(R.id.peripheral_list);
        // populateItems lays out the rows, so getChildAt can read their views.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        // loadPeripherals sorts by uuid descending
        assertEquals("Bag", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Row 1 is Keys; no tag has connected in this test, so its proximity text is the
        // not-connected string.
        assertEquals(main.getString(R.string.device_is_not_connected),
                ((TextView) list.getChildAt(1).findViewById(R.id.proximity)).getText().toString());

        // Position 1 is Keys, so the tag screen is started with its uuid MU-1 under the uuidString
        // extra.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PeripheralTabBarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MU-1", next.getStringExtra("uuidString"));
    }

    @Test
    public void menuFlipsPanicPreferenceAndOpensSupportAndAbout() {
        startMain();
        // On a fresh app one click stores true under isPanicButtonActivated.
        shadowOf(main).clickMenuItem(R.id.action_panic_button);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPanicButtonActivated", false));

        shadowOf(main).clickMenuItem(R.id.action_support);
        Intent support = shadowOf(main).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, support).setup().get();
        ShadowWebView webView = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview));
        // The URL is passed as the assertion message so a failure shows it; only its path ending
        // is fixed, not its host.
        assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().endsWith("/support/index-en.html"));

        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        web = Robolectric.buildActivity(WebActivity.class, about).setup().get();
        webView = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview));
        assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().endsWith("/about/index-en.html"));
    }
}
