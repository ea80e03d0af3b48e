/*
 * Hosts one child topic fragment inside a root frame and connects the host to the main activity's
 * forum browsing. onCreateView copies the module id and display mode from the host's arguments
 * into fields. onActivityCreated then posts a task that builds a child with those same values as
 * its arguments, but only if no child with the topic tag exists yet. Each time the menu becomes
 * visible, which includes every resume, a new browse callback bound to this host is handed to the
 * activity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.hovatek.mobile.R;

import app.core.callback.ForumBrowseCallback;
import app.core.config.Constants.DisplayMode;

public class ForumTopicHostFragment extends Fragment {
    public long moduleId;
    public DisplayMode displayMode;
    public ApplicationContext appContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The zero-delay post runs the transaction on a later pass of the main loop, after this
        // lifecycle callback has returned. The isAdded check skips it if the host has been
        // detached by then.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isAdded()) {
                    // Looking up the tag first avoids adding a second child when one already
                    // exists, such as a retained child after the host is recreated.
                    if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
                        // Create fragment
                        Fragment newFragment = new ForumTopicFragment();
                        // Move arguments
                        Bundle arguments = new Bundle();
                        arguments.putLong("ARG_MODULE_ID", moduleId);
                        arguments.putSerializable("ARG_DISPLAY_MODE", displayMode);
                        newFragment.setArguments(arguments);
                        newFragment.setRetainInstance(true);
                        // Create Transaction and add fragment
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Finish
                        transaction.commit();
                    }
                }
            }
        }, 0L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get arguments
        Bundle args = getArguments();
        // The host must be created with arguments. A missing module id reads as 0 and a missing
        // display mode as null, and both are passed on to the child unchanged.
        moduleId = args.getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

        // Inflate the layout
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.setForumBrowseCallback(new ForumBrowseCallback(mainActivity, this));
                }
            }
        }
    }
}
