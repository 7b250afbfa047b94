/*
 * Keeps one shared shop balance and notifies registered listeners whenever it may have changed.
 * The two local update methods change the main or bonus amount in place. updateBalanceState
 * fetches a fresh state through the request manager and swaps the whole object in. Listeners are
 * handed the current balance instance and are called in the order they were added.
 */
package com.mitera.kassa.lite.api

import android.content.Context
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.dara.balance.shop.ShopBalanceState
import com.mitera.kassa.lite.api.dara.balance.shop.ShopBalanceStateReqManager
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.network.request.ReqBadResponse
import com.mitera.kassa.lite.network.request.manager.RequestCallback

class Shop {

    var balance: ShopBalanceState =
        ShopBalanceState()
        private set

    /**
     * A LinkedHashSet keeps listeners in insertion order and ignores a duplicate add; the add and
     * remove wrappers return whether the set actually changed.
     */
    private var updateListeners : MutableSet<ShopUpdateListener> = LinkedHashSet()

    fun interface ShopUpdateListener{
        fun onShopBalanceStateUpdate(shopBalance: ShopBalanceState)
    }

    fun addShopUpdateListeners(listener: ShopUpdateListener) = updateListeners.add(listener)

    fun removeShopUpdateListeners(listener: ShopUpdateListener) = updateListeners.remove(listener)

    private fun callShopUpdateListeners(){
        updateListeners.forEach { it.onShopBalanceStateUpdate(balance) }
    }

    fun updateMainBalanceState(state : Double){
        balance.mainState.amount = state
        callShopUpdateListeners()
    }

    fun updateBonusBalanceState(state : Double){
        balance.bonusState.amount = state
        callShopUpdateListeners()
    }

    fun updateBalanceState(context : Context,
                           sellerKey : String,
                           force : Boolean = false,
                           notifUserCallback : ((Boolean, String)->Unit)? = null){

        ShopBalanceStateReqManager.getInstance().newRequest(context, ShopBalanceStateReqManager.ReqData(sellerKey),
            object : RequestCallback<ShopBalanceState> {

                // A fetched state replaces the current one only while the main amount is still
                // unset or when force is true; otherwise the response is dropped, and neither the
                // user callback nor the listeners run.
                override fun onSuccess(responce: ShopBalanceState) {

                    if (balance.mainState.isNull() || force){
                        notifUserCallback?.invoke(true, App.getRes().getString(R.string.shop_msg_balance_updated))

                        balance =  responce
                        callShopUpdateListeners()

                        return
                    }

                }

                // On failure the caller gets false with the response message, and listeners are
                // re-notified with the unchanged balance; on error only the listeners run.
                override fun onFailed(failedRes: ReqBadResponse) {
                    notifUserCallback?.invoke(false, failedRes.message)
                    callShopUpdateListeners()
                }

                override fun onError(errorRes: ReqBadResponse) {
                    callShopUpdateListeners()
                }

            })
    }

    /**
     * The holder object creates the instance on first access through getInstance, and JVM class
     * initialisation runs that creation once.
     */
    private object Holder{
        val INSTANCE = Shop()
    }

    companion object{

        @JvmStatic
        fun getInstance(): Shop = Holder.INSTANCE

    }

}
