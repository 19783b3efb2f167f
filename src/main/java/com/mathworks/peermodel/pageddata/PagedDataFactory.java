package com.mathworks.peermodel.pageddata;

/**
 * Holds the class that paged data is made of.
 */
public class PagedDataFactory {

    private static volatile Class<? extends ClientPagedData> pagedDataClass = null;

    public static void setPagedDataClass(Class<? extends ClientPagedData> theClass) {
        pagedDataClass = theClass;
    }

    private PagedDataFactory() {}
}
