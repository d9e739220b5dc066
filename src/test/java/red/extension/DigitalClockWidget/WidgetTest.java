/*
 * Tests the clock widget end to end under Robolectric. Placing widgets sends APPWIDGET_UPDATE to
 * Widget, which draws each id at once and starts UpdateService. Running that service redraws the
 * queued ids and schedules a minute alarm, whose saved intent drives the next redraw. The static
 * helpers are shared with EditPreferencesTest: placeWidgets binds ids on the shadow host,
 * runService runs the service until it stops itself, and view and text read what the host shows.
 * Tests write preferences and system settings directly before drawing to pick each branch, and
 * compare times read before and after drawing.
 */
package red.extension.DigitalClockWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static ShadowAppWidgetManager host() {
    return shadowOf(AppWidgetManager.getInstance(app()));
  }

  /**
   * Callers must commit() so that the next draw reads the new value.
   */
  static SharedPreferences.Editor prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app()).edit();
  }

  static void broadcast(Intent intent) {
    // setPackage limits delivery to this app's receivers. Idling the main looper makes the
    // receiver run before this returns, so callers can assert on the views straight away.
    app().sendBroadcast(intent.setPackage(app().getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Binds the ids to Widget as the host does and sends it APPWIDGET_UPDATE with them. Returns the
   * service intent that Widget started: run it, so that no id stays queued for the next test.
   */
  static Intent placeWidgets(int... ids) {
    for (int id : ids) {
      // Binding to Widget's component lets the host map each id to the provider, so getViewFor can
      // find the views drawn for it.
      host().bindAppWidgetId(id, new ComponentName(app(), Widget.class));
    }
    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    // This pops the intent Widget started, or gives null if it started none.
    return shadowOf(app()).getNextStartedService();
  }

  /** Runs UpdateService for the intent and waits until its thread stops the service. */
  static void runService(Intent intent) throws InterruptedException {
    // startCommand passes flags 0 and start id 1. The drawing then finishes on the service's own
    // thread, hence the polling below.
    ServiceController<UpdateService> service =
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
    // Polls every 10 ms for at most 3000 rounds, about 30 seconds, and stops early once stopSelf
    // is recorded.
    for (int i = 0; i < 3000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
      Thread.sleep(10);
    }
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  static ScheduledAlarm nextAlarm() {
    return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
  }

  static View view(int widgetId, int viewId) {
    return host().getViewFor(widgetId).findViewById(viewId);
  }

  static String text(View root, int viewId) {
    return ((TextView) root.findViewById(viewId)).getText().toString();
  }

  /** What SetUpdateTime draws, as the host shows it. */
  static View draw() {
    // Applying the RemoteViews with no parent inflates a real View tree, so drawing is checked
    // without the host or the service.
    return Widget.buildUpdate(app()).apply(app(), null);
  }

  static String now(String format) {
    return DateFormat.format(format, Calendar.getInstance()).toString();
  }

  /** The shown text is the time in the given format, read before or after the action. */
  static void assertNow(String format, String before, String shown) {
    // Passes if the shown text matches either reading. For example, drawn at 9:59:59.9 as "9:59"
    // with "after" reading "10:00", the test still passes because "before" was "9:59".
    String after = now(format);
    assertTrue(shown + " is not " + after, shown.equals(before) || shown.equals(after));
  }

  @Test
  public void placingWidgetsStartsTheServiceAndShowsTheTimeOnEach() throws Exception {
    String before = now("h:mm");
    Intent started = placeWidgets(1, 2);
    assertEquals(new ComponentName(app(), UpdateService.class), started.getComponent());
    // No action separates this start from the minute tick, which carries ACTION_UPDATE_ALL.
    assertNull(started.getAction());
    for (int id : new int[] {1, 2}) {
      // These views are checked before the service runs, so Widget draws on the broadcast itself.
      assertNow("h:mm", before, text(view(id, R.id.Widget), R.id.TextView01));
    }
    runService(started);
  }

  @Test
  public void serviceDrawsTheQueuedWidgetsAndSetsTheNextMinuteAlarm() throws Exception {
    Intent started = placeWidgets(1, 2);
    // 24-hour mode is set after placing but before the service runs, so the service's own draw
    // must read it.
    ShadowSettings.set24HourTimeFormat(true);
    long now = System.currentTimeMillis();
    runService(started);
    for (int id : new int[] {1, 2}) {
      assertEquals(View.INVISIBLE, view(id, R.id.am_pm).getVisibility());
    }
    ScheduledAlarm alarm = nextAlarm();
    assertEquals(AlarmManager.RTC, alarm.type);
    // A multiple of 60000 ms lands exactly on a minute boundary of epoch time.
    assertEquals(0, alarm.triggerAtTime % 60000);
    // For example, with now at 10:00:30.000 the alarm should be 10:01:00.000. The two-minute bound
    // leaves room for the service crossing into the next minute while it runs.
    assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 120000);
    // The PendingIntent's saved intent is what the alarm will deliver when it fires.
    Intent tick = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(UpdateService.ACTION_UPDATE_ALL, tick.getAction());
    assertEquals(new ComponentName(app(), UpdateService.class), tick.getComponent());
  }

  @Test
  public void minuteTickRedrawsEveryWidgetAndSetsTheNextAlarm() throws Exception {
    runService(placeWidgets(1, 2));
    Intent tick = shadowOf(nextAlarm().operation).getSavedIntent();
    // The preference changes between placing and the tick, so a hidden date on both ids shows the
    // tick redraws every widget with current settings.
    prefs().putBoolean("cbShowDate", false).commit();
    runService(tick);
    for (int id : new int[] {1, 2}) {
      assertEquals(View.INVISIBLE, view(id, R.id.date).getVisibility());
    }
    // The tick schedules a further alarm with the same action, which keeps the minute updates
    // going.
    assertEquals(tick.getAction(), shadowOf(nextAlarm().operation).getSavedIntent().getAction());
  }

  @Test
  public void timeZoneChangeRedrawsEveryWidgetAtOnce() throws Exception {
    // The saved zone is restored in finally so later tests in the same JVM are not shifted.
    TimeZone zone = TimeZone.getDefault();
    try {
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
      runService(placeWidgets(1, 2));
      // Kolkata is UTC+5:30, so the minutes change: 12:00 UTC shows as 5:30. Stale text therefore
      // cannot pass.
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
      String before = now("h:mm");
      // No service run follows, so the time zone broadcast alone must redraw both widgets.
      broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
      for (int id : new int[] {1, 2}) {
        assertNow("h:mm", before, text(view(id, R.id.Widget), R.id.TextView01));
      }
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void timeShowsAmPmIn12HourModeOnly() {
    ShadowSettings.set24HourTimeFormat(false);
    String before = now("h:mm");
    View root = draw();
    assertNow("h:mm", before, text(root, R.id.TextView01));
    assertEquals(View.VISIBLE, root.findViewById(R.id.am_pm).getVisibility());
    // The AM/PM label must agree with the calendar's current half of the day.
    assertEquals(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM",
        text(root, R.id.am_pm));

    ShadowSettings.set24HourTimeFormat(true);
    // The 24-hour text is checked with "kk:mm" in place of "h:mm".
    before = now("kk:mm");
    root = draw();
    assertNow("kk:mm", before, text(root, R.id.TextView01));
    assertEquals(View.INVISIBLE, root.findViewById(R.id.am_pm).getVisibility());
  }

  @Test
  public void dateShowsWithOrWithoutTheYearOrHides() {
    // Default preferences give the full date including the year.
    String before = now("E, dd MMM yyyy");
    View root = draw();
    assertNow("E, dd MMM yyyy", before, text(root, R.id.date));
    assertEquals(View.VISIBLE, root.findViewById(R.id.date).getVisibility());

    // Turning off cbDateFull drops the year, and turning off cbShowDate then hides the date.
    prefs().putBoolean("cbDateFull", false).commit();
    before = now("E, dd MMM");
    assertNow("E, dd MMM", before, text(draw(), R.id.date));

    prefs().putBoolean("cbShowDate", false).commit();
    root = draw();
    assertEquals(View.INVISIBLE, root.findViewById(R.id.date).getVisibility());
  }

  @Test
  public void alarmShowsOnlyWhenSetAndWanted() {
    // The system's formatted next-alarm string is shown verbatim next to the alarm icon.
    Settings.System.putString(app().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Thu 7:00");
    View root = draw();
    assertEquals("Thu 7:00", text(root, R.id.AlarmTxt));
    assertEquals(View.VISIBLE, root.findViewById(R.id.AlarmTxt).getVisibility());
    assertEquals(View.VISIBLE, root.findViewById(R.id.AlarmPic).getVisibility());

    prefs().putBoolean("cbShowAlarm", false).commit();
    root = draw();
    assertEquals(View.INVISIBLE, root.findViewById(R.id.AlarmTxt).getVisibility());
    assertEquals(View.INVISIBLE, root.findViewById(R.id.AlarmPic).getVisibility());

    // cbShowAlarm is turned back on so that the hiding below comes from the empty alarm string
    // alone.
    prefs().putBoolean("cbShowAlarm", true).commit();
    Settings.System.putString(app().getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
    root = draw();
    assertEquals(View.INVISIBLE, root.findViewById(R.id.AlarmTxt).getVisibility());
    assertEquals(View.INVISIBLE, root.findViewById(R.id.AlarmPic).getVisibility());
  }

  @Test
  public void tapLaunchesTheChosenAppOrNothing() throws Exception {
    runService(placeWidgets(1));
    view(1, R.id.Widget).performClick();
    // With no pref_app set, a tap starts no activity.
    assertNull(shadowOf(app()).getNextStartedActivity());

    prefs().putString("pref_app", "com.example.clock|com.example.clock.AlarmClock").commit();
    // A new widget is placed so its views are drawn after pref_app is set. The value uses the same
    // "package|class" form that EditPreferences lists.
    runService(placeWidgets(2));
    view(2, R.id.Widget).performClick();
    assertEquals(new ComponentName("com.example.clock", "com.example.clock.AlarmClock"),
        shadowOf(app()).getNextStartedActivity().getComponent());
  }
}
