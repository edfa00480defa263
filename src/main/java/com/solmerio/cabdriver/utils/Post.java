package com.solmerio.cabdriver.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solmerio.cabdriver.models.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One form POST, sent off the main thread. Its handlers are called on the main thread; where none
 * is set, none is called.
 */
public class Post {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private String url;
    private Map<String, Object> params = new LinkedHashMap<>();
    private OnSuccess onSuccess;
    private OnError onError;

    public Post(Context ctx) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The user's token is sent as "token", the name Http sends it under as a base parameter.
     */
    public void setUser(User user) {
        addParam("token", user.getToken());
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public void onSuccess(OnSuccess onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void onError(OnError onError) {
        this.onError = onError;
    }

    public void send() {
        request(url, query(params), onSuccess, onError);
    }

    /**
     * Blocking GET. Returns the body, or null when the request fails.
     */
    public static String getUrlContent(String url) {
        try {
            return fetch(url, null);
        } catch (IOException e) {
            return null;
        }
    }

    public static String paramEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parameters as a URL-encoded query or form body. Null values are not sent.
     */
    static String query(Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                query.append(query.length() == 0 ? "" : "&").append(paramEncode(param.getKey()))
                        .append('=').append(paramEncode(String.valueOf(param.getValue())));
            }
        }
        return query.toString();
    }

    /**
     * A GET when form is null, else a form POST, off the main thread. An error status or no answer
     * goes to onError.
     */
    static void request(final String url, final String form, final OnSuccess onSuccess, final OnError onError) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = fetch(url, form);
                    if (onSuccess != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                onSuccess.success(body);
                            }
                        });
                    }
                } catch (final IOException e) {
                    if (onError != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                onError.error(e.getMessage());
                            }
                        });
                    }
                }
            }
        });
    }

    private static String fetch(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // getInputStream throws on an error status.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }

    public interface OnSuccess {
        void success(String result);
    }

    public interface OnError {
        void error(String message);
    }
}
