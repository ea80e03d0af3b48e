/*
 * A ForumFormActivity that posts a topic. The title and text fields, in that order, go to
 * forumManager.newTopic with the forum id from the launching intent, and then it finishes with
 * RESULT_FIRST_USER.
 */
package com.appyet.activity.forum;

import com.hovatek.mobile.R;

import app.core.service.ForumRepository.ApiResult;

/**
 * Posts a new topic in the forum given as ARG_FORUM_ID; returns RESULT_FIRST_USER.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_new_topic;
    }

    @Override
    public int[] getFieldIds() {
        return new int[]{R.id.edit_title, R.id.edit_text};
    }

    @Override
    public ApiResult<?> submit(String[] values) {
        // getStringExtra gives null when the intent carries no ARG_FORUM_ID.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }

    @Override
    public void onSubmitted(String[] values) {
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
