/*
 * A progress bar that recolours itself by splitting its range into thirds and choosing a low,
 * middle or high drawable for the third the progress falls in. Each setProgress call updates the
 * value and then swaps the drawable, so the colour always follows the latest progress.
 */
package com.mitera.kassa.lite.app.view.progress.bar

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ProgressBar
import com.mitera.kassa.lite.R

class BalanceStateBar : ProgressBar{
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    private fun recalculateProgressDrawable(){
        // On API 26 and later min is part of the range; below that only max counts. Example: min 0
        // and max 100 give 33, so progress 66 or more is high, 33 to 65 is middle, and below 33 is
        // low.
        val progressOldDrawableRelativeIndex = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) (max - min) / 3 else max / 3

        this.progressDrawable = when{
            progress >= progressOldDrawableRelativeIndex * 2 -> ContextCompat.getDrawable(context, R.drawable.balance_bar_state_high)
            progress >= progressOldDrawableRelativeIndex -> ContextCompat.getDrawable(context, R.drawable.balance_bar_state_middle)
            else -> ContextCompat.getDrawable(context, R.drawable.balance_bar_state_low)
        }
    }

    private fun mSetProgress(progress: Int, animate: Boolean){
        // The lock keeps the value update and the drawable swap together, so another synchronized
        // caller cannot interleave between them.
        synchronized(this){
            // The animated overload exists only from API 24, so older versions fall back to the
            // plain setter.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                this.setProgress(progress, animate)
            }else{
                super.setProgress(progress)
            }

            this.recalculateProgressDrawable()
        }
    }

    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        mSetProgress(progress, true)
    }
}
