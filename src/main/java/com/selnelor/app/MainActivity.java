/*
 * Builds a single dark screen in code, with a title, an artist line and a play/pause button, and
 * shows the state that AudioService broadcasts. The button and onStart talk to the service only
 * through startService intents that carry just an action. The receiver is registered in onStart
 * and unregistered in onStop, so the labels update only while the screen is visible. The views are
 * created in onCreate, which runs before onStart, so they exist before any broadcast can reach
 * onReceive.
 */
package com.selnelor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Left package-visible; the tests read their text directly.
     */
    TextView title, artist; Button toggle;
    /**
     * Shows what AudioService's STATE broadcast says; the button's words match the notification's.
     */
    final BroadcastReceiver state = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            title.setText(i.getStringExtra("title"));
            artist.setText(i.getStringExtra("artist"));
            // A broadcast without the "playing" extra counts as paused, so the label falls back to
            // "Play".
            toggle.setText(i.getBooleanExtra("playing", false) ? "Pausar" : "Play");
        }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // The same colour is used for the status bar, navigation bar and background, so the window
        // reads as one surface.
        getWindow().setStatusBarColor(Color.rgb(2,8,6));
        getWindow().setNavigationBarColor(Color.rgb(2,8,6));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(2,8,6));

        title = new TextView(this); title.setTextColor(Color.WHITE); title.setTextSize(22);
        artist = new TextView(this); artist.setTextColor(Color.LTGRAY);
        toggle = new Button(this); toggle.setText("Play");
        // The click does not change the label itself; it changes only when the service's reply
        // broadcast arrives.
        toggle.setOnClickListener(v -> send(AudioService.TOGGLE));
        root.addView(title); root.addView(artist); root.addView(toggle);
        setContentView(root);
    }

    /**
     * While shown, the screen listens to the state and asks the service for it; ENSURE_RADIO
     * starts radio only when nothing plays. The broadcast is limited to this package.
     */
    @Override protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter(AudioService.STATE);
        // RECEIVER_NOT_EXPORTED exists only from API 33; older versions take the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(state, f, RECEIVER_NOT_EXPORTED); else registerReceiver(state, f);
        // Sent after registering, so the service's reply broadcast cannot arrive before the
        // receiver is listening.
        send(AudioService.ENSURE_RADIO);
    }

    /**
     * Pairs with the registration in onStart; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    @Override protected void onStop() { unregisterReceiver(state); super.onStop(); }

    void send(String action) { startService(new Intent(this, AudioService.class).setAction(action)); }
}
