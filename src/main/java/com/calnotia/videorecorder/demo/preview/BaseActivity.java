/*
 * Base for preview screens: subclasses give their MediaConfig and install a toolbar as the action
 * bar, whose up arrow then acts as back.
 */
package com.calnotia.videorecorder.demo.preview;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * A preview screen with a toolbar as its action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Each subclass supplies the options that its toolbar menu follows.
     */
    protected abstract MediaConfig getPreviewConfig();

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
