/*
 * Starts the screen at a fixed 360x640 dp xhdpi size with native graphics. It checks the toolbar
 * title, the play button, the five bundled track titles in order, and that the playlist was saved
 * as a file. It then draws the decor view into a bitmap and writes it as a PNG.
 */
package net.talnevik.soundtrackofpes2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the screen under Robolectric with the host doing Android's part, checks what it
 * shows and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStartTest {

    @Test
    public void screenOpensWithTheExpandedBundledTracks() throws Exception {
        Audio227071 activity = AppHost.startScreen().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio227071_activity_title), toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] expected = {"Opening Theme", "Quiet Field", "Final Whistle", "Extra Time", "Penalty Kicks"};
        // The count proves the five bundled tracks were expanded. Reading titles from child views
        // also needs all five rows laid out within the 640 dp height.
        assertEquals(expected.length, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.track_item_title);
            assertEquals(expected[i], title.getText().toString());
        }
        // The screen saves its playlist to Audio227071_playlist.json in the app's files directory
        // while starting.
        assertTrue(activity.getFileStreamPath("Audio227071_playlist.json").exists());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, which comes from the qualifiers: 360 dp
        // at xhdpi's 2x scale is 720 px wide. NATIVE graphics mode makes draw paint real pixels
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property screen.png can redirect the picture; otherwise it goes to
        // target/screen.png relative to the working directory.
        File picture = new File(System.getProperty("screen.png", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
