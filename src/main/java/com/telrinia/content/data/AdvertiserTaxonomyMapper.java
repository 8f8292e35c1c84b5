package com.telrinia.content.data;

import com.telrinia.content.TaxonomyProvider;

/**
 * Maps advertisers to their taxonomies; the null advertiser stands for all advertisers.
 *
 */
public interface AdvertiserTaxonomyMapper
{
    void setTaxonomy(String advertiser, TaxonomyProvider t);

    /**
     * Returns the taxonomy set for the advertiser, else the one set for null, else null.
     */
    TaxonomyProvider getTaxonomy(String advertiser);
}
