/*
 * Hosts three pager pages (feed, camera, create) and moves between them from the bottom
 * navigation, the camera button and the recorder callbacks. On creation it saves the signed-in
 * user's id, hands it to UploadManager, starts the settings fetch and loads ads from the stored
 * flags. It holds the selected source image and the recorded video, which the create page's tabs
 * read and write. It answers the preview screen's result by opening the upload dialog.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The launcher: the feed, the camera and the create page in a pager that only code turns, with
 * the bottom navigation and the camera button to turn it. Keeps the chosen source image and video.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.OnListFragmentInteractionListener,
        VideoRecorderResultsFragment.OnListFragmentInteractionListener, DialogSettingsFragment.VideoSelectionListener,
        VideoRecorderRequestFragment.RecordingListener, DialogPaymentFragment.PaymentHost {
    private static final int PAGE_HOME = 0;
    private static final int PAGE_CAMERA = 1;
    private static final int PAGE_CREATE = 2;
    /**
     * The result for this request code opens the upload dialog only when it carries
     * high_resolution_mode.
     */
    static final int REQUEST_PREVIEW_LOCAL = 250;

    private ViewPagerAdapter pager;
    private TabSwitchFragment createPage;
    private String userId;
    private VideoItemData selectedProduct;
    private VideoFile recordedVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Expects a signed-in Firebase user: with none, getCurrentUser() returns null and this
        // line throws.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putString("user_id", userId).apply();
        UploadManager uploadManager = UploadManager.getInstance(this);
        uploadManager.setUserId(userId);
        uploadManager.fetchSettings();
        // Both ad kinds default to on until the stored flags say otherwise.
        AdManager.getInstance(preferences.getBoolean("inter_ads", true),
                preferences.getBoolean("rewarded_ads", true)).loadAds(this);

        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public int getCount() {
                return 3;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 build the feed and the camera; every other position, here only
                // 2, builds the create page.
                if (position == PAGE_HOME) {
                    return new HomeFragment();
                } else if (position == PAGE_CAMERA) {
                    return new VideoRecorderRequestFragment();
                }
                // Kept so that onVideoRecorded can reach the create page's tabs. It stays null
                // until the pager first builds this page.
                createPage = new TabSwitchFragment();
                return createPage;
            }
        });

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            // Any item other than menu_create turns to the feed. In this class, only camera_btn
            // turns to the camera page.
            pager.setCurrentItem(item.getItemId() == R.id.menu_create ? PAGE_CREATE : PAGE_HOME);
            return true;
        });
        findViewById(R.id.camera_btn).setOnClickListener(v -> pager.setCurrentItem(PAGE_CAMERA));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The upload dialog needs a successful preview result carrying high_resolution_mode and a
        // selected image. If the image is missing, a toast asks for one instead.
        if (requestCode == REQUEST_PREVIEW_LOCAL && resultCode == RESULT_OK && data != null
                && data.hasExtra("high_resolution_mode")) {
            if (selectedProduct == null) {
                Toast.makeText(this, R.string.select_image_please, Toast.LENGTH_SHORT).show();
                return;
            }
            DialogUploadFragment dialog = new DialogUploadFragment();
            dialog.setUseHighQuality(data.getBooleanExtra("high_resolution_mode", false));
            dialog.show(getSupportFragmentManager(), "dialog_upload");
        }
    }

    @Override
    public String getCurrentUserId() {
        return userId;
    }

    @Override
    public void onVideoSelected(String id) {
    }

    @Override
    public void onVideoSelected(VideoFile video) {
        recordedVideo = video;
    }

    @Override
    public void onVideoRecorded(VideoFile source) {
        recordedVideo = source;
        // Stores the video and turns to the create page. If that page is already attached, the
        // video is also pushed into its results tab.
        pager.setCurrentItem(PAGE_CREATE);
        if (createPage != null && createPage.isAdded()) {
            for (Fragment tab : createPage.getChildFragmentManager().getFragments()) {
                if (tab instanceof VideoRecorderResultsFragment) {
                    ((VideoRecorderResultsFragment) tab).setSelectedVideo(source);
                }
            }
        }
    }

    @Override
    public void onRecordingAborted() {
        pager.setCurrentItem(PAGE_HOME);
    }

    @Override
    public boolean isPremium() {
        // Premium status is read from UploadManager each time, not kept in this activity.
        return UploadManager.getInstance(this).isPremium();
    }

    @Override
    public String getPrice() {
        return getString(R.string.premium_price);
    }

    VideoItemData getSelectedProduct() {
        return selectedProduct;
    }

    void setSelectedProduct(VideoItemData product) {
        selectedProduct = product;
    }

    VideoFile getRecordedVideo() {
        return recordedVideo;
    }

    public void setRecordedVideo(VideoFile video) {
        recordedVideo = video;
    }
}
