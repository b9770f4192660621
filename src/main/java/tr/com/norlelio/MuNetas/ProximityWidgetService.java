/*
 * Supplies the rows of a collection home-screen widget, one row per peripheral held by the
 * background connection service. The factory copies each peripheral's widget map into a list when
 * it is built and again on each onDataSetChanged. getViewAt turns entry i into a row showing the
 * name, UUID and proximity text. When the service instance is absent, the list holds a single
 * entry whose name is a "not working" message.
 */
package tr.com.norlelio.MuNetas;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.HashMap;

public class ProximityWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call builds a new factory from the widget's intent.
        return new ProximityWidgetViewsFactory(this.getApplicationContext(), intent);
    }


    private class ProximityWidgetViewsFactory implements RemoteViewsFactory {

        /**
         * Maps read with the keys "name", "uuid" and "proximity_text"; rows are built from this
         * list, not from the peripherals themselves.
         */
        private ArrayList<HashMap<String, Object>> values;
        private Context context;
        private int appWidgetId;


        ProximityWidgetViewsFactory(Context context, Intent intent) {
            System.out.println("constructor.");
            values = new ArrayList<HashMap<String, Object>>();
            this.context = context;
            // Defaults to INVALID_APPWIDGET_ID when the intent has no widget id extra.
            appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // fill peripherals.
            if (BackgroundConnectionService.self != null) {
                // A snapshot taken now; later changes to a peripheral show only after the next
                // onDataSetChanged.
                for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
                    values.add(peripheral.getDeviceMapForWidget());
                }
            } else {
                // The fallback entry has only a name, so its row shows the message with empty UUID
                // and proximity fields.
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("name", getString(R.string.widget_app_not_working));
                values.add(item);

            }
        }

        @Override
        public void onCreate() {

        }

        /**
         * Clearing first keeps rows for peripherals that have left the service list from
         * lingering, and stops the fallback entry from repeating.
         */
        @Override
        public void onDataSetChanged() {
            // Peripherals have changed, remove old items.
            values.clear();

            // fill again.
            if (BackgroundConnectionService.self != null) {
                for (Peripheral peripheral : BackgroundConnectionService.self.peripherals) {
                    values.add(peripheral.getDeviceMapForWidget());
                }
            } else {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("name", getString(R.string.widget_app_not_working));
                values.add(item);

            }
            System.out.println("on data set changed");
        }

        @Override
        public void onDestroy() {
            System.out.println("on destroy");
            // do nothing.
        }

        @Override
        public int getCount() {
            System.out.println("get count");
            return values.size();
        }

        @Override
        public RemoteViews getViewAt(int i) {

            System.out.println("get view at " + i + " " + values.size());

            // update a single widget row.
            RemoteViews remoteView;
            // An index past the end of the list gets the loading row instead of throwing; for
            // example, with 2 entries, index 2 returns the "please wait" row.
            if (i < values.size()) {
                remoteView = new RemoteViews(
                        context.getPackageName(), R.layout.row_widget_peripheral);
                HashMap<String, Object> item = values.get(i);

                // For the fallback entry, "uuid" and "proximity_text" are absent, so get returns
                // null for those two fields.
                remoteView.setTextViewText(R.id.widget_name, (String) item.get("name"));
                remoteView.setTextViewText(R.id.widget_uuid, (String) item.get("uuid"));
                remoteView.setTextViewText(R.id.widget_proximity_text, (String) item.get("proximity_text"));
                remoteView.setImageViewResource(R.id.widget_image, R.drawable.ic_ble);
            } else {
                remoteView = getLoadingView();
            }


            return remoteView;
        }

        @Override
        public RemoteViews getLoadingView() {
            System.out.println("get loading view");
            RemoteViews remoteView = new RemoteViews(
                    context.getPackageName(), R.layout.row_widget_peripheral);
            // Only the name field is filled; the other row fields keep the layout's defaults.
            remoteView.setTextViewText(R.id.widget_name, getString(R.string.widget_please_wait));
            return remoteView;

        }

        @Override
        public int getViewTypeCount() {
            System.out.println("get view type count");
            // All rows, including the loading row, use the same layout, so one view type is
            // enough.
            return 1;
        }

        @Override
        public long getItemId(int i) {
            System.out.println("get item id");
            // The position is the id; since the list is rebuilt and positions shift, hasStableIds
            // reports false.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
