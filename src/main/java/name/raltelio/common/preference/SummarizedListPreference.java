/*
 * A list preference whose summary shows the label of the selected entry, refreshed by setValue
 * through updateSummary. Setting clickable to false stops clicks from opening the list.
 */
package name.raltelio.common.preference;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * MUST CALL {@link #setValue(String)} after contents WHEREVER ELSE IT MAY HAVE BEEN CHANGED
 *
 */
public class SummarizedListPreference extends ListPreference {
    public boolean clickable = true;

    public SummarizedListPreference(Context context) {
        this(context, null);
    }

    public SummarizedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SummarizedListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
    }

    public SummarizedListPreference updateSummary(String persistedValue) {
        CharSequence[] values = getEntryValues();
        int i;
        // Searches from the end, so with duplicate values the last match wins; a value not in the
        // list, null included, leaves i at -1. Example: values [a, b] and b give i = 1.
        for (i = values.length - 1; i >= 0; i--) {
            if (values[i].equals(persistedValue)) {
                break;
            }
        }
        if (i == -1) {
            // An unknown value clears the summary rather than leaving an old label.
            setSummary(null);
        }
        else
            setSummary(getEntries()[i].toString().replace('\n', ' '));

        return this;
    }

    @Override
    public Dialog getDialog() {
        return super.getDialog();
    }

    @Override
    protected void onClick() {
        if (clickable)
        super.onClick();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Each value change refreshes the summary; a value changed any other way leaves it stale.
        updateSummary(value);
    }
}
