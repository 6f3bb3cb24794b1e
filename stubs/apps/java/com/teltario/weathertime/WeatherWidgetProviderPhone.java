package com.teltario.weathertime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Stand-in for the weather app (package com.teltario.weathertime), a separate program whose
 * home-screen widget the cover hosts twice on its Weather page (host categories 10016, the
 * current weather, and 10018, the forecast). There is no weather service: the widget shows the
 * weather it is given by the broadcast ACTION_WEATHER (extras "descripition", the text, and
 * "weatherIndex", the condition code), and passes the condition on to the cover as the real app
 * does (com.teltario.weathertime.flipcoverAction), which colours the ring. The host example and
 * the tests install it.
 */
public class WeatherWidgetProviderPhone extends AppWidgetProvider {
    public static final String ACTION_WEATHER = "com.teltario.weathertime.WEATHER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_WEATHER.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        String des = intent.getStringExtra("descripition");
        context.getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
                .putString("descripition", des).apply();
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        onUpdate(context, awm, awm.getAppWidgetIds(new ComponentName(context, getClass())));
        context.sendBroadcast(new Intent("com.teltario.weathertime.flipcoverAction")
                .putExtra("weatherIndex", intent.getIntExtra("weatherIndex", -1))
                .putExtra("descripition", des));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager awm, int[] ids) {
        String des = context.getSharedPreferences("weather", Context.MODE_PRIVATE)
                .getString("descripition", "--");
        for (int id : ids) {
            Bundle options = awm.getAppWidgetOptions(id);
            boolean forecast = options != null
                    && options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY) == 10018;
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    android.R.layout.simple_list_item_1);
            views.setTextViewText(android.R.id.text1, (forecast ? "Forecast: " : "Now: ") + des);
            awm.updateAppWidget(id, views);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager awm, int id,
            Bundle options) {
        onUpdate(context, awm, new int[] {id});
    }
}
