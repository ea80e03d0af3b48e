package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.hovatek.mobile.R;

import app.core.common.AsyncLoadTask;
import app.core.service.ForumRepository.ApiResult;
import app.core.util.ErrorLogger;

/**
 * A plain form of text fields and a submit button: every field must be filled; the submit is sent
 * to the forum in the background, and a failure shows the forum's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    public abstract int getLayoutId();

    public abstract int[] getFieldIds();

    /**
     * Sends the form; runs in the background.
     */
    public abstract ApiResult<?> submit(String[] values);

    /**
     * Called on the main thread after a successful submit.
     */
    public abstract void onSubmitted(String[] values);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(getLayoutId());
        findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public void send() {
        int[] ids = getFieldIds();
        final String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = ((EditText) findViewById(ids[i])).getText().toString().trim();
            if (TextUtils.isEmpty(values[i])) {
                Toast.makeText(this, R.string.field_required, Toast.LENGTH_LONG).show();
                return;
            }
        }
        findViewById(R.id.button_submit).setEnabled(false);
        new AsyncLoadTask<Void, Void, ApiResult<?>>() {
            @Override
            public ApiResult<?> doInBackground(Void... params) {
                try {
                    return submit(values);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ApiResult<?> result) {
                findViewById(R.id.button_submit).setEnabled(true);
                if (result != null && result.success) {
                    onSubmitted(values);
                } else {
                    String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message);
                    Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
