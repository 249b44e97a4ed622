/*
 * Finds the new or full moon nearest to a given MoonPhase in one direction. It first queries the
 * moon_phase table of a local SQLite database, and falls back to iterating MoonPhase estimates
 * toward the target phase when no context is given or any database step fails. The constructor
 * also sets the shared MoonPhase.lastUpdated. For events 3 to 11 days away it rewrites the
 * caller's synodicMonthMillis, so later work with that MoonPhase uses the refined month length.
 * Equality and hashing compare events by a quantized phase value, not by exact time.
 */
package name.raltelio.common.astro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import name.raltelio.common.spacetime.AppStringIds;

/**
 * A PhaseEvent describes a single new or full moon time.
 */

public class PhaseEvent {
    // A phase event is either a new or a full moon, and its time.
    private float fraction; // 0 for new moon, 0.5 for full moon.
    /**
     * Event time in epoch millis. It is parsed from occurs_at on the database path and computed on
     * the fallback path, where it carries an extra 30 seconds.
     */
    private long  time;

    // Find the nearest new or full moon before (direction < 0) or after the given phase.
    public PhaseEvent(Context context, MoonPhase moon, int direction)  {
        // hasValue means the database path can still succeed. Each failure below sets it false,
        // which sends control to the computation at the end of the constructor.
        boolean hasValue = false;
        if (context != null)
            hasValue = true;
        if (hasValue) {
            // initPhases's boolean result alone decides whether the database is tried at all.
            hasValue = MoonPhase.initPhases(context, moon.timeMillis);
        }
        SQLiteDatabase db = null;
        if (hasValue) {
            SQLiteOpenHelper eventHelper = new MoonPhase.PhaseDatabaseHelper(context);
            try {
                db =  eventHelper.getReadableDatabase();
            } catch (Exception e) {
                // The database can't be opened: delete it, rebuild it and try once more.
                final String dbPath = context.getApplicationInfo().dataDir;
                // The phase data is reinitialised only if this delete succeeds, but a second open
                // is attempted either way.
                File astrodb = new File(dbPath + "/databases/astrocalc.db");
                if (astrodb.delete()) {
                    MoonPhase.initPhases(context, moon.timeMillis);
                }
                try {
                    db =  eventHelper.getReadableDatabase();
                } catch (Exception ee) {
                    hasValue = false;
                }
            }
        }
        if (hasValue) {
            try {
                String when = null;
                try {
                    // occurs_at is compared as text against this UTC string, so the query relies
                    // on dateFormat producing the same text form as the stored values.
                    when = MoonPhase.dateFormat.print(new DateTime(moon.timeMillis, DateTimeZone.UTC));
                } catch (Exception e) {
                    hasValue = false;
                }
                if (hasValue) {
                    String query = "select occurs_at, phase from moon_phase"
                            + " where (phase in ('new', 'full')) ";
                    // The strict inequality skips an event stored at exactly the moon's time; the
                    // sort order plus limit 1 then keeps only the nearest event in the chosen
                    // direction.
                    if (direction < 0)
                        query += "  and (occurs_at < '" + when + "') order by occurs_at desc";
                    else
                        query += "  and (occurs_at > '" + when + "') order by occurs_at asc";
                    query += " limit 1";
                    Cursor curs = db.rawQuery(query, null);
                    try {
                        boolean found;
                        try {
                            found = curs.moveToFirst();
                        } catch (SQLiteException e) {
                            found = false;
                        }
                        if (found) {
                            try {
                                time = MoonPhase.dateFormat.parseMillis(curs.getString(0));
                                // Any phase other than 'new' counts as full, which holds because
                                // the query admits only 'new' and 'full'.
                                if ("new".equals(curs.getString(1))) {
                                    this.fraction = 0.0f;
                                } else {
                                    this.fraction = 0.5f;
                                }
                            } catch (Exception e) {
                                hasValue = false;
                            }
                        }
                        if (!found) {
                            hasValue = false;
                        }
                    } finally {
                        curs.close();
                    }
                }
            } finally {
                // Whatever happens, close the database.
                if (db != null)
                    db.close();
            }
        }

        if (!hasValue)
            // No stored event available: compute it.
            computePhaseEvent(moon, direction);

        // lastUpdated is set when looking back from the waxing half or forward from the waning
        // half, whichever path produced time.
        if (moon.phaseFraction < 0.5) {
            if (direction < 0) {
                MoonPhase.lastUpdated = time;
            }
        } else {
            if (direction >= 0) {
                MoonPhase.lastUpdated = time;
            }
        }

        // Refine the synodic month estimate only if the event is between 3 and 11 days away.
        long moontime = Math.abs(moon.timeMillis - time);
        // The bounds are 259,200,000 and 950,400,000 ms, so events very close to or far from the
        // moon's time leave the estimate untouched.
        if (moontime > 3L * 24 * 3600 * 1000 && moontime < 11L * 24 * 3600 * 1000) {
            if (moon.phaseFraction < 0.5) {
                if (direction < 0) {
                    // Each divisor is the phase distance to the assumed event: to 0, to 0.5, to
                    // 1.0 or back to 0.5. For example, a phaseFraction of 0.25 with an event 7.38
                    // days earlier gives 7.38 / 0.25 = 29.52 days.
                    moon.synodicMonthMillis = (long) ((double) (moon.timeMillis - time) / moon.phaseFraction);
                } else {
                    moon.synodicMonthMillis = (long) ((double) (time - moon.timeMillis) / (0.5 - moon.phaseFraction));
                }
            } else {
                if (direction >= 0) {
                    moon.synodicMonthMillis = (long) ((double) (time - moon.timeMillis) / (1.0 - moon.phaseFraction));
                } else {
                    moon.synodicMonthMillis = (long) ((double) (moon.timeMillis - time) / (moon.phaseFraction - 0.5));
                }
            }
        }
    }

    /**
     * Changes the caller's moon.phaseFraction: it may be shifted by a whole cycle here.
     */
    private void computePhaseEvent(MoonPhase moon, int direction) {
        // Choose the target phase. Within a minute of a phase, look past it to the other one.
        if (moon.phaseFraction < 0.5) {
            // Targets new moon (0) looking back in the waxing half, unless the moon is within a
            // minute of it. In that case the target becomes full moon and phaseFraction gains 1,
            // so 0.00001 becomes 1.00001 and the first step is about half a month backward.
            if (direction < 0) {
                if (moon.synodicMonthMillis * moon.phaseFraction < 60000) {
                    this.fraction = 0.5f;
                    moon.phaseFraction += 1.0;
                } else
                    this.fraction = 0.0f;

            } else {
                // Within a minute before full moon, the target becomes new moon and phaseFraction
                // loses 1, so 0.49999 becomes -0.50001 and the first step is about half a month
                // forward.
                if (moon.synodicMonthMillis * (0.5 - moon.phaseFraction) < 60000) {
                    this.fraction = 0.0f;
                    moon.phaseFraction -= 1.0;
                } else
                    this.fraction = 0.5f;
            }
        } else {
            if (direction < 0) {
                if (moon.synodicMonthMillis * (moon.phaseFraction - 0.5) < 60000) {
                    this.fraction = 0.0f;
                    moon.phaseFraction += 1.0;
                } else
                    this.fraction = 0.5f;
            } else {
                // Within a minute before the next new moon (phase 1.0), the target becomes full
                // moon and 0.99999 becomes -0.00001, which again gives a forward step of about
                // half a month.
                if (moon.synodicMonthMillis * (1.0 - moon.phaseFraction) < 60000) {
                    this.fraction = 0.5f;
                    moon.phaseFraction -= 1.0;
                } else
                    this.fraction = 0.0f;
            }
        }

        // Successive approximation of the event time.
        MoonPhase result = new MoonPhase(moon.timeMillis);
        result.phaseFraction = moon.phaseFraction;
        double prior = Double.MAX_VALUE;
        double dt;
        MoonPhase last = null;
        int i = 0;
        while (true) {
            // For example, a phaseFraction of 0.75 with a new-moon target becomes -0.25, giving a
            // forward step rather than a backward one.
            if (this.fraction == 0.0f && result.phaseFraction > 0.5)
                // new moon is near zero and full is just under one.
                result.phaseFraction -= 1.0;

            if (last == null) {
                // The first step scales the phase gap by the month estimate. With phase 0.25 and
                // target 0 that is -0.25 × 29.53 days, about -7.4 days.
                dt = moon.synodicMonthMillis * (this.fraction - result.phaseFraction);
            } else {
                // Linear interpolation on the phase time.
                double phaseInterval = (last.timeMillis - result.timeMillis);
                // Later steps interpolate linearly between the two most recent samples instead of
                // trusting the month estimate.
                dt = phaseInterval * (this.fraction - result.phaseFraction)
                        / (last.phaseFraction - result.phaseFraction);
            }
            // A step no smaller than the previous one is discarded, and result keeps the last
            // accepted sample.
            if (Math.abs(dt) >= Math.abs(prior))
                // Oscillation or no-change detected. Settle for the best value so far.
                break;
            MoonPhase next = new MoonPhase(result.timeMillis + (long) dt);
            i++;
            // Steps under 6 seconds, or the 16th step, are applied and end the loop. A NaN dt also
            // passes this test, and because (long) NaN is 0 the time stays the same.
            if (!(Math.abs(dt) >= 6000) || i >= 16) {
                result = next;
                break;
            }
            prior = dt;
            last = result;
            result = next;
        }

        if (dt == -prior) {
            // Oscillating between two values: take the midpoint.
            this.time = result.timeMillis - (long) dt / 2;
        } else
            this.time = result.timeMillis;

        // This offset applies only to computed events, not to times read from the database.
        this.time += 30000; // 30 seconds
    }

    public int getPhaseType() {
        // Only an exact 0.0f counts as new moon; every other fraction reports full moon.
        return (this.fraction == 0.0f)? AppStringIds.new_moon : AppStringIds.full_moon;
    }

    public float getFraction() {
        return fraction;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PhaseEvent))
            return false;

        PhaseEvent x = (PhaseEvent) o;
        // Two events are equal when their quantized phases match, even if their times differ.
        if (this.hashCode() != x.hashCode())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return quantize(MoonPhase.computePhase(this.time, this.fraction));
    }

    public static int quantize(float phase) {
        // This rounds to the nearest quarter: 12.5 and 12.55 both give 50, while 12.65 gives 51.
        return Math.round(phase * 4.0f);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return ((this.fraction == 0.0f)? "New moon" : "Full moon") + String.format(" at %tc", time);
    }
}
