package red.extension.DigitalClockWidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Service that handles digital clock widget updates. This service only
 * runs for the lifetime of the requested updates.
 */
public class UpdateService extends Service implements Runnable {
	/**
	 * Action to request update of all digital clock widgets.
	 */
	public static final String ACTION_UPDATE_ALL = "com.android.DigitalClockWidget.UPDATE_ALL";

	/**
	 * sLock guards both sThreadRunning and sAppWidgetIds. Every access to them goes through it.
	 */
	private static Object sLock = new Object();
	private static boolean sThreadRunning = false;
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	/**
	 * Requests an update of all appWidgetIds specified.
	 * 
	 * @param appWidgetIds
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds)
				sAppWidgetIds.add(appWidgetId);
		}
	}

	/**
	 * The empty check and the release of sThreadRunning happen under one lock. An onStart that
	 * queues ids afterwards sees the flag cleared and starts a fresh thread, so no id is left
	 * waiting.
	 */
	private static boolean hasMoreUpdates() {
		boolean hasUpdates;

		synchronized (sLock) {
			hasUpdates = !sAppWidgetIds.isEmpty();

			// Release ownership of thread once there are no more updates.
			if (!hasUpdates)
				sThreadRunning = false;
		}

		return hasUpdates;
	}

	/**
	 * Returns 0 when the queue is empty.
	 */
	private static int getNextUpdate() {
		synchronized (sLock) {
			return (sAppWidgetIds.peek() == null) ? 0 : sAppWidgetIds.poll(); // Not a good way to report an error
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("ClockWidget","action= "+intent.getAction());
		if (ACTION_UPDATE_ALL.equals(intent.getAction())) {
			Log.i("ClockWidget","Requested UPDATE_ALL action");
			// Request update for all digital clock widgets.
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			requestUpdate(manager.getAppWidgetIds(new ComponentName(this,
					Widget.class)));
		}

		// Take ownership of thread if it isn't already running.
		boolean spawnThread;
		// Only one processing thread runs at a time. Later starts only add ids to the shared
		// queue.
		synchronized (sLock) {
			spawnThread = !sThreadRunning;
			sThreadRunning = true;
		}

		// Spawn thread as needed.
		if (spawnThread) {
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		Log.i("ClockWidget","Processing thread started");
		// Special processing thread that updates all digital clock appwidgets
		// requested.
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		// Process all updates.
		while (hasMoreUpdates()) {
			// Build update for widget.
			int appWidgetId = getNextUpdate();
			// Every queued widget id gets the same freshly built views.
			RemoteViews updateViews = Widget.buildUpdate(this);

			// Push update to widget.
			if (updateViews != null) {
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			}
		}

		// Schedule next update at top of minute.
		Time time = new Time();
		time.set(System.currentTimeMillis());
		// Setting second to 60 rolls over into the next minute when toMillis normalizes the
		// fields. For example, 10:15:42 becomes 10:16:00.
		time.second = 60;
		Log.i("ClockWidget","-------------------------------------------");
		Log.i("ClockWidget","Next tick: "+time.toString());
		long nextUpdate = time.toMillis(false);

		// Build intent to move into background update.
		Intent updateIntent = new Intent(ACTION_UPDATE_ALL);
		updateIntent.setClass(this, UpdateService.class);
		// The same request code and intent give back the same PendingIntent, so set() replaces the
		// pending alarm instead of adding one per run.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				updateIntent, 0);

		// Schedule next update.
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC does not wake the device. A tick that falls due while the device is asleep fires on
		// the next wake.
		alarmManager.set(AlarmManager.RTC, nextUpdate, pendingIntent);

		// Stop service until next update.
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
