/*
 * Lists the private messages of the signed-in user for forum module moduleId. load asks
 * forumManager.getMessages for them, and describe turns each message into two-line text for the
 * list, with the title above the author.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.hovatek.mobile.R;

import app.core.data.forum.ForumConversation;
import app.core.service.ForumRepository.ApiResult;

import java.util.List;

/**
 * The signed-in user's private messages: subject and sender.
 */
public class ForumMessageActivity extends ForumListActivity<ForumConversation> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.messages);
    }

    @Override
    public ApiResult<List<ForumConversation>> load() {
        return appContext.forumManager.getMessages(moduleId);
    }

    @Override
    public String describe(ForumConversation message) {
        return message.title + "\n" + message.author;
    }
}
