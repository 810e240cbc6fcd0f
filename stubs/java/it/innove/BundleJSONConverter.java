// Stand-in for the BundleJSONConverter helper of a React Native BLE plug-in (it.innove): turns a JSONObject into a Bundle, nested objects and arrays included.
package it.innove;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class BundleJSONConverter {
    // Objects become Bundles, arrays become ArrayLists (stored with putSerializable), null becomes a null String.
    public Bundle convertToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            // Null values are stored as null Strings and array elements of any type are kept; the
            // plug-in's converter skips null values and stores arrays only as string lists,
            // throwing on other element types.
            if (value == JSONObject.NULL) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, convertToBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                bundle.putSerializable(key, convertToList((JSONArray) value));
            } else {
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }
        }
        return bundle;
    }

    private ArrayList<Object> convertToList(JSONArray jsonArray) throws JSONException {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value == JSONObject.NULL) {
                list.add(null);
            } else if (value instanceof JSONObject) {
                list.add(convertToBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                list.add(convertToList((JSONArray) value));
            } else {
                list.add(value);
            }
        }
        return list;
    }
}
