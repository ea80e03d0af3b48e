/*
 * Lists the members of forum module moduleId. load fetches them with forumManager.getMembers,
 * describe shows each one by user name, and onCreate sets the title after the base setup.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.hovatek.mobile.R;

import app.core.data.forum.ForumAccount;
import app.core.service.ForumRepository.ApiResult;

import java.util.List;

/**
 * The forum's members.
 */
public class ForumPeopleActivity extends ForumListActivity<ForumAccount> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }

    @Override
    public ApiResult<List<ForumAccount>> load() {
        return appContext.forumManager.getMembers(moduleId);
    }

    @Override
    public String describe(ForumAccount member) {
        return member.userName;
    }
}
