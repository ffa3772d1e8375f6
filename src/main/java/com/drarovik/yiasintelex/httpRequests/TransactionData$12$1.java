package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.SessionVideo;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<SessionVideo> as a runtime type for Gson parsing.
 */
class TransactionData$12$1 extends TypeToken<List<SessionVideo>> {
	 final TransactionData$12 parent;

	 TransactionData$12$1(TransactionData$12 parent) {
		 this.parent = parent;
	 }
}
