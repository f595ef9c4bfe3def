/*
 * Approximates sunrise and sunset for a latitude, longitude and instant, and records whether that
 * instant falls by day or by night. Results live in plain mutable fields that each computeSunTimes
 * call overwrites, so readers must call it first and the fields carry no synchronization.
 */
package app.iptv.util;

public final class SunTimes {

    public static SunTimes instance;
    public long sunrise;
    public long sunset;
    // 0 : jour, 1 : nuit
    public int state;

    // Calcule les bornes jour/nuit (crépuscule civil, -6°) autour de l'instant donné.
    public void computeSunTimes(double latitude, double longitude, long now) {
        float days = (now - 946728000000L) / 8.64E07F;
        float meanAnomaly = 0.01720197F * days + 6.24006F;
        double anomaly = meanAnomaly;
        double center1 = Math.sin(anomaly) * 0.03341960161924362 + anomaly;
        double center2 = Math.sin(2.0F * meanAnomaly) * 0.00034906598739326 + center1;
        double eclipticLongitude = Math.sin(meanAnomaly * 3.0F) * 5.236000106378924e-06 + center2 + 1.796593063 + 3.141592653589793;
        double longitudeFraction = -longitude / 360.0;
        // The day count is rounded, so the times belong to the solar day nearest to now rather
        // than to the next sunrise or sunset.
        double approxTransit = Math.round(days - 0.0009F - longitudeFraction) + 0.0009F + longitudeFraction;
        double correctedTransit = Math.sin(anomaly) * 0.0053 + approxTransit;
        double solarTransit = Math.sin(2.0 * eclipticLongitude) * -0.0069 + correctedTransit;
        double sinLongitude = Math.sin(eclipticLongitude);
        double declination = Math.asin(Math.sin(0.4092797040939331) * sinLongitude);
        double latRadians = 0.01745329238474369 * latitude;
        double sinTwilight = Math.sin(-0.10471975803375244);
        double sinLatitude = Math.sin(latRadians);
        double numerator = sinTwilight - Math.sin(declination) * sinLatitude;
        double cosLatitude = Math.cos(latRadians);
        double cosHourAngle = numerator / (Math.cos(declination) * cosLatitude);
        // The sun never rises above the twilight limit, as in polar night: state is night and both
        // times are -1.
        if (cosHourAngle >= 1.0) {
            this.state = 1;
            this.sunrise = -1L;
            this.sunset = -1L;
            return;
        }
        // The sun never drops below the limit: state is day and both times are -1.
        if (cosHourAngle <= -1.0) {
            this.state = 0;
            this.sunrise = -1L;
            this.sunset = -1L;
            return;
        }
        double hourAngle = (float) (Math.acos(cosHourAngle) / 6.283185307179586);
        this.sunrise = Math.round((solarTransit - hourAngle) * 8.64E07) + 946728000000L;
        long sunsetTime = Math.round((solarTransit + hourAngle) * 8.64E07) + 946728000000L;
        this.sunset = sunsetTime;
        // Day only when now lies strictly between the computed sunrise and sunset.
        this.state = (this.sunrise < now && sunsetTime > now) ? 0 : 1;
    }
}
