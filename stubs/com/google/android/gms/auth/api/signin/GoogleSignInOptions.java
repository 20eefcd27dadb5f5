// Stand-in for Play services' GoogleSignInOptions: what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
	/** The user's id and basic profile. */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Arrays.asList("profile", "openid"));

	final Set<String> scopes;
	String idTokenClientId;
	String serverClientId;
	String hostedDomain;

	private GoogleSignInOptions(Collection<String> scopes) {
		this.scopes = new LinkedHashSet<>(scopes);
	}

	public static final class Builder {
		private final GoogleSignInOptions options;

		public Builder(GoogleSignInOptions base) {
			options = new GoogleSignInOptions(base.scopes);
		}

		public Builder requestEmail() {
			options.scopes.add("email");
			return this;
		}

		public Builder requestId() {
			options.scopes.add("openid");
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			options.idTokenClientId = serverClientId;
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			options.serverClientId = serverClientId;
			return this;
		}

		/**
		 * Takes one scope, where Play services' builder also accepts more as varargs.
		 */
		public Builder requestScopes(Scope scope) {
			options.scopes.add(scope.toString());
			return this;
		}

		public Builder setHostedDomain(String hostedDomain) {
			options.hostedDomain = hostedDomain;
			return this;
		}

		/**
		 * Hands out the builder's own object; Play services build a new one.
		 */
		public GoogleSignInOptions build() {
			return options;
		}
	}
}
