/*
 * Maps JSON onto AdResponse by reflection. parse converts resources first. fill then matches each
 * remaining key to the same-named field in the target class or a superclass, setting it from
 * convert. convert recurses into lists, maps and nested objects. The ad being built is passed down
 * every call, so a string in a ResourceFile field resolves through its findResource.
 */
package com.elvovia.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads an ad from the ad server's JSON, whose keys are the model's field names. A resource
 * given by name where the model holds a ResourceFile is the ad's resource of that name.
 */
final class JsonParserFactory implements AdResponseParser {
    @Override
    public AdResponse parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        AdResponse ad = new AdResponse();
        // The raw text is kept as given, even though the parsed object is later changed by remove.
        ad.rawJson = json;
        try {
            // The resources come first, so that names given elsewhere find them.
            Field resources = AdResponse.class.getDeclaredField("resources");
            // remove takes resources out of the object so fill does not set that field again; a
            // missing key returns null and leaves the field untouched.
            Object list = object.remove("resources");
            if (list != null) {
                resources.set(ad, convert(list, resources.getGenericType(), ad));
            }
            fill(ad, object, ad);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a class without a no-argument constructor, are reported
            // as a JSONException carrying the cause's text.
            throw new JSONException(e.toString());
        }
        return ad;
    }

    private static void fill(Object target, JSONObject object, AdResponse ad)
            throws JSONException, ReflectiveOperationException {
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Field field = findField(target.getClass(), key);
            // Keys are matched by exact field name; a key with no field, such as an extra server
            // property, is ignored.
            if (field != null) {
                field.set(target, convert(object.get(key), field.getGenericType(), ad));
            }
        }
    }

    private static Field findField(Class<?> type, String name) {
        // Walks from the class up its superclasses and returns the first match, so a subclass
        // field hides a superclass one.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type, AdResponse ad)
            throws JSONException, ReflectiveOperationException {
        // JSON null becomes Java null before any type check.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // A List is read element by element with its type argument. Any other parameterized
            // type is read from a JSON object as a map, using the first argument for keys and the
            // second for values.
            if (((ParameterizedType) type).getRawType() == List.class) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(convert(array.get(i), args[0], ad));
                }
                return list;
            }
            JSONObject object = (JSONObject) value;
            Map<Object, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys always arrive as strings, so the key type must be one convert accepts from
                // a String: String, Object or an enum.
                map.put(convert(key, args[0], ad), convert(object.get(key), args[1], ad));
            }
            return map;
        }
        Class<?> c = (Class<?>) type;
        // Numbers are narrowed to the field's type; for example, 2.7 in an int field gives 2.
        if (c == int.class) return ((Number) value).intValue();
        if (c == long.class) return ((Number) value).longValue();
        if (c == double.class) return ((Number) value).doubleValue();
        // Booleans, strings and Object fields take the JSON value as is; an enum field needs the
        // exact constant name.
        if (c == boolean.class || c == String.class || c == Object.class) return value;
        if (c.isEnum()) return Enum.valueOf((Class) c, (String) value);
        // A string here is looked up by name among the ad's resources, which parse has already
        // set.
        if (c == AdResponse.ResourceFile.class && value instanceof String) {
            return ad.findResource((String) value);
        }
        // Any other class needs a no-argument constructor and is filled recursively from the
        // nested object.
        Object target = c.getDeclaredConstructor().newInstance();
        fill(target, (JSONObject) value, ad);
        return target;
    }
}
