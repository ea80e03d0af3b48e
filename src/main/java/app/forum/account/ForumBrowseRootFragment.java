/*
 * Shows a forum browse screen by placing one ForumBrowseFragment, tagged "ForumBrowseFragment",
 * inside this fragment's own frame. onCreateView reads the module id from the arguments before
 * onActivityCreated posts the task that adds the child, so the child always receives the id. On
 * each resume, the host MainActivity gets a new ForumBrowseCallback tied to this fragment.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.hovatek.mobile.R;

import app.core.callback.ForumBrowseCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    /**
     * Read from the "ModuleId" argument in onCreateView and passed on to the child under the same
     * key; Bundle.getLong gives 0 when the key is absent.
     */
    public long moduleId;

    public ApplicationContext appContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Handler delayHandler = new Handler();
            // The transaction is posted with zero delay, so it runs after the current lifecycle
            // callback returns. The isAdded check drops it if the fragment was detached before the
            // post ran.
            delayHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isAdded())
                        return;
                    // Add the browse fragment only if it is not there yet
                    FragmentManager mainFragmentManager = getChildFragmentManager();
                    // The child manager restores its fragments with their tags after recreation,
                    // so this lookup stops a second browse fragment being added on top of the
                    // restored one.
                    Fragment mainFragment = mainFragmentManager.findFragmentByTag("ForumBrowseFragment");
                    if (mainFragment == null) {
                        FragmentManager childFragmentManager = getChildFragmentManager();
                        Fragment fragment = new ForumBrowseFragment();
                        Bundle arg = new Bundle();
                        arg.putLong("ModuleId", moduleId);
                        fragment.setArguments(arg);
                        fragment.setRetainInstance(true);
                        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set by whoever creates this fragment; a null bundle throws here.
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

            MainActivity activity = (MainActivity) getActivity();
            // A fresh callback on every resume lets the activity send browse events to the
            // instance now in front.
            activity.setForumBrowseCallback(new ForumBrowseCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
