/*
 * Shows an image decoded from the file path of the intent's data URI, under a toolbar whose up
 * button goes back.
 */
package com.calnotia.videorecorder.demo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

/*
Preview image thumbnail
 */
public class ThumbnailActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ImageView image = findViewById(R.id.thumbnail);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The URI's path is used directly as a file path, so the intent must carry a file URI. A
        // null URI throws here, and decodeFile returns null for an unreadable file, which leaves
        // the image view empty.
        String path = uri.getPath();
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        image.setImageBitmap(bitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
