/*
 * Shows a user's name and, below it, a ForumTopicFragment that switches between the topics that
 * user started and those they replied to. Each button builds a new fragment from the launching
 * intent's extras plus a DisplayMode. A topic selected in the fragment is opened through
 * MainActivity.viewTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.hovatek.mobile.R;

import app.core.config.Constants.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * A user (ARG_USER_NAME, ARG_USER_ID) and the topics they started or replied to.
 */
public class ForumProfileActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_profile);
        setTitle(R.string.profile);
        ((TextView) findViewById(R.id.profile_name)).setText(getIntent().getStringExtra("ARG_USER_NAME"));
        findViewById(R.id.button_started).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopics(DisplayMode.StartedBy);
            }
        });
        findViewById(R.id.button_replied).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopics(DisplayMode.RepliedBy);
            }
        });
        // On recreation the fragment manager restores the last fragment, so the default Started
        // list is added only on a first start.
        if (savedInstanceState == null) {
            showTopics(DisplayMode.StartedBy);
        }
    }

    public void showTopics(DisplayMode mode) {
        Bundle args = new Bundle();
        // A missing ARG_MODULE_ID falls back to 0.
        args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
        args.putString("ARG_USER_NAME", getIntent().getStringExtra("ARG_USER_NAME"));
        args.putString("ARG_USER_ID", getIntent().getStringExtra("ARG_USER_ID"));
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        Fragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        // replace drops whatever fragment is in the container, so switching modes never stacks two
        // lists.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onTopicSelected(Long module, String forumId, String topicId) {
        MainActivity.viewTopic(this, module, forumId, topicId);
    }
}
