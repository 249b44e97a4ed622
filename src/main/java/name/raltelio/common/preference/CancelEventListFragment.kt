/*
 * A list-preference dialog that treats a cancel (back press or outside tap) as a change to null
 * and reports it to the preference's change listener before the base class finishes cancelling.
 * newInstance stores the preference key as the fragment's argument.
 */
package name.raltelio.common.preference

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import name.raltelio.common.BaseApp

open class CancelEventListFragment : PreferenceDialogBase() {

    override fun onCancel(dialog: DialogInterface) {
        if (DEBUG_FLAGS.enabled) Log.d("CancelEventListFragment", "Cancelled")
        // Report the cancellation to the listener as a change to null.
        preference.onPreferenceChangeListener!!.onPreferenceChange(preference, null)
        super.onCancel(dialog)
    }

    companion object {
        private val DEBUG_FLAGS = BaseApp.logState

        fun newInstance(key: String?): CancelEventListFragment {
            val fragment = CancelEventListFragment()
            val b = Bundle(1)
            b.putString("key", key)
            fragment.arguments = b
            return fragment
        }
    }
}
