/*
 * Logs Firebase Analytics events for product actions, using the analytics instance held by the
 * application class.
 */
package ag.a24h.common;

import ag.a24h.a24hApplication;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FireBaseWrapper {

	// запихивает собыитя в базу FiretBase Analytic
	public static FirebaseAnalytics getFireBaseAnalytics() {
		return a24hApplication.getFireBaseAnalytics();
	}

	/**
	 * Добавление в корзину
	 */
	public static void AddToCart(long id, String name, float price, String cat) {
		// Logs a single unit at the given price in rubles, with the price also sent as the total
		// value; the id is sent as text.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
		bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
		bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, cat);
		bundle.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");
		bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);

		getFireBaseAnalytics().logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
	}

	/**
	 * Покупка
	 */
	public static void Purchase(long id, String name, float price, String cat) {
		Bundle bundle = new Bundle();
		// Logs a purchase event with an empty parameter bundle.
		getFireBaseAnalytics().logEvent("purchase", bundle);
	}

	public static void StartCheckout(long id, String name, float price, String cat) {
		Bundle bundle = new Bundle();
	}




}
