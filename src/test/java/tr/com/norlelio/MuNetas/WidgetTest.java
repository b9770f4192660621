/*
 * Robolectric tests of the proximity widget: each test saves tags through the AppTest helpers,
 * places a widget as a launcher would, and reads the rows that the widget's remote list adapter
 * produces. The first test starts the main screen, connects one tag, destroys the screen and lets
 * the main looper run before it reads the list. The second test places the widget without ever
 * calling startMain.
 */
package tr.com.norlelio.MuNetas;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class WidgetTest extends AppTest {

    /** Places the widget; its list is filled by the service its provider names. */
    private ListView widgetList() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // applied inside an AppWidgetHostView, as a launcher does: remote adapters need that root
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(manager).createWidget(ProximityWidgetProvider.class, R.layout.widget_proximity);
        ListView list = (ListView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_list);
        // Lays out a row child for each adapter item, so getChildAt in text() finds rows and does
        // not return null.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Reads a view's text from a laid-out row; the row index must be below list.getCount().
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void widgetListsSavedTagsWhileTheServiceRunsAfterTheMainScreenIsClosed() {
        saveTag("Keys", "MU-1");
        saveTag("Bag", "MU-2");
        startMain();
        seeAndConnect(tag("MU-1", "00:11:22:33:44:01"), -40, 80, 21);
        // Back on the main screen: it is destroyed, the service goes on
        mainScreen.pause().stop().destroy();
        // Runs the main-looper tasks that fall due within four seconds, so work posted around the
        // connection and the screen's teardown has run before the widget is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ListView list = widgetList();
        assertEquals(2, list.getCount());
        // Bag is expected in row 0 although Keys was saved first.
        assertEquals("Bag", text(list, 0, R.id.widget_name));
        assertEquals("MU-2", text(list, 0, R.id.widget_uuid));
        assertEquals(app.getString(R.string.device_is_not_connected), text(list, 0, R.id.widget_proximity_text));
        assertEquals("Keys", text(list, 1, R.id.widget_name));
        assertEquals("MU-1", text(list, 1, R.id.widget_uuid));
        // Only the tag that was seen and connected shows a proximity text; the other tag keeps the
        // not-connected string.
        assertThat(text(list, 1, R.id.widget_proximity_text), startsWith(app.getString(R.string.immediate)));
    }

    @Test
    public void widgetSaysTheAppIsNotWorkingWithoutTheService() {
        saveTag("Keys", "MU-1");
        ListView list = widgetList();
        assertEquals(1, list.getCount());
        // With no service, the single row carries the not-working message in its name field
        // instead of a saved tag.
        assertEquals(app.getString(R.string.widget_app_not_working), text(list, 0, R.id.widget_name));
    }
}
