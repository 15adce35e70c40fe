/*
 * Shows a full-screen splash with an animated logo and credit text, then starts MainActivity after
 * 1500 ms, with the logo image loaded by Glide into the same ImageView that runs the top
 * animation.
 */
package com.ObviVan.videotoaudioconverter.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ObviVan.videotoaudioconverter.R;
import com.bumptech.glide.Glide;

public class SplashActivity extends AppCompatActivity {

    Animation topLogoAnimation, bottomCreatedByTextViewAnimation;
    ImageView logo_iv;
    TextView createdBy_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // FLAG_FULLSCREEN hides the status bar while the splash is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        logo_iv = findViewById(R.id.appLogo_imageView);
        createdBy_tv = findViewById(R.id.createdBy_textView);

        // Load the animation like this
        topLogoAnimation = AnimationUtils.loadAnimation(this, R.anim.top_animation);
        bottomCreatedByTextViewAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_animation);

        // Set animation to elements
        logo_iv.setAnimation(topLogoAnimation);
        createdBy_tv.setAnimation(bottomCreatedByTextViewAnimation);

        setSplashImage();

        // Handler() without an argument binds to the current thread's Looper, the main thread
        // here; SplashActivity is not finished, so it stays in the back stack below MainActivity.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
        }, 1500);
    }

    private void setSplashImage() {
        Glide.with(this)
                .load(R.drawable.splash_screen)
                .into(logo_iv);
    }
}
