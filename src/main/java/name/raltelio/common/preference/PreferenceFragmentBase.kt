/*
 * A preference screen base that opens every ListPreference in a PreferenceDialogBase and passes
 * all other preference types to the default dialog handling.
 */
package name.raltelio.common.preference

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

abstract class PreferenceFragmentBase : PreferenceFragmentCompat() {

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is ListPreference) {
            val f: PreferenceDialogBase = PreferenceDialogBase.newInstance(preference.key)
            // The dialog looks up its preference through this target fragment, so the target must
            // be set before the dialog is shown.
            f.setTargetFragment(this, 0 /* request code */)

            // Launch a new dialog
            val fragmentManager = getFragmentManager()
            // With no fragment manager, nothing is shown and the call returns quietly.
            if (fragmentManager != null) {
                f.show(fragmentManager, tag)
            }
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
