/*
 * Shows a splash-like panel that plays a fixed animation sequence and then closes the screen. The
 * panel starts hidden and appears after 1000 ms. It slides up 300 px while fading out over 1500
 * ms, then drops back to its start position over 300 ms while hidden. It reappears fully opaque
 * and repeats the slide and fade. Each stage is started from the previous stage's onAnimationEnd,
 * so the order is fixed by the listeners. The activity finishes 1500 ms after the last stage,
 * about 5.8 s after the first delay begins.
 */
package com.m3.hashtagplus1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class activity_market_helpRate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_help_rate);
        LinearLayout llGestor = findViewById(R.id.activity_market_help_linerlayoutGestor_xjp);


        // Hidden first so the panel isn't seen during the 1000 ms wait before the first animation.
        llGestor.setVisibility(View.GONE);
        // The no-argument Handler is bound to the calling thread's looper, which here is the main
        // thread, so the view changes in run happen on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                llGestor.setVisibility(View.VISIBLE);
                // A ViewPropertyAnimator keeps its listener for later animate() calls until
                // another one is set. That is why each stage installs its own listener; otherwise
                // the first listener would fire again at the end of every stage.
                llGestor.animate()
                        .translationY(-300)
                        .setDuration(1500)
                        .alpha(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animation.setupStartValues();
                                // At this point the fade has left alpha at 0 and translationY at
                                // -300. The next stage resets the position while the panel is
                                // GONE, so the jump back is never visible.
                                llGestor.setVisibility(View.GONE);

                                //#region After Gone
                                llGestor.animate()
                                        .translationY(0)
                                        .setDuration(300)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animation.setupStartValues();
                                                llGestor.setVisibility(View.VISIBLE);
                                                // The earlier fade left alpha at 0, so it is
                                                // restored here, or the second slide would run
                                                // invisibly. translationY is already back at 0 from
                                                // the reset stage.
                                                llGestor.setAlpha(1);
                                                llGestor.requestLayout();

                                                //#region Re Animation
                                                llGestor.animate()
                                                        .translationY(-300)
                                                        .alpha(0)
                                                        .setDuration(1500)
                                                        .setListener(new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                super.onAnimationEnd(animation);
                                                                // Hidden again after the second fade, so the panel
                                                                // stays out of sight during the final 1500 ms before
                                                                // finish.
                                                                llGestor.setVisibility(View.GONE);
                                                                //#region Close
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        finish();
                                                                    }
                                                                }, 1500);
                                                                //#endregion
                                                            }
                                                        });
                                            }
                                        });
                            }
                        });
            }
        }, 1000);

    }
}
