package com.drarovik.yiasintelex.httpRequests;

import com.google.gson.reflect.TypeToken;
import com.drarovik.yiasintelex.models.Program;

import java.util.List;

/**
 * Subclassing TypeToken keeps List<Program> as a runtime type for Gson parsing.
 */
class TransactionData$3$1 extends TypeToken<List<Program>> {
	 final TransactionData$3 parent;

	 TransactionData$3$1(TransactionData$3 parent) {
		 this.parent = parent;
	 }
}
