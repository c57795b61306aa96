package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.lanroren.android.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command, not a test: runs the app in its host, Robolectric, against the stand-ins
 * (backend, libstarcross, key store). It starts the stand-ins, then the LanroRen Application, then
 * MainActivity through create, start and resume, taps each tab and opens the settings page, and
 * saves what the screen shows as target/screens/*.png (NATIVE graphics). Run on its own:
 * mvn -q test -Dtest=ScreenLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreenLauncher {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        BackendStandIn.start();
        RuntimeEnvironment.setQualifiers("w360dp-h740dp-xhdpi");
        RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        String[] names = {"boost", "library", "apps", "me"};
        for (int i = 0; i < names.length; i++) {
            activity.tabButtons[i].performClick();
            save(activity, new File(dir, (i + 1) + "-" + names[i] + ".png"));
        }
        // The settings button of the 加速 page.
        activity.tabButtons[0].performClick();
        ArrayList<View> settings = new ArrayList<>();
        root(activity).findViewsWithText(settings, "设置与诊断", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        settings.get(0).performClick();
        save(activity, new File(dir, "5-settings.png"));
        System.out.println("Screens saved under " + dir.getAbsolutePath());
    }

    private static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Lets the app's threads and the main looper settle for a second, then draws the window. */
    private static void save(MainActivity activity, File file) throws Exception {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View root = root(activity);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
