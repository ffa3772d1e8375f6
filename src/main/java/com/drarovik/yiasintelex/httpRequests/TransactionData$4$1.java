package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.Session;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<Session> as a runtime type for Gson parsing.
 */
class TransactionData$4$1 extends TypeToken<List<Session>> {
	 final TransactionData$4 parent;

	 TransactionData$4$1(TransactionData$4 parent) {
		 this.parent = parent;
	 }
}
