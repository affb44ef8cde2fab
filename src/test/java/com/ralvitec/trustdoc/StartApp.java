/*
 * Renders every activity that answers a MAIN/LAUNCHER intent in this package into a PNG file,
 * named after the activity's simple class name. Each one is started with that intent and its
 * window's decor view is drawn at 480 by 800 pixels. GraphicsMode NATIVE makes Robolectric paint
 * real pixels, which the bitmap capture relies on.
 */
package com.ralvitec.trustdoc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: mvn -B -q test -Dtest=StartApp): the stand-in server from stubs/, then
 * each launcher entry of the manifest, leaving a picture of its screen in target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void startEachLauncherEntry() throws ClassNotFoundException, IOException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // asSubclass throws ClassCastException if a launcher entry names a class that isn't an
            // Activity.
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            View screen = Robolectric.buildActivity(type, launcher).setup().get().getWindow().getDecorView();
            // Measuring with EXACTLY specs and then laying out from 0,0 to 480,800 gives the view
            // the bitmap's size before it is drawn.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // FileOutputStream fails if the target directory doesn't exist, and try-with-resources
            // closes the file even when compress throws.
            try (FileOutputStream out = new FileOutputStream("target/" + type.getSimpleName() + ".png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + type.getName() + ": target/" + type.getSimpleName() + ".png");
        }
    }
}
