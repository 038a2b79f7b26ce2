package com.calnotia.videorecorder.demo;

/** Test helper: the user taps the first built-in image in the choose-image tab. */
final class ItemFragmentSelection {
    static void builtIn(MainActivity activity) {
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.image_list);
        Server.layout(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
    }
}
