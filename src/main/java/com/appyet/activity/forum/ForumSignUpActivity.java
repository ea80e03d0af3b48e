package com.appyet.activity.forum;

import com.hovatek.mobile.R;

import app.core.service.ForumRepository.ApiResult;

/**
 * Registers a new user on the forum, then signs in as that user like ForumSignInActivity.
 */
public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    public int getLayoutId() {
        return R.layout.forum_sign_up;
    }

    @Override
    public int[] getFieldIds() {
        // The first two fields match sign-in, so super.submit reads them at the same indexes.
        return new int[]{R.id.edit_user_name, R.id.edit_password, R.id.edit_email};
    }

    @Override
    public ApiResult<?> submit(String[] values) {
        // Register first; a failed registration is returned as is, so no sign-in is tried.
        ApiResult<?> registered = appContext.forumManager.register(moduleId, values[0], values[1], values[2]);
        if (!registered.success) {
            return registered;
        }
        return super.submit(values);
    }
}
