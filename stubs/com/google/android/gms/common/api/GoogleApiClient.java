// Stand-in for Play services' GoogleApiClient: connects at once, and keeps its API's options.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Object options;

	private GoogleApiClient(Object options) {
		this.options = options;
	}

	/** The options that the client's API was added with. */
	public Object getOptions() {
		return options;
	}

	public void connect() {
	}

	public void disconnect() {
	}

	public ConnectionResult blockingConnect() {
		return new ConnectionResult();
	}

	public static class Builder {
		private Object options;

		public Builder(Context context) {
		}

		/**
		 * The listener is dropped and never called; Play services call it when connecting fails.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			this.options = options;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(options);
		}
	}
}
