/*
 * Shows a full-screen, four-page image promotion for another store app, and throttles how often it
 * appears with counters in the "AdPrefdodnight" preferences. Callers go through showAd, which
 * skips the ad when the opt-out flag is set or there is no network, launches this activity on some
 * attempts, and counts each attempt until it turns itself off. onCreate wires a ViewPager of
 * images to four dot indicators and prev/next arrows, opens the store page on download, and
 * reveals the close button only after five seconds. The back key is ignored, so download or close
 * ends the screen.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class AdActivity extends AppCompatActivity {

    private View dot1;
    private View dot2;
    private View dot3;
    private View dot4;
    private ImageView btnPrev;
    private ImageView btnNext;
    private ViewPager pager;
    private ImageView btnClose;

    /**
     * Offline calls return before the counter moves, so they do not use up attempts. Launches
     * happen when the stored count is below 3 or even. Counts 0 to 7 give launches at 0, 1, 2, 4
     * and 6 and skips at 3, 5 and 7. Moving from 7 to 8 sets dontshowad, so showAd returns at once
     * from then on.
     */
    public static void showAd(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("AdPrefdodnight", MODE_PRIVATE);
        boolean dontShowAd = preferences.getBoolean("dontshowad", false);
        if (dontShowAd || !isOnline(activity)) return;
        int attemptCount = preferences.getInt("attemptCount", 0);
        if (attemptCount%2 == 0 || attemptCount < 3) {
            activity.startActivity(new Intent(activity, AdActivity.class));
        }
        attemptCount += 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("attemptCount", attemptCount);
        if (attemptCount >= 8) {
            editor.putBoolean("dontshowad", true);
        }
        editor.apply();
    }

    private static boolean isOnline(Activity activity) {
        // Starts as true, so if the connectivity lookup throws, including when the service is
        // null, the device counts as online.
        boolean connected = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // no active network yields null
            connected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ad);

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        dot4 = findViewById(R.id.dot4);

        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);

        pager = findViewById(R.id.viewPager);
        btnClose = findViewById(R.id.btnClose);
        pager.setAdapter(new AdPagerAdapter());

        // The interval equals the duration, so the only useful callback is onFinish, five seconds
        // after start().
        CountDownTimer countDownTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                try {
                    btnClose.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        countDownTimer.start();

        dot1.setSelected(true);

        findViewById(R.id.btnDownload).setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dodos.lowlightvision")));
            finish();
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The hard-coded positions 0 to 3 match the four images in AdPagerAdapter. Hiding the
        // arrows on the first and last page stops them from pointing past either end.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                dot1.setSelected(position == 0);
                dot2.setSelected(position == 1);
                dot3.setSelected(position == 2);
                dot4.setSelected(position == 3);

                btnPrev.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                btnNext.setVisibility(position == 3 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // ViewPager clamps out-of-range items, so an extra tap at either end does not move past
        // the first or last page.
        btnPrev.setOnClickListener(view -> pager.setCurrentItem(pager.getCurrentItem()-1));

        btnNext.setOnClickListener(view -> pager.setCurrentItem(pager.getCurrentItem()+1));
    }

    /**
     * Left empty so the back key cannot close the ad before the close button appears.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Each page object is the ImageView itself. That is why isViewFromObject compares identity and
     * destroyItem can cast the object back to a View to remove it.
     */
    private class AdPagerAdapter extends PagerAdapter {

        private int[] arrImgs = new int[] {
                R.drawable.ad_img1,
                R.drawable.ad_img2,
                R.drawable.ad_img3,
                R.drawable.ad_img4
        };

        @Override
        public int getCount() {
            return arrImgs.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(AdActivity.this);
            imageView.setImageResource(arrImgs[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * A density-independent value scales by densityDpi / 160. For example, 10 dp at 480 dpi gives
     * 10 * 3 = 30 px, with the fraction truncated.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.densityDpi / 160f));
    }

}
