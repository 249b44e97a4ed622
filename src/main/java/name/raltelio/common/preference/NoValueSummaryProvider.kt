/*
 * Gives a fixed fallback summary when a preference holds no value. Text preferences show their
 * text, list preferences show the chosen entry's label rather than its stored value, and any other
 * preference type always gets the fallback.
 */
package name.raltelio.common.preference

import android.text.TextUtils
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference

class NoValueSummaryProvider(private val noValueText: CharSequence) : Preference.SummaryProvider<Preference> {
    override fun provideSummary(preference: Preference): CharSequence? {
        if (preference is EditTextPreference) {
            return if (TextUtils.isEmpty(preference.text)) noValueText else preference.text
        }
        if (preference is ListPreference) {
            return if (TextUtils.isEmpty(preference.value)) noValueText else preference.entry
        }
        return noValueText
    }
}
