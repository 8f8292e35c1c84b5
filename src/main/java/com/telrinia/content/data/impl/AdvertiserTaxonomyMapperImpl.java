/*
 * Keeps a single shared map from advertiser to taxonomy, filled by setTaxonomy and read by
 * getTaxonomy, which falls back to the entry stored under the null advertiser.
 */
package com.telrinia.content.data.impl;

import com.telrinia.content.TaxonomyProvider;
import com.telrinia.content.data.AdvertiserTaxonomyMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The advertiser taxonomy mapper singleton
 *
 */
public class AdvertiserTaxonomyMapperImpl implements AdvertiserTaxonomyMapper
{
    private static final AdvertiserTaxonomyMapperImpl instance = new AdvertiserTaxonomyMapperImpl();

    private final Map<String, TaxonomyProvider> taxonomies = new HashMap<String, TaxonomyProvider>();

    public static AdvertiserTaxonomyMapperImpl getInstance()
    {
        return instance;
    }

    /**
     * Both methods lock the same instance, so a put never overlaps a get on the unsynchronized
     * HashMap.
     */
    public synchronized void setTaxonomy(String advertiser, TaxonomyProvider t)
    {
        taxonomies.put(advertiser, t);
    }

    public synchronized TaxonomyProvider getTaxonomy(String advertiser)
    {
        TaxonomyProvider t = taxonomies.get(advertiser);
        // HashMap accepts a null key, so that entry acts as the default; an advertiser mapped to a
        // null taxonomy also falls through to it.
        return t != null ? t : taxonomies.get(null);
    }
}
