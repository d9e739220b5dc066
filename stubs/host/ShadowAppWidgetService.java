/*
 * Stand-in for Android's app widget service, the host side of AppWidgetManager, for the tests:
 * Robolectric's ShadowAppWidgetManager does nothing on updateAppWidget(ComponentName, RemoteViews)
 * and fails on a null id array. Like the service, this updates every widget bound to the provider,
 * and ignores a null id array. Registered for every run in robolectric.properties.
 */
package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowAppWidgetService extends ShadowAppWidgetManager {

  @Implementation
  protected void updateAppWidget(ComponentName provider, RemoteViews views) {
    updateAppWidget(getAppWidgetIds(provider), views);
  }

  @Override
  @Implementation
  protected void updateAppWidget(int[] appWidgetIds, RemoteViews views) {
    if (appWidgetIds != null) {
      super.updateAppWidget(appWidgetIds, views);
    }
  }
}
