/*
 * Checks the screen's chrome under Robolectric. The toolbar colour must reach the music controls
 * and the play icon's tint, and the up arrow appears only for a class that activity_000_classes
 * gives a parent. It also checks the hand-off of the ad layout and that Glide loads the app's
 * module from the manifest.
 */
package net.talnevik.soundtrackofpes2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenChromeTest {

    /** The same screen under another class name, so that activity_000_classes names a parent for it. */
    public static class ChildScreen extends Audio227071 {
    }

    @Test
    public void toolbarColourReachesTheControlsAndNoUpArrowWithoutAParent() {
        ActivityController<Audio227071> controller = AppHost.startScreen();
        Audio227071 activity = controller.get();
        // The controls' background must equal the toolbar's colour. The play icon is tinted SRC_IN
        // with the primary text colour of a context themed by the toolbar_theme attribute.
        int toolbarColor = ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals(toolbarColor, ((ColorDrawable) controls.getBackground()).getColor());
        int textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(activity,
                ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme)));
        assertEquals(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // The up-arrow bit is clear for Audio227071 itself.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // The screen hands its contentAdLayout to AdController, which keeps it and leaves it GONE.
        assertSame(activity.findViewById(R.id.contentAdLayout), AdController.adLayout);
        assertEquals(View.GONE, AdController.adLayout.getVisibility());
        // Runs the stop, restart and start lifecycle, so the ad resume path and restart code run;
        // the test fails if anything there throws.
        controller.stop().restart().start();
        AppHost.settle();
    }

    @Test
    public void upArrowShowsWhenTheListNamesAnotherScreen() {
        // The host is installed by hand here because ChildScreen is built without startScreen.
        AppHost.install();
        ChildScreen activity = Robolectric.buildActivity(ChildScreen.class).setup().get();
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void glideFindsTheModuleThroughTheManifest() {
        Glide glide = Glide.get(AppHost.app());
        // decodeFormat is private, so it is read by reflection; PREFER_ARGB_8888 is the value the
        // app's Glide module is expected to set.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
