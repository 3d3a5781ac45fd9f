package com.weather.live.today.channel.models.weather;

/**
 * A forecast reply (Dark Sky format), parsed and stored with Gson, so the field names are the JSON
 * keys. offset is the UTC offset in hours, kept as text. addressFormatted and updatedTime are set
 * by the app itself.
 */
public class WeatherEntity {
    private String latitude;
    private String longitude;
    private String timezone;
    /**
     * Text such as "-5" (hours), so parse it before shifting times.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Not in the reply, so a fresh parse leaves it null until it is set.
     */
    private String addressFormatted;
    /**
     * 0 on a fresh parse. It is passed to WeatherRequester to decide whether to fetch again.
     */
    private long updatedTime;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
