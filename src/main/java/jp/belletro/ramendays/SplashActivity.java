package jp.belletro.ramendays;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. Shows the splash for a moment, then hands on to MainActivity. RamenDays shows the
 * app-open ad on exactly this SplashActivity -> MainActivity step.
 */
public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_MILLIS = 1000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStartMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        RamenDays.getInstance().appHasStarted();
        RamenDays.getInstance().saveCurrentVersion();
        mHandler.postDelayed(mStartMain, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mStartMain);
        super.onDestroy();
    }
}
