package com.weather.live.today.channel.models.radar;

/**
 * A radar layer in the drop menu: its label, its type id, and the icons for the normal and the
 * selected state.
 */
public class RadarType {
    public String title;
    public String type;
    /**
     * Drawable resource ids; iconActive is shown while the layer is selected.
     */
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
