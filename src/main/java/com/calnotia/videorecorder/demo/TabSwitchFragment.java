/*
 * Shows two child fragments in tabs and, until the user opts out, a tutorial dialog. onCreateView
 * calls initViews, which creates both fragments, wires them into a pager and its tab strip, and
 * checks a tutorial flag in the activity's private preferences. It then configures two e.d.a.a
 * objects that both reference the tab strip, passes them to ex in order and calls ex.d(). The flag
 * is set to 1 only from the dialog's positive button, which stops the dialog from appearing again.
 */
package com.calnotia.videorecorder.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TabSwitchFragment extends Fragment {

    private ViewPager viewPager;
    private VideoRecorderResultsFragment resultsFragment;
    private ItemFragment itemFragment;
    private TabLayout tabLayout;

    private static class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * fragments and titles are parallel lists; addFragment appends to both, so the same index
         * gives a page and its title.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(androidx.fragment.app.FragmentManager manager, int behavior) {
            super(manager, behavior);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to getCount()-1 throw IndexOutOfBoundsException from the list.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. Page 0 is
        // itemFragment and page 1 is resultsFragment.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), TabPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragment(itemFragment, getString(R.string.choose_image));
        adapter.addFragment(resultsFragment, getString(R.string.select_video));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two argument strings are read but not kept.
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_tab_switch, container, false);
        initViews(fragmentView);

        e.d.a.f.a ex = e.d.a.f.a.m.a(Objects.requireNonNull(getActivity()));
        // The two steps differ only in their id string and their text resource, and both point at
        // tabLayout.
        e.d.a.a firstStep = new e.d.a.a();
        firstStep.a(100L);
        firstStep.a("view_tab");
        firstStep.a(tabLayout);
        firstStep.a((CharSequence) getString(R.string.tut_06));
        firstStep.a(e.d.a.g.c_2.NORMAL);
        firstStep.a(true);
        ex.a(firstStep);

        e.d.a.a secondStep = new e.d.a.a();
        secondStep.a(100L);
        secondStep.a("view_tab_2");
        secondStep.a(tabLayout);
        secondStep.a((CharSequence) getString(R.string.tut_07));
        secondStep.a(e.d.a.g.c_2.NORMAL);
        secondStep.a(true);
        ex.a(secondStep);
        ex.d();
        return fragmentView;
    }

    private void initViews(View v){
        // New child fragment objects are created each time the view is built.
        resultsFragment = new VideoRecorderResultsFragment();
        itemFragment = new ItemFragment();
        viewPager = v.findViewById(R.id.view_pager);
        // ViewPager raises any limit below 1 to 1, so the neighbouring page is still created.
        viewPager.setOffscreenPageLimit(0);
        setupViewPager(viewPager);
        // The tab strip is linked only after the adapter is set, because it builds its tabs from
        // the adapter's page titles.
        tabLayout = v.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        SharedPreferences sp = Objects.requireNonNull(getActivity()).getPreferences(Context.MODE_PRIVATE);
        int default1 = getResources().getInteger(R.integer.saved_tutorial_state_default_key);
        // The default comes from an integer resource, so before any choice is saved the dialog
        // shows only if that resource is 0.
        int tutorialState = sp.getInt(getString(R.string.saved_tutorial_state), default1);

        if (tutorialState == 0) {
            final dev.shreyaspatil.MaterialDialog.MaterialDialog.Builder dialogBuilder = new dev.shreyaspatil.MaterialDialog.MaterialDialog.Builder(getActivity());
            dialogBuilder.setTitle(getString(R.string.title_imitation));
            dialogBuilder.setMessage(getString(R.string.tut_08));
            // Not cancelable, so the user must pick one of the two buttons.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getString(R.string.dont_show), R.drawable.ic_done, new dev.shreyaspatil.MaterialDialog.AbstractDialog.OnClickListener() {
                @Override
                public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialog, int which) {
                    // Stores 1 so the tutorialState == 0 check fails from now on. The dialog is
                    // dismissed here only when the fragment is still attached to an activity.
                    if (getActivity() != null) {
                        SharedPreferences sp = Objects.requireNonNull(getActivity()).getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(getString(R.string.saved_tutorial_state), 1);
                        editor.apply();
                        dialog.dismiss();
                    }
                }
            });
            dialogBuilder.setNegativeButton(getString(R.string.ok), R.drawable.ic_close, new dev.shreyaspatil.MaterialDialog.AbstractDialog.OnClickListener() {
                @Override
                public void onClick(dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface dialog, int which) {
                    // Closes without saving anything, so the dialog returns the next time the view
                    // is created.
                    dialog.dismiss();
                }
            });
            dialogBuilder.setAnimation("data_1.json");
            dialogBuilder.build().show();
        }
    }
}
