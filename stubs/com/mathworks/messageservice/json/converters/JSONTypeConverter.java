/*
 * Stand-in for the outside message service: the JSON form of a custom type.
 */
package com.mathworks.messageservice.json.converters;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;

import java.util.Map;

/**
 * Writes an object of type T as JSON, and reads it back from its decoded map.
 */
public interface JSONTypeConverter<T> {

    JsonElement serialize(T obj, JsonSerializationContext context);

    T deserialize(Map json);
}
