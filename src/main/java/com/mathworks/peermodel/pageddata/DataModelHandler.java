package com.mathworks.peermodel.pageddata;

/**
 * Marks a handler of virtualized data; see DataModelHandler2.
 */
public interface DataModelHandler {
}
