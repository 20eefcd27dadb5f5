// Stand-in for Firebase Auth's UserProfileChangeRequest: the profile fields to change, and only those.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
	String displayName;
	Uri photoUri;
	boolean setsDisplayName;
	boolean setsPhotoUri;

	public static class Builder {
		private final UserProfileChangeRequest request = new UserProfileChangeRequest();

		public Builder setDisplayName(String displayName) {
			request.displayName = displayName;
			request.setsDisplayName = true;
			return this;
		}

		public Builder setPhotoUri(Uri photoUri) {
			request.photoUri = photoUri;
			request.setsPhotoUri = true;
			return this;
		}

		/**
		 * Each call returns the same request, so later setter calls change requests already built;
		 * Firebase's builder returns a new one.
		 */
		public UserProfileChangeRequest build() {
			return request;
		}
	}
}
