/*
 * Extends DataModelHandler with a request for one rectangular block of data, answered by a
 * PartialData that carries the block's bounds, sizes and values.
 */
package com.mathworks.peermodel.pageddata;

/**
 * Interface associated with virtualized data.<br>
 */
public interface DataModelHandler2 extends DataModelHandler {

    static public class PartialData {
        public int rowCount;
        public int columnCount;
        public int startRow;
        public int startCol;
        public int endRow;
        public int endCol;
        /**
         * The interface itself sets no layout for the values in this flat array.
         */
        public Object[] partialData;
    }

    public PartialData getPartialData(final int startRow, final int rowCount, final int startColumn, final int columnCount);

}
