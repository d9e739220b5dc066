/*
 * Checks the EditPreferences screen under Robolectric. Its app list should offer each launcher
 * activity as a label with a "package|class" value, and changing a setting then closing the screen
 * should redraw the placed widgets. WidgetTest's static helpers place the widgets, run
 * UpdateService and read back what the shadow widget host shows.
 */
package red.extension.DigitalClockWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static red.extension.DigitalClockWidget.WidgetTest.app;
import static red.extension.DigitalClockWidget.WidgetTest.placeWidgets;
import static red.extension.DigitalClockWidget.WidgetTest.runService;
import static red.extension.DigitalClockWidget.WidgetTest.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditPreferencesTest {

  @Test
  public void listsEveryLauncherAppAsLabelAndPackageBarClass() {
    // The shadow package manager returns this ResolveInfo for any query matching the launcher
    // intent. The test also expects the app's own launcher activity to be listed alongside it.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ResolveInfo clock = new ResolveInfo();
    clock.activityInfo = new ActivityInfo();
    clock.activityInfo.packageName = "com.example.clock";
    clock.activityInfo.name = "com.example.clock.AlarmClock";
    clock.activityInfo.applicationInfo = new ApplicationInfo();
    clock.activityInfo.applicationInfo.packageName = "com.example.clock";
    // Only the application carries a label here, and the test expects that label as the list
    // entry.
    clock.activityInfo.applicationInfo.nonLocalizedLabel = "Alarm Clock";
    shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, clock);

    EditPreferences screen = Robolectric.buildActivity(EditPreferences.class).setup().get();
    ListPreference list = (ListPreference) screen.findPreference("pref_app");
    List<CharSequence> labels = Arrays.asList(list.getEntries());
    List<CharSequence> values = Arrays.asList(list.getEntryValues());
    // If the label is missing, indexOf gives -1 and values.get(-1) throws, so the test still
    // fails.
    int i = labels.indexOf("Alarm Clock");
    // The value joins the package and the class name with a bar, and entries and values share the
    // same index.
    assertEquals("com.example.clock|com.example.clock.AlarmClock", values.get(i));
    i = labels.indexOf(app().getString(R.string.app_name));
    assertEquals("red.extension.DigitalClockWidget|red.extension.DigitalClockWidget.EditPreferences",
        values.get(i));
  }

  @Test
  public void closingTheScreenRedrawsTheWidgetsWithTheNewSettings() throws Exception {
    // Widget 1 is drawn with default settings, under which the date shows.
    runService(placeWidgets(1));
    assertEquals(View.VISIBLE, view(1, R.id.date).getVisibility());
    ActivityController<EditPreferences> screen = Robolectric.buildActivity(EditPreferences.class).setup();
    CheckBoxPreference showDate = (CheckBoxPreference) screen.get().findPreference("cbShowDate");
    assertTrue(showDate.isChecked());
    // setChecked persists the new value to the default shared preferences before the screen
    // closes.
    showDate.setChecked(false);
    // The assertion follows at once with no service run, so the redraw must finish during these
    // lifecycle calls.
    screen.pause().stop().destroy();
    assertEquals(View.INVISIBLE, view(1, R.id.date).getVisibility());
  }
}
