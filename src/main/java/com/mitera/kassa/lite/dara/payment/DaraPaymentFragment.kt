/*
 * Base for payment steps; the host calls onBackPressed before closing, and by default it does
 * nothing.
 */
package com.mitera.kassa.lite.dara.payment

import android.support.v4.app.Fragment

abstract class DaraPaymentFragment: Fragment() {
    open fun onBackPressed() {}
}
