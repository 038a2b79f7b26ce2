/*
 * Shows a scrollable feed of video rows and lets the user vote, open profiles, play videos and
 * open the upload, settings and payment screens, loading more content as the user scrolls.
 * onCreateView wires everything together: the adapter's callbacks pick a query and hand it to the
 * shared FeedLoader after a 2-second delay. That query is either a headline query by category,
 * sort and tag, or a paged query by offset. A background PoolManagerThread reports results through
 * handleMessage, which reposts them to MessageHandler on the main looper, where loading
 * placeholders are replaced by the new items. The busy flag is shared by the delayed load runs and
 * the premium icon refresher to gate their work, and onDestroyView cancels pending runs and ends
 * the thread.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotia.videorecorder.demo.preview.MediaParams;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements MessageListener so the background thread can deliver its results through
 * handleMessage.
 */
public class HomeFragment extends Fragment implements MessageListener {

    /**
     * Tag id passed to the headline query when a row asks for more items; set in the row
     * onLoadMore run and read in refreshFeed.
     */
    private String lastQuery;
    private FeedLoader feedLoader;
    private Handler handler;
    private PoolManagerThread backgroundThread;
    private UploadManager premiumManager;
    /**
     * Category index for the next headline query; it comes from the row's queryId and also picks
     * the "spinner_" preference that holds that category's sort mode.
     */
    private int selectedId;
    /**
     * Number of top-level rows present before the loading placeholder is appended; refreshFeed
     * uses it as the paged query's offset.
     */
    private int pageCount;

    private OnListFragmentInteractionListener listener;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;
    private MessageHandler messageHandler;
    private TagQueryTask tagQuery;
    private HeadlineQueryTask headlineQuery;
    private LinearLayoutManager layoutManager;
    private ParentAdapter adapter;
    private BottomNavigationView bottomNavigation;
    private MaterialButton uploadButton;
    private ProgressBar progressBar;
    private MaterialButton noInternetButton;
    private MaterialButton premiumButton;
    /**
     * Gate shared by the delayed load runs and the premium icon refresh: a run does its work only
     * while this is false, and a load that starts sets it to true. onResume clears it;
     * onDestroyView and setBusy(true) set it.
     */
    private boolean busy;
    /**
     * Read from preferences each time the view is created, default true; when false the feed does
     * not load and the screen behaves as if offline.
     */
    private boolean communityActive;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HomeFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // RuntimeException rather than later on the first click.
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        List<VideoInfo> channels = new ArrayList<>();

        // The same preferences file also holds one-vote flags keyed by video id and per-category
        // sort modes stored under "spinner_" plus the id.
        SharedPreferences sp = requireActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        communityActive = sp.getBoolean("community_active", true);

        bottomNavigation = requireActivity().findViewById(R.id.bottom_navigation);

        // Set the adapter
        recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            int spanCount = 2; // 2 columns
            // The gap between items is 8 dp converted to pixels for the current screen;
            // requireNonNull fails fast if the fragment is not attached.
            int spacing = ImageUtils.dpToPx(Objects.requireNonNull(getActivity()), 8);
            boolean includeEdge = true;
            recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, includeEdge));
            recyclerView.setHasFixedSize(false);
            recyclerView.setNestedScrollingEnabled(false);

            premiumManager = UploadManager.getInstance(getActivity());

            // Created on the thread running onCreateView, which is the main thread, so the delayed
            // runs and the icon refresh below execute on the UI thread and may touch views.
            handler = new Handler();

            // tagQuery serves paged, offset-based queries. headlineQuery serves headline
            // queries by category, sort mode and tag.
            tagQuery = new TagQueryTask(getContext());
            headlineQuery = new HeadlineQueryTask(getContext());
            adapter = new ParentAdapter(recyclerView, requireContext());
            adapter.setActionListener(new ParentAdapter.ParentActionListener() {
                @Override
                public void onUserClicked(VideoInfo info) {
                    showProfileDialog(info.getUserId(),info.getQueryId(), info.getCategory(), info.getRank(),info.getVideoId());
                }
                @Override
                public boolean onRateUp(VideoInfo info) {
                    // A vote is accepted only if no flag is stored for this video id. Up and down
                    // votes share that key, so one vote of either kind blocks both. Returns true
                    // when the vote was sent, false after showing the snackbar.
                    if(!sp.getBoolean(info.getVideoId(),false)) {
                        // Sends the item's rank as loaded plus one for its queryId; the value is
                        // not re-read before voting.
                        premiumManager.setRank(info.getRank() + 1, info.getQueryId());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(info.getVideoId(),true);
                        editor.apply();
                        return true;
                    }
                    else{
                        Snackbar.make(requireView(),"Error. You can only vote once.", Snackbar.LENGTH_SHORT).show();
                    }
                    return false;

                }

                @Override
                public boolean onRateDown(VideoInfo info) {

                    if(!sp.getBoolean(info.getVideoId(),false)) {
                        // Mirror of onRateUp: sends rank minus one and records the same per-video
                        // flag; apply writes it asynchronously.
                        premiumManager.setRank(info.getRank() - 1, info.getQueryId());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(info.getVideoId(),true);
                        editor.apply();
                        return true;
                    }
                    else{
                        Snackbar.make(requireView(),"Error. You can only vote once.", Snackbar.LENGTH_SHORT).show();
                    }
                    return false;
                }

                @Override
                public void onSortChanged(int categoryIndex, String tagId, int sortMode) {
                    // Clearing busy here and setting it inside the run means that, of several runs
                    // posted before any fires, only the first to fire does its work and the later
                    // ones find busy set and skip. A new call arriving in between clears busy
                    // again.
                    busy = false;
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            if (!busy) {
                                try {
                                    // Resets the paging ids for this category before the new sort
                                    // applies, so the query starts again rather than continuing
                                    // under the old order.
                                    headlineQuery.resetLastIds(categoryIndex);
                                    tagQuery.setSubscribing(true);
                                    Log.d("debug", String.valueOf(categoryIndex) + sortMode);
                                    headlineQuery.setCategoryIndex(categoryIndex);
                                    headlineQuery.setSortMode(sortMode);
                                    if (tagId != null) {
                                        Log.d("debug_last_query", tagId);
                                    }
                                    headlineQuery.setPendingTagId(tagId);
                                    // The query reports to feedLoader and feedLoader runs it; both
                                    // links are set before setQuery so the first result has a
                                    // receiver.
                                    headlineQuery.setListener(feedLoader);
                                    feedLoader.setQuery(headlineQuery);

                                    // Reached only if no step above threw; after an exception busy
                                    // stays false, so a later pending run may still try.
                                    busy = true;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    };
                    // Runs 2 seconds later on the main thread; onDestroyView removes it if the
                    // view is torn down first.
                    handler.postDelayed(runnable, 2000);
                }

                @Override
                public void onVideoClicked(String videoId) {
                    // Step 1: Create an Intent to navigate
                    Intent intent = new Intent(HomeFragment.this.requireContext(), MediaActivity.class);
                    // Step 2: Configure your playback parameters
                    MediaParams.Builder builder = MediaParams.builder(HomeFragment.this.requireContext());
                    builder.setVideo(videoId);
                    builder.setAutoPlay(true);
                    // Parameters travel under the key "params_1"; the player activity must read
                    // the same key.
                    intent.putExtra("params_1", builder.build());
                    // The host is told about the selection before the player activity starts.
                    listener.onVideoSelected(videoId);
                    // Step 3: Add the parameters to the Intent and start
                    requireActivity().startActivityForResult(intent, 200);
                }

                @Override
                public void onLoadMore(int queryId, String lastQueryItem) {
                    busy = false;
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            if (!busy) {
                                try {
                                    // Row load: the row's queryId becomes the category and its
                                    // last item id becomes the tag, then loadFeedWhenOnline takes
                                    // the headline path with subscribing off. This run shares the
                                    // busy gate with onSortChanged. Whichever of the two fires
                                    // first does its work and the other skips, unless busy is
                                    // cleared again between them.
                                    selectedId = queryId;
                                    lastQuery = lastQueryItem;
                                    loadFeedWhenOnline(requireContext(), false, true);
                                    busy = true;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    handler.postDelayed(runnable, 2000);
                }
            });

            adapter.setLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // pageCount is read before the placeholder is added. With three rows loaded it
                    // is 3, the list becomes [r0, r1, r2, null], and the next paged query starts
                    // at offset 3.
                    List<List<VideoInfo>> currentItems = adapter.getChildData();
                    pageCount = currentItems.size();
                    // null entry acts as the loading placeholder
                    currentItems.add(null);
                    // The null slot is announced at index size - 1 so the adapter shows a loading
                    // row; MessageHandler removes it again on code 1 or code 5.
                    adapter.notifyItemInserted(currentItems.size() - 1);
                    adapter.updateChildData(currentItems, true);
                    Log.d("debug_sub", "ONLOADMORE " + adapter.getChildData());
                    busy = false;
                    // The adapter lets only one page load at a time, so this run needs no debounce
                    // and a sort or row run that fires first cannot drop it. It runs while the view
                    // exists.
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            if(getView() != null) {
                                try {
                                    // Paged path with subscribing on: refreshFeed sets the
                                    // tagQuery offset to pageCount.
                                    loadFeedWhenOnline(requireContext(), true, false);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    handler.postDelayed(runnable, 2000);
                }
            });

            recyclerView.setAdapter(adapter);
            // Layout stays suppressed until the first page arrives; MessageHandler code 1 lifts it
            // when it fills an empty list.
            recyclerView.suppressLayout(true);
            progressBar = view.findViewById(R.id.progress_circular);
            noInternetButton = view.findViewById(R.id.no_internet);
            uploadButton = view.findViewById(R.id.btn_upload);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUploadDialog();
                }
            });
            MaterialButton settingsButton = view.findViewById(R.id.button_settings);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingsDialog();
                }
            });

            premiumButton = view.findViewById(R.id.button_premium);
            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaymentDialog();
                }
            });

            shimmerLayout = view.findViewById(R.id.parentShimmerLayout);
            // Built before the background thread starts, so messages forwarded through
            // handleMessage already have a main-looper target. If it is still null, those
            // messages are dropped.
            messageHandler = new MessageHandler(Looper.getMainLooper(), adapter, shimmerLayout, recyclerView, premiumManager);

            if (savedInstanceState != null) {
                Log.v("debug_restored", "restored!");
                busy = false;
                tagQuery.requestResume();
                headlineQuery.onIdle();
            }

            // start the feed loader handler thread
            backgroundThread = new PoolManagerThread("HandlerThread");
            // The thread reports back through handleMessage, which forwards each message to
            // messageHandler on the main looper.
            backgroundThread.setReceiver(this);
            // Started here and quit in onDestroyView, so each created view owns one thread.
            backgroundThread.start();

            // Obtained as a shared instance; this fragment is set as the receiver of its
            // callbacks.
            feedLoader = FeedLoader.getInstance();
            feedLoader.setListener(this);

            try {
                // The first load takes the paged path with subscribing off and offset pageCount,
                // which is still 0 at this point.
                loadFeedIfOnline(getContext());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Sets the tint once right away so the icon is correct before the first one-second
            // refresh.
            if(premiumManager.isPremium()){ premiumButton.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.yellow_200))); }
            else{ premiumButton.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.transparent))); }
            // refresh the premium icon tint every second
            Handler iconHandler = handler;
            iconHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rescheduling first keeps the one-second cadence; the loop ends only when
                    // onDestroyView removes all callbacks from handler.
                    iconHandler.postDelayed(this, 1000);
                    // Skipped while busy is true, so the tint stays as last set until onResume or
                    // a new sort or load call clears busy.
                    if(!busy) {
                        boolean isPremium = premiumManager.isPremium();
                        if (isPremium) {
                            premiumButton.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.amber_300)));
                        } else {
                            premiumButton.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.transparent)));
                        }
                        Log.d("premium",String.valueOf(isPremium));
                    }


                }
            }, 1000);

            // tutorial overlay steps
        View homeMenuView = getActivity().findViewById(R.id.menu_home);
        View createMenuView = getActivity().findViewById(R.id.menu_create);
        FloatingActionButton cameraBtn = getActivity().findViewById(R.id.camera_btn);
        e.d.a.f.a tv = e.d.a.f.a.m.a(getActivity());
        e.d.a.a hla = new e.d.a.a();
        hla.a(100L);
        hla.a("view1");
        hla.a(bottomNavigation);
        hla.a((CharSequence) getString(R.string.tut_01));
        hla.a(e.d.a.g.c_2.NORMAL);
        hla.a(Integer.valueOf(Color.BLACK));
        hla.a(true);
        tv.a(hla);

        e.d.a.a hla1 = new e.d.a.a();
        hla1.a(100L);
        hla1.a("view2");
        hla1.a(homeMenuView);
        hla1.a((CharSequence) getString(R.string.tut_02));
        hla1.a(e.d.a.g.c_2.NORMAL);
        hla1.a(Integer.valueOf(Color.BLACK));
        hla1.a(true);
        tv.a(hla1);

        e.d.a.a hla1_1 = new e.d.a.a();
        hla1_1.a(100L);
        hla1_1.a("view2_1");
        hla1_1.a(recyclerView);
        hla1_1.a((CharSequence) getString(R.string.tut_02_1));
        hla1_1.a(e.d.a.g.c_2.NORMAL);
        hla1_1.a(Integer.valueOf(Color.BLACK));
        hla1_1.a(true);
        tv.a(hla1_1);


        e.d.a.a hla2 = new e.d.a.a();
        hla2.a(100L);
        hla2.a("view3");
        hla2.a(cameraBtn);
        hla2.a((CharSequence) getString(R.string.tut_03));
        hla2.a(e.d.a.g.c_2.NORMAL);
        hla2.a(Integer.valueOf(Color.BLACK));
        hla2.a(true);
        tv.a(hla2);

        e.d.a.a hla3 = new e.d.a.a();
        hla3.a(100L);
        hla3.a("view4");
        hla3.a(createMenuView);
        hla3.a((CharSequence) getString(R.string.tut_04));
        hla3.a(e.d.a.g.c_2.NORMAL);
        hla3.a(Integer.valueOf(Color.BLACK));
        hla3.a(true);
        tv.a(hla3);

        e.d.a.a hla4 = new e.d.a.a();
        hla4.a(100L);
        hla4.a("view5");
        hla4.a(premiumButton);
        hla4.a((CharSequence) getString(R.string.tut_05));
        hla4.a(e.d.a.g.c_2.NORMAL);
        hla4.a(Integer.valueOf(Color.BLACK));
        hla4.a(true);
        tv.a(hla4);
        tv.d();

        return view;
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        Log.d("debug","destroying view");
        // Setting busy makes any run that checks the gate skip its work.
        busy = true;
        // Stops the shared loader so no query keeps feeding messages into a view that is being
        // torn down.
        feedLoader.stop();
        // Drops the icon refresh and the pending loads, and ends the thread started with the view.
        handler.removeCallbacksAndMessages(null);
        backgroundThread.quit();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the old activity after detaching.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("debug","onResume");
        // Clears the gate so the icon refresh and the next delayed load may run after the user
        // returns to the screen.
        busy = false;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * Builds a linear manager that lays items out reversed and anchored to the end, and keeps it
     * in layoutManager; it is rebuilt on each successful loadFeedIfOnline.
     */
    private void initLayoutManager(Context context) {
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

    }
    private void showPaymentDialog() {
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        DialogPaymentFragment dialogFragment = new DialogPaymentFragment();
        // The reason code is passed unchanged to the payment dialog.
        dialogFragment.setReason(300);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added as a normal fragment over the activity's content view rather than shown as a
        // dialog window, and put on the back stack so Back removes it.
        ft.add(android.R.id.content, dialogFragment);
        ft.addToBackStack(null);
        ft.commit();

        // The listener is attached after commit; commit only schedules the transaction, so the
        // listener is set before the transaction executes on the main thread.
        dialogFragment.setPaymentListener(new DialogPaymentFragment.PaymentListener() {
            @Override
            public void onPaymentResult(int result) {


            }

        });
    }
    private void showSettingsDialog() {
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        DialogSettingsFragment dialogFragment = new DialogSettingsFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes the fragments already added to the content container before adding the
        // settings screen; the back stack entry lets Back restore them.
        ft.replace(android.R.id.content, dialogFragment);
        ft.addToBackStack(null);
        ft.commit();

    }
    private void showUploadDialog() {
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        DialogFragment dialogFragment = new DialogUploadOriginalFragment();
        // Shown as a real dialog under the tag "dialog_upload"; Back or a touch outside dismisses
        // it.
        dialogFragment.setCancelable(true);

        dialogFragment.show(fm, "dialog_upload");
    }

    /**
     * Chooses the query and hands it to feedLoader. On the headline path, selectedId is the
     * category, the sort mode is read from "spinner_" plus that id (for id 2 the key is
     * "spinner_2", default 0), and lastQuery is the tag. On the paged path the offset is
     * pageCount. In both cases the query's listener is set to feedLoader before setQuery.
     */
    private void refreshFeed(boolean subscribe, boolean isHeadline) {
        progressBar.setVisibility(View.GONE);
        // Applied to the paged query even when the headline path runs.
        tagQuery.setSubscribing(subscribe);
        if (isHeadline){
            headlineQuery.setCategoryIndex(selectedId);
            headlineQuery.setSortMode(requireContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("spinner_" + selectedId, 0));
            headlineQuery.setPendingTagId(lastQuery);
            headlineQuery.setListener(feedLoader);
            feedLoader.setQuery(headlineQuery);
        }
        else {
            tagQuery.setOffset(pageCount);

            tagQuery.setListener(feedLoader);
            feedLoader.setQuery(tagQuery);
        }


    }

    /**
     * Package-level hook for callers outside the fragment: true also stops the loader, while false
     * only clears the gate.
     */
    void setBusy(boolean isBusy) {
        busy = isBusy;
        if (isBusy) {
            if (feedLoader != null) {
                feedLoader.stop();
            }
        }
    }
    @Override
    public void handleMessage(Message msg) {
        // Posting through messageHandler moves the UI work onto the main looper, whichever thread
        // calls this.
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Used for the first load. Besides loading, it rebuilds the layout manager, and when offline
     * or when the community setting is off it also hides the upload button.
     */
    private void loadFeedIfOnline(Context context) throws InterruptedException {
        // & evaluates both sides; loading needs both an active network and the community setting
        // turned on.
        if (isNetworkAvailable(context) & communityActive) {
            Log.d("test", "has internet");
            initLayoutManager(context);
            loadFeed(false, false);
            uploadButton.setVisibility(View.VISIBLE);
            noInternetButton.setVisibility(View.GONE);
        } else {
            noInternetButton.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Returns true whenever the system reports an active network, without checking whether it is
     * connected, and false when there is none.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    /**
     * Used by the delayed runs. It applies the same gate as loadFeedIfOnline, but when offline it
     * leaves the upload button as it is, and it never touches the layout manager.
     */
    private void loadFeedWhenOnline(Context context, boolean subscribeWithoutRefresh, boolean isHeadline) throws InterruptedException {
        if (isNetworkAvailable(context) & communityActive) {
            loadFeed(subscribeWithoutRefresh, isHeadline);
            uploadButton.setVisibility(View.VISIBLE);
            noInternetButton.setVisibility(View.GONE);
        } else {
            noInternetButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Pass-through: subscribeWithoutRefresh becomes the subscribing flag of the paged query.
     */
    private void loadFeed(boolean subscribeWithoutRefresh, boolean isHeadline) {
        refreshFeed(subscribeWithoutRefresh, isHeadline);
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called with the clicked video id just before the player activity starts.
         */
        void onVideoSelected(String id);
        String getCurrentUserId();
    }

    /**
     * Passes the item's owner, query id, category, rank and video id to a profile dialog shown
     * under the tag "dialog_profile".
     */
    private void showProfileDialog(String userId, String queryId, String category, int rank, String videoId) {
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        DialogProfileFragment dialogFragment = new DialogProfileFragment();
        Log.d("debug_user", "user: " + userId);
        dialogFragment.setUserName(userId);
        dialogFragment.setContent(queryId, category, rank, videoId);
        dialogFragment.show(fm, "dialog_profile");

    }
    /**
     * Registered with the ParentAdapter, which calls onLoadMore when the top-level list needs
     * another page.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Applies results from the background thread to the parent adapter and its per-row child
     * adapters on the main looper. It holds only weak references, so a queued message does not
     * keep the views or the adapter alive. Each case checks the adapter before use and catches any
     * exception. Code 1 adds top-level rows, code 4 adds items to one row, and codes 5 and 6 drop
     * the top-level and row placeholders without adding data.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<ParentAdapter> adapterRef;
        private WeakReference<ShimmerFrameLayout> shimmerRef;
        private WeakReference<RecyclerView> recyclerRef;
        private WeakReference<UploadManager> premiumRef;


        MessageHandler(Looper looper, ParentAdapter adapter, ShimmerFrameLayout shimmerLayout, RecyclerView recycler, UploadManager premium) {
            super(looper);
            adapterRef = new WeakReference<>(adapter);
            shimmerRef = new WeakReference<>(shimmerLayout);
            recyclerRef = new WeakReference<>(recycler);
            premiumRef = new WeakReference<>(premium);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("debug_sub_message", String.valueOf(msg.what));
            Log.d("debug_sub", "MESSAGE BEGINNING " + adapterRef.get().getChildData());
            switch (msg.what) {
                case 4:
                    Log.d("debug_sub", "MESSAGE SUB ID");
                    try {
                        Bundle extras = msg.getData();
                        if (adapterRef != null && adapterRef.get() != null) {
                            // itemList holds the new items for one row; sub_counter_storage, if
                            // present, only decides the full refresh below.
                            List<VideoInfo> mediaItems = (List<VideoInfo>) extras.getSerializable("itemList");
                            List<VideoInfo> counterStorage = (List<VideoInfo>) extras.getSerializable("sub_counter_storage");

                            if (mediaItems != null) {
                                int position = extras.getInt("sub_position");
                                int size = mediaItems.size();
                                // sub_position selects both the row's child adapter and its item
                                // list, so the two indexes must match.
                                WeakReference<VideoAdapter> adapter = adapterRef.get().getChildAdapters().get(position);
                                // Works on copies, so the adapter's data changes only at
                                // updateChildData; an exception before that point leaves it as it
                                // was.
                                List<List<VideoInfo>> currentParent = new ArrayList<>(adapterRef.get().getChildData());
                                List<VideoInfo> currentChild = new ArrayList<>(currentParent.get(position));
                                // The last entry of the row is its loading placeholder and is
                                // dropped before the new page is appended.
                                currentChild.remove(currentChild.size() - 1);
                                boolean wasEmpty = currentChild.isEmpty();
                                adapter.get().setLastVisiblePosition(currentChild.size());
                                adapter.get().setLastVisiblePosition(currentChild.size() - 1);
                                Log.d("debug_child", "MESSAGE BEGINNING " + mediaItems);
                                Log.d("debug_child", "MESSAGE BEGINNING " + currentChild);
                                for (int i = 0; i < size; i++) {
                                    currentChild.add(mediaItems.get(i));
                                }
                                currentParent.set(position, currentChild);
                                // Example: [a, b, c, placeholder] trims to three items and grows
                                // to five with two new ones, so both the removal and the insert of
                                // two are reported at index 3.
                                adapter.get().stopLoading();
                                adapterRef.get().updateChildData(currentParent, false);
                                // The placeholder's slot is where the page starts.
                                adapter.get().notifyItemRemoved(currentChild.size() - size);
                                adapter.get().notifyItemRangeInserted(currentChild.size() - size, size);
                                // The merged lists are also handed to the upload manager.
                                premiumRef.get().setQueryResults(currentParent);
                                // A full refresh of the parent happens only when the row had no
                                // items before this page and sub_counter_storage was sent.
                                if (wasEmpty) {
                                    if (counterStorage != null) {
                                        Log.d("debug_child", "calling this");
                                        adapterRef.get().notifyDataSetChanged();
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        Bundle extras = msg.getData();
                        if (adapterRef != null && adapterRef.get() != null) {
                            Log.d("debug_error_msg","removing progress");
                            int position = extras.getInt("sub_position");
                            Log.d("debug_error_msg","removing progress " + position);
                            WeakReference<VideoAdapter> adapter = adapterRef.get().getChildAdapters().get(position);
                            List<List<VideoInfo>> currentParent = new ArrayList<>(adapterRef.get().getChildData());
                            List<VideoInfo> currentChild = new ArrayList<>(currentParent.get(position));
                            Log.d("debug_error_msg","removing progress");
                            // Ending without new items: drop the row's placeholder and report the
                            // removal at the trimmed size, which was the placeholder's index. For
                            // example, [a, b, placeholder] becomes [a, b] and index 2 is removed.
                            currentChild.remove(currentChild.size() - 1);
                            adapter.get().setLastVisiblePosition(currentChild.size());
                            adapter.get().stopLoading();
                            currentParent.set(position, currentChild);
                            adapterRef.get().updateChildData(currentParent, false);
                            adapter.get().notifyItemRemoved(currentChild.size());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        if (adapterRef != null && adapterRef.get() != null) {
                            Log.d("debug_error_msg","removing progress");
                            List<List<VideoInfo>> currentItems = new ArrayList<>(adapterRef.get().getChildData());
                            // Drops the null added by onLoadMore; [r0, r1, null] becomes [r0, r1]
                            // and index 2 is reported removed.
                            currentItems.remove(currentItems.size() - 1);
                            adapterRef.get().setLastVisiblePosition(currentItems.size());
                            adapterRef.get().updateChildData(currentItems, true);
                            adapterRef.get().notifyItemRemoved(currentItems.size());
                            Log.d("debug_error_msg",currentItems.toString());
                            adapterRef.get().resetLoadingMore();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    Log.d("debug_sub", "MESSAGE ID");
                    try {
                        Bundle extras = msg.getData();
                        if (adapterRef != null && adapterRef.get() != null) {
                            List<List<VideoInfo>> mediaItems = (List<List<VideoInfo>>) extras.getSerializable("itemList");

                            if (mediaItems != null) {
                                int size = mediaItems.size();
                                Log.d("debug_sub", "MESSAGE ID " + size);
                                // An empty list means this is the first page: the data is replaced
                                // wholesale, the shimmer is hidden and the layout suppression set
                                // in onCreateView is lifted.
                                if (adapterRef.get().getChildData().isEmpty()) {
                                    adapterRef.get().updateChildData(new ArrayList<>(mediaItems), true);
                                    shimmerRef.get().setVisibility(View.GONE);
                                    shimmerRef.get().stopShimmer();
                                    recyclerRef.get().suppressLayout(false);
                                    adapterRef.get().notifyDataSetChanged();
                                } else {
                                    List<List<VideoInfo>> currentItems = new ArrayList<>(adapterRef.get().getChildData());
                                    Log.d("debug_top_before",currentItems.size() + currentItems.get(0).toString());
                                    // Otherwise the last entry is the null placeholder from
                                    // onLoadMore. [r0, r1, r2, null] gives newSize 3, and two new
                                    // rows make [r0, r1, r2, n0, n1], reported as one removal at 3
                                    // and an insert of two at 3.
                                    currentItems.remove(currentItems.size() - 1);
                                    int newSize = currentItems.size();
                                    adapterRef.get().setLastVisiblePosition(newSize);
                                    for (int i = 0; i < size; i++) {
                                        currentItems.add(mediaItems.get(i));
                                    }
                                    Log.d("debug_top_after",currentItems.size() + currentItems.get(0).toString());
                                    adapterRef.get().updateChildData(currentItems, true);
                                    adapterRef.get().notifyItemRemoved(newSize);
                                    adapterRef.get().notifyItemRangeInserted(newSize, size);
                                    adapterRef.get().resetLoadingMore();

                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
