/*
 * Converts paged table data to a JSON object and back. serialize writes the row and column counts
 * and the bounds of the current row and column window as primitives, then hands partialData to the
 * Gson context. deserialize takes the "__value__" entry of the incoming map and parses its string
 * form into a PagedDataImpl with the held Gson instance.
 */
package com.mathworks.peermodel.synchronizer.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.mathworks.messageservice.json.converters.JSONTypeConverter;
import com.mathworks.peermodel.pageddata.ClientPagedData;
import com.mathworks.peermodel.pageddata.impl.PagedDataImpl;

import java.util.Map;

/**
 * A converter for transferring paged data to and from the collaborative
 * control.
 * <p>
 * Deserialized data is read into a PagedDataImpl.
 */
public class ClientPagedDataJSONConverter implements
        JSONTypeConverter<ClientPagedData> {
    /**
     * One Gson instance, created in the constructor, is reused by every deserialize call.
     */
    final Gson gson;

    public ClientPagedDataJSONConverter() {
        gson = new Gson();
    }

    @Override
    public JsonElement serialize(ClientPagedData obj,
                                 JsonSerializationContext context) {
        final JsonObject jsonMap = new JsonObject();
        jsonMap.add("rowCount", new JsonPrimitive(obj
                .getRowCount()));
        jsonMap.add("columnCount", new JsonPrimitive(obj
                .getColumnCount()));
        jsonMap.add("currentStartRow", new JsonPrimitive(obj
                .getCurrentStartRow()));
        jsonMap.add("currentEndRow", new JsonPrimitive(obj
                .getCurrentEndRow()));
        jsonMap.add("currentStartCol", new JsonPrimitive(obj
                .getCurrentStartCol()));
        jsonMap.add("currentEndCol", new JsonPrimitive(obj
                .getCurrentEndCol()));
        // The context serializes this nested value with its own adapters, since it is not a
        // primitive.
        jsonMap.add("partialData", context.serialize(obj
                .getPartialData()));
        return jsonMap;
    }

    /**
     * The "__value__" entry's toString output must be JSON that Gson can parse, or fromJson
     * throws. The result is a PagedDataImpl whatever class the data was serialized from.
     */
    @Override
    public ClientPagedData deserialize(Map json) {
        // On the client, need to deserialize into a PagedDataImpl
        return gson.fromJson(json.get("__value__").toString(), PagedDataImpl.class);
    }
}
