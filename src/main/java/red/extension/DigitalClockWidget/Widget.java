/*
 * Renders the clock widget and reacts to widget and clock broadcasts. onUpdate queues widget ids
 * for UpdateService and starts it. onReceive redraws directly on update, time-set and time-zone
 * broadcasts by pushing views to every instance. EditPreferences also refreshes the widget when it
 * closes. These paths all fill the views through SetUpdateTime, which reads the default shared
 * preferences and sets the time, AM/PM marker, next-alarm text, date and tap target. cxLocal keeps
 * the last context this provider received so EditPreferences.onDestroy can address the widget.
 */
package red.extension.DigitalClockWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;

public class Widget extends AppWidgetProvider {

	public static Timer timer = null;
    /**
     * Static and overwritten on every SetUpdateTime call, so it only reflects the most recent
     * render.
     */
    public static String mFormat;
    public static String sAM_PM;
    public static final String TIME_SET = "android.intent.action.TIME_SET";
    public static final String TIMEZONE_CHANGED = "android.intent.action.TIMEZONE_CHANGED";
    /**
     * Stays null until this provider has handled onEnabled or a broadcast in the current process.
     */
    public static Context cxLocal = null;

	/**
	 * Build an update for digital clock widget.
	 */
	public static RemoteViews buildUpdate(Context context) {
		// A fresh RemoteViews from the layout each time, so nothing set by an earlier render
		// carries over.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);

		return SetUpdateTime(context, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.i("ClockWidget","-------------------------------------------------------");
		Log.i("ClockWidget","EVENT onUpdate");
		if (appWidgetIds == null) {
			// Update all widgets if none specified.
			ComponentName thisWidget = new ComponentName(context, Widget.class);
			// Falls back to the ids of every instance of this provider.
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}

		// Request update for all digital clock widgets.
		UpdateService.requestUpdate(appWidgetIds);

		// The intent carries no ACTION_UPDATE_ALL, so the service only processes the ids just
		// queued before it schedules its next-minute alarm.
		Intent intent = new Intent(context, UpdateService.class);
		context.startService(intent);
	}

	@Override
	public void onEnabled(Context context) {
		cxLocal = context;
		super.onEnabled(context);
	}

	@Override 
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches to onUpdate and the other callbacks, so an APPWIDGET_UPDATE
		// broadcast also goes through the service path in addition to the direct redraw below.
		super.onReceive(context, intent);
		cxLocal = context;
		
		String action = intent.getAction();
		Log.i("ClockWidget","-------------------------------------------------------");
		Log.i("ClockWidget","Action = "+action);
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// Nothing to do when a widget is deleted.
		}
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			cxLocal = context;
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        // First pushes the bare layout to the ids in the extra, then the filled views go to
	        // every instance by component.
	        appWidgetManager.updateAppWidget(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), views);
			ComponentName thisWidget = new ComponentName(context, Widget.class);
	        RemoteViews updateViews = SetUpdateTime(context, views);
			appWidgetManager.updateAppWidget(thisWidget, updateViews);			
		}
		// Clock changes redraw immediately rather than waiting for the next minute alarm.
		if (action.equals(TIME_SET) || action.equals(TIMEZONE_CHANGED)) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        appWidgetManager.updateAppWidget(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), views);
			ComponentName thisWidget = new ComponentName(context, Widget.class);
	        RemoteViews updateViews = SetUpdateTime(context, views);
			appWidgetManager.updateAppWidget(thisWidget, updateViews);			
	    }
	}

	public static RemoteViews SetUpdateTime(Context context, RemoteViews remoteViews) {
		boolean cbShowAlarm;
        boolean cbShowDate, cbDateFull;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Each flag defaults to true when the key has never been saved.
        cbShowAlarm = prefs.getBoolean("cbShowAlarm", true);
        cbShowDate = prefs.getBoolean("cbShowDate", true);
        cbDateFull = prefs.getBoolean("cbDateFull", true);
        // Null until the user picks an app in EditPreferences, in which case no tap action is
        // attached.
        String strApp = prefs.getString("pref_app", null);
        if (strApp != null) {
        	// Stored as "package|activity class"
        	int iSeparator = strApp.indexOf("|");
        	String strPack, strCls;
        	// With "a.b|a.b.Main", indexOf gives 3, strPack is "a.b", and after the increment
        	// substring(4) gives "a.b.Main".
        	strPack = strApp.substring(0, iSeparator);
        	iSeparator++;
        	strCls = strApp.substring(iSeparator);
        	Intent AlarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(strPack, strCls));
		        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, AlarmClockIntent, 0);
       		 remoteViews.setOnClickPendingIntent(R.id.Widget, pendingIntent);
       }

        int AM_PM;
	    CharSequence newTime = "";

	    Calendar cl = Calendar.getInstance(Locale.getDefault());
        AM_PM = cl.get(Calendar.AM_PM);
        // Calendar.AM_PM is 0 for AM and 1 for PM; the marker is computed even when it will be
        // hidden.
        sAM_PM = AM_PM == Calendar.AM ? "AM" : "PM";
        // 24-hour mode hides the AM/PM view; 12-hour mode uses "h:mm", which has no leading zero
        // on the hour.
        if (DateFormat.is24HourFormat(context)) {
        	remoteViews.setViewVisibility(R.id.am_pm, View.INVISIBLE);
            mFormat = "kk:mm";
        } else {
        	remoteViews.setViewVisibility(R.id.am_pm, View.VISIBLE);
            mFormat = "h:mm";
        }
        newTime = DateFormat.format(mFormat, cl);
        CharSequence newDate;
		// The full form adds a four-digit year after the day and month.
		if (cbDateFull)
			newDate = DateFormat.format("E, dd MMM yyyy", cl);
		else 
			newDate = DateFormat.format("E, dd MMM", cl);

          
        remoteViews.setTextViewText(R.id.TextView01, newTime);

        if (cbShowAlarm) {
	        // The system setting holds the next alarm as display text; a null or empty value hides
	        // both the text and the icon.
	        String nextAlarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
	        if (!TextUtils.isEmpty(nextAlarm)) {
	        	remoteViews.setTextViewText(R.id.AlarmTxt, nextAlarm);
	        	remoteViews.setViewVisibility(R.id.AlarmTxt, View.VISIBLE);
	        	remoteViews.setViewVisibility(R.id.AlarmPic, View.VISIBLE);
	        } else {
	        	// INVISIBLE rather than GONE keeps the views' space in the layout, so the other
	        	// views do not shift.
	        	remoteViews.setViewVisibility(R.id.AlarmTxt, View.INVISIBLE);
	        	remoteViews.setViewVisibility(R.id.AlarmPic, View.INVISIBLE);
	        }
       } else {
    	   remoteViews.setViewVisibility(R.id.AlarmTxt, View.INVISIBLE);
       	   remoteViews.setViewVisibility(R.id.AlarmPic, View.INVISIBLE);
       }
        if (cbShowDate) {
        	remoteViews.setViewVisibility(R.id.date, View.VISIBLE);
          	remoteViews.setTextViewText(R.id.date, newDate);
        } else {
        	remoteViews.setViewVisibility(R.id.date, View.INVISIBLE);
        }
        // Set even in 24-hour mode, where the view is invisible.
        remoteViews.setTextViewText(R.id.am_pm, sAM_PM);

        // Returns the same RemoteViews that was passed in, now filled.
        return remoteViews;
	}

}
