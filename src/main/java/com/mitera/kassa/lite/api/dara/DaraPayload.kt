/*
 * Holds the base data for a discount request: transaction id, seller, buyer, price, discount and
 * an optional item id. Subclasses inherit verification, description, equality and Parcel support.
 * Verification goes field by field through checkField, passes buyer and seller checks to
 * DataVerifier, and records problems in the caller's SubjectVerifyResult. Subclasses restore state
 * with readFromParcel, which reads fields in the same order writeToParcel writes them.
 */
package com.mitera.kassa.lite.api.dara

import android.os.Parcel
import android.os.Parcelable
import com.mitera.kassa.lite.R
import com.mitera.kassa.lite.api.Buyer
import com.mitera.kassa.lite.api.Seller
import com.mitera.kassa.lite.api.finance.Coin
import com.mitera.kassa.lite.app.App
import com.mitera.kassa.lite.network.request.queue.HttpRequestConfig
import com.mitera.kassa.lite.verifier.DataVerifier
import com.mitera.kassa.lite.verifier.SubjectVerifyResult
import com.mitera.kassa.lite.verifier.VerifypableSubject

abstract class DaraPayload() : Parcelable, VerifypableSubject {

    //========[ VALUES ]===========================================================

    // Also the discount request's id, so it comes from the same source as the other requests' ids.
    var transactionId = HttpRequestConfig.newId()

    var seller = Seller()

    var buyer = Buyer()

    var price = Coin.NULL

    /**
     * -1 marks an unset discount; checkField rejects any negative value, so 0 is the lowest
     * discount that passes.
     */
    var discount = -1

    private var storedItemId = -1L
    /**
     * While itemIdEnabled is false the getter reports 1 whatever was stored; once enabled it
     * returns the stored value, which stays -1 until set. Example: after itemId = 7 with the flag
     * off, reads give 1, and turning the flag on makes them give 7.
     */
    var itemId : Long
        set(value) {
            storedItemId = value
        }
        get() = if (itemIdEnabled) storedItemId else 1L

    var itemIdEnabled = false

    //========[ GET USER DESCRIPTION ]===========================================================

    fun buildUserDescription() : String{
        // Phone logins contribute their display login and a comma. Otherwise the last four
        // characters of the card id are shown after a mask, and a card id of four characters or
        // fewer adds nothing. The displayed amount and currency tag always follow. Example: card
        // id 1234567890 yields "****-7890, " before the price.
        var nameString = ""

        val loginType = buyer.getLoginType()

        if (loginType == Buyer.LoginType.PHONE){
            nameString+=buyer.getDisplayLogin(loginType)+ ", "
        } else {
            val cardLength = buyer.daraCard.id.length
            if (cardLength > 4) nameString+="****-"+buyer.daraCard.id.subSequence(cardLength-4, cardLength)+", "
        }

        nameString+=price.displayAmount()+" "+price.currency.tag

        return nameString
    }

    //========[ VERIFY ]===========================================================

    override fun getFieldsIds(): IntArray = intArrayOf(
        VERIFY_FIELD_BUYER,
        VERIFY_FIELD_SELLER,
        VERIFY_FIELD_PRICE,
        VERIFY_FIELD_DISCOUNT,
        VERIFY_FIELD_ITEM_ID,
    )

    /**
     * Each branch only registers an error and never stops later checks, and a field id outside the
     * five constants matches no branch and has no effect.
     */
    override fun checkField(fieldId: Int, subjectVerifyResult: SubjectVerifyResult) {
         when(fieldId){

             VERIFY_FIELD_ITEM_ID ->{
                 // Only an enabled item id is checked; the getter then returns the stored value,
                 // so an id never set, still -1, fails here.
                 if (itemIdEnabled && itemId < 0){
                     subjectVerifyResult.regError(fieldId,
                         App.getRes().getString(R.string.dara_payload_check_field_msg_empty_item_id),
                         VERIFY_FAILED_EMPTY_ITEM_ID)
                 }
             }

             VERIFY_FIELD_DISCOUNT ->{
                 if(discount < 0) subjectVerifyResult.regError(fieldId,
                     App.getRes().getString(R.string.dara_payload_check_field_msg_empty_discount),
                     VERIFY_FAILED_EMPTY_DISCOUNT)
             }

             VERIFY_FIELD_PRICE -> {
                 // A price fails when it is the null coin or when its amount is zero or negative.
                 if (price.isNull() || price.amount <= 0)
                     subjectVerifyResult.regError(fieldId,
                         App.getRes().getString(R.string.dara_payload_check_field_msg_empty_price),
                         VERIFY_FAILED_EMPTY_PRICE)
             }

             VERIFY_FIELD_BUYER -> {
                 // The nested verifier gets the same result object and checks only the login
                 // field; the returned failure list is not used here.
                 DataVerifier(buyer, subjectVerifyResult).verify(Buyer.VERIFY_FIELD_ID_USER_LOGIN).failedResultList
             }

             VERIFY_FIELD_SELLER -> {
                 DataVerifier(seller, subjectVerifyResult).verify(Seller.VERIFY_FIELD_ID, Seller.VERIFY_FIELD_KEY, Seller.VERIFY_FIELD_CURRENCY).failedResultList
             }

         }
    }

    //========[ UTILS ]===========================================================

    override fun toString(): String {
        return "DaraPayload(" +
                "desc=${buildUserDescription()}, " +
                "transactionId=$transactionId, " +
                "price=$price, " +
                "discount=$discount, " +
                "itemIdEnabled=$itemIdEnabled" +
                ")"
    }

    /**
     * Equality and hashCode both use seller, buyer, transaction id, price, discount and the flag,
     * but not the item id, so payloads that differ only in item id compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DaraPayload) return false

        if (seller != other.seller) return false
        if (buyer != other.buyer) return false
        if (transactionId != other.transactionId) return false
        if (price != other.price) return false
        if (discount != other.discount) return false
        if (itemIdEnabled != other.itemIdEnabled) return false

        return true
    }

    override fun hashCode(): Int {
        var result = seller.hashCode()
        result = 31 * result + buyer.hashCode()
        result = 31 * result + transactionId.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + discount
        result = 31 * result + itemIdEnabled.hashCode()
        return result
    }

    //========[ PARCELABLE ]===========================================================

    protected fun readFromParcel(parcel: Parcel){
        // The reads must follow writeToParcel's order exactly; a null seller, buyer or price
        // throws at the non-null assertion.
        seller = parcel.readParcelable(Seller::class.java.classLoader)!!
        buyer = parcel.readParcelable(Buyer::class.java.classLoader)!!
        transactionId = parcel.readLong()
        price = parcel.readParcelable(Coin::class.java.classLoader)!!
        discount = parcel.readInt()
        itemIdEnabled = parcel.readByte() != 0.toByte()
        storedItemId = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.let {
            it.writeParcelable(seller, flags)
            it.writeParcelable(buyer, flags)
            it.writeLong(transactionId)
            it.writeParcelable(price, flags)
            it.writeInt(discount)
            it.writeByte(if (itemIdEnabled) 1 else 0)
            // The stored id is written, not the getter's 1 for a disabled id, so an unset id stays
            // -1 when it is enabled after unparcelling.
            it.writeLong(storedItemId)
        }
    }

    override fun describeContents(): Int = 0

    //========[ COMPANION ]===========================================================

    companion object{

        /**
         * These field ids are the plain values 1 to 5, not bit flags: for example 0b0011 equals
         * BUYER or SELLER, so they cannot be combined bitwise.
         */
        const val VERIFY_FIELD_BUYER = 0b0001
        const val VERIFY_FIELD_SELLER = 0b0010
        const val VERIFY_FIELD_PRICE = 0b0011
        const val VERIFY_FIELD_DISCOUNT = 0b01_00
        const val VERIFY_FIELD_ITEM_ID = 0b01_01

        /**
         * The failure codes 1 to 3 are registered together with the field id they belong to, so
         * their values may coincide with field ids.
         */
        const val VERIFY_FAILED_EMPTY_ITEM_ID = 0b0001
        const val VERIFY_FAILED_EMPTY_PRICE = 0b0010
        const val VERIFY_FAILED_EMPTY_DISCOUNT = 0b0011

    }
}
