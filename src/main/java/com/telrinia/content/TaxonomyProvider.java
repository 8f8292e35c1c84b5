package com.telrinia.content;

/**
 * A taxonomy: the ids of the category names
 *
 */
public interface TaxonomyProvider
{
    /**
     * Returns the taxonomy id of the category name, or null if the taxonomy has no such category.
     */
    String getCategoryId(String category);
}
