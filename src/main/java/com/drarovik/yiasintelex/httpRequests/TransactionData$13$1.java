package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.School;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<School> as a runtime type for Gson parsing.
 */
class TransactionData$13$1 extends TypeToken<List<School>> {
	 final TransactionData$13 parent;

	 TransactionData$13$1(TransactionData$13 parent) {
		 this.parent = parent;
	 }
}
