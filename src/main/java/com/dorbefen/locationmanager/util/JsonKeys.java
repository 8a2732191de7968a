/*
 * Holds eight constant key strings and maps activity type codes to label strings, each produced by
 * passing a string through StringTemplate.decrypt and then Decoder.decode. merge builds a new JSON
 * object from two others.
 */
package com.dorbefen.locationmanager.util;

import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonKeys {
    /**
     * All eight constants are computed once, when the class initialises, so the first access also
     * triggers StringTemplate's lazy table setup.
     */
    public static final String keyA = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyB = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyC = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyD = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyE = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyF = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyG = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyH = Decoder.decode(StringTemplate.decrypt(""));

    /**
     * Copies obj1's entries, then obj2's, into a fresh object, so on a duplicate key obj2's value
     * wins; e.g. {a:1,b:2} merged with {b:3} gives {a:1,b:3}. Neither input is modified, and a
     * null argument fails at keys().
     */
    public static JSONObject merge(JSONObject obj1, JSONObject obj2) throws JSONException {
        JSONObject merged = new JSONObject();
        for (JSONObject obj : new JSONObject[] { obj1, obj2 }) {
            for (Iterator<String> it = obj.keys(); it.hasNext();) {
                String key = it.next();
                merged.put(key, obj.get(key));
            }
        }
        return merged;
    }

    /**
     * A fresh label is decoded on every call; any type code other than the eight DetectedActivity
     * constants listed falls to the default branch.
     */
    public static String labelFor(int type) {
        switch(type) {
            case DetectedActivity.IN_VEHICLE:
                return Decoder.decode(StringTemplate.decrypt(""));
            case DetectedActivity.ON_BICYCLE:
                return Decoder.decode(StringTemplate.decrypt(""));
            case DetectedActivity.ON_FOOT:
                return Decoder.decode(StringTemplate.decrypt(""));
            case DetectedActivity.STILL:
                return Decoder.decode(StringTemplate.decrypt(""));
            case DetectedActivity.UNKNOWN:
                return Decoder.decode(StringTemplate.decrypt(""));
            case DetectedActivity.TILTING:
                return Decoder.decode(StringTemplate.decrypt(""));
            case DetectedActivity.WALKING:
                return Decoder.decode(StringTemplate.decrypt(""));
            case DetectedActivity.RUNNING:
                return Decoder.decode(StringTemplate.decrypt(""));
            default:
                return Decoder.decode(StringTemplate.decrypt(""));
        }
    }
}
