/*
 * Gson fills one address component: its long name and the tags naming its types.
 */
package com.weather.live.today.channel.models.address;

import java.util.List;

/**
 * One "address_components" item, e.g.
 * {"long_name":"Bavaria","types":["administrative_area_level_1","political"]}.
 */
public class Components {
    public String long_name;
    public List<String> types;
}
