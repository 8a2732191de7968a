package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonKeys {
    public static final String keyA = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyB = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyC = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyD = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyE = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyF = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyG = Decoder.decode(StringTemplate.decrypt(""));
    public static final String keyH = Decoder.decode(StringTemplate.decrypt(""));

    public static JSONObject merge(JSONObject obj1, JSONObject obj2) throws JSONException {
        JSONObject merged = new JSONObject();
        for (JSONObject obj : new JSONObject[] { obj1, obj2 }) {
            for (Iterator it = obj.keys(); it.hasNext();) {
                String key = (String) it.next();
                merged.put(key, obj.get(key));
            }
        }
        return merged;
    }

    public static String labelFor(int type) {
        switch(type) {
            case 0:
                return Decoder.decode(StringTemplate.decrypt(""));
            case 1:
                return Decoder.decode(StringTemplate.decrypt(""));
            case 2:
                return Decoder.decode(StringTemplate.decrypt(""));
            case 3:
                return Decoder.decode(StringTemplate.decrypt(""));
            case 4:
                return Decoder.decode(StringTemplate.decrypt(""));
            case 5:
                return Decoder.decode(StringTemplate.decrypt(""));
            case 7:
                return Decoder.decode(StringTemplate.decrypt(""));
            case 8:
                return Decoder.decode(StringTemplate.decrypt(""));
            default:
                return Decoder.decode(StringTemplate.decrypt(""));
        }
    }
}
