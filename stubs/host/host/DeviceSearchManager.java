/*
 * Stand-in for the device's search service, which Robolectric's shadow leaves empty: it reads an
 * activity's searchable meta-data as the system does. Registered in robolectric.properties.
 */
package host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SearchManager.class)
public class DeviceSearchManager {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        // Always resolves the activity through the test application's package manager, whatever
        // context the SearchManager was made with.
        Context context = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            return SearchableInfo.getActivityMetaData(context, info, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
