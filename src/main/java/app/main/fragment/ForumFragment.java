package app.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.hovatek.mobile.R;

import app.core.config.Constants.DisplayMode;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseRootFragment;
import app.forum.account.ForumTopicHostFragment;

/**
 * A forum module's screen: its tabs, in MainActivity's bottom panel, switch between browsing the
 * forum, the topic lists and the account.
 */
public class ForumFragment extends Fragment {
    public static final String ARG_TAB = "Tab";
    public static final int[] TAB_TITLES = {R.string.browse, R.string.timeline, R.string.unread,
            R.string.subscribed, R.string.participated, R.string.account};
    public static final DisplayMode[] TAB_MODES = {null, DisplayMode.Timeline, DisplayMode.Unread,
            DisplayMode.Subscribed, DisplayMode.Participated, null};

    public long moduleId;
    public int selectedTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        selectedTab = getArguments().getInt(ARG_TAB);
        return inflater.inflate(R.layout.forum, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.resetToolbar();
        mainActivity.setTopPanelVisibility(View.VISIBLE);
        mainActivity.setBottomPanelVisibility(View.VISIBLE);

        TabLayout tabs = mainActivity.findViewById(R.id.bottom_panel);
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
        for (int title : TAB_TITLES) {
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        tabs.getTabAt(selectedTab).select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (getChildFragmentManager().findFragmentById(R.id.forum_content) == null) {
            showTab(selectedTab);
        }
    }

    public void showTab(int position) {
        selectedTab = position;
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else if (TAB_MODES[position] != null) {
            fragment = new ForumTopicHostFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", TAB_MODES[position]);
        } else {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        }
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.forum_content, fragment).commit();
    }
}
