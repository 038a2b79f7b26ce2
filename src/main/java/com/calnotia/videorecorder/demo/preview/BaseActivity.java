package com.calnotia.videorecorder.demo.preview;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * A preview screen with a toolbar as its action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract MediaConfig getPreviewConfig();

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
