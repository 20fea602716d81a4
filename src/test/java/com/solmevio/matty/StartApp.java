/*
 * Starts the soundboard activity under Robolectric with native rendering, waits until its grid has
 * laid out items, prints the column count and each item's text, then draws the whole window into a
 * PNG.
 */
package com.solmevio.matty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: launches the soundboard in Robolectric, with Host as the device,
 * lets its playlist load, prints what the grid shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setup() takes the activity through create, start and resume, so its views exist before
        // findViewById runs.
        Audioplayer_1590742773_e7cc7666a5 activity = Robolectric.buildActivity(Audioplayer_1590742773_e7cc7666a5.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        // The grid has no children until the playlist loads, so reading it earlier would print an
        // empty list.
        host.runUntil(() -> grid.getChildCount() > 0);
        System.out.println("Grid, " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns:");
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws; try-with-resources
        // closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
