// Stand-in for Play services' GoogleSignInAccount. An account chooser gives only the account's name,
// so the names and photo are null; the id and ID token are made from the email, the same each time.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleSignInAccount {
	private final String email;
	private final String id;
	private final String idToken;
	private final String serverAuthCode;
	private final Set<Scope> grantedScopes = new LinkedHashSet<>();

	GoogleSignInAccount(String email, GoogleSignInOptions options) {
		this.email = email;
		// Play services take the id from the Google account; here it is derived from the email, so
		// one email always gives the same id.
		id = Long.toUnsignedString(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
		idToken = options.idTokenClientId == null ? null
				: Base64.getUrlEncoder().withoutPadding().encodeToString((id + " " + options.idTokenClientId).getBytes(StandardCharsets.UTF_8));
		serverAuthCode = options.serverClientId == null ? null : UUID.randomUUID().toString();
		for (String scope : options.scopes) {
			grantedScopes.add(new Scope(scope));
		}
	}

	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}

	public Set<Scope> getGrantedScopes() {
		return grantedScopes;
	}

	public String getDisplayName() {
		return null;
	}

	public String getGivenName() {
		return null;
	}

	public String getFamilyName() {
		return null;
	}

	public Uri getPhotoUrl() {
		return null;
	}
}
