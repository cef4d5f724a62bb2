package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import testsupport.TestBackend;
import utils.PreferenceHelper;

/**
 * The start: runs the app under Robolectric against the backend stand-in. It signs in the stand-in's
 * first rider, grants the location permission, gives a location fix at the stand-in's first place,
 * opens a screen (-Dstart.screen=main, the launcher, or new_password), lets the looper run, prints
 * the screen's visible text and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = TestBackend.get();
        JsonObject rider = server.state.riders.get(0);
        Application application = RuntimeEnvironment.getApplication();
        PreferenceHelper preferences = PreferenceHelper.getInstance(application);
        preferences.putUserId(rider.get("user_id").getAsString());
        preferences.putSessionToken(rider.get("token").getAsString());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        Activity activity;
        if ("new_password".equals(System.getProperty("start.screen"))) {
            Intent intent = new Intent(application, NewPasswordActivity.class)
                    .putExtra("phone", rider.get("phone").getAsString())
                    .putExtra("country_phone_code", rider.get("country_phone_code").getAsString());
            activity = Robolectric.buildActivity(NewPasswordActivity.class, intent).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        }
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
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
