/*
 * Edits a latitude or longitude as a preference whose stored text is the signed decimal value,
 * while the dialog and summary show only its absolute value and the sign is shown and changed
 * through a North/South or East/West widget. Typed input goes through callChangeListener, which
 * clamps it, gives it the sign of the stored value and stores it itself. It returns false so the
 * dialog does not store the unsigned text. onBindViewHolder rebuilds the hemisphere widget on each
 * bind, and clicking that widget negates the coordinate through setCoordinate. getPersistedFloat
 * reads the value whether it was stored as a float or as a string.
 */
package name.raltelio.common.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Defaults;
import name.raltelio.common.spacetime.R;

public class CoordinatePreference extends EditTextPreference {

    /**
     * The number of decimals comes from Defaults.channels; the same format is used for stored
     * text, the dialog text and the summary.
     */
    public static final String FORMAT = "%1." + Defaults.channels + "f";
    private static final BaseApp.LogState DEBUG = BaseApp.logState;

    private Resources resources;
    /**
     * valid values are 0 and 1
     * 0 = latitude, shown as North / South
     * 1 = longitude, shown as East / West
     */
    public int axis;

    public CoordinatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * save a new coordinate to preferences and UI
     *
     * @param coord ranging from -90 to 90 or -180 to 180
     */
    public void setCoordinate(float coord) {
        // Writes and notifies only when the value changed; NaN never compares equal, so a missing
        // or non-numeric stored value is always replaced.
        if (coord != getCoordinate()) {
            // The stored text keeps the sign, and notifyChanged triggers a rebind so the summary
            // and hemisphere widget follow the new value.
            setText(String.format(FORMAT, coord));
            notifyChanged();
        }
    }

    /**
     * @return the coordinate's absolute value, formatted, or null if none is stored
     */
    @Override
    public String getText() {
        // The dialog is given the unsigned value, so it never shows a minus sign; the sign lives
        // only in the stored text that getCoordinate reads.
        float coord = getCoordinate();
        if (Float.isNaN(coord))
            return null;
        return String.format(FORMAT, Math.abs(coord));
    }

    /**
     * @return the signed coordinate, or NaN if the stored text is not a number
     */
    public float getCoordinate() {
        try {
            // Reads through the superclass to get the signed text, bypassing the unsigned getText
            // above; null or non-numeric text throws and yields NaN.
            return Float.parseFloat(super.getText());
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        resources = context.getResources();
        setDialogMessage(R.string.decimal_degrees);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.coordinate_preference, 0, 0);
            // The axis stays latitude (0) when the attribute or the whole attribute set is absent.
            axis = a.getInteger(R.styleable.coordinate_preference_axis, 0);
            a.recycle();
        }
        setOnBindEditTextListener((EditText editText) -> {
                    // Decimal input without the signed flag, so the user types only a magnitude;
                    // the hemisphere comes from the stored value or from the widget.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.selectAll();
                }
        );
    }

    protected boolean persistCoordinate(float coord) {
        // The value is stored as a string, which is why getPersistedFloat needs a string fallback.
        return persistString(Float.toString(coord));
    }

    /**
     * Ignores the given default and restores the text from the persisted coordinate.
     */
    @Override
    public void onSetInitialValue(Object defaultValue) {
        // The persisted value, or 0 when nothing is stored, is reformatted so the text has the
        // FORMAT precision.
        super.onSetInitialValue(String.format(FORMAT, getPersistedFloat(0f)));
    }

    /**
     * Shows the absolute value as summary, plus a hemisphere widget that flips the sign when clicked.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        // Becomes true only when a number is stored and the preference is enabled; it makes the
        // widget show both labels and respond to clicks.
        boolean hemisphereNoun = false;
        if (DEBUG.enabled) {
            Log.v("CoordinatePreference", "onBindViewHolder");
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        float coord = getCoordinate();

        if (Float.isNaN(coord)) {
            summary.setVisibility(View.GONE);
        } else {
            summary.setText(String.format(FORMAT, Math.abs(coord)));
            summary.setVisibility(View.VISIBLE);
            hemisphereNoun = isEnabled();
        }


        TextView widget = new TextView(getContext());
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int part2Begin = 0;
        // When not interactive, only the label matching the sign appears, and none for zero or
        // NaN; when interactive, both appear, e.g. -33.9 on axis 0 gives North | South with South
        // styled active.
        if (coord > 0 | hemisphereNoun) {
            if (axis == 0) {
                sb.append(resources.getString(R.string.north));
            } else {
                sb.append(resources.getString(R.string.east));
            }
        }
        if (hemisphereNoun) {
            int color = coord > 0 ? R.style.hemisphere_active : R.style.hemisphere_inactive;
            sb.setSpan(new TextAppearanceSpan(getContext(), color),
                    part2Begin, sb.length(), 0);
            sb.append(" | ");
            // part2Begin moves past the separator so the second span covers only the second label;
            // otherwise it stays 0 and one span colors the whole text.
            part2Begin = sb.length();
        }
        if (coord < 0 | hemisphereNoun) {
            if (axis == 0) {
                sb.append(resources.getString(R.string.south));
            } else {
                sb.append(resources.getString(R.string.west));
            }
        }
        if (hemisphereNoun) {
            int color = coord < 0 ? R.style.hemisphere_active : R.style.hemisphere_inactive;
            sb.setSpan(new TextAppearanceSpan(getContext(), color),
                    part2Begin, sb.length(), 0);
            widget.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            widget.setPadding(0, 0, 0,
                    resources.getDimensionPixelSize(R.dimen.coordinate_widget_bottom_margin));
        } else {
            sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.hemisphere_inactive)),
                    part2Begin, sb.length(), 0
            );
            widget.setGravity(Gravity.BOTTOM | Gravity.END);
            widget.setPadding(
                    resources.getDimensionPixelSize(R.dimen.settings_side_margin), 0,
                    resources.getDimensionPixelSize(R.dimen.settings_side_margin),
                    resources.getDimensionPixelSize(R.dimen.coordinate_widget_bottom_margin));
        }
        widget.setText(sb);
        if (hemisphereNoun)
            widget.setOnClickListener(v -> {
                if (DEBUG.enabled)
                    Log.d("CoordinatePreference", "hemisphereView.onClicked");
                // Negates the full signed value and calls the superclass listener directly,
                // because this class's override would reapply the stored sign and undo the flip.
                float value = -getCoordinate();
                if (super.callChangeListener(Float.toString(value)))
                    setCoordinate(value);
            });
        else
            widget.setOnClickListener(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.coordinate_widget_width),
                ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout group = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        // The frame is cleared first so repeated binds of the same view do not stack widgets.
        group.removeAllViews();
        group.addView(widget, params);
        group.setVisibility(View.VISIBLE);
    }

    @Override
    protected float getPersistedFloat(float defaultReturnValue) {

        try {
            // The superclass read throws ClassCastException when the value was stored as a string,
            // as persistCoordinate does; the string is then parsed, and the default is returned if
            // parsing fails.
            return super.getPersistedFloat(defaultReturnValue);
        } catch (ClassCastException e) {
            // the value may have been stored as a string
            String persisted = getPersistedString(Float.toString(defaultReturnValue));
            try {
                return Float.parseFloat(persisted);
            } catch (Exception e2) {
                return defaultReturnValue;
            }
        }
    }

    @Override
    public boolean callChangeListener(Object coord) {
        if (DEBUG.enabled)
            Log.d("CoordinatePreference", "callChangeListener " + coord);
        float typed = 0;
        String input = (String) coord;
        try {
            // The dialog text is unsigned and only the upper limit is clamped, e.g. 95 on axis 0
            // becomes 90.
            float tentativeCoord = Float.valueOf(input);
            if (axis == 0)
                tentativeCoord = Math.min(90, tentativeCoord);
            else
                tentativeCoord = Math.min(180, tentativeCoord);
            float persistedValue = getPersistedFloat(0f);
            // When nothing is stored, or the stored value is 0, the resource default decides the
            // hemisphere.
            if (persistedValue == 0f)
                persistedValue = axis == 0 ? resources.getInteger(R.integer.default_latitude) : resources.getInteger(R.integer.default_longitude);
            // the input is unsigned; keep the hemisphere of the stored value
            if (persistedValue < 0)
                tentativeCoord *= -1f;
            // Example: stored -33.9 and typed 95 on axis 0 give 90, then -90, which is passed on
            // as the string -90.0.
            coord = Float.toString(tentativeCoord);
            typed = tentativeCoord;
        } catch (Exception e) {
            support.widget.toast.safe.SafeToast.makeText(getContext(), R.string.invalid_coord, Toast.LENGTH_LONG).show();
            // On unparseable input the listener still receives the raw text, but the coordinate is
            // reset to the stored value.
            typed = getPersistedFloat(0f); // don't save illegal input
        }
        // Stores only when the listener accepts and persistence is on; setCoordinate skips
        // unchanged values, so persistCoordinate writes the float string regardless.
        if (super.callChangeListener(coord) && shouldPersist()) {
            setCoordinate(typed);
            persistCoordinate(typed);
        }
        // Always false, so the dialog's own handling never stores the unsigned text it holds.
        return false;
    }
}
