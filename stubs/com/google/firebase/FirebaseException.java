// Stand-in for FirebaseException: a failed Firebase call, its message saying what was wrong.
package com.google.firebase;

public class FirebaseException extends Exception {
	public FirebaseException(String message) {
		super(message);
	}
}
