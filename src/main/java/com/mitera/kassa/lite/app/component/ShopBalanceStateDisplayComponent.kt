/*
 * Mirrors the shop's balance state in a progress bar and an optional SwipeRefreshLayout. It
 * registers itself as a listener on the shared Shop, and each onShopBalanceStateUpdate either
 * hides the bar or shows the bonus percentage. A swipe, a click on the bar or assigning sellerKey
 * starts a refresh through initUpdate, which shows the indeterminate state until the next update
 * arrives.
 */
package com.mitera.kassa.lite.app.component

import android.content.Context
import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.mitera.kassa.lite.api.Shop
import com.mitera.kassa.lite.api.dara.balance.shop.ShopBalanceState
import com.mitera.kassa.lite.app.BigToast

class ShopBalanceStateDisplayComponent(private val context: Context, private val progressBar: ProgressBar, sellerKey: String) : Shop.ShopUpdateListener {

    /**
     * This is still null while init runs, so the refresh spinner is only driven once a layout is
     * assigned.
     */
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        set(value) {
            field = value
            field?.apply {
                setColorSchemeColors(Color.GRAY, Color.BLUE, Color.YELLOW, Color.GREEN)
                setOnRefreshListener {
                    initUpdate()
                }
            }
        }
    /**
     * This is declared before the init block so that it is ready when the sellerKey setter runs
     * from init.
     */
    private val shop = Shop.getInstance()
    var sellerKey = ""
        set(value) {
            field = value
            initUpdate()
        }

    /**
     * Assigning sellerKey already calls initUpdate. The Updating state set next is replaced at
     * once by applying the current balance, and a further request is then made with the flag set
     * to false.
     */
    init {
        this.sellerKey = sellerKey
        changeDisplayState(DisplayState.Updating)
        shop.addShopUpdateListeners(this)
        onShopBalanceStateUpdate(shop.balance)
        shop.updateBalanceState(this.context, sellerKey, false)
        setupOnClick()
    }

    override fun onShopBalanceStateUpdate(shopBalance: ShopBalanceState) {
        if (shopBalance.bonusState.isNull()) {
            changeDisplayState(DisplayState.None)
        } else {
            changeDisplayState(DisplayState.Static)
            updateState(shopBalance.getBonusStatePercent())
        }
    }

    private fun updateState(statePercent: Int) {
        progressBar.progress = statePercent
    }

    private fun changeDisplayState(displayState: DisplayState) {
        when (displayState) {
            DisplayState.Static -> {
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = false
                swipeRefreshLayout?.isRefreshing = false
            }
            DisplayState.Updating -> {
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = true
                swipeRefreshLayout?.isRefreshing = true
            }
            DisplayState.None -> {
                progressBar.visibility = View.INVISIBLE
                progressBar.isIndeterminate = false
                swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    private fun setupOnClick() {
        progressBar.setOnClickListener {
            initUpdate()
        }
    }

    /**
     * A blank key cannot be updated, so the bar is hidden instead, and any message the request
     * passes back is shown as a big toast.
     */
    private fun initUpdate() {
        if (!sellerKey.isBlank()) {
            changeDisplayState(DisplayState.Updating)
            shop.updateBalanceState(context, sellerKey, true) { _, msg ->
                BigToast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } else changeDisplayState(DisplayState.None)
    }

    private enum class DisplayState {
        Static,
        Updating,
        None
    }

}
