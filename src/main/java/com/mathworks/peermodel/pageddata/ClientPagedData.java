package com.mathworks.peermodel.pageddata;

/**
 * A page of virtualized data as the client holds it: the whole data's size, the bounds of the
 * page, and the page's values.
 */
public interface ClientPagedData {

    int getRowCount();

    int getColumnCount();

    int getCurrentStartRow();

    int getCurrentEndRow();

    int getCurrentStartCol();

    int getCurrentEndCol();

    Object[] getPartialData();
}
