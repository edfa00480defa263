package com.solmerio.cabdriver.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.solmerio.cabdriver.models.Point;
import com.solmerio.cabdriver.models.User;

/**
 * The app's stored values: the user, the last location and plain strings. The user and the
 * location are stored as JSON; where none is stored, an empty one is given.
 */
public class Pref {

    private static Pref instance = null;

    private Gson gson = new Gson();
    private SharedPreferences prefs;

    public static Pref ins(Context ctx) {
        if (instance == null) {
            instance = new Pref(ctx);
        }
        return instance;
    }

    private Pref(Context ctx) {
        prefs = ctx.getSharedPreferences("cabdriver", Context.MODE_PRIVATE);
    }

    public User getUser() {
        return gson.fromJson(prefs.getString("user", "{}"), User.class);
    }

    public void setUser(User user) {
        setString("user", gson.toJson(user));
    }

    public Point getPoint() {
        return gson.fromJson(prefs.getString("point", "{}"), Point.class);
    }

    public void setPoint(Point point) {
        setString("point", gson.toJson(point));
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
