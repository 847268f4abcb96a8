/*
 * Gson adapter that GsonRequest registers for DateTime. serialize writes DateTime.toString, which
 * keeps the zone offset, and deserialize parses that text back.
 */
package com.cyretra.essenzaapp.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.DateTime;

import java.lang.reflect.Type;

/**
 * Writes a DateTime as its ISO 8601 string and reads it back.
 */
public class DateTimeSerializer implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A string that is not ISO 8601 makes DateTime.parse throw IllegalArgumentException, which
        // GsonRequest turns into a ParseError.
        return DateTime.parse(json.getAsString());
    }
}
