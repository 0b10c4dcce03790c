/*
 * Boots the list screen while the stream server listens on its fixed port, then measures and lays
 * out the window at 480 by 800 so that the same size can be drawn into a bitmap. The server is
 * stopped in the finally block, so a failing step still frees the port for later runs.
 */
package com.renlavik.radiopetrecere2016;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.ShoutcastServer;

/**
 * The app's start (README): runs the launcher under Robolectric, with the stand-in stream server
 * up, prints the stations it lists and writes its screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShoutcastServer server = new ShoutcastServer(ShoutcastServer.PORT);
        try {
            Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().visible().get();
            View root = launcher.getWindow().getDecorView();
            // Exact specs fix the decor view to the bitmap's 480 by 800, so the drawing fills it
            // without scaling or clipping.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // The cast expects the content view to be a ListView placed directly in
            // android.R.id.content.
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println(launcher.getTitle() + ": " + list.getCount() + " station(s)");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality argument has no effect.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/start.png");
        } finally {
            server.stop();
        }
    }
}
