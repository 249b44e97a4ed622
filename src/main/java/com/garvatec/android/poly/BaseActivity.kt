package com.garvatec.android.poly

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's small screens: shows the layout that a subclass names in layoutId, which it
 * sets before calling super.onCreate.
 */
open class BaseActivity : AppCompatActivity() {
    protected var layoutId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
    }
}
