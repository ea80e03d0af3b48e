/*
 * Looks up the module given by ARG_MODULE_ID in the application's ModuleManager and shows its name
 * and forum address in one padded TextView.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.hovatek.mobile.R;

/**
 * The forum module's settings from the config file, read-only.
 */
public class ForumSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        Module module = appContext.moduleManager.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        TextView text = new TextView(this);
        // setPadding takes pixels, so the margin is 32 px on each side whatever the screen
        // density.
        text.setPadding(32, 32, 32, 32);
        // The name goes on the first line and the address on the second; an absent forumUrl prints
        // as the text null.
        text.setText(module.getName() + "\n" + module.forumUrl);
        setContentView(text);
    }
}
