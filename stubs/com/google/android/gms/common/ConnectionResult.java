// Stand-in for Play services' ConnectionResult. Play services are present on this device, so every
// connection succeeds.
package com.google.android.gms.common;

public class ConnectionResult {
	public boolean isSuccess() {
		return true;
	}

	public String getErrorMessage() {
		return null;
	}
}
