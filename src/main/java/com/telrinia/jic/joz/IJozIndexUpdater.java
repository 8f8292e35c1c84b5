package com.telrinia.jic.joz;

import java.util.ArrayList;

/**
 * Interface to update an index with a jozd line
 *
 */
public interface IJozIndexUpdater {
    /**
     * Get the beginning handle/node for this product
     */
    Object getHandle(long nProdId);
    /**
     * Create a brand new handle for this product.
     */
    Object createNewHandle(long nProdId, boolean bDebug);
    /**
     * Adds or removes the given handles for the named index, depending on the operation.
     */
    void handleLine(String sLine, String sName, ArrayList<Object> handles, PersistantIndexLine.IndexOperation op, boolean bDebug, boolean hotload);
    /**
     * Set all the product IDs first in the handles.
     */
    void setProdIds(ArrayList<Long> prodIds);
    /**
     * Return a buffer to store the input data in
     */
    public StringBuffer getBuffer();
}
