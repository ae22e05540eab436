package com.priralia.web;

import java.util.Calendar;
import java.util.Locale;

/**
 * Offline prayer-time calculation from position, UTC offset, calculation
 * method and Asr method. Pure arithmetic; no network.
 */
public final class PrayerTimes {
    private PrayerTimes() {}

    /** [fajrAngle, ishaAngle] for a calculation-method id; an Isha value of 90 is minutes after Maghrib. */
    public static double[] methodAngles(int m) {
        // Ids without a case, such as 6 and 7, get the default pair, which equals case 3.
        switch (m) {
            case 1:  return new double[]{18.0, 18.0};
            case 2:  return new double[]{15.0, 15.0};
            case 3:  return new double[]{18.0, 17.0};
            case 4:  return new double[]{18.5, 90.0};
            case 5:  return new double[]{19.5, 17.5};
            case 8:  return new double[]{19.5, 90.0};
            case 9:  return new double[]{18.0, 17.5};
            case 10: return new double[]{18.0, 90.0};
            case 11: return new double[]{20.0, 18.0};
            case 12: return new double[]{18.0, 17.0};
            case 13: return new double[]{18.0, 17.0};
            case 14: return new double[]{18.0, 18.0};
            default: return new double[]{18.0, 17.0};
        }
    }

    /** Julian day number for a Gregorian date. */
    static double julian(int y, int m, int d) {
        // Integer division makes a equal 1 for January and February, counting them at the end of
        // the prior year. For 2000-01-01: a=1, y2=6799, m2=10, and the result is 2451545.
        int a = (14 - m) / 12;
        int y2 = y + 4800 - a;
        int m2 = m + 12 * a - 3;
        return d + (153 * m2 + 2) / 5
                + 365 * y2 + y2 / 4
                - y2 / 100 + y2 / 400 - 32045;
    }

    /** {declination, equationOfTime-in-hours} for a Julian day. */
    private static double[] sun(double jd) {
        // d is 0 on 2000-01-01, the date julian returns 2451545 for.
        double d = jd - 2451545.0;
        double g = fmod(357.529 + 0.98560028 * d, 360.0);
        double q = fmod(280.459 + 0.98564736 * d, 360.0);
        double L = q + 1.915 * Math.sin(Math.toRadians(g)) + 0.020 * Math.sin(Math.toRadians(2 * g));
        double e = 23.439 - 0.00000036 * d;
        double dec = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(e)) * Math.sin(Math.toRadians(L))));
        double ra = Math.toDegrees(Math.atan2(Math.cos(Math.toRadians(e)) * Math.sin(Math.toRadians(L)),
                Math.cos(Math.toRadians(L))));
        ra = fmod(ra + 360.0, 360.0);
        // Degrees divided by 15 give hours.
        double eqt = q / 15.0 - fmod(ra, 360.0) / 15.0;
        return new double[]{dec, eqt};
    }

    /** Hour angle (degrees) for a given altitude angle. */
    private static double harc(double ang, double lat, double dec) {
        double v = (Math.sin(Math.toRadians(ang))
                - Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(dec)))
                / (Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(dec)));
        // Where the sun never reaches the angle, as at high latitudes in summer, |v| exceeds 1.
        // Clamping gives 0° or 180° instead of NaN, so that time falls on Dhuhr or 12 hours from
        // it.
        v = Math.max(-1.0, Math.min(1.0, v));
        return Math.toDegrees(Math.acos(v));
    }

    /**
     * Today's five prayer times in minutes of day.
     * Index: 0 Fajr, 1 Dhuhr, 2 Asr, 3 Maghrib, 4 Isha.
     *
     * @param lat        latitude
     * @param lon        longitude
     * @param tz         UTC offset in hours
     * @param calcMethod calculation-method id
     * @param asrMethod  1 uses shadow factor 2, anything else factor 1
     */
    public static int[] today(double lat, double lon, double tz, int calcMethod, int asrMethod) {
        // The date comes from the device's default time zone, not from tz.
        Calendar c = Calendar.getInstance();
        return forDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), lat, lon, tz, calcMethod, asrMethod);
    }

    /** Same five-time computation for an arbitrary calendar date. */
    public static int[] forDate(int year, int month, int day,
            double lat, double lon, double tz, int calcMethod, int asrMethod) {
        int[] out = new int[5];

        double[] ang = methodAngles(calcMethod);
        double fa = ang[0], ia = ang[1];
        double shadow = asrFactor(asrMethod);

        final double MAGH_ALT = -0.833;

        double[] s = sun(julian(year, month, day));
        double dec = s[0], eq = s[1];
        // With eq 0, lon 15 and tz 1, Dhuhr is 12:00.
        double dhuhr = 12.0 - eq - lon / 15.0 + tz;

        double fajr    = dhuhr - harc(-fa, lat, dec) / 15.0;
        // With lat equal to dec and factor 1, the altitude is atan(1) = 45°.
        double asr     = dhuhr + harc(Math.toDegrees(Math.atan(1.0 / (shadow + Math.tan(Math.toRadians(Math.abs(lat - dec)))))), lat, dec) / 15.0;
        // Maghrib gets two extra minutes.
        double maghrib = dhuhr + harc(MAGH_ALT, lat, dec) / 15.0 + 2 / 60.0;
        // An Isha value of 90 places Isha 1.5 hours after Maghrib.
        double isha    = ia >= 90 ? maghrib + ia / 60.0 : dhuhr + harc(-ia, lat, dec) / 15.0;

        out[0] = toMinutes(fajr);
        out[1] = toMinutes(dhuhr);
        out[2] = toMinutes(asr);
        out[3] = toMinutes(maghrib);
        out[4] = toMinutes(isha);
        return out;
    }

    /** Round hours to minutes, then wrap to [0, 1440). */
    private static int toMinutes(double h) {
        // 25.5 h gives 90 (01:30); -0.25 h gives 1425 (23:45).
        int mins = (int) Math.round(h * 60.0);
        return ((mins % 1440) + 1440) % 1440;
    }

    /** Format minutes as zero-padded 24h "HH:MM". */
    public static String fmt(int mins) {
        mins = ((mins % 1440) + 1440) % 1440;
        return String.format(Locale.ROOT, "%02d:%02d", mins / 60, mins % 60);
    }

    /** 1 -> shadow factor 2; everything else -> 1. */
    public static double asrFactor(int asrMethod) {
        return asrMethod == 1 ? 2.0 : 1.0;
    }

    private static double fmod(double a, double b) {
        // Java % keeps the dividend's sign; fmod(-30, 360) is 330.
        double r = a % b;
        return r < 0 ? r + b : r;
    }
}
