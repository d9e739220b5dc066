/*
 * Shows the preference screen loaded from the XML resource and fills its "pref_app" list with
 * every launcher activity on the device, so the user can pick what opens when the widget is
 * tapped. Each list entry shows the app label, and its stored value is "package|activity", which
 * Widget.SetUpdateTime later splits to build the tap intent. When the screen closes, the widget
 * views are rebuilt so that changed settings appear at once instead of on the next scheduled tick.
 */
package red.extension.DigitalClockWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.RemoteViews;

import java.util.List;

public class EditPreferences extends PreferenceActivity  {

  @Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must run before createPreferenceHierarchy, because findPreference("pref_app") can only find
	// a preference that this XML has already added.
	addPreferencesFromResource(R.xml.dcw_pref);
	createPreferenceHierarchy();
  }
  

private void createPreferenceHierarchy() {
	  Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	  mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
	  // A MAIN intent with the LAUNCHER category matches one entry per launchable activity, and
	  // both arrays are sized to that count so index i pairs a label with its value.
	  List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( mainIntent, 0);
	  
	 
	  CharSequence[] entries = new CharSequence[pkgAppsList.size()];
	  CharSequence[] entryValues = new CharSequence[pkgAppsList.size()];
		
	  ListPreference lp = (ListPreference) findPreference("pref_app");
	    for( int i = 0; i < pkgAppsList.size(); ++i) {
	    	ResolveInfo resolveInfo = pkgAppsList.get(i);
	    	PackageManager pm = getPackageManager();
			String pkgName = resolveInfo.activityInfo.packageName;
			String activityName = resolveInfo.activityInfo.name;
			
	        ApplicationInfo ai = resolveInfo.activityInfo.applicationInfo;
	        
	    	// Get Application name
	        CharSequence appName = pm.getApplicationLabel(ai);
	        
	        entries[i] = appName;
	        // For example, package "a.b" with activity "a.b.Main" is stored as "a.b|a.b.Main".
	        entryValues[i] = pkgName + "|" + activityName;
	    }
	    lp.setEntries(entries);
	    lp.setEntryValues(entryValues);
 
	  
  }
  @Override
  protected void onDestroy() {
 	  super.onDestroy();
	  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
  	  try {
 		RemoteViews updateViews = Widget.buildUpdate(this);
 		if(updateViews != null) {
 			// Updates every instance of the provider by component rather than by id; any exception
 			// during this refresh is caught and ignored.
 			ComponentName thisWidget = new ComponentName(Widget.cxLocal, Widget.class);
 			appWidgetManager.updateAppWidget(thisWidget, Widget.SetUpdateTime(Widget.cxLocal, updateViews));
 		}
  	  } catch (Exception e) {
  	  }  	  	  
  }
  
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
  }

}
