package com.weather.live.today.channel.models.search;

import java.util.List;

/**
 * The results of one typed search, saved so the same query can be answered offline.
 */
public class SearchAddress {
    /**
     * The query text that these results were found for.
     */
    public String key;
    public List<SearchAddressEntity> results;
}
