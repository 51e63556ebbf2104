/*
 * Builds an event body as one JSON object. Json() stamps "time" with the current epoch
 * milliseconds. log() sets "msg" and returns the same builder for chaining, and toJson() renders
 * the result. A second log() replaces the earlier msg, and log(null) removes the key.
 */
package com.dh.log.base.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON body of one event for DHLogger.
 */
public class DHLogJson {
    private final JSONObject json = new JSONObject();

    public static DHLogJson Json() {
        DHLogJson logJson = new DHLogJson();
        try {
            logJson.json.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // The key is a fixed non-null name and the value a long, so put is not expected to
            // throw.
            throw new IllegalStateException(e);
        }
        return logJson;
    }

    public DHLogJson log(String msg) {
        try {
            json.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public String toJson() {
        return json.toString();
    }
}
