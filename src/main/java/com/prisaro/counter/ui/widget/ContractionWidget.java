/*
 * Home-screen widget provider that, on each update, attaches three click actions to the widget
 * layout, all of which open MainActivity. One button launches the app plainly, and the other two
 * launch it with a start-contraction or water-broke action string that the activity can inspect.
 * Every widget ID passed in gets the same set of PendingIntents.
 */
package com.prisaro.counter.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.prisaro.counter.R;
import com.prisaro.counter.ui.activities.MainActivity;

public class ContractionWidget extends AppWidgetProvider {

    public static final String ACTION_WIDGET_START_CONTRACTION = "com.prisaro.counter.startContraction";
    public static final String ACTION_WIDGET_WATER_BROKE = "com.prisaro.counter.waterBroke";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int widgetId : appWidgetIds) {

            Intent configIntent = new Intent(context, MainActivity.class);
            Intent startContractionIntent = new Intent(context, MainActivity.class);
            Intent waterBrokeIntent = new Intent(context, MainActivity.class);

            // The action is the only difference between the three intents, so it is what separates
            // the buttons.
            startContractionIntent.setAction(ACTION_WIDGET_START_CONTRACTION);
            waterBrokeIntent.setAction(ACTION_WIDGET_WATER_BROKE);

            int flags = 0;

            // FLAG_IMMUTABLE exists only from API 23, so earlier releases pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags = PendingIntent.FLAG_IMMUTABLE;

            // All three share request code 0 yet stay distinct, because PendingIntent matching
            // compares intent actions and the config intent has none.
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0,
                    configIntent, flags);

            PendingIntent startContractionPendingIntent = PendingIntent.getActivity(context, 0,
                    startContractionIntent, flags);

            PendingIntent waterBrokePendingIntent = PendingIntent.getActivity(context, 0,
                    waterBrokeIntent, flags);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            widgetView.setOnClickPendingIntent(R.id.btnStartApp, configPendingIntent);
            widgetView.setOnClickPendingIntent(R.id.wgtBtnTrigger, startContractionPendingIntent);
            widgetView.setOnClickPendingIntent(R.id.wgtBtnWater, waterBrokePendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, widgetView);
        }
    }
}
