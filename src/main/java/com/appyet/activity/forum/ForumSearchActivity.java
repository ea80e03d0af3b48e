/*
 * Shows the topics matching a search query in a ForumTopicFragment in Search mode, with the query
 * as the title. A chosen topic is opened through MainActivity.viewTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.hovatek.mobile.R;

import app.core.config.Constants.DisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The topics that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_fragment_host);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // This runs only on a first start. After recreation the fragment manager restores the
        // fragment, and adding it again would put a second list in the container.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The module id defaults to 0 when the intent lacks it, and the query is passed to the
            // fragment unchanged, null included.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long module, String forumId, String topicId) {
        MainActivity.viewTopic(this, module, forumId, topicId);
    }
}
