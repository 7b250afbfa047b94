/*
 * Keeps the app's settings in one private Android SharedPreferences file behind a lazily created
 * shared instance with typed read and write methods. Callers get the instance through getInstance
 * and pass the key constants below, or any other string, to the accessors. Reads return the
 * caller's default when a key is absent, and writes go through apply, so new values are visible at
 * once and saved to disk in the background.
 */
package com.mitera.kassa.lite.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStorageExplorer {

	/**
	 * Changing this name would leave values saved under the old file unreachable.
	 */
	private static final String PREF_NAME = "MiteRaSettings";
	private SharedPreferences sPref;
	private static PreferencesStorageExplorer mThis;

    public static final String      S_PREF_KEY_SELLER_KEY               = "seller_key";
    public static final String      S_PREF_KEY_SELLER_ID                = "seller_id";
    public static final String      S_PREF_KEY_ITEM_ID                  = "item_id";
    public static final String 		S_PREF_KEY_SPONSOR_LOGIN            = "sponsor_login";
    public static final String 		S_PREF_KEY_AUTO_REPEAT_FAILED_SALE_REQUESTS = "auto_repeat_sale_requests";
    public static final String		S_PREF_KEY_LAST_DISCOUNT            = "saved_discount";
    public static final String      S_PREF_KEY_MAX_ONLINE_PAY_PERCENT   = "max_online_pay_percent";
    public static final String      S_PREF_KEY_IS_ITEM_ID_ENABLE        = "ask_item_id";
    public static final String      S_PREF_KEY_IS_UNREG_TRANSACTIONS_ENABLE = "unreg_transactions";
    public static final String      S_PREF_KEY_CARD_PAYMENT_ENABLE      = "card_payments_enabled";
    public static final String      S_PREF_KEY_CASH_WITHDRAWAL_ENABLE   = "cash_withdrawal_enabled";

	private PreferencesStorageExplorer(Context context) {

		sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
	}
	/**
	 * Only the context from the first call, or from a call made while the instance or its
	 * preferences are null, is used to open the file; later contexts are ignored.
	 */
	public static PreferencesStorageExplorer getInstance(Context context) {
		
		if (mThis == null || mThis.sPref == null) {
			mThis = new PreferencesStorageExplorer(context);
		}
		return mThis;
	}
	
	public boolean getBoolean(String key, boolean defaultReturn) {
		// If the key holds another type, SharedPreferences throws ClassCastException rather than
		// returning the default.
		return sPref.getBoolean(key, defaultReturn);
	}
	
	public void saveBoolean(String key, boolean value) {
		sPref.edit().putBoolean(key, value).apply();
	}
	
	public String getString(String key, String defaultReturn) {
		return sPref.getString(key, defaultReturn);
	}
	
	public void saveString(String key, String value) {
		sPref.edit().putString(key, value).apply();
	}
	
	public int getInt(String key, int defaultReturn) {
		return sPref.getInt(key, defaultReturn);
	}
	
	public void saveInt(String key, int value) {
		sPref.edit().putInt(key, value).apply();
	}

	public float getFloat(String key, float defaultReturn) {
		return sPref.getFloat(key, defaultReturn);
	}
	
	public void saveFloat(String key, float value) {
		sPref.edit().putFloat(key, value).apply();
	}
	
	public long getLong(String key, long defaultReturn) {
		return sPref.getLong(key, defaultReturn);
	}
	
	public void saveLong(String key, long value) {
		sPref.edit().putLong(key, value).apply();
	}
	
	/**
	 * Removes every key in the file, so later reads return their defaults.
	 */
	public void reset() {
		sPref.edit().clear().apply();
	}
}
