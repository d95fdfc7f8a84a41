/*
 * Base screen for the app's activities, which builds the content view and a support toolbar from
 * hooks the subclass implements. onCreate calls the subclass's setContentView first. Then, when
 * isToolbarEnabled allows it, onCreate finds the R.id.toolbar view, installs it as the support
 * action bar and shows the Up arrow if isParentReachable. onPostCreate reads that toolbar's
 * background colour and passes it to onToolbarSwatchReady, so the toolbar field is the state
 * shared between the two lifecycle steps. ParentChecker decides reachability from the parent class
 * names each subclass lists.
 */
package net.talnevik.soundtrackofpes2011;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies its content view and hooks, and this class sets
 * up the toolbar, its title and Up arrow, and hands the toolbar's colour to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because findViewById can only find R.id.toolbar once
        // the subclass's layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the field null, which also skips the swatch
            // step in onPostCreate.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * The swatch is handed on once the subclass's onCreate has built its views. A toolbar without
     * a plain colour gives the theme's colorPrimary; the text colour -1 lets the subclass use the
     * toolbar theme's own.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int color = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor()
                    : ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(color, -1);
        }
    }

    /**
     * Falls back to the activity title when no support action bar was installed, for example when
     * the toolbar is disabled.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Combines the framework's own result with the caller's handled flag, so either one being true
     * keeps the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * A parent is reachable when the screen's list names another activity of this app than the
     * screen itself.
     */
    public static class ParentChecker {
        /**
         * Returns false for any activity outside this class hierarchy, since only AndromoActivity
         * supplies a parent list.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String packageName = activity.getPackageName();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String name = packageName + '.' + className;
                // The screen's own class is skipped, so a list that names only the screen itself
                // gives false.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a name the package doesn't
                    // declare, so the first declared name makes the parent reachable.
                    activity.getPackageManager().getActivityInfo(new ComponentName(packageName, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not one of this app's activities
                }
            }
            return false;
        }
    }
}
