/*
 * Shows the app logo centered on a dark background with a short zoom-and-fade entrance. After 800
 * ms it opens MainActivity with a fade transition and finishes, so Back does not return to the
 * splash.
 */
package com.selnelor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SplashActivity extends Activity {
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.rgb(2,8,6));
        getWindow().setNavigationBarColor(Color.rgb(2,8,6));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(2,8,6));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo_hd);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo gets a 280 by 150 dp centered box and is scaled to fit inside it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(280), dp(150), Gravity.CENTER);
        root.addView(logo, lp);
        setContentView(root);

        AnimationSet anim = new AnimationSet(true);
        // The scale grows from 78% to full size around the logo's own center.
        ScaleAnimation sc = new ScaleAnimation(0.78f,1f,.78f,1f,Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
        sc.setDuration(650);
        AlphaAnimation al = new AlphaAnimation(0f,1f); al.setDuration(520);
        anim.addAnimation(sc); anim.addAnimation(al);
        logo.startAnimation(anim);

        // The 800 ms delay lets both animations (650 ms and 520 ms) finish first.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }, 800);
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel: dp(5) at density 1.5 gives 7.5 + 0.5 =
     * 8.
     */
    int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + .5f); }
}
