package app.iptv.util;

import android.util.Log;

import com.albevo.wave_iptv.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DateUtils – parsing et formatage des dates de l'application,
 * avec prise en compte du décalage horaire serveur.
 */
public abstract class DateUtils {

    /**
     * Formats de date reconnus par le parsing flexible.
     */
    public static final List<SimpleDateFormat> formats = Arrays.asList(
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US),
            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()),
            new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()),
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
            new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()),
            new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),
            new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
    );

    private static final java.text.SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "dd-MM-yyyy",
            Locale.getDefault()
    );

    // --- Format principal pour tous les timestamps serveur
    public static final java.text.SimpleDateFormat compactFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss Z",
            Locale.getDefault()
    );

    // --- Formats d'affichage réutilisés
    public static final java.text.SimpleDateFormat timeFormat =
            new java.text.SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final java.text.SimpleDateFormat dayMonthFormat =
            new java.text.SimpleDateFormat("dd/MM", Locale.getDefault());
    public static final java.text.SimpleDateFormat amPmFormat =
            new java.text.SimpleDateFormat("h:mm a", Locale.getDefault());

    // --- Différence horaire serveur/appareil (en minutes)
    public static int serverOffsetMinutes = 0;

    // --- Initialisation du fuseau horaire de tous les formats au démarrage
    static {
        // Runs once at class load. Any failure, such as no application context yet, is swallowed
        // inside refreshTimeZone.
        refreshTimeZone();
        for (SimpleDateFormat format : formats) {
            format.setLenient(false);
        }
    }


    /**
     * Parse un timestamp au format "yyyyMMddHHmmss Z".
     * Retourne le timestamp en millisecondes corrigé selon l'offset serveur
     */
    public static long parseMillis(String timestampStr) {
        // Returns 0 for null, blank or unparseable input, so callers cannot tell a failure from
        // the epoch.
        if (timestampStr == null || timestampStr.trim().isEmpty()) return 0;

        try {
            // Reapplied before each parse so that a change of device time zone or server offset is
            // picked up.
            refreshTimeZone();

            // The zone suffix in the string fixes the parsed instant. The format's own zone only
            // affects output.
            Date date = compactFormat.parse(timestampStr);
            if (date == null) return 0;

            // Example: an offset of 60 minutes adds 3,600,000 ms.
            return date.getTime() + (serverOffsetMinutes * 60L * 1000L);

        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Parse généraliste : accepte tous les formats de date connus
     *
     * @param dateStr Date entrante en divers formats possibles
     * @return Timestamp en ms, ou 0 si échec de parse
     */
    public static long parseDateFlexible(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) return 0L;

        dateStr = dateStr.trim();

        // Essaie d'abord chaque format connu
        for (SimpleDateFormat format : formats) {
            // The first format that parses wins, and parse() ignores trailing text, so list order
            // decides which pattern a string matches. No server offset is added here, unlike in
            // parseMillis. The formats are shared by the update's parallel tasks and a
            // SimpleDateFormat is not thread-safe, so each parse holds its format.
            try {
                Date date;
                synchronized (format) {
                    date = format.parse(dateStr);
                }
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
                // continue à tester les autres formats
            }
        }

        // Tentative en dernier recours : timestamp Unix (10 ou 13 chiffres)
        try {
            long timestamp = Long.parseLong(dateStr);
            // Si timestamp à 10 chiffres, conversion en ms
            if (timestamp < 10_000_000_000L) {
                // Values below 10^10 are taken as seconds, so "1700000000" becomes 1700000000000
                // ms.
                timestamp *= 1000L;
            }
            return timestamp;
        } catch (NumberFormatException ignored) {
            // Format non reconnu
        }

        Log.w("DateUtils", "Format de date non reconnu (parseDateFlexible) : " + dateStr);
        return 0L;
    }


    /**
     * Formate une date (String) en "dd MMMM yyyy", pour affichage/export.
     */
    public static String formatLongDate(String unformattedDate) {
        if (unformattedDate == null || unformattedDate.trim().isEmpty()) {
            return "";
        }

        unformattedDate = unformattedDate.trim();

        SimpleDateFormat targetFormat = new SimpleDateFormat(
                "dd MMMM yyyy", Locale.getDefault()
        );

        for (SimpleDateFormat format : formats) {
            try {
                Date date;
                synchronized (format) {
                    date = format.parse(unformattedDate);
                }
                return targetFormat.format(date);
            } catch (ParseException ignored) {
            }
        }

        // Input that no format parses is returned trimmed, not reformatted.
        return unformattedDate;
    }

    /**
     * Convertit une String date → Unix seconds (int).
     * Accepte tous les formats possibles.
     */
    public static int toUnixSeconds(String dateStr) {
        if (dateStr == null) {
            return 0;
        }
        String trimmed = dateStr.trim();
        // The literal text "null", in any letter case, is treated as absent.
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return 0;
        }

        // ---- 1) Retirer la partie décimale éventuelle
        int dotIdx = trimmed.indexOf('.');
        // A dot cuts only when it is not the first character, so "1700000000.5" becomes
        // "1700000000".
        if (dotIdx > 0) {
            trimmed = trimmed.substring(0, dotIdx);
        }

        // ---- 2) Tenter notre parseur principal (formats connus + timestamp numérique)
        long parsedMs = parseDateFlexible(trimmed);

        // ---- 3) Si échec, tenter des formats datetime complets "yyyy-MM-dd HH:mm:ss",
        // "T" séparateur et fuseau ne sont pas idéaux mais on essaye.
        if (parsedMs == 0L) {
            String alt = trimmed.replace('T', ' ').replace("Z", "");
            String[] fmts = {
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss.SSS",
                    "yyyy-MM-dd HH:mm"
            };
            for (String f : fmts) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.getDefault());
                    // Unlike the shared formats, these reject out-of-range fields instead of
                    // rolling them over.
                    sdf.setLenient(false);
                    Date d = sdf.parse(alt);
                    if (d != null) {
                        parsedMs = d.getTime();
                        break;
                    }
                } catch (ParseException ignored) {
                }
            }
        }

        // ---- 4) Si toujours 0 mais la chaîne contient un timestamp numérique (chiffres seul)
        if (parsedMs == 0L) {
            // Keeps every digit in the string, so separators are dropped before it is read as a
            // timestamp. More than 19 digits fails parsing and is ignored.
            String digits = trimmed.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                try {
                    long tsMs = Long.parseLong(digits);
                    if (tsMs < 10_000_000_000L) {
                        tsMs *= 1000L; // s → ms
                    }
                    parsedMs = tsMs;
                } catch (NumberFormatException ignored) {
                }
            }
        }

        if (parsedMs == 0L) {
            return 0;
        }

        // The division truncates toward zero, and the result is then clamped to the int range
        // rather than wrapping.
        long unixSeconds = parsedMs / 1000L;
        // Clamp pour rester dans l'int signé
        if (unixSeconds > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (unixSeconds < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) unixSeconds;
    }

    /**
     * Met à jour l'offset serveur et applique le fuseau horaire par défaut à tous les formats.
     */
    public static void refreshTimeZone() {
        try {
            // On any exception the previous offset and zones stay as they were. The entries in
            // formats are never given a zone here.
            serverOffsetMinutes = TimezoneConfig.getOffsetDifference(MyApplication.appContext());

            TimeZone tz = TimeZone.getDefault();

            compactFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);
            dayMonthFormat.setTimeZone(tz);
            amPmFormat.setTimeZone(tz);
        } catch (Exception ignored) {
            // Si pas de contexte, ne casse rien.
        }
    }

    public static String formatTime(String timestampStr) {

        try {
            refreshTimeZone();

            // Null or malformed input lands in the catch and yields "--:--".
            Date d = compactFormat.parse(timestampStr);
            if (d != null) {
                long displayTime = d.getTime() + (serverOffsetMinutes * 60L * 1000L);
                return timeFormat.format(new java.util.Date(displayTime));
            }

        } catch (Exception e) {
        }

        return "--:--";
    }

    public static String currentTime() {

        refreshTimeZone();

        // Timestamp brut = heure réelle de l'appareil
        long rawTimestamp = System.currentTimeMillis();

        // Timestamp affiché = ajusté avec l'offset serveur
        long adjustedTimestamp = rawTimestamp + (serverOffsetMinutes * 60L * 1000L);

        // The output already has the server offset added and uses the compact pattern.
        return compactFormat.format(new java.util.Date(adjustedTimestamp));

    }
}
