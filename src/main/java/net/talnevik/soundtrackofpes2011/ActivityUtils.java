/*
 * Looks up the label of one of the app's activities by its position in the activity_000_classes
 * array, and falls back to the app's own label when the position or the class does not resolve.
 */
package net.talnevik.soundtrackofpes2011;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * The label of the activity at the index of activity_000_classes, or the app's label when the
     * index is outside the list.
     */
    static String getActivityTitle(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            String packageName = context.getPackageName();
            try {
                // Class names in the array are relative to the package, so "Foo" becomes
                // packageName + ".Foo" before the lookup.
                return packageManager.getActivityInfo(
                        new ComponentName(packageName, packageName + '.' + classes[activityIndex]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A class the package doesn't declare falls through to the app label below instead
                // of failing.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
