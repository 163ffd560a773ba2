/*
 * A checked exception whose message carries the collected integrity errors.
 */
package com.cyvivio.util;

class IntegrityCheckFailedExeption extends Exception {
	public IntegrityCheckFailedExeption(String toString) {
		super(toString);
	}

}
