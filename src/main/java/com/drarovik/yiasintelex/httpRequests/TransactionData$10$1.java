package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.AnswerHeader;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<AnswerHeader> as a runtime type for Gson parsing.
 */
class TransactionData$10$1 extends TypeToken<List<AnswerHeader>> {
	 final TransactionData$10 parent;

	 TransactionData$10$1(TransactionData$10 parent) {
		 this.parent = parent;
	 }
}
