package com.garnovik.utils;

import com.google.gson.Gson;

/**
 * JSON of the SDK's beans, by their field annotations.
 */
public class GSONUtils {

    private static final Gson GSON = new Gson();

    public static String toString(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Null when json is null or not readable as type.
     */
    public static <T> T fromString(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
