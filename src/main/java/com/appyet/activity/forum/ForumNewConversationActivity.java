/*
 * A ForumFormActivity that sends a new conversation. Its three field values go in order to
 * forumManager.newConversation, and once submitted it finishes with result code 1.
 */
package com.appyet.activity.forum;

import com.hovatek.mobile.R;

import app.core.service.ForumRepository.ApiResult;

/**
 * Starts a conversation with one recipient; returns result 1.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_new_conversation;
    }

    @Override
    public int[] getFieldIds() {
        // submit reads values[0] as the recipient, values[1] as the title and values[2] as the
        // text, so these ids must keep this order.
        return new int[]{R.id.edit_recipient, R.id.edit_title, R.id.edit_text};
    }

    @Override
    public ApiResult<?> submit(String[] values) {
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }

    @Override
    public void onSubmitted(String[] values) {
        setResult(1);
        finish();
    }
}
