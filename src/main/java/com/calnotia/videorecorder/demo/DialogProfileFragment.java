/*
 * Shows a dialog with a video's uploader name and video id, and lets the user report the content
 * or, for uncategorized content, pick and submit a category. The host passes the data through
 * setUserName and setContent before showing it. onCreateView reads those fields, and
 * onSaveInstanceState stores them so that a recreated dialog can restore them. Two radio groups
 * act as one choice: each group's listener clears the other, so selectedCategory holds the text of
 * the last button checked in either group. The update button toggles between showing the groups
 * and confirming the choice, which is sent through UploadManager.assignCategory; reports go
 * through UploadManager.flagVideo.
 */
package com.calnotia.videorecorder.demo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

public class DialogProfileFragment extends DialogFragment {

    /**
     * The two groups together behave as a single selection, kept that way by the two listeners
     * below.
     */
    private RadioGroup primaryTagGroup, secondaryTagGroup;
    /**
     * Text of the last radio button checked in either group. It stays empty until a choice is
     * made, and the update button treats empty as nothing chosen.
     */
    private String selectedCategory = "";
    private UploadManager videoRepository;
    /**
     * Filled by setUserName and setContent, or restored from the saved state; category decides
     * which buttons appear.
     */
    private String userName, contentId, category, videoId;
    private MaterialButton updateCategoryButton;
    /**
     * True while the radio groups are hidden. The update button flips it on each press, so the
     * next press either opens the choice or confirms it.
     */
    boolean categoryLocked;

    public interface ProfileListener {
    }

    /**
     * Clearing the other group fires that group's listener. Detaching it first stops it from
     * clearing this group back, and reattaching it restores the pairing for later user clicks.
     */
    private RadioGroup.OnCheckedChangeListener primaryTagListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // RadioGroup reports -1 after clearCheck, so a clear never overwrites
            // selectedCategory.
            if (checkedId != -1) {
                secondaryTagGroup.setOnCheckedChangeListener(null);
                secondaryTagGroup.clearCheck();
                secondaryTagGroup.setOnCheckedChangeListener(secondaryTagListener);
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                if (checkedRadioButton.isChecked()) {
                    selectedCategory = checkedRadioButton.getText().toString();
                }
            }
        }
    };
    /**
     * Mirrors primaryTagListener: a check here clears the primary group with its listener
     * detached, then records this button's text.
     */
    private RadioGroup.OnCheckedChangeListener secondaryTagListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId != -1) {
                primaryTagGroup.setOnCheckedChangeListener(null);
                primaryTagGroup.clearCheck();
                primaryTagGroup.setOnCheckedChangeListener(primaryTagListener);
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                if (checkedRadioButton.isChecked()) {
                    selectedCategory = checkedRadioButton.getText().toString();
                }
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Shared instance, fetched again in onCreateView with the fragment's context.
        videoRepository = UploadManager.getInstance(context);
        SharedPreferences preference = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        try {
            ProfileListener listener = (ProfileListener) context;
        } catch (ClassCastException e) {
            // the host is not required to implement ProfileListener
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_profiles_1, container, false);

        videoRepository = UploadManager.getInstance(requireContext());
        // A dialog the system recreates gets back what setUserName and setContent gave it.
        if (savedInstanceState != null) {
            userName = savedInstanceState.getString("user_name");
            contentId = savedInstanceState.getString("content_id");
            category = savedInstanceState.getString("category");
            videoId = savedInstanceState.getString("video_id");
        }

        primaryTagGroup = view.findViewById(R.id.radioGroup);
        primaryTagGroup.setOnCheckedChangeListener(primaryTagListener);
        // clearCheck fires the listener with -1, which it ignores, so selectedCategory stays empty
        // after setup.
        primaryTagGroup.clearCheck();
        primaryTagGroup.setVisibility(View.GONE);

        secondaryTagGroup = view.findViewById(R.id.radioGroup_1);
        secondaryTagGroup.clearCheck();
        secondaryTagGroup.setOnCheckedChangeListener(secondaryTagListener);
        secondaryTagGroup.setVisibility(View.GONE);
        // Starts locked to match the hidden groups, so the first press of the update button
        // reveals them.
        categoryLocked = true;

        ((TextView) view.findViewById(R.id.user_name)).setText(userName);
        ((TextView) view.findViewById(R.id.video_id)).setText(videoId);

        ImageButton back = view.findViewById(R.id.bt_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        MaterialButton follow = view.findViewById(R.id.btn_follow_profile);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(requireContext(), "This feature is not available yet.", Toast.LENGTH_SHORT).show();
            }
        });

        Button flagContent = view.findViewById(R.id.btn_flag_content);
        // category must be set through setContent before the view is created, or this throws on
        // null. matches takes a regex, but this literal has no metacharacters, so it acts as an
        // exact match. A recreated dialog restores category above.
        if (category.matches("User Highlights")){
            flagContent.setVisibility(View.GONE);
        }
        flagContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme)
                        .setCancelable(false)
                        .setMessage(R.string.are_you_sure)
                        .setTitle(R.string.report_content)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The report is sent before the confirmation appears; the
                                // confirmation's OK only closes it.
                                videoRepository.flagVideo(contentId);
                                new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                                        .setCancelable(false)
                                        .setMessage(R.string.content_reported)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        updateCategoryButton = view.findViewById(R.id.btn_update_category);
        updateCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while locked shows both groups and turns the button into a yellow
                // confirm button.
                if (categoryLocked) {
                    categoryLocked = false;
                    primaryTagGroup.setVisibility(View.VISIBLE);
                    secondaryTagGroup.setVisibility(View.VISIBLE);
                    updateCategoryButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.yellow_900));
                    updateCategoryButton.setText(R.string.confirm_tag);
                } else {
                    categoryLocked = true;
                    primaryTagGroup.setVisibility(View.GONE);
                    secondaryTagGroup.setVisibility(View.GONE);
                    // Confirming with no selection only hides the groups and resets the button to
                    // its blue select state; no request is sent.
                    if (selectedCategory.isEmpty()) {
                        updateCategoryButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.blue_400));
                        updateCategoryButton.setText(R.string.select_tag);
                    } else {
                        new MaterialAlertDialogBuilder(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme)
                                .setCancelable(false)
                                .setMessage(R.string.are_you_sure)
                                .setTitle(R.string.submit_category)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Submits the chosen text, then turns the button green
                                        // with the updated label. Cancel restores the blue select
                                        // state but keeps selectedCategory, so the next confirm
                                        // asks again with the same choice.
                                        videoRepository.assignCategory(contentId, selectedCategory);

                                        updateCategoryButton.setText(R.string.tag_updated);
                                        updateCategoryButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.green_500));
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateCategoryButton.setText(R.string.select_tag);
                                        updateCategoryButton.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), R.color.blue_400));
                                    }
                                }).show();
                    }
                }
            }
        });
        // The update button appears only when category is exactly "Uncategorized"; any other
        // category keeps it hidden.
        updateCategoryButton.setVisibility(View.GONE);
        if (category.matches("Uncategorized")) {
            updateCategoryButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Must be called before the view is created, because onCreateView copies this value into the
     * user name text view.
     */
    public void setUserName(String name) {
        userName = name;
    }

    /**
     * Call this and setUserName before the dialog is shown, because onCreateView reads these
     * fields.
     */
    public void setContent(String id, String category, int upvotes, String videoId) {
        // id is the value later passed to flagVideo and assignCategory; category selects which
        // buttons are shown.
        contentId = id;
        this.category = category;
        this.videoId = videoId;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView, or a recreated dialog loses
        // its data.
        outState.putString("user_name", userName);
        outState.putString("content_id", contentId);
        outState.putString("category", category);
        outState.putString("video_id", videoId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar so the inflated layout fills the window. A window feature has to
        // be requested before content is set, which is why this runs on the new dialog before the
        // fragment gives it its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
