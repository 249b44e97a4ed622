/*
 * A list-preference dialog whose builder drops the positive button except on ARC devices.
 * newInstance packs the preference key into the "key" argument, which the base class uses to find
 * its preference.
 */
package name.raltelio.common.preference

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreferenceDialogFragmentCompat
import name.raltelio.common.BaseApp

open class PreferenceDialogBase : ListPreferenceDialogFragmentCompat() {

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        // This runs after the superclass setup, so on non-ARC devices it overrides that positive
        // button; on ARC devices the button is left as the superclass set it.
        if (!BaseApp.isArcDevice) builder?.setPositiveButton(null, null)
    }

    companion object {
        fun newInstance(key: String?): PreferenceDialogBase {
            val fragment = PreferenceDialogBase()
            val b = Bundle(1)
            b.putString("key", key)
            fragment.arguments = b
            return fragment
        }
    }
}
