/*
 * Robolectric tests for the splash-to-main handoff and for the main screen's round trip with
 * AudioService. Time on the main looper moves only when a test calls idleMainLooper, so delays can
 * be pinned to the millisecond. Activities and services that the code starts are taken from the
 * shadow application's queues and handed to controllers by the test, so each step of the exchange
 * is driven explicitly.
 */
package com.selnelor.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void splashShowsLogoThenOpensMainAfter800ms() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Relies on the layout order: the content view's first child is a container whose first
        // child is the logo.
        ImageView logo = (ImageView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.app_logo_hd, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity);
        // Idling 799 ms and then 1 ms pins the delay to exactly 800 ms: nothing is started before
        // that, and after it MainActivity is started and the splash is finishing.
        ShadowLooper.idleMainLooper(799, MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity()); assertFalse(splash.isFinishing());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test public void mainStartsRadioShowsStateAndToggles() {
        // The live stream gets an endless duration and a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioService.STREAM), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100));
        // setup() runs through onStart, which sends ENSURE_RADIO; that intent is the next started
        // service.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ensure = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ENSURE_RADIO, ensure.getAction());
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, ensure).create().startCommand(0, 1);
        // 200 ms covers the 100 ms preparation and the STATE broadcast that follows it.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals("A Hora do Tédio", main.title.getText().toString());
        assertEquals("AO VIVO", main.artist.getText().toString());
        assertEquals("Pausar", main.toggle.getText().toString());
        main.toggle.performClick();
        // The click's TOGGLE intent is delivered to the same service instance, and the label check
        // follows with no idling in between.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertEquals("Play", main.toggle.getText().toString());
        service.destroy();
    }
}
