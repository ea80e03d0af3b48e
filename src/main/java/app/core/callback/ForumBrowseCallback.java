package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * MainActivity's Back handler while a forum screen with nested fragments shows: Back first pops
 * that fragment's child back stack.
 */
public class ForumBrowseCallback {
    public Fragment fragment;

    public ForumBrowseCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns true when Back was used here.
     */
    public boolean onBackPressed() {
        // Checked first because getChildFragmentManager throws while the fragment has no host;
        // Back then goes to the activity.
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        // The pop is asynchronous and happens on a later main-thread pass.
        manager.popBackStack();
        return true;
    }
}
