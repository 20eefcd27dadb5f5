// Stand-in for Firebase's FirebaseApp: the stand-in needs no set-up, so this only hands out the app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static final FirebaseApp app = new FirebaseApp();

	public static FirebaseApp initializeApp(Context context) {
		// Context is unread, unlike Firebase.
		return app;
	}
}
