// Stand-in for Firebase Auth's PhoneAuthProvider. The "SMS" code of a number is the one that the
// setting firebase.testPhoneNumbers gives it (entries like +16505550101=123456, split by commas),
// else 6 random digits written to the Android log.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
	private static final PhoneAuthProvider instance = new PhoneAuthProvider();
	/** The phone number and the code of each verification id handed out. */
	static final Map<String, String[]> sent = new HashMap<>();

	public abstract static class OnVerificationStateChangedCallbacks {
		public abstract void onVerificationCompleted(PhoneAuthCredential credential);

		public abstract void onVerificationFailed(FirebaseException e);

		public void onCodeSent(String verificationId, ForceResendingToken token) {
		}
	}

	public static class ForceResendingToken {
	}

	public static PhoneAuthProvider getInstance() {
		return instance;
	}

	public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
		return new PhoneAuthCredential(verificationId, smsCode);
	}

	/** A number that has signed in here before is verified at once; any other is sent a code. */
	public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
			OnVerificationStateChangedCallbacks callbacks) {
		// timeout, unit and activity are never read here, unlike Firebase's verifyPhoneNumber.
		if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{8,15}")) {
			callbacks.onVerificationFailed(new FirebaseException("the phone number is not + and 8 to 15 digits"));
			return;
		}
		String verificationId = UUID.randomUUID().toString();
		String code = String.format("%06d", new SecureRandom().nextInt(1000000));
		for (String entry : System.getProperty("firebase.testPhoneNumbers", "").split(",")) {
			if (entry.trim().startsWith(phoneNumber + "=")) {
				code = entry.trim().substring(phoneNumber.length() + 1);
			}
		}
		sent.put(verificationId, new String[] {phoneNumber, code});
		if (FirebaseAuth.getInstance().find("phone", phoneNumber) != null) {
			callbacks.onVerificationCompleted(getCredential(verificationId, code));
		} else {
			Log.i("FirebaseAuth", "SMS to " + phoneNumber + ": your code is " + code);
			callbacks.onCodeSent(verificationId, new ForceResendingToken());
		}
	}
}
