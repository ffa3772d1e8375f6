package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.ExerciseQuestion;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<ExerciseQuestion> as a runtime type for Gson parsing.
 */
class TransactionData$7$1 extends TypeToken<List<ExerciseQuestion>> {
	 final TransactionData$7 parent;

	 TransactionData$7$1(TransactionData$7 parent) {
		 this.parent = parent;
	 }
}
