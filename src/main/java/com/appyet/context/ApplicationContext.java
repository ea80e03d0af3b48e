/*
 * Sets up the app at start. It configures Fresco for images, creates every manager the screens
 * read from the application object, and then fills them from a JSON file in the assets. Theme
 * colours and the search mode go to ThemeManager and UiSettings, and each module goes to
 * ModuleManager. Modules with a forum address are also registered with ForumRepository, and those
 * with a metadata object get Twitter settings in MetadataManager, keyed by guid. Every activity
 * start made through this context also gets the new-task flag.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.core.data.forum.ForumSession;
import app.core.service.CredentialStore;
import app.core.service.ForumRepository;
import app.core.util.ErrorLogger;

/**
 * The application: reads the config file from the assets and holds the managers the screens use.
 */
public class ApplicationContext extends Application {
    /**
     * Name of the asset that loadConfig reads.
     */
    public static final String CONFIG_FILE = "app_config.json";

    public ForumRepository forumManager;
    public CredentialStore credentials;
    public ThemeManager themeManager;
    public ForumSession forumSession;
    public ToolbarObserver toolbarObserver;
    public ModuleManager moduleManager;
    public MetadataManager metadataManager;
    public UiSettings uiSettings;
    public Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Images are decoded in Java, which every host can run.
        ImagePipelineConfig imageConfig = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, imageConfig, null, false);
        forumManager = new ForumRepository();
        credentials = new CredentialStore(this);
        themeManager = new ThemeManager();
        forumSession = new ForumSession();
        toolbarObserver = new ToolbarObserver();
        moduleManager = new ModuleManager();
        metadataManager = new MetadataManager();
        uiSettings = new UiSettings();
        analytics = new Analytics();
        // The managers exist before loading starts, so a failed or partial load leaves them empty
        // or half filled rather than null. The error is only logged, and the app goes on.
        try {
            loadConfig();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The screens start activities through this context, outside any activity's task.
     */
    @Override
    public void startActivity(Intent intent) {
        // Routes through the two-argument overload so that this start also gets the new-task flag.
        startActivity(intent, null);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity; without it the start throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent, options);
    }

    private void loadConfig() throws Exception {
        InputStream in = getAssets().open(CONFIG_FILE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read reports the end of the stream with -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded as UTF-8 only once the whole file is in memory, so multi-byte
        // characters split across buffer reads stay intact.
        JSONObject config = new JSONObject(out.toString("UTF-8"));

        // getJSONObject and getString throw when a key is missing, which ends the load before any
        // module is read. optBoolean gives false and optInt gives 1 in that case instead.
        JSONObject theme = config.getJSONObject("theme");
        themeManager.darkTheme = theme.optBoolean("dark");
        themeManager.themeConfig.ActionBarBgColor = theme.getString("ActionBarBgColor");
        themeManager.themeConfig.FloatActionButtonBgColor = theme.getString("FloatActionButtonBgColor");
        uiSettings.searchMode = config.optInt("searchMode", 1);

        JSONArray modules = config.getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            JSONObject item = modules.getJSONObject(i);
            Module module = new Module();
            module.id = item.getLong("id");
            module.guid = item.getString("guid");
            module.name = item.getString("name");
            module.type = item.getString("type");
            // With null as the fallback, a module without forumUrl keeps null, which skips the
            // forum registration below.
            module.forumUrl = item.optString("forumUrl", null);
            moduleManager.modules.add(module);
            if (module.forumUrl != null) {
                forumManager.addModule(module.id, module.forumUrl);
            }
            // Any module with a metadata object gets Twitter settings, and optString turns absent
            // keys into empty strings.
            JSONObject meta = item.optJSONObject("metadata");
            if (meta != null) {
                MetadataModuleTwitter twitter = new MetadataModuleTwitter();
                twitter.ConsumerKey = meta.optString("ConsumerKey");
                twitter.ConsumerSecret = meta.optString("ConsumerSecret");
                twitter.TimelineType = meta.optString("TimelineType");
                twitter.TimelineTypeValue1 = meta.optString("TimelineTypeValue1");
                twitter.TimelineTypeValue2 = meta.optString("TimelineTypeValue2");
                // A later module with the same guid replaces the earlier entry in the map.
                metadataManager.metadata.put(module.guid, twitter);
            }
        }
    }
}
