/*
 * Shows the time as a text view plus an AM/PM label inside a LinearLayout. In live mode, set from
 * an XML attribute, it reads the current time in the chosen zone or the default zone each time it
 * updates; otherwise it shows whatever LocalTime is passed to setTime. While attached, it
 * registers a content observer on system settings that reloads the 12/24-hour format, and in live
 * mode a time-change receiver whose callbacks schedule a redraw on the view's handler.
 * onFinishInflate must have run first, because it finds both child views and sets the initial
 * format.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

import name.raltelio.common.BaseApp;
import name.raltelio.common.spacetime.R;
import name.raltelio.common.spacetime.TimeChangeReceiver;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class DigitalClock extends LinearLayout implements
        TimeChangeReceiver.TimeChangeListener {
    /**
     * Shared logging switch that controls the attach debug message.
     */
    private final static BaseApp.LogState config = BaseApp.logState;

    private LocalTime time;
    private String timeFormat;
    private DateTimeZone timeZone;
    /**
     * Created on the thread that builds the view, so updates posted from time-change callbacks run
     * on that thread.
     */
    private final Handler handler = new Handler();
    private TimeChangeReceiver receiver;
    /**
     * Guards against attaching or detaching twice, so registrations are not doubled or undone
     * twice.
     */
    private boolean attached;

    private TextView timeView;
    private AmPmHolder amPm;
    private boolean live;
    private ContentObserver settingsObserver;

    public DigitalClock(Context context) {
        this(context, null);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    {
        // The instance initializer runs before the constructor body, so live starts false and is
        // then overwritten from the XML attribute.
        settingsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateFormat();
                updateTime();
            }
        };
        live = false;
        timeZone = null;
        receiver = new TimeChangeReceiver(this, 65535);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray timeStyle = context.obtainStyledAttributes(attrs,
                    R.styleable.DigitalClock, 0, 0);
            boolean isLive = timeStyle.getBoolean(R.styleable.DigitalClock_live,
                    false);
            live = isLive;
            timeStyle.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (config.enabled)
            Log.d("DigitalClock", "onAttachedToWindow " + this);

        if (attached) {
            return;
        }
        attached = true;
        // Time-change broadcasts are only registered in live mode; the settings observer is always
        // registered so the 12/24-hour choice stays current.
        if (live)
            receiver.register(getContext());
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver);
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!attached) {
            return;
        }
        attached = false;

        receiver.unregister(getContext());
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    /**
     * Static, so one typeface is shared by all clocks in the process.
     */
    private static Typeface typeface = null;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (typeface == null) {
            typeface = Typeface.SANS_SERIF;
        }
        timeView = (TextView) findViewById(R.id.time);
        timeView.setTypeface(typeface);

        amPm = new AmPmHolder(this);

        time = new LocalTime();
        updateFormat();
    }

    public void setTextColor(int color) {
        timeView.setTextColor(color);
        amPm.amPmView.setTextColor(color);
    }

    public void setTimeZone(String timeZoneId) {
        // Joda-Time throws for an unknown zone ID. The zone only affects live mode, because
        // updateTime reads it only then.
        timeZone = DateTimeZone.forID(timeZoneId);

        updateFormat();
        updateTime();
    }

    public void setTime(LocalTime time) {
        this.time = time;
        updateTime();
    }

    /**
     * Sets whether we should use 24 hour mode or not.
     */
    private void updateFormat() {
        // The 12-hour pattern has no AM/PM field; the separate label carries it, so 13:05 shows
        // "1:05" plus the PM string, or "13:05" in 24-hour mode.
        timeFormat = TimeFormatter.is24HourFormat(getContext()) ? "HH:mm"
                : "h:mm";

        amPm.setAmPmVisible(timeFormat.equals("h:mm"));
    }

    private void updateTime() {
        // Live clocks ignore any time passed to setTime and read the current time on each update.
        if (live) {
            if (timeZone == null)
                time = DateTime.now().toLocalTime();
            else
                time = DateTime.now(timeZone).toLocalTime();
        }

        // A null time clears the text and hides the label.
        if (time == null) {
            timeView.setText(null);
            amPm.setAmPmVisible(false);
        } else {
            String dateString = DateTimeFormat.forPattern(timeFormat).print(time);
            timeView.setText(dateString);
            // Hours 0–11 count as morning, so 11:59 shows the AM string and 12:00 the PM string.
            amPm.setAmPm(time.getHourOfDay() < 12);
            amPm.setAmPmVisible(timeFormat.equals("h:mm"));
        }
    }

    @Override
    public void onTimeChanged(String action, Bundle extras) {
        if (live) {
            time = new LocalTime();
            // The callback may arrive off the view's thread, so the redraw is posted to the
            // handler.
            handler.post(this::updateTime);
        }
    }

    /**
     * Holds the AM/PM label together with the default locale's AM and PM strings; index 0 is AM
     * and index 1 is PM.
     */
    static class AmPmHolder {
        private TextView amPmView;
        private String amString;
        private String pmString;

        AmPmHolder(View parent) {
            amPmView = (TextView) parent.findViewById(R.id.am_pm);
            final DateFormatSymbols symbols = new DateFormatSymbols();
            String[] strings = symbols.getAmPmStrings();
            amString = strings[0];
            pmString = strings[1];
        }

        /**
         * Adjusts the visibility of AM/PM indicator.  Also adjusts the size and
         * position of the time text accordingly.
         * @param isVisible True to show AM/PM indicator, false to hide.
         */
        void setAmPmVisible(boolean isVisible) {
            amPmView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            ViewGroup.LayoutParams params = amPmView.getLayoutParams();
            if (isVisible) {
                params.width = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                // A zero width keeps the hidden label from taking any space in the row.
                params.width = 0;
            }
        }

        void setAmPm(boolean isMorning) {
            amPmView.setText(isMorning ? amString : pmString);
        }
    }
}
