// Stand-in for Play services' PendingResult: here the result is ready when it is returned.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	/**
	 * Calls back before returning; Play services deliver on the main thread.
	 */
	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
