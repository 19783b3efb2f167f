/*
 * Plain holder for one page of a larger table. It keeps the table's total row and column counts,
 * the page's start and end rows and columns, and the page's values as one flat array. It has no
 * setters, so an instance made with new holds zeros and a null array until its fields are written
 * by other means.
 */
package com.mathworks.peermodel.pageddata.impl;

import com.mathworks.peermodel.pageddata.ClientPagedData;

/**
 * Paged data as ClientPagedDataJSONConverter writes and reads it; the field names are those of
 * its JSON.
 */
public class PagedDataImpl implements ClientPagedData {

    /**
     * Each field name must match its JSON key; renaming a field breaks that match.
     */
    private int rowCount;
    private int columnCount;
    private int currentStartRow;
    private int currentEndRow;
    private int currentStartCol;
    private int currentEndCol;
    private Object[] partialData;

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCurrentStartRow() {
        return currentStartRow;
    }

    @Override
    public int getCurrentEndRow() {
        return currentEndRow;
    }

    @Override
    public int getCurrentStartCol() {
        return currentStartCol;
    }

    @Override
    public int getCurrentEndCol() {
        return currentEndCol;
    }

    @Override
    public Object[] getPartialData() {
        return partialData;
    }
}
