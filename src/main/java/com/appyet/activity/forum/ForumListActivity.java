package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.hovatek.mobile.R;

import app.core.common.AsyncLoadTask;
import app.core.service.ForumRepository.ApiResult;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list loaded from the forum in the background, one line a row; a failure shows the empty
 * view and the forum's message.
 */
public abstract class ForumListActivity<T> extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    public abstract ApiResult<List<T>> load();

    public abstract String describe(T item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_list);
        new AsyncLoadTask<Void, Void, ApiResult<List<T>>>() {
            @Override
            public ApiResult<List<T>> doInBackground(Void... params) {
                try {
                    return load();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ApiResult<List<T>> result) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                if (result == null || !result.success || result.data == null || result.data.isEmpty()) {
                    findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    if (result != null && !TextUtils.isEmpty(result.message)) {
                        Toast.makeText(ForumListActivity.this, result.message, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                List<String> rows = new ArrayList<>();
                for (T item : result.data) {
                    rows.add(describe(item));
                }
                ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(ForumListActivity.this, android.R.layout.simple_list_item_1, rows));
            }
        }.execute();
    }
}
