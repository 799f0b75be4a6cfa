package com.telvenor.ic.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestRunner;
import com.telvenor.ic.base.activity.MainActivity;

import apiserver.ApiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric, its host here. The host creates TelvenorApplication from
 * the manifest, then the launcher activity is started, and the screen it reaches (on a first start,
 * the symptom test) is printed as text and drawn to target/screen.png. The API server stand-in from
 * stubs/ is brought up on ports 80 and 443 (HTTPS, the app's uploads).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    public static void main(String[] args) throws Exception {
        ApiServer server = ApiServer.start(80, 443);
        Result result = new JUnitCore().run(AppStart.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() creates, starts and resumes the activity. The idle then runs the work it posted,
        // so any activity it starts is recorded before it is read below.
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(getMainLooper()).idle();
        // Follow what the launcher activity opens, e.g. the first symptom test.
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Follows each started activity until one starts nothing more. Each one is built from the
        // intent it was started with, so its extras reach it as on a device.
        while (next != null) {
            // asSubclass throws if the started component is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        printTexts(decor);

        // The bitmap takes the decor's laid-out size, which the qualifiers set: 360 x 640 dp at
        // xhdpi's 2x scale. Bitmap.createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must already exist, or
        // FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints each non-empty text in child order. A view that is not
     * VISIBLE hides its whole subtree, even children that are VISIBLE themselves.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
