/*
 * Builds a two-column grid of source images: three bundled drawables, then every file in
 * custom_images under the app's files folder. Tapping any item makes it MainActivity's selected
 * product, and custom items also open ThumbnailActivity on their file. The add button starts an
 * image picker, whose result is copied into custom_images and appended to the same adapter.
 */
package com.calnotia.videorecorder.demo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The "choose image" tab: the built-in source images and the user's own, which are image files in
 * the app's files folder. Tapping one makes it the selected source image.
 */
public class ItemFragment extends Fragment {
    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private static final int REQUEST_PICK_IMAGE = 30;
    private static final int[] BUILT_IN_IMAGES = {R.drawable.source_1, R.drawable.source_2, R.drawable.source_3};

    private ImageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_list, container, false);
        List<VideoItemData> images = new ArrayList<>();
        for (int image : BUILT_IN_IMAGES) {
            VideoItemData item = new VideoItemData();
            // Built-in items keep their drawable id in count and have no path. In this class only
            // customImage sets enabled, and enabled decides whether a tap opens ThumbnailActivity.
            item.count = image;
            item.name = getResources().getResourceEntryName(image);
            images.add(item);
        }
        // listFiles returns null when the folder cannot be listed, hence the check. Files are
        // appended in whatever order listFiles returns them.
        File[] customImages = customImageDir().listFiles();
        if (customImages != null) {
            for (File file : customImages) {
                images.add(customImage(file));
            }
        }
        adapter = new ImageAdapter(requireContext(), images);
        adapter.setClickListener((v, item) -> {
            ((MainActivity) requireActivity()).setSelectedProduct(item);
            // The selection above happens for every tap, bundled or custom; only enabled items go
            // on to ThumbnailActivity.
            if (item.enabled) {
                startActivity(new Intent(requireContext(), ThumbnailActivity.class)
                        .setData(Uri.fromFile(new File(item.path))));
            }
        });
        RecyclerView list = view.findViewById(R.id.image_list);
        list.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        list.addItemDecoration(new GridSpacingDecoration(2, ImageUtils.dpToPx(requireContext(), 8), true));
        list.setAdapter(adapter);
        view.findViewById(R.id.add_image).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Every pick gets a new timestamped name ending in .jpg, whatever type was picked.
        File file = new File(customImageDir(), "custom_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = requireContext().getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | NullPointerException e) {
            // A failed copy, or a null stream or Uri from the picker result, deletes the partial
            // file and leaves the grid unchanged.
            file.delete();
            return;
        }
        adapter.addImage(customImage(file));
    }

    private File customImageDir() {
        File dir = new File(requireContext().getFilesDir(), "custom_images");
        // Called on every use so that both listing and writing find the folder; mkdirs does
        // nothing when it already exists.
        dir.mkdirs();
        return dir;
    }

    private static VideoItemData customImage(File file) {
        VideoItemData item = new VideoItemData();
        item.enabled = true;
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        return item;
    }
}
