package com.mitera.kassa.lite.app.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * A generic polymorphic deserializator to cope with objects inheritance
 *
 * This uses the field "className" as a hint to parse the json string to the
 * corresponding typed object.
 */
public class ConvertableDeserializer<T extends GsonConvertibleInterface> implements JsonDeserializer<T> {

    private static final String CLASSNAME = "className";

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonPrimitive prim = (JsonPrimitive) jsonObject.get(CLASSNAME);
        String className = prim.getAsString();

        Class<T> klass = getClassInstance(className);
        return context.deserialize(jsonObject, klass);
    }

    /**
     * Load the class by its name
     *
     * @param className String: the name of the concrete deserialized class
     * @return loaded class
     */
    public Class<T> getClassInstance(String className) {
        try {
            Class<?> klass = Class.forName(className, false, ConvertableDeserializer.class.getClassLoader());
            if (!GsonConvertibleInterface.class.isAssignableFrom(klass)) {
                throw new JsonParseException("Class " + className + " is not a GsonConvertibleInterface");
            }
            return (Class<T>) klass;
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e.getMessage());
        }
    }
}
