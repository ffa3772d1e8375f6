package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.Question;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<Question> as a runtime type for Gson parsing.
 */
class TransactionData$6$1 extends TypeToken<List<Question>> {
	 final TransactionData$6 parent;

	 TransactionData$6$1(TransactionData$6 parent) {
		 this.parent = parent;
	 }
}
