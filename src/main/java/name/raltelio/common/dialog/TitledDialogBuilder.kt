/*
 * Builds an alert dialog whose header is a custom title view holding a title, an optional subtitle
 * and up to three image buttons. The setters only store values in the builder's fields, and
 * create() reads them, so every setter call must come before create(). When the title is null or
 * empty, create() builds no custom view, and any added buttons are never shown.
 */
package name.raltelio.common.dialog

import android.content.Context
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import name.raltelio.common.R

/**
 * The theme is applied by wrapping the context, so inflation and resource lookups through context
 * use it.
 */
class TitledDialogBuilder(context: Context, @StyleRes themeResId:Int) : AlertDialog.Builder(ContextThemeWrapper(context, themeResId)) {

    private var title: CharSequence? = null
    private var subtitle: CharSequence? = null
    private val buttons: MutableList<ImageButton> = ArrayList()

    constructor(context: Context) : this(context, R.style.DialogWrapper) {

    }

    /**
     * The title view is inflated with no parent and then passed to setCustomTitle before
     * super.create() builds the dialog.
     */
    override fun create(): AlertDialog {
        if (!TextUtils.isEmpty(title)) {
            val view = LayoutInflater.from(context).inflate(R.layout.themed_material_dialog_title, null)
            val titleText = view.findViewById<TextView>(R.id.title)
            titleText.text = title
            val subtitleText = view.findViewById<TextView>(R.id.subtitle)
            if (TextUtils.isEmpty(subtitle)) {
                subtitleText.visibility = View.GONE
                // The safe cast skips centering when the title's layout params are not
                // RelativeLayout params.
                val params = titleText.layoutParams as? RelativeLayout.LayoutParams
                params?.addRule(RelativeLayout.CENTER_VERTICAL)
            } else {
                subtitleText.visibility = View.VISIBLE
                subtitleText.text = subtitle
            }

            buttons.forEach {
                val buttonsHost = view.findViewById<ViewGroup>(R.id.buttons)
                buttonsHost.addView(it)
            }

            setCustomTitle(view)
        }

        return super.create()
    }

    // the title is shown in the custom title view built by create()
    override fun setTitle(title: CharSequence?): AlertDialog.Builder {
        setTitleText(title)
        return this
    }

    fun setSubtitle(text: CharSequence?) = apply {
        subtitle = text
    }

    fun setTitleText(text: CharSequence?) = apply {
        title = text
    }

    fun setTitleAndSubtitle(title:CharSequence?, subTitle:CharSequence?) = apply {
        setTitleText(title)
        setSubtitle(subTitle)
    }

    /**
     * Once three buttons are held, further buttons are dropped without notice, and the builder is
     * still returned. Each accepted button gets a fixed size from dimension resources and a
     * background drawable.
     */
    fun addButton(button: ImageButton): TitledDialogBuilder {
        // limit to 3 buttons
        if (buttons.size < 3) {
            val width = context.resources.getDimensionPixelSize(R.dimen.action_button_min_width_material)
            val height = context.resources.getDimensionPixelSize(R.dimen.action_button_min_height_material)
            button.layoutParams = LinearLayout.LayoutParams(width, height)
            button.background = ResourcesCompat.getDrawable(context.resources, R.drawable.actionbar_item_background, context.theme)
            buttons.add(button)
        }
        return this
    }
}
