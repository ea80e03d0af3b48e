/*
 * Saves and reads a user name and a password for each forum module in one private
 * SharedPreferences file, under keys made of a prefix and the module id. Both setters go through
 * put, which removes the key when given null.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/**
 * Saved sign-in details per forum module, kept in SharedPreferences and keyed by module id.
 */
public class CredentialStore {
    public static final String PREFS_NAME = "forum_credentials";

    public SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Module 7's keys are user_7 and password_7; a null module, or a key never saved, gives null.
     */
    public String getUserName(ForumModule m) {
        return m == null ? null : prefs.getString("user_" + m.moduleId, null);
    }

    public String getPassword(ForumModule m) {
        return m == null ? null : prefs.getString("password_" + m.moduleId, null);
    }

    public void setUserName(ForumModule m, String v) {
        put(m, "user_", v);
    }

    public void setPassword(ForumModule m, String v) {
        put(m, "password_", v);
    }

    /**
     * A null module does nothing. apply writes in the background, so getters see the change at
     * once but it may reach disk later.
     */
    public void put(ForumModule m, String prefix, String v) {
        if (m == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (v == null) {
            editor.remove(prefix + m.moduleId);
        } else {
            editor.putString(prefix + m.moduleId, v);
        }
        editor.apply();
    }
}
