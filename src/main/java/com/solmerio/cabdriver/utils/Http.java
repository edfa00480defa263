package com.solmerio.cabdriver.utils;

import com.google.gson.Gson;
import com.solmerio.cabdriver.listeners.L;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shared transport. Base parameters go with every request; parameters set with param go with
 * the next request only. The body is parsed by Gson into the given type and handed to the callback
 * on the main thread; no answer, an error status or a body Gson can't parse gives onError.
 */
public class Http {

    private Gson gson = new Gson();
    private String url;
    private Map<String, Object> base = new LinkedHashMap<>();
    private Map<String, Object> params = new LinkedHashMap<>();

    public void setUrl(String url) {
        this.url = url;
    }

    public void paramBase(String key, Object value) {
        base.put(key, value);
    }

    public void api(String name) {
        param("api", name);
    }

    public void param(String key, Object value) {
        params.put(key, value);
    }

    public void paramModel(String key, Object model) {
        param(key, gson.toJson(model));
    }

    public void get() {
        get(url, null, null);
    }

    public void post() {
        post(url, null, null);
    }

    public <T> void get(Type type, L<T> callback) {
        get(url, type, callback);
    }

    public <T> void post(Type type, L<T> callback) {
        post(url, type, callback);
    }

    public <T> void get(String url, Type type, L<T> callback) {
        send(url + "?" + takeParams(), null, type, callback);
    }

    public <T> void post(String url, Type type, L<T> callback) {
        send(url, takeParams(), type, callback);
    }

    private String takeParams() {
        Map<String, Object> all = new LinkedHashMap<>(base);
        all.putAll(params);
        params.clear();
        return Post.query(all);
    }

    private <T> void send(String url, String form, final Type type, final L<T> callback) {
        if (callback == null) {
            Post.request(url, form, null, null);
            return;
        }
        Post.request(url, form, new Post.OnSuccess() {
            @Override
            public void success(String body) {
                T result;
                try {
                    result = gson.fromJson(body, type);
                } catch (RuntimeException e) {
                    callback.onError();
                    return;
                }
                callback.onSuccess(result);
            }
        }, new Post.OnError() {
            @Override
            public void error(String message) {
                callback.onError();
            }
        });
    }
}
