/*
 * Base activity whose onPause starts a background thread that asks the shared
 * OnlineDiscountReqOfflineStorage instance to save its queue.
 */
package com.mitera.kassa.lite.app

import android.support.v7.app.AppCompatActivity
import com.mitera.kassa.lite.api.dara.discount.online.OnlineDiscountReqOfflineStorage

abstract class BaseAppActivity : AppCompatActivity() {

    override fun onPause() {
        super.onPause()
        Thread {
            OnlineDiscountReqOfflineStorage.getInstance(this).saveQueue(this)
        }.start()
    }
}
