/*
 * Stand-in for the outside message service: an endpoint that takes converters for custom types.
 */
package com.mathworks.messageservice.json;

import com.mathworks.messageservice.json.converters.JSONTypeConverter;

/**
 * Takes a converter for the JSON form of a class.
 */
public interface JSONCustomConverters {

    void registerConverter(Class theClass, String name, JSONTypeConverter converter);
}
