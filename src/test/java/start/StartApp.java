/*
 * Runs as a JUnit test so the app can be started and looked at without a device. Any start.screen
 * value other than new_password, including none, opens MainDrawerActivity. Signing in comes before
 * the activity is built so the stored id, token and settings are there when the screen reads them;
 * the looper is then run in two stretches around the location fix.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.NewPasswordActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import testsupport.TestBackend;

/**
 * The start: runs the app under Robolectric against the backend stand-in. It signs in the stand-in's
 * first rider, grants the location permission, gives a location fix at the stand-in's first place,
 * opens a screen (-Dstart.screen=main, the launcher, or new_password), lets the looper run, prints
 * the screen's visible text and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = TestBackend.get();
        JsonObject rider = TestBackend.signIn();
        Application application = RuntimeEnvironment.getApplication();

        Activity activity;
        if ("new_password".equals(System.getProperty("start.screen"))) {
            Intent intent = new Intent(application, NewPasswordActivity.class)
                    .putExtra("phone", rider.get("phone").getAsString())
                    .putExtra("country_phone_code", rider.get("country_phone_code").getAsString());
            activity = Robolectric.buildActivity(NewPasswordActivity.class, intent).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        }
        // Half a second of looper time lets the new screen handle its first replies before the
        // location fix arrives.
        TestBackend.idleFor(500);
        TestBackend.locationFixAt(server.state.places.get(0));
        // Four seconds for the replies and timers that the fix sets off before the screen is read.
        TestBackend.idleFor(4000);
        View root = activity.getWindow().getDecorView();
        printText(root);
        // The decor view's size comes from the w360dp-h640dp qualifiers, and the NATIVE graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Walks the view tree depth first and prints each visible TextView's text.
     */
    private static void printText(View view) {
        // Returning here also skips every child, so nothing inside a hidden or off-screen group is
        // printed.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, for example an empty password box shows its
            // placeholder.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
