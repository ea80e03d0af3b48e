/*
 * Signs in through a form of user name and password. submit sends both to forumManager.signIn, and
 * onSubmitted stores them in the credential store for the module of moduleId before finishing with
 * RESULT_OK. ForumSignUpActivity extends this class and reuses this sign-in.
 */
package com.appyet.activity.forum;

import com.hovatek.mobile.R;

import app.core.data.forum.ForumModule;
import app.core.service.ForumRepository.ApiResult;

/**
 * Signs in with a user name and password, saves them for the next start and returns RESULT_OK.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_sign_in;
    }

    @Override
    public int[] getFieldIds() {
        return new int[]{R.id.edit_user_name, R.id.edit_password};
    }

    @Override
    public ApiResult<?> submit(String[] values) {
        appContext.forumManager.getForumModule(moduleId);
        return appContext.forumManager.signIn(values[0], values[1]);
    }

    @Override
    public void onSubmitted(String[] values) {
        ForumModule module = appContext.forumManager.getForumModule(moduleId);
        // values[0] is the user name and values[1] the password, in the order given by
        // getFieldIds.
        appContext.credentials.setUserName(module, values[0]);
        appContext.credentials.setPassword(module, values[1]);
        setResult(RESULT_OK);
        finish();
    }
}
