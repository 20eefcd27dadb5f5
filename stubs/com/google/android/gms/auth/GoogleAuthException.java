// Stand-in for Play services' GoogleAuthException: a token request that Google refused.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
