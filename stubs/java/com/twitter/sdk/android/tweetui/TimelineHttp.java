// Part of the stand-in for the Twitter Kit SDK (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * GETs a JSON array of tweets from the Twitter-API stand-in. The base URL is the system property
 * twitter.api.url (default http://127.0.0.1:8086). Needs no Android classes besides org.json.
 */
final class TimelineHttp {
    static final String DEFAULT_URL = "http://127.0.0.1:8086";

    private TimelineHttp() {
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** pathAndQuery starts with '/', e.g. "/1.1/search/tweets.json?q=x". */
    static List<Tweet> getTweets(String pathAndQuery) throws TwitterException {
        // This stub takes its base URL from a system property and sends requests without
        // authentication, whereas Twitter Kit sends authenticated requests to the Twitter API.
        String base = System.getProperty("twitter.api.url", DEFAULT_URL);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new TwitterException("HTTP " + status + " for " + pathAndQuery);
            }
            JSONArray array = new JSONArray(readAll(conn.getInputStream()));
            List<Tweet> tweets = new ArrayList<Tweet>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject t = array.getJSONObject(i);
                JSONObject u = t.getJSONObject("user");
                User user = new User(u.getString("name"), u.getString("screen_name"));
                tweets.add(new Tweet(t.getLong("id"), t.getString("created_at"), t.getString("text"), user));
            }
            return tweets;
        } catch (IOException e) {
            throw new TwitterException("Request failed: " + pathAndQuery, e);
        } catch (JSONException e) {
            throw new TwitterException("Bad JSON from " + pathAndQuery, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
