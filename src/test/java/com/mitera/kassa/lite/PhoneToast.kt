package com.mitera.kassa.lite

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * The app targets SDK 28, where a phone gives Toast.makeText its standard view (a layout whose
 * first child is the message TextView, which BigToast enlarges). Robolectric's toast has no view
 * at all, so this gives it one of that shape; the text is still recorded by ShadowToast.
 *
 * Registered for every test in src/test/resources/robolectric.properties (`shadows=`).
 */
@Implements(Toast::class)
class PhoneToast : ShadowToast() {
    @Implementation
    override fun getView(): View = super.getView() ?: RuntimeEnvironment.getApplication().let { context ->
        LinearLayout(context).apply { addView(TextView(context)) }.also { setView(it) }
    }
}
