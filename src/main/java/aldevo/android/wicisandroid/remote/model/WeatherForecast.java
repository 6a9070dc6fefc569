/*
 * Serializable holder of the forecast values for one date, with every value, numeric or not, kept
 * as a String exactly as set.
 */
package aldevo.android.wicisandroid.remote.model;

import java.io.Serializable;

/**
 * Setters store values unchanged and getters return them as is; no field is parsed or validated
 * except by getWindDirectionAsDouble.
 */
public class WeatherForecast implements Serializable {

    /**
     * Kept as text; no date format is parsed or checked here.
     */
    private String date;

    private String precipitationType;

    private String frostBiteMinutes;

    private String windChill;

    private String snowMinInches;

    private String snowMaxInches;

    private String surfacePressure;

    private String precipitation;

    private String windDirection;

    /**
     * Like the other values, stored as a String, so callers convert it themselves if they need a
     * number.
     */
    private String airTemperature;

    private String windSpeedKnots;

    private String humidityPercent;

    private String totalCloudPercent;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPrecipitationType() {
        return precipitationType;
    }

    public void setPrecipitationType(String precipitationType) {
        this.precipitationType = precipitationType;
    }

    public String getFrostBiteMinutes() {
        return frostBiteMinutes;
    }

    public void setFrostBiteMinutes(String frostBiteMinutes) {
        this.frostBiteMinutes = frostBiteMinutes;
    }

    public String getWindChill() {
        return windChill;
    }

    public void setWindChill(String windChill) {
        this.windChill = windChill;
    }

    public String getSnowMinInches() {
        return snowMinInches;
    }

    public void setSnowMinInches(String snowMinInches) {
        this.snowMinInches = snowMinInches;
    }

    public String getSnowMaxInches() {
        return snowMaxInches;
    }

    public void setSnowMaxInches(String snowMaxInches) {
        this.snowMaxInches = snowMaxInches;
    }

    public String getSurfacePressure() {
        return surfacePressure;
    }

    public void setSurfacePressure(String surfacePressure) {
        this.surfacePressure = surfacePressure;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public String getWindDirection() {
        return windDirection;
    }

    /**
     * Parses the stored string on each call and unboxes it: "270" gives 270.0 and surrounding
     * spaces are ignored, but a null value throws NullPointerException and non-numeric text throws
     * NumberFormatException.
     */
    public double getWindDirectionAsDouble() {
        return Double.valueOf(windDirection);
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public String getAirTemperature() {
        return airTemperature;
    }

    public void setAirTemperature(String airTemperature) {
        this.airTemperature = airTemperature;
    }

    public String getWindSpeedKnots() {
        return windSpeedKnots;
    }

    public void setWindSpeedKnots(String windSpeedKnots) {
        this.windSpeedKnots = windSpeedKnots;
    }

    public String getHumidityPercent() {
        return humidityPercent;
    }

    public void setHumidityPercent(String humidityPercent) {
        this.humidityPercent = humidityPercent;
    }

    public String getTotalCloudPercent() {
        return totalCloudPercent;
    }

    public void setTotalCloudPercent(String totalCloudPercent) {
        this.totalCloudPercent = totalCloudPercent;
    }
}
