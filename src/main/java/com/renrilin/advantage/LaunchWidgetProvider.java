/*
 * Home-screen widget provider that redraws each widget on every update, and after a restore too,
 * so that tapping it opens ActivityMain with the image shown and the text hidden. onRestored
 * forwards the new ids to onUpdate, which pushes a fresh RemoteViews for each id.
 */
package com.renrilin.advantage;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.renrilin.advantage.myair4.R;

public class LaunchWidgetProvider extends AppWidgetProvider {

    private static final String TAG = LaunchWidgetProvider.class.getSimpleName();

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, final int[] newWidgetIds) {
        Log.d(TAG,"onRestored");
        // use newWidgetIds to set up the restored widget or pass along to onUpdate()
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The new ids are passed because restored widgets are addressed by them from now on; the
        // old ids are only handed on to the superclass.
        onUpdate(context, appWidgetManager, newWidgetIds);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG,"onUpdate");
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            Intent intent = new Intent(context, ActivityMain.class);
            // Request code 0 and an identical intent for every widget yield one shared
            // PendingIntent, so all widgets launch the activity the same way.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the layout
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setOnClickPendingIntent(R.id.layout, pi);
            views.setViewVisibility(R.id.widget_image, View.VISIBLE);
            // INVISIBLE hides the text but keeps its layout space, unlike GONE.
            views.setViewVisibility(R.id.widget_text, View.INVISIBLE);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context,appWidgetManager,appWidgetIds);
    }
}
