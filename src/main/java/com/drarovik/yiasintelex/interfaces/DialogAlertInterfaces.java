/*
 * Declares one callback, onComplete, that hands a finished result back inside a Bundle.
 */
package com.drarovik.yiasintelex.interfaces;

import android.os.Bundle;

public abstract interface DialogAlertInterfaces
{
	 public static abstract interface onDataStringListener
	 {
		 public abstract void onComplete(Bundle bundle);
	}
}
