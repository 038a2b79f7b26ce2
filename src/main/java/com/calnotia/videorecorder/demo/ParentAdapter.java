/*
 * Drives a vertical list of rows, each a horizontal VideoAdapter over one List<VideoInfo> from
 * childData. A null row is drawn as a progress item, and a null inside a row as a progress cell.
 * Loading is gated so that one request runs at a time: loadingMore guards outer loads, each
 * child's isLoading flag guards row loads, and every trigger checks all of them. Row loads and
 * sort changes append a null placeholder, mark the child loading and call ParentActionListener,
 * and they undo the placeholder if the call throws.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ParentAdapter extends RecyclerView.Adapter<ParentAdapter.ParentViewHolder> {

    /**
     * Set when an outer load is requested. Only resetLoadingMore clears it, so the outer scroll
     * listener stays blocked until that method is called.
     */
    private boolean loadingMore;
    /**
     * Number of rows past the last visible one within which reaching the bottom still starts an
     * outer load.
     */
    private int preloadThreshold = 2;
    /**
     * Holds the layout manager's total item count once the list reaches the bottom, and is
     * compared with lastVisiblePosition plus preloadThreshold.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    private SharedPreferences preferences; //for sort
    private Context context;
    /**
     * One list per row, where a null entry stands for a progress row. Row lists are shared with
     * the child adapters, so placeholder nulls added here show up in the rows.
     */
    private List<List<VideoInfo>> childData = new ArrayList<>();
    private ParentActionListener actionListener;
    private RecyclerView.RecycledViewPool childRecycledPool = new RecyclerView.RecycledViewPool();
    private HomeFragment.OnLoadMoreListener loadMoreListener;

    /**
     * Child adapters by row position, held weakly. Every reader skips cleared references.
     */
    private List<WeakReference<VideoAdapter>> childAdapters;

    ParentAdapter(RecyclerView recycler, Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        childAdapters = new ArrayList<>();
        // GridLayoutManager extends LinearLayoutManager, so linear and grid layouts both get the
        // outer load-more listener and other layout managers get none.
        if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    Log.d("debug_1", String.valueOf(getItemCount()));
                    // Checked only when the list cannot scroll further down. Example: 10 items,
                    // last visible 8 and threshold 2 give 10 <= 10, so a load starts.
                    if (!recyclerView.canScrollVertically(1)) {
                        firstVisiblePosition = linearLayoutManager.getItemCount();
                        lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                        Log.d("debug_2", String.valueOf(firstVisiblePosition));
                        Log.d("debug_2", String.valueOf(lastVisiblePosition));
                        Log.d("debug_2", String.valueOf(preloadThreshold));
                        // An outer load is blocked while an earlier outer load or any row load is
                        // running, so only one request is in flight. Cleared references are skipped.
                        boolean isLoading = loadingMore;
                        for (WeakReference<VideoAdapter> adapterWeakReference: getChildAdapters()) {
                            if (adapterWeakReference.get() == null) {
                                continue;
                            }

                            if (adapterWeakReference.get().isLoading()) {
                                isLoading = true;
                                break;
                            }
                        }
                        if (!isLoading && firstVisiblePosition <= (lastVisiblePosition + preloadThreshold)) {
                            // Set before the callback, so scroll events during the request are
                            // blocked.
                            loadingMore = true;
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore();
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Returns the live list, not a copy, and callers change it in place.
     */
    List<List<VideoInfo>> getChildData() {
        Log.d("debug_query_get", String.valueOf(childData.size()));
        return childData;
    }


    List<WeakReference<VideoAdapter>> getChildAdapters() {
        return childAdapters;
    }

    void setLastVisiblePosition(int position) {
        lastVisiblePosition = position;
    }

    public void resetLoadingMore() {
        loadingMore = false;
    }

    public void setLoadMoreListener(HomeFragment.OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    void setActionListener(ParentActionListener listener) {
        actionListener = listener;
    }

    public interface ParentActionListener {
        boolean onRateUp(VideoInfo video);
        boolean onRateDown(VideoInfo video);
        void onUserClicked(VideoInfo video);
        void onVideoClicked(String url);
        void onLoadMore(int groupIndex, String after);
        void onSortChanged(int groupIndex, String after, int sort);
    }

    @Override
    public ParentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_recycler, parent, false);
            return new ParentViewHolder(view, false);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
            return new ParentViewHolder(view, true);
        }
    }

    /**
     * When all is set, data replaces childData and no child adapter is touched. Otherwise each row
     * list goes to the child adapter at the same index, skipping cleared references and indexes
     * with no adapter (caught as IndexOutOfBoundsException), and then data replaces childData. An
     * empty list changes nothing. No notify is sent, so callers notify the affected adapter
     * themselves.
     */
    void updateChildData(List<List<VideoInfo>> data, boolean all) {
        Log.d("debug_child", String.valueOf(data.size()) + getChildAdapters().size());
        if (all) {
            childData = data;
        } else {
            if (!data.isEmpty()) {
                for (int i = 0; i < data.size(); ++i) {
                    Log.d("debug_child", String.valueOf(i));
                    try {
                        Log.d("debug_child", String.valueOf(data.get(i)));

                        if (getChildAdapters().get(i).get() != null) {

                            getChildAdapters().get(i).get().setVideos(data.get(i));
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        Log.d("debug_child_error", String.valueOf(data.get(i)));
                    }
                }
                childData = data;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 (a null row) makes onCreateViewHolder build a progress holder, and type 1 a row
        // holder.
        return childData.get(position) == null ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(final ParentViewHolder holder, final int position) {
        // Progress holders only have a progress bar; their spinner, title and child list are null.
        if (holder.isProgress()) {
            holder.progressBar.setIndeterminate(true);
        } else {
            final List<VideoInfo> videoInfos = childData.get(position);
            Log.d("debug_adapter", String.valueOf(position) + " " + String.valueOf(videoInfos.size()));
            // The title is the first video's category, and an empty row or a null category throws
            // and leaves the title blank. Only a category equal to "User Highlights" hides the
            // sort spinner, because String.matches needs the whole string to match.
            try {
                Log.d("debug_adapter", videoInfos.get(0).getCategory());
                holder.titleView.setText(videoInfos.get(0).getCategory());
                if (videoInfos.get(0).getCategory().matches("User Highlights")) {
                    holder.sortSpinner.setVisibility(View.GONE);
                } else {
                    holder.sortSpinner.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                holder.titleView.setText("");
            }

            LinearLayoutManager layoutManager;
            // More than four videos are laid out in two horizontal rows, four or fewer in one.
            // Example: 5 videos give span 2 and preload threshold 2, while 4 videos give span 1
            // and threshold 1.
            if (videoInfos.size() > 4) {
                layoutManager = new GridLayoutManager(holder.childRecycler.getContext(), 2, GridLayoutManager.HORIZONTAL, false);
            } else {
                layoutManager = new GridLayoutManager(holder.childRecycler.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            }
            layoutManager.setInitialPrefetchItemCount(videoInfos.size());
            // The layout manager must be set before the VideoAdapter is built, because its
            // constructor attaches the end-of-row scroll listener only when a GridLayoutManager is
            // already present.
            holder.childRecycler.setLayoutManager(layoutManager);
            // The child shares videoInfos with childData, and position becomes its group index,
            // which is used to find its row list in childData.
            final VideoAdapter childAdapter = new VideoAdapter(videoInfos, holder.childRecycler, position);
            if (videoInfos.size() > 4) {
                childAdapter.setPreloadThreshold(2);
            } else {
                childAdapter.setPreloadThreshold(1);
            }

            // Reuse child views across rows
            holder.childRecycler.setRecycledViewPool(childRecycledPool);
            holder.childRecycler.setNestedScrollingEnabled(false);
            holder.childRecycler.setHasFixedSize(false);
            // Set stored sort mode
            final int savedPosition = preferences.getInt("spinner_" + String.valueOf(position), 0);
            holder.sortSpinner.setSelection(savedPosition);
            // The tag marks that the next selection callback may come from this programmatic
            // setSelection rather than from the user.
            holder.sortSpinner.setTag("bug init");
            // Handle sort mode changes
            holder.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The choice stored now, which a sort change since binding may have replaced.
                    final int storedPosition = preferences.getInt("spinner_" + String.valueOf(position), 0);
                    // Actually, this may be called when setSelection() re-sorts
                    //Hence the ugly bug init keyword
                    if (holder.sortSpinner.getTag().equals("bug init")) {
                        // While the marker is set, a callback for the stored choice is swallowed
                        // once and the marker is cleared. Any other index goes on as a real
                        // change.
                        if (storedPosition == i) {
                            holder.sortSpinner.setTag("okay, no more bug");
                            return;
                        }
                    }

                    // An outer load or any running row load blocks a sort change, the same gate
                    // the row load-more check uses.
                    boolean isLoading = false;

                    for (WeakReference<VideoAdapter> adapterWeakReference : getChildAdapters()) {

                        if (loadingMore) {
                            isLoading = true;
                            break;
                        } else if (adapterWeakReference.get() == null) {
                            Log.d("debug_error", "error: " + String.valueOf(position));
                            continue;
                        } else if (adapterWeakReference.get().isLoading()) {
                            isLoading = true;
                            break;
                        }

                    }


                    //Prevent mid-loading spin
                    if (isLoading) {
                        Toast.makeText(context, context.getString(R.string.please_wait_loading), Toast.LENGTH_SHORT).show();
                        // Puts the spinner back to the stored choice and re-arms the marker, so
                        // the callback from this revert is swallowed.
                        holder.sortSpinner.setSelection(storedPosition);
                        holder.sortSpinner.setTag("bug init");
                    } else {
                        // Picking the stored mode again does nothing.
                        if (storedPosition == i) {
                            return;
                        } else {
                            // The new mode is saved before the request, so it stays saved even
                            // when the request below throws.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("spinner_" + String.valueOf(position), i);
                            editor.apply();
                            // The row's list is cleared in place and redrawn empty, then marked
                            // loading so that scroll triggers stay blocked until stopLoading.
                            List<VideoInfo> currentData = childAdapter.getVideos();
                            currentData.clear();
                            childAdapter.setVideos(currentData);
                            childAdapter.notifyDataSetChanged();
                            childAdapter.startLoading();
                            List<List<VideoInfo>> currentParentData = getChildData();
                            // A null is appended as the loading placeholder and shows as the
                            // progress item. notifyItemInserted(...) is given its index.
                            currentParentData.get(childAdapter.getGroupIndex()).add(null);
                            updateChildData(currentParentData, false);
                            childAdapter.notifyItemInserted(currentParentData.get(childAdapter.getGroupIndex()).size() - 1);
                            // after is the query id of the item just before the placeholder. Right
                            // after clearing, the list holds only the placeholder, so get(-1)
                            // throws and onSortChanged receives null.
                            String after = null;
                            try {
                                after = childAdapter.getVideos().get(childAdapter.getVideos().size() - 2).getQueryId();
                            } catch (Exception e) {
                                after = null;
                            }

                            // If the request throws, the placeholder is removed, notifyItemRemoved(...) gets its
                            // former index and the row stops loading. Example: 4 items plus the
                            // placeholder is size 5, and notifyItemRemoved(4) after removal.
                            try {
                                actionListener.onSortChanged(position, after, i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                List<VideoInfo> group = currentParentData.get(childAdapter.getGroupIndex());
                                group.remove(group.size() - 1);
                                updateChildData(currentParentData, false);
                                childAdapter.notifyItemRemoved(currentParentData.get(childAdapter.getGroupIndex()).size());
                                childAdapter.stopLoading();
                            }
                            // Sets the spinner to the new index and re-arms the marker, so a
                            // callback for it is swallowed now that the stored choice equals i.
                            holder.sortSpinner.setSelection(i);
                            holder.sortSpinner.setTag("bug init");
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            childAdapter.setLoadMoreListener(new HomeFragment.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Uses the same gate as the sort spinner: an outer load or any running row
                    // load blocks this one.
                    boolean isLoading = false;

                    for (WeakReference<VideoAdapter> adapterWeakReference : getChildAdapters()) {
                        if (loadingMore) {
                            isLoading = true;
                            break;
                        } else if (adapterWeakReference.get() == null) {
                            Log.d("debug_error", "adapter null");
                            continue;
                        }
                        else if (adapterWeakReference.get().isLoading()) {
                            isLoading = true;
                            break;
                        }
                    }

                    if (!isLoading) {
                        // The row is marked loading before the placeholder is added, so its own
                        // scroll listener cannot fire a second request.
                        childAdapter.startLoading();
                        Log.d("debug_loading_more", "loading more child: " + String.valueOf(childAdapter.getGroupIndex()));
                        List<List<VideoInfo>> currentParentData = getChildData();
                        Log.d("debug_child_before", getChildData().toString());
                        currentParentData.get(childAdapter.getGroupIndex()).add(null);
                        Log.d("debug_child_after", currentParentData.toString());
                        updateChildData(currentParentData, false);
                        Log.d("debug_child_after", String.valueOf(childAdapter.getVideos().size()));
                        childAdapter.notifyItemInserted(currentParentData.get(childAdapter.getGroupIndex()).size() - 1);
                        try {
                            // The request passes the query id of the last real video, just before
                            // the placeholder. Example: 6 videos plus the placeholder is size 7,
                            // so get(5) is used. If the row holds only the placeholder, get(-1)
                            // throws, and the catch removes the placeholder and stops loading.
                            actionListener.onLoadMore(childAdapter.getGroupIndex(), childAdapter.getVideos().get(childAdapter.getVideos().size() - 2).getQueryId());
                        } catch (Exception e) {
                            e.printStackTrace();
                            List<VideoInfo> group = currentParentData.get(childAdapter.getGroupIndex());
                            group.remove(group.size() - 1);
                            updateChildData(currentParentData, false);
                            childAdapter.notifyItemRemoved(currentParentData.get(childAdapter.getGroupIndex()).size());
                            childAdapter.stopLoading();
                        }
                    }


                }
            });
            // Bridges child actions to ParentActionListener and drops the position. A press on the
            // child's primary icon, reported as onDeleteClicked, is forwarded as onUserClicked.
            // actionListener is used without a null check, so setActionListener must be called
            // before any row is used.
            childAdapter.setActionListener(new VideoAdapter.VideoActionListener() {
                @Override
                public void onDeleteClicked(final VideoInfo video) {
                    actionListener.onUserClicked(video);
                }

                @Override
                public boolean onRateUp(VideoInfo video, int position) {
                    return actionListener.onRateUp(video);
                }

                @Override
                public boolean onRateDown(VideoInfo video, int position) {
                    return actionListener.onRateDown(video);
                }

                @Override
                public void onVideoClicked(String url) {
                    actionListener.onVideoClicked(url);
                }
            });
            holder.childRecycler.setAdapter(childAdapter);
            // A recycled row holder keeps its child RecyclerView's decoration and snap helper, so
            // both are attached only once. Attaching a SnapHelper to a RecyclerView that already
            // has a fling listener throws IllegalStateException.
            if (holder.childRecycler.getItemDecorationCount() == 0) {
                holder.childRecycler.addItemDecoration(new DotsDecoration(10,20,30,Color.WHITE,Color.WHITE));
                (new androidx.recyclerview.widget.PagerSnapHelper()).attachToRecyclerView(holder.childRecycler);
            }
            // The weak reference is stored at the row position when that slot exists, and appended
            // otherwise. Example: with two entries, binding position 2 makes set throw, so the
            // reference is added as entry 2.
            try {
                Log.d("debug_error", String.valueOf(position));
                childAdapters.set(position, new WeakReference<VideoAdapter>(childAdapter));
            } catch (IndexOutOfBoundsException e) {

                e.printStackTrace();
                childAdapters.add(new WeakReference<VideoAdapter>(childAdapter));
            }

        }
    }



    @Override
    public int getItemCount() {
        return Math.max(childData.size(), 0);
    }

    /**
     * Progress holders bind only progressBar. Row holders bind the spinner, title and child list
     * and leave progressBar null.
     */
    static class ParentViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;
        private Spinner sortSpinner;
        private TextView titleView;
        boolean progress;
        private RecyclerView childRecycler;

        ParentViewHolder(View itemView, boolean isProgress) {
            super(itemView);
            if (isProgress) {
                progress = true;
                progressBar = itemView.findViewById(R.id.progressBar1);
            } else {
                // The order of this array fixes the sort index stored in preferences and sent to
                // onSortChanged: 0 ranked, 1 latest, 2 random.
                String sort[] = {itemView.getContext().getString(R.string.ranked),
                        itemView.getContext().getString(R.string.latest), itemView.getContext().getString(R.string.random)};
                progress = false;
                sortSpinner = itemView.findViewById(R.id.spinner_sort);
                sortSpinner.setAdapter(new ArrayAdapter(itemView.getContext(), R.layout.simple_spinner_item_custom, sort));
                titleView = itemView.findViewById(R.id.parent_item_title);
                childRecycler = itemView.findViewById(R.id.child_recyclerview);
            }
        }

        boolean isProgress() {
            return progress;
        }

    }
}
