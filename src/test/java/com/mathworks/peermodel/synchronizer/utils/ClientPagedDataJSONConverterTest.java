/*
 * Checks that a ClientPagedDataJSONConverter can turn a paged-data object into a JSON tree through
 * Gson and rebuild an equal object from it. Gson writes the tree by calling the converter's
 * serialize from an adapter. The test then hands that tree to the converter's deserialize and
 * compares every field.
 */
package com.mathworks.peermodel.synchronizer.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mathworks.peermodel.pageddata.ClientPagedData;
import com.mathworks.peermodel.pageddata.impl.PagedDataImpl;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClientPagedDataJSONConverterTest {

    @Test
    public void pagedDataSurvivesSerializeThenDeserialize() {
        final ClientPagedDataJSONConverter converter = new ClientPagedDataJSONConverter();
        // A hierarchy adapter also matches subtypes of ClientPagedData, unlike a plain type
        // adapter, so the PagedDataImpl passed to toJsonTree goes through the converter.
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(ClientPagedData.class,
                new JsonSerializer<ClientPagedData>() {
                    @Override
                    public JsonElement serialize(ClientPagedData data, Type type, JsonSerializationContext context) {
                        return converter.serialize(data, context);
                    }
                }).create();
        // The data is built by a separate plain Gson, which sets fields by reflection and, parsing
        // leniently, accepts unquoted names and single quotes.
        PagedDataImpl data = new Gson().fromJson("{rowCount: 100, columnCount: 20, currentStartRow: 10,"
                + " currentEndRow: 11, currentStartCol: 2, currentEndCol: 3, partialData: ['a', 'b', 'c', 'd']}",
                PagedDataImpl.class);

        JsonElement json = gson.toJsonTree(data);
        // Seven members, one for each field given in the source JSON.
        assertEquals(7, json.getAsJsonObject().size());
        // deserialize takes the decoded map rather than a JsonElement, so the tree is wrapped as
        // the value of the single key "__value__".
        ClientPagedData back = converter.deserialize(Collections.singletonMap("__value__", json));

        assertTrue(back instanceof PagedDataImpl);
        assertEquals(Arrays.asList(100, 20, 10, 11, 2, 3), Arrays.asList(back.getRowCount(), back.getColumnCount(),
                back.getCurrentStartRow(), back.getCurrentEndRow(), back.getCurrentStartCol(), back.getCurrentEndCol()));
        assertArrayEquals(new Object[] {"a", "b", "c", "d"}, back.getPartialData());
    }
}
