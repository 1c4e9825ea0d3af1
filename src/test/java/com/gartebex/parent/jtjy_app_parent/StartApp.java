/*
 * Walks the app from its first screen to the home screen against a freshly started stub server and
 * writes a PNG of each screen into target/. Each step takes the intent the previous screen
 * started, polled from the application's started queue by next(), and builds that activity from
 * it. The path runs LoadActivity, SplashActivity paged to its last page, LoginActivity filled in
 * with the seeded parent's credentials, and MainActivity once its message list has rows.
 * GraphicsMode NATIVE makes drawing onto a Canvas produce real pixels.
 */
package com.gartebex.parent.jtjy_app_parent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on its host (not a test of a job; run by the README's start command): starts the stub
 * school server, launches LoadActivity, goes through onboarding and logs in as the seeded parent
 * 13800000002, saving a PNG of each screen it reaches under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Counts the screenshots taken, so the file names sort in the order the screens were reached.
     */
    private int shots;

    private void shot(Activity screen) throws Exception {
        // Idling first lets pending layout and posted work run before the decor view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View decor = screen.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which an unlaid-out decor view
        // reports, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The shots are taken in the order load, splash, splash, login, home, so the login screen
        // is saved as target/start-4-LoginActivity.png.
        String file = "target/start-" + (++shots) + "-" + screen.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + screen.getClass().getSimpleName() + " -> " + file);
    }

    private static Intent next() throws Exception {
        // A lambda cannot assign a local variable, so the one-element array both stores the polled
        // intent and lets the condition test it.
        Intent[] next = new Intent[1];
        Teacher.waitFor("the next screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void start() throws Exception {
        TestServer.start();
        shot(Robolectric.buildActivity(LoadActivity.class).setup().get());
        // Advances the main looper clock two seconds for work the load screen schedules ahead;
        // next() then polls for up to 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next()).setup().get();
        shot(splash);
        ViewPager pager = splash.findViewById(R.id.viewpager);
        // Jumps to the last page without animation (false), so no scroll is left pending.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shot(splash);
        // Clicks each page's button that is visible; pages whose button is hidden are skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.button);
            if (button.getVisibility() == View.VISIBLE) button.performClick();
        }

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next()).setup().get();
        ((EditText) login.findViewById(R.id.login_name_et)).setText("13800000002");
        ((EditText) login.findViewById(R.id.login_passwd_et)).setText("123456");
        shot(login);
        login.findViewById(R.id.login_login).performClick();

        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView rows = home.findViewById(R.id.news_list);
        // The adapter may be null until the messages arrive, so both conditions are polled.
        Teacher.waitFor("the message rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        shot(home);
    }
}
