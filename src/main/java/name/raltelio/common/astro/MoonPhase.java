/*
 * Computes the Moon's phase for one instant, describes it in localized text and draws a shaded
 * disc image for it. The constructor derives phaseFraction from the Moon's and Sun's ecliptic
 * longitudes. The labelling, rotation and drawing methods all read that fraction, and
 * getRotationAngle also uses the stored MoonPosition. A separate static path, initPhases and
 * insertPhase, parses the bundled phases_yyyy.txt assets into the moon_phase table of a SQLite
 * database. The static maps and loadedYears set are shared by every caller, and initPhases holds
 * the class lock while it reads or fills them.
 */
package name.raltelio.common.astro;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.astro.position.CelestialPosition;
import name.raltelio.common.astro.position.MoonPosition;
import name.raltelio.common.astro.position.SunPosition;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.graphics.ShadowGraphics;
import name.raltelio.common.spacetime.AppStringIds;

import org.joda.time.DateTime;

/**
 * Moon phase calculations, descriptions and images.
 *
 * Phase events are loaded from the phases_yyyy.txt assets into a SQLite table.
 */
public class MoonPhase {

    /**
     * Shared log switch; the constructor writes a verbose log line only when it is enabled.
     */
    private final static BaseApp.LogState logSettings = BaseApp.logState;

    /**
     * Fraction of the synodic cycle in [0, 1): 0 is new moon, 0.25 first quarter, 0.5 full and
     * 0.75 last quarter, as illuminatedFraction and describeAt read it.
     */
    public double phaseFraction;
    /**
     * Instant the phase was computed for; clone and the eclipse and special-name lookups rebuild
     * positions from it.
     */
    public final long timeMillis;
    // mean synodic month, in milliseconds
    public long synodicMonthMillis = 2551442876L;
    /**
     * Moon position for the construction time and location; getRotationAngle reuses it when asked
     * about the same place.
     */
    private MoonPosition position;
    /**
     * Minute-precision UTC text such as 2024-03-07 14:03; it is the occurs_at key, and the year
     * prefix lets initPhases match a year with a LIKE pattern.
     */
    static final org.joda.time.format.DateTimeFormatter dateFormat =
            org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZoneUTC().withLocale(Locale.US);
    public static long lastUpdated;
    /**
     * Start column of each phase's 12-character field in an asset row; filled lazily inside
     * initPhases under the class lock.
     */
    private static Map<String, Integer> phaseColumnOffsets = new HashMap<>(4, 1);
    /**
     * Maps the three-letter English month abbreviation in an asset field to a Calendar month
     * index, 0 for Jan through 11 for Dec.
     */
    private static Map<String, Integer> monthIndices = new HashMap<>(12, 1);
    /**
     * Years already found in, or loaded into, the database during this process, so initPhases
     * skips the query and asset scan for them.
     */
    private static Set<String> loadedYears = new HashSet<>();

    static {
        // reference epoch; the result is not kept
        new DateTime(2009, 1, 26, 7, 55, Astronomy.TIME_ZONE).getMillis();
    }

    /**
     * Chooses the parts describeAt builds. TEXT_ONLY gives just the phase name, JUST_PERCENTAGE
     * and PRECISE_PERCENTAGE give only the percentage with the full string, and FULL_PERCENTAGE
     * gives only the sentence. TEXT_AND_PERCENTAGE, FULL_SENTENCE and MULTI_LINE add the name in
     * parentheses, with MULTI_LINE also inserting a newline first.
     */
    @SuppressWarnings("JavadocReference")
    public enum PhaseDescriptionType {
        TEXT_ONLY,
        TEXT_AND_PERCENTAGE,
        JUST_PERCENTAGE,
        PRECISE_PERCENTAGE,
        FULL_PERCENTAGE,
        FULL_SENTENCE,
        MULTI_LINE
    }

    /**
     * Without a location, the MoonPosition is computed with a null location.
     */
    public MoonPhase(final long time) {
        this(time, null);
    }

    /**
     * compute phase number: whole synodic months since the reference epoch,
     * plus a fraction rounded to the nearest quarter
     * @param quarterNumber fraction of a cycle, rounded to the nearest quarter
     */
    public static float computePhase(final long timeMillis, final float quarterNumber) {
        // Whole cycles since the reference instant come from the floor of the elapsed time over a
        // synodic-month length. Example: 10.3 cycles elapsed and quarterNumber 0.6 give floor 10
        // plus round(2.4)/4 = 0.5, so 10.5.
        return (float) (Math.floor((timeMillis - 947182440346L) / 2.5514428768992E09) +
                Math.round(quarterNumber * 4.0f) / 4.0);
    }

    /**
     * fraction of moon illuminated at time
     */
    public static double illuminatedFraction(final double phaseFraction) {
        // Maps the cycle fraction through a cosine: 0 gives (cos π + 1)/2 = 0, 0.25 gives 0.5, and
        // 0.5 gives 1. Values mirror around 0.5, so 0.25 and 0.75 both give 0.5.
        return (Math.cos(Math.abs((0.5 - phaseFraction) * 2.0 * Math.PI)) + 1.0) / 2.0;
    }

    @Override
    public Object clone() {
        // The copy is rebuilt from the time alone, so it holds a position computed with a null
        // location rather than the original one.
        return new MoonPhase(timeMillis);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Percentage rounded to a whole number, followed by the full date and time in the default
        // locale, for example "50% full at ..." when phaseFraction is 0.25.
        return String.format("%1.0f%% full at %tc",
                illuminatedFraction(phaseFraction) * 100, timeMillis);
    }

    /**
     * compute position and fraction of moon at view location and time
     * @param where lat/lon
     * @param when desired time of computation
     */
    public MoonPhase(final long when, final Location where) {
        // The log line builds a Date and string only when verbose logging is enabled.
        if (logSettings.enabled) Log.v("MoonPhase", "MoonPhase constructor: when = " + new Date(when) + ", where = " + where);

        timeMillis = when;
        position = new MoonPosition(timeMillis, where);
        final CelestialPosition sun = new SunPosition(timeMillis, null);
        // elongation angle of the moon from the sun (not used further)
        final double E = Math.acos(Math.cos(position.longitude - sun.longitude) * Math.cos(position.latitude));
        // The longitude difference is normalized into [0, 2π) before dividing, so the fraction is
        // in [0, 1). A moon 90 degrees east of the sun gives 0.25, which illuminatedFraction turns
        // into 0.5.
        phaseFraction = Utility.normalizeRadiansPositive(position.eclipticLongitude - sun.eclipticLongitude) / (2.0 * Math.PI);
    }

    /**
     * eclipse if any, plus special names for phase, such as blue moon
     */
    @SuppressWarnings({"PointlessBooleanExpression", "UnusedAssignment"})
    public SpecialNames getSpecialNames(final Context context, final int stdPlusUsno) {
        // Results are string resource ids added in priority order: eclipse type, then blue or
        // black moon, then supermoon.
        final SpecialNames rv = new SpecialNames();
        final double fraction = illuminatedFraction(phaseFraction);
        // Near-full and near-new are judged by illuminated fraction within half a percent of 1 or
        // 0.
        final boolean isFull = fraction > 0.995;
        final boolean isNew = fraction < 0.005;
        // moon is assigned only in the full-moon branch; the supermoon test at the end checks
        // isFull first, so it is read only after being set.
        CelestialPosition moon = null;
        if (isFull) {
            // Bit 2 of stdPlusUsno is passed to Eclipse.find as its phases-only flag, and bit 1
            // makes the method return after the first name found.
            final boolean phasesOnly = (stdPlusUsno & 2) > 0;
            moon = new MoonPosition(timeMillis, null);
            rv.eclipse = Eclipse.find(this, phasesOnly);
            if (rv.eclipse != null) {
                // The eclipse kind is chosen at its peak time, checking total before partial and
                // falling back to penumbral.
                if (rv.eclipse.isTotalAt(rv.eclipse.peakTime))
                    rv.add(AppStringIds.total_lunar_eclipse);
                else if (rv.eclipse.isPartialAt(rv.eclipse.peakTime))
                    rv.add(AppStringIds.partial_lunar_eclipse);
                else
                    rv.add(AppStringIds.penumbral_eclipse);
                if ((stdPlusUsno & 1) > 0)
                    return rv;
            }
        }
        // The calendar uses the device's default time zone, so "same month" below is judged in
        // local time.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        final int thisMonth = cal.get(Calendar.MONTH);
        // A second full or new moon in one month can only fall late in the month, so earlier dates
        // skip the lookup.
        if (cal.get(Calendar.DAY_OF_MONTH) > 25) {
            // Steps back 480 hours, or 20 days; 1,728,000,000 ms still fits in an int. PhaseEvent
            // is asked with -1 from that earlier moon.
            final MoonPhase prevMoon = new MoonPhase(timeMillis - 480 * 60 * 60 * 1000);
            final PhaseEvent event = new PhaseEvent(context, prevMoon, -1);
            cal.setTimeInMillis(event.getTime());
            // A blue moon is a full moon whose found event is also a full (fraction 0.5) in the
            // same month; a black moon is the same test for new moons (fraction 0).
            if (thisMonth == cal.get(Calendar.MONTH)) {
                if (isFull && event.getFraction() == 0.5f) {
                    rv.add(AppStringIds.blue_moon);
                    if ((stdPlusUsno & 1) > 0)
                        return rv;
                } else if (isNew && event.getFraction() == 0.0f) {
                    rv.add(AppStringIds.black_moon);
                    if ((stdPlusUsno & 1) > 0)
                        return rv;
                }
            }
        }
        // distance in Earth radii, converted to km
        if (isFull && moon.distance * 6371.0 < 361000.0)
            rv.add(AppStringIds.supermoon);
        // A supermoon is added only for a full moon whose distance, converted from Earth radii to
        // km, is under 361000.
        return rv;
    }

    /**
     * Compute moon rotation angle at time and location
     * @param where view location, for parallactic angle
     * @return rotation angle in degrees
     */
    public float getRotationAngle(final Context context, final Location where) {
        final MoonPosition localMoon;
        // Reuses the stored position when the view location matches, avoiding a second
        // MoonPosition computation.
        if (LocationUtils.isSamePosition(where, position.getLocation()))
            localMoon = position;
        else {
            final Location loc;
            if (where == null) {
                final SharedPreferences prefs = BaseApp.getPreferences(context);
                final String defaultLocation = prefs.getString("hemisphere", "north");
                //noinspection SwitchStatementWithoutDefaultBranch,SwitchStatementWithTooFewBranches,ConstantConditions
                switch (defaultLocation) {
                    case "south":
                        // The "denied" provider marks these as synthetic so the overload below
                        // skips the latitude tilt correction.
                        loc = LocationUtils.createLocation(-45f, 0.0, "denied");
                        break;
                    case "equator":
                        loc = LocationUtils.createLocation(0f, 0.0, "denied");
                        break;
                    default:
                        loc = LocationUtils.createLocation(45f, 0.0, "denied");
                        break;
                }
            } else
                loc = where;
            localMoon = new MoonPosition(timeMillis, loc);
        }
        return getRotationAngle(context, localMoon);
    }

    /**
     * Rotation combines the negated parallactic angle, a quarter-turn set by hemisphere and, for
     * real locations, a declination-scaled tilt, normalized into degrees.
     */
    public float getRotationAngle(final Context context, final MoonPosition moon) {
        final Location where = moon.getLocation();
        // A position without a location is sent back through the Location overload with null,
        // which picks a latitude from the hemisphere preference.
        if (where == null)
            return getRotationAngle(context, (Location) null);
        final double phase = -moon.getParallacticAngle(phaseFraction);
        final double astrolabicAngle;
        // quarter-turn offset depending on the hemisphere
        if (where.getLatitude() > 0.0)
            astrolabicAngle = phase - 90.0;
        else if (where.getLatitude() < 0.0)
            astrolabicAngle = phase + 90.0;
        else
            astrolabicAngle = phase;
        // Synthetic locations return only the hemisphere-adjusted parallactic angle.
        if ("denied".equals(where.getProvider()))
            return (float) Utility.normalizeDegreesPositive(astrolabicAngle);
        double latitude = where.getLatitude();
        final double tilt;
        // In the south the declination is shifted by π, which flips the sign of its sine, and the
        // latitude is made positive. Example: latitude 40 and declination 0.2 rad give sin 0.199 ×
        // (40 − 90) ≈ −9.9 degrees of extra rotation.
        if (latitude > 0.0)
            tilt = Math.sin(moon.getDeclination());
        else {
            tilt = Math.sin(moon.getDeclination() - Math.PI);
            latitude = -latitude;
        }
        return (float) Utility.normalizeDegreesPositive(astrolabicAngle + tilt * (latitude - 90.0));
    }

    /**
     * 0 = new; 1 = full
     */
    public float getIlluminatedFraction() {
        // Narrowed to float; 0 means new and 1 full, while waxing and waning cannot be told apart
        // from this value alone.
        return (float) illuminatedFraction(phaseFraction);
    }

    /**
     * localized description of Moon phase
     * @param context the caller's context, for localization
     * @param textVersion which parts of the description to include
     * @return text description of Moon's current apparent shape
     */
    public String describe (Context context, PhaseDescriptionType textVersion) {
        return describeAt(context, phaseFraction, textVersion);
    }

    /**
     * Static so callers can describe an arbitrary cycle fraction without a MoonPhase instance.
     */
    public static String describeAt (Context context, double phaseFraction, PhaseDescriptionType textVersion) {
        StringBuilder dateReport;
        final double illuminatedFraction = illuminatedFraction(phaseFraction);
        String percentagePhrase = null;
        // PRECISE_PERCENTAGE formats tenths, TEXT_ONLY leaves the phrase null, and every other
        // type uses the whole percentage.
        if (textVersion == PhaseDescriptionType.PRECISE_PERCENTAGE)
            percentagePhrase = context.getString(AppStringIds.percentage_with_tenths, illuminatedFraction * 100);
        else if (textVersion != PhaseDescriptionType.TEXT_ONLY)
            percentagePhrase = context.getString(AppStringIds.percentage, Math.round(illuminatedFraction * 100.0));
        switch (textVersion) {
            case JUST_PERCENTAGE:
            case PRECISE_PERCENTAGE:
                // The percentage-only types return here, skipping the phase name.
                return new StringBuilder(percentagePhrase).append(' ')
                        .append(context.getString(AppStringIds.full)).toString();
            case FULL_SENTENCE:
            case FULL_PERCENTAGE:
            case MULTI_LINE:
                // The percentage phrase is placed inside the moon_sentence resource;
                // FULL_PERCENTAGE stops after it with no parenthesis.
                dateReport = new StringBuilder(context.getString(AppStringIds.moon_sentence, percentagePhrase));
                if (textVersion == PhaseDescriptionType.MULTI_LINE)
                    dateReport.append("\n");
                if (textVersion != PhaseDescriptionType.FULL_PERCENTAGE)
                    dateReport.append(" (");
                break;
            case TEXT_AND_PERCENTAGE:
                dateReport = new StringBuilder(percentagePhrase).append(' ').
                        append(context.getString(AppStringIds.full)).append(" (");
                break;
            default:
                dateReport = new StringBuilder();
                break;
        }
        // Phase names by illuminated fraction: below 0.005 new, below 0.485 crescent, below 0.515
        // quarter, below 0.995 gibbous, otherwise full. A phaseFraction under 0.5 picks the waxing
        // or first form. Example: 0.25 gives 0.5, which is first quarter.
        if (textVersion != PhaseDescriptionType.FULL_PERCENTAGE) {
            if (isNewMoon(illuminatedFraction))
                dateReport.append(context.getString(AppStringIds.new_moon));
            else if (illuminatedFraction < 0.485) {
                if (phaseFraction < .5)
                    dateReport.append(context.getString(AppStringIds.waxing_crescent));
                else
                    dateReport.append(context.getString(AppStringIds.waning_crescent));
            } else if (illuminatedFraction < 0.515) {
                if (phaseFraction < 0.5)
                    dateReport.append(context.getString(AppStringIds.first_quarter));
                else
                    dateReport.append(context.getString(AppStringIds.last_quarter));
            } else if (illuminatedFraction < 0.995) {
                if (phaseFraction < 0.5)
                    dateReport.append(context.getString(AppStringIds.waxing_gibbous));
                else
                    dateReport.append(context.getString(AppStringIds.waning_gibbous));
            } else
                dateReport.append(context.getString(AppStringIds.full_moon));
            // TEXT_ONLY opened no parenthesis, so none is closed.
            if (textVersion != PhaseDescriptionType.TEXT_ONLY)
                dateReport.append(')');
        }
        return dateReport.toString();
    }
    /**
     * Example: phaseFraction 0 gives 1, 0.25 gives 0, and 0.5 gives cos π = −1, clamped to 0, so
     * only the half cycle near new moon is dark.
     */
    public static float getDarkness(final double phaseFraction)
    {
        // degree of darkness 0..1, from full to new
        return Math.max (0.0f, (float) Math.cos(2.0 * Math.PI * phaseFraction));
    }

    /**
     * Same half-percent threshold as getSpecialNames and describeAt.
     */
    public static boolean isNewMoon(final double fraction) {
        return fraction < 0.005f;
    }

    public Bitmap shadeBitmap (final Bitmap fullDisc, final boolean shadeDisc, final float rotationAngle, final float xRadius)
    {
        float radius = xRadius;
        // A zero radius means "use the bitmap": half its larger side.
        if (radius == 0.0f)
            radius = Math.max(fullDisc.getHeight(), fullDisc.getWidth())/2.0f;
        final ShadowGraphics.ShadowGradientType shadeType;
        int shadePercent = 255;
        if (shadeDisc) {
            shadeType = ShadowGraphics.ShadowGradientType.LIGHT_SIDE;
            // Int compound assignment truncates: darkness 1 gives 230, and phaseFraction 0.1 gives
            // 255 − 20.2 = 234.
            shadePercent -= getDarkness(phaseFraction) * 25.0f;
        } else {
            shadeType = ShadowGraphics.ShadowGradientType.NONE;
        }
        // A garbage collection is requested before building a shaded bitmap with a radius over
        // 150.
        if (radius > 150)
                java.lang.System.gc();
        return ShadowGraphics.createShadedBitmap(fullDisc,
                radius, shadeType,
                ShadowGraphics.ShadowBitmapStyle.FINAL, rotationAngle, phaseFraction, shadePercent);
    }
    /**
     * Create color bitmap of Moon's disc, with phase shading.
     * @param xRadius of resulting disc
     */
    public Bitmap createMoonBitmap(final float xRadius, final Paint paint, float rotationAngle) {
        // leave a 5% margin around the disc
        final int size = (int) Math.ceil(xRadius * 2.10);
        // A 100-pixel radius gives size ceil(210) = 210; the circle fills the whole square and
        // shading then uses the requested radius of 100.
        final Bitmap fullDisc = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas discCanvas = new Canvas(fullDisc);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        discCanvas.drawCircle(size/2.0f, size/2.0f, size/2.0f, paint);
        return shadeBitmap(fullDisc, false, rotationAngle, xRadius);
    }

    /**
     * Load sqlite database with the phase events from the bundled phases_yyyy.txt assets,
     * for the year of the given time and, near its ends, the adjoining year.
     * @param timeMillis time whose year is to be loaded
     * @return false if the database could not be used or an asset was missing
     */
    static boolean initPhases(final Context context, final long timeMillis) {
        // The class lock guards the shared maps, the loadedYears set and the table filling, so
        // concurrent callers cannot load the same year twice at once.
        synchronized(MoonPhase.class) {
            final PhaseDatabaseHelper db;
            db = new PhaseDatabaseHelper(context);
            // The year is taken in the astronomy time zone; January also loads the previous year
            // and December the next, since nearby phase events may fall across the year boundary.
            final Calendar cal = Calendar.getInstance(Astronomy.TIME_ZONE.toTimeZone());
            cal.setTimeInMillis(timeMillis);
            final int thisYear = cal.get(Calendar.YEAR);
            final int startMonthAdjustment = cal.get(Calendar.MONTH) == 0 ? -1 : 0;
            final int endMonthAdjustment = cal.get(Calendar.MONTH) == 11 ? 1 : 0;
            SQLiteDatabase database = null;
            boolean rv = true;
            for (int yearAdj = startMonthAdjustment; yearAdj <= endMonthAdjustment; yearAdj++) {
                final String yyyy = String.valueOf(thisYear + yearAdj);
                if (! loadedYears.contains(yyyy))
                {
                    if (database == null)
                    {
                        // The database is opened lazily, only for a year not yet cached, and a
                        // failure to open returns false at once.
                        try {database = db.getWritableDatabase();} catch (final Exception e) {
                            Log.w("MoonPhase", "initPhases: unable to open phase db");
                            return false;
                        }
                    }
                    boolean skip = false;
                    Cursor c = null;
                    try {
                        // Any stored row whose UTC date starts with the year counts as that year
                        // already loaded.
                        try {c = database.rawQuery("select 1 from moon_phase where occurs_at like ?",
                                new String [] {yyyy + "%"});
                            skip = c.moveToNext();
                            if (skip)
                                loadedYears.add(yyyy);
                        } finally {
                            if (c != null && !c.isClosed())
                                c.close();
                        }
                    } catch (final Exception e) {
                        // On a query failure the database is closed before returning false, so the
                        // later close is not reached.
                        database.close();
                        Log.w("MoonPhase", "initPhases: unable to select from phase table");
                        return false;
                    }
                    if (! skip) {
                        if (phaseColumnOffsets.isEmpty()) {
                            phaseColumnOffsets.put("new", 4);
                            phaseColumnOffsets.put("first", 20);
                            phaseColumnOffsets.put("full", 36);
                            phaseColumnOffsets.put("last", 52);
                        }
                        if (monthIndices.isEmpty()) {
                            monthIndices.put("Jan", 0);
                            monthIndices.put("Feb", 1);
                            monthIndices.put("Mar", 2);
                            monthIndices.put("Apr", 3);
                            monthIndices.put("May", 4);
                            monthIndices.put("Jun", 5);
                            monthIndices.put("Jul", 6);
                            monthIndices.put("Aug", 7);
                            monthIndices.put("Sep", 8);
                            monthIndices.put("Oct", 9);
                            monthIndices.put("Nov", 10);
                            monthIndices.put("Dec", 11);
                        }
                        // Inserts for one year share a transaction; on an IOException it is never
                        // marked successful, so endTransaction rolls them back.
                        database.beginTransaction();
                        final AssetManager assets = context.getAssets();
                        boolean assetFound = false;
                        try {
                            final Calendar cyear = Calendar.getInstance(Astronomy.TIME_ZONE.toTimeZone());
                            final String[] assetList = assets.list("");
                            final String assetPattern = "^phases_" + yyyy + "\\.txt$";
                            for (int asset = 0; asset < assetList.length; asset++) {
                                // Only an asset named exactly phases_ plus the four-digit year and
                                // .txt is read.
                                if (!assetList[asset].matches(assetPattern)) continue;
                                final InputStream phaseReader = assets.open(assetList[asset]);
                                // The whole asset is read in one call into a buffer sized by
                                // available().
                                final byte[] phaseData = new byte[phaseReader.available()];
                                final int bytes = phaseReader.read(phaseData);
                                phaseReader.close();
                                assetFound = true;
                                if (bytes > 0) {
                                    // Characters 7 to 10 of the name, right after the 7-character
                                    // "phases_" prefix, are the year.
                                    final int assetYear = Integer.valueOf(assetList[asset].substring(7, 11));
                                    cyear.set(Calendar.YEAR, assetYear);
                                    final String[] phaseList = new String(phaseData).split("\n");
                                    for (int phase = 0; phase < phaseList.length; phase++) {
                                        insertPhase(database, "new", cyear, phaseList[phase]);
                                        insertPhase(database, "first", cyear, phaseList[phase]);
                                        insertPhase(database, "full", cyear, phaseList[phase]);
                                        insertPhase(database, "last", cyear, phaseList[phase]);
                                    }
                                }
                            }
                            // A missing asset turns the result false, while other years still
                            // load.
                            rv &= assetFound;
                            database.setTransactionSuccessful();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        } finally {
                            database.endTransaction();
                        }
                        loadedYears.add(yyyy);
                    }
                }
            }
            if (database != null)
                database.close();
            return rv;
        }
    }

    private static void insertPhase(final SQLiteDatabase database, final String phaseName,
                                    final Calendar cyear, final String dataRow) {
        // The field must be 12 characters starting at the column offset, month at +0, day at +4,
        // hour at +7 and minute at +10; short or blank fields are skipped. Example: "Mar  7 14:03"
        // gives month 2, day 07, 14:03.
        final int eventIndex = phaseColumnOffsets.get(phaseName);
        if (eventIndex + 12 > dataRow.length() || dataRow.substring(eventIndex, eventIndex + 12).trim().equals(""))
            return;
        cyear.set(Calendar.MONTH, monthIndices.get(dataRow.substring(eventIndex, eventIndex + 3)));
        // Spaces become zeros so a space-padded day such as " 7" parses as 07; the month is read
        // from the original row, before this replacement.
        final String timeCode = dataRow.replace(' ', '0');
        cyear.set(Calendar.DAY_OF_MONTH, Integer.valueOf(timeCode.substring(4 + eventIndex, 6 + eventIndex)));
        cyear.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeCode.substring(7 + eventIndex, 9 + eventIndex)));
        cyear.set(Calendar.MINUTE, Integer.valueOf(timeCode.substring(10 + eventIndex, 12 + eventIndex)));
        final ContentValues dbFields = new ContentValues();
        dbFields.put("phase", phaseName);
        // Seconds left in the calendar from getInstance are dropped by the minute-only format.
        // occurs_at is the primary key, so a second event in the same minute makes insert return
        // -1 instead of adding a row.
        dbFields.put("occurs_at", dateFormat.print(cyear.getTimeInMillis()));
        database.insert("moon_phase", "", dbFields);
    }

    /**
     * Resource ids of the names found, plus the eclipse, if any, that getSpecialNames found.
     */
    public static class SpecialNames extends ArrayList<Integer> {
        public Eclipse eclipse = null;
    }

    static class PhaseDatabaseHelper extends SQLiteOpenHelper {

        PhaseDatabaseHelper(final Context context) {
            // Schema version 3; opening a database stored with a lower version runs onUpgrade.
            super(context, "astrocalc.db", null, 3);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("create table moon_phase (" +
                    "phase       char(5) not null," +
                    "occurs_at   char(16) not null," +
                    "primary key (occurs_at));");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MoonPhase", "Upgrading database from version "
                    + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Dropping the table removes all stored events, so the next initPhases query finds no
            // rows and reloads the needed years from the assets.
            db.execSQL("DROP TABLE IF EXISTS moon_phase");
            onCreate(db);
        }
    }
}
