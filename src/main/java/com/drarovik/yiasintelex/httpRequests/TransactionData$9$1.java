package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.QuestionType;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<QuestionType> as a runtime type for Gson parsing.
 */
class TransactionData$9$1 extends TypeToken<List<QuestionType>> {
	 final TransactionData$9 parent;

	 TransactionData$9$1(TransactionData$9 parent) {
		 this.parent = parent;
	 }
}
