/*
 * Makes a checkbox preference act as a radio button among its peers. Instances found in a
 * PreferenceGroup passed to onParentChanged are linked in both directions, and checking any one of
 * them unchecks each linked sibling through setChecked. A click first lets the superclass toggle,
 * then forces the state back to checked, so a checked button cannot be cleared by clicking it.
 * Binding swaps the checkbox drawable for a radio drawable chosen by SDK level.
 */
package name.raltelio.common.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import java.util.HashSet;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.ui.R;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RadioPreferenceX extends CheckBoxPreference {

    /**
     * A set, so linking the same sibling again on a later onParentChanged adds no duplicate.
     */
    private Set<RadioPreferenceX> siblings = new HashSet<>();

    public RadioPreferenceX(Context context) {
        super(context);
    }

    public RadioPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioPreferenceX(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // a radio button stays checked when clicked again
    @Override
    protected void onClick() {
        super.onClick();
        setChecked(true);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View button = holder.findViewById(android.R.id.checkbox);
        if (button instanceof CompoundButton) {
            // Animated material drawable from Lollipop on, holo from Honeycomb on, otherwise the
            // platform radio drawable.
            if (BaseApp.sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
                ((CompoundButton) button).setButtonDrawable(R.drawable.btn_radio_material_anim);
            else if (BaseApp.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
                ((CompoundButton) button).setButtonDrawable(R.drawable.btn_radio_holo_dark);
            else ((CompoundButton) button).setButtonDrawable(android.R.drawable.btn_radio);
        }

        super.onBindViewHolder(holder);
    }

    @Override
    public void onParentChanged(Preference preference, boolean disable) {
        super.onParentChanged(preference, disable);

        // bind with sibling RadioPreferenceXs in same group.
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;

            for (int idx = group.getPreferenceCount() - 1; idx >= 0; idx--) {
                Preference candidate = group.getPreference(idx);

                if (candidate instanceof RadioPreferenceX &&
                        candidate != this) {
                    // Both sides are linked, so a sibling that joined the group earlier also
                    // learns of this one.
                    siblings.add((RadioPreferenceX) candidate);
                    ((RadioPreferenceX) candidate).siblings.add(this);
                }
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Siblings are set to false, which skips this loop, so unchecking never cascades back.
        if (checked) {
            // unCheck all siblings
            for (RadioPreferenceX sibling : siblings)
                sibling.setChecked(false);
        }
    }
}
