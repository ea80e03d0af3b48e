/*
 * Hosts a ForumStatisticsFragment for the forum module named in the intent, under the statistics
 * title. The module id, 0 when absent, is passed on as the fragment's ARG_MODULE_ID. The fragment
 * is added only on a first start, since the fragment manager restores it after recreation.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.hovatek.mobile.R;

import app.forum.account.ForumStatisticsFragment;

public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_fragment_host);
        setTitle(R.string.statistics);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            Fragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
