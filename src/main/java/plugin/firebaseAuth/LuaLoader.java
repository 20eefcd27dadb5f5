/*
 * Exposes Firebase Authentication to Lua as a library of named functions, registered by invoke
 * under the module name the Lua loader passes in. Most asynchronous functions share one shape:
 * take an optional listener from a fixed argument slot, start a Firebase Task, and when it
 * completes build a "firebaseAuth" event table. That table carries isError and, on failure, the
 * exception message in error, and is then dispatched to the listener. The getters read the current
 * user synchronously and return one value, nil when there is no user; isSignedIn returns false
 * instead. init must run first, since it initializes the Firebase app and sets the auth field that
 * createAccount, signIn and resetPassword call through. Phone sign-in is split across
 * sendVerificationCode and signInWithPhoneNumber, which share the verification id through a static
 * field, and MyHandler reads the Lua state and listener that signInWithGoogle stores statically.
 */
package plugin.firebaseAuth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.ProviderQueryResult;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.concurrent.TimeUnit;

/**
 * Acts both as the module loader that Lua calls once through invoke and as a runtime listener. Its
 * inner classes are the functions Lua sees, and the non-static ones reach the auth field of the
 * loader instance that created them.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * Assigned only in init. createAccount, signIn and resetPassword call through it, while the
	 * other functions call FirebaseAuth.getInstance() directly.
	 */
	private FirebaseAuth auth;

	/**
	 * Set by init only when its first argument is a Lua string; otherwise it keeps its previous
	 * value.
	 */
	private static String myWebId;

	/**
	 * Written by the onCodeSent callback of sendVerificationCode and read by signInWithPhoneNumber
	 * to pair the typed code with that request. It is static and holds one value, so a later
	 * request whose code is sent replaces the id of an earlier one.
	 */
	static String mVerificationId;

	// the listener we'd like to reply to
	static int googleListener,googleRequestCode;
	/**
	 * Captured by signInWithGoogle so that its completion callback and MyHandler, which receives
	 * no Lua state of its own, can build and dispatch events. Each signInWithGoogle call
	 * overwrites it, together with googleListener.
	 */
	static LuaState googleLua;

	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Registering here makes the runtime deliver the lifecycle callbacks below to this
		// instance.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@SuppressWarnings("unused")
	public int invoke(LuaState L)
	{

		// Every function the Lua library exposes must be listed here. A NamedJavaFunction class
		// left out of this array still compiles but cannot be reached from Lua, because getName
		// only takes effect through register.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new init(),
			new createAccount(),
			new signIn(),
			new sendVerification(),
			new isSignedIn(),
			new getUID(),
			new getEmail(),
			new isEmailVerified(),
			new getDisplayName(),
			new getPhoneNumber(),
			new getPhotoUrl(),
			new setPhotoUrl(),
			new setEmail(),
			new updatePassword(),
			new deleteAccount(),
			new signOut(),
			new setDisplayName(),
			new getRefreshToken(),
			new sendVerificationCode(),
			new signInWithPhoneNumber(),
			new signInWithGoogle(),
			new signInWithFacebook(),
			new signInWithTwitter(),
			new signInWithGithub(),
			new signInWithCustomToken(),
			new signInAnonymously(),
			new isAnonymous(),
			new isNetworkAvailable(),
			new doesEmailExist(),
			new resetPassword(),
			new setAPNSToken(),
		};

		// Index 1 holds the module name passed to the loader. The functions become fields of a
		// module table registered under that name.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		// Returns one value to Lua, the module table that register pushes onto the stack.
		return 1;
	}

	/**
	 * The lifecycle callbacks take no action; the CoronaRuntimeListener interface requires them.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
	}

	@Override
	public void onStarted(CoronaRuntime runtime)
	{
	}

	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
	}

	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}

	@Override
	public void onExiting(CoronaRuntime runtime)
	{
	}

	/**
	 * Initializes the default Firebase app from the application context and then fetches the
	 * FirebaseAuth instance that the auth field keeps.
	 */
	private class init implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L)
		{
			// Initialization has to come before getInstance, which depends on the default app
			// already existing.
			FirebaseApp.initializeApp( CoronaEnvironment.getApplicationContext() );
			auth = FirebaseAuth.getInstance();
			// The argument is optional; a missing or non-string value leaves myWebId unchanged.
			if( L.isString( 1 ) ){
				myWebId = L.toString( 1 );
			}
			return 0;
		}
	}

	/**
	 * Creates an email/password account from the strings at arguments 1 and 2 through the auth
	 * field. It reports the outcome to an optional listener at argument 3.
	 */
	private class createAccount implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "createAccount";
		}

		@Override
		public int invoke(LuaState L)
		{
			// Copied into a final local because the anonymous completion callback can only capture
			// effectively final variables.
			final LuaState myL = L;

			final int myListener;
			// isListener decides whether argument 3 can receive "firebaseAuth" events. If it can,
			// newRef stores it in the Lua registry and keeps the integer reference; otherwise -1
			// marks that no listener was given.
			if (CoronaLua.isListener(L, 3, "firebaseAuth"))
			{
				myListener = CoronaLua.newRef(L, 3);
			} else
			{
				myListener = -1;
			}

			// Passing the activity scopes the completion listener to it, so the Task API removes
			// the listener when the activity stops and a completion after that is not reported.
			auth.createUserWithEmailAndPassword( L.toString( 1 ), L.toString( 2 ) ).addOnCompleteListener( CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					// The else-if only negates the first test, so exactly one branch runs per
					// completion.
					if (task.isSuccessful()) {
						// newEvent pushes a table whose name is "firebaseAuth". Each push followed
						// by setField(-2, key) stores the pushed value into that table and pops
						// it, so the table stays on top for dispatchEvent.
						CoronaLua.newEvent( myL, "firebaseAuth" );
						// isError=false is the whole success payload. A successful account
						// creation also signs the new user in, so getUID or getEmail can be read
						// afterwards.
						myL.pushBoolean( false );
						myL.setField( -2, "isError" );
						try {
							// Dispatch is attempted even when the reference is -1, and any
							// exception it throws is caught and dropped, so nothing propagates out
							// of the Task callback.
							CoronaLua.dispatchEvent( myL, myListener, 0 );
						} catch( Exception ex ) {

						}
					} else if (!task.isSuccessful()) {
						CoronaLua.newEvent( myL, "firebaseAuth" );
						// The message comes from the task's exception, which a task that did not
						// succeed carries.
						myL.pushString( task.getException().getMessage() );
						myL.setField( -2, "error" );
						myL.pushBoolean( true );
						myL.setField( -2, "isError" );
						try {
							CoronaLua.dispatchEvent( myL, myListener, 0 );
						} catch( Exception ex ) {
							
						}
					}
				}
			} );
			// Returns no values straight away; the result reaches Lua only through the listener.
			return 0;
		}
	}

	/**
	 * Signs in with the email and password at arguments 1 and 2 through the auth field, and
	 * reports to an optional listener at argument 3 with the same event shape as createAccount.
	 */
	private class signIn implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signIn";
		}

		@Override
		public int invoke(LuaState L)
		{
			final int myListener;
			if (CoronaLua.isListener(L, 3, "firebaseAuth"))
			{
				myListener = CoronaLua.newRef(L, 3);
			} else
			{
				myListener = -1;
			}
			final LuaState myL = L;

			// Activity-scoped listener, as in createAccount.
			auth.signInWithEmailAndPassword( L.toString( 1 ), L.toString( 2 ) ).addOnCompleteListener( CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete(@NonNull Task<AuthResult> task) {
					if (task.isSuccessful()) {
						CoronaLua.newEvent( myL, "firebaseAuth" );
						myL.pushBoolean( false );
						myL.setField( -2, "isError" );
						try {
							CoronaLua.dispatchEvent( myL, myListener, 0 );
						} catch( Exception ex ) {

						}
					} else if (!task.isSuccessful()) {
						CoronaLua.newEvent( myL, "firebaseAuth" );
						myL.pushString( task.getException().getMessage() );
						myL.setField( -2, "error" );
						myL.pushBoolean( true );
						myL.setField( -2, "isError" );
						try {
							CoronaLua.dispatchEvent( myL, myListener, 0 );
						} catch( Exception ex ) {

						}
					}
				}
			} );
			return 0;
		}
	}

	/**
	 * Sends a verification email to the signed-in user. The only argument is the optional listener
	 * at index 1.
	 */
	private class sendVerification implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "sendVerification";
		}

		@Override
		public int invoke(LuaState L)
		{
			final int myListener;
			if (CoronaLua.isListener(L, 1, "firebaseAuth"))
			{
				myListener = CoronaLua.newRef(L, 1);
			} else
			{
				myListener = -1;
			}
			final LuaState myL = L;

			// A signed-in user is required here, since getCurrentUser returns null when nobody is
			// signed in.
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			user.sendEmailVerification()
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (task.isSuccessful()) {
							CoronaLua.newEvent( myL, "firebaseAuth" );
							myL.pushBoolean( false );
							myL.setField( -2, "isError" );
							try {
								CoronaLua.dispatchEvent( myL, myListener, 0 );
							} catch( Exception ex ) {

							}
						} else if (!task.isSuccessful()) {
							CoronaLua.newEvent( myL, "firebaseAuth" );
							myL.pushString( task.getException().getMessage() );
							myL.setField( -2, "error" );
							myL.pushBoolean( true );
							myL.setField( -2, "isError" );
							try {
								CoronaLua.dispatchEvent( myL, myListener, 0 );
							} catch( Exception ex ) {

							}
						}
					}
				} );
			return 0;
		}
	}

	/**
	 * Returns true only when there is a current user whose uid is non-null, and false in every
	 * other case, never nil.
	 */
	private class isSignedIn implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isSignedIn";
		}

		@Override
		public int invoke(LuaState L) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getUid() != null) {
				L.pushBoolean( true );
			} else {
				L.pushBoolean( false );
			}
			return 1;
		}
	}

	/**
	 * Returns the current user's uid as a string, or nil when nobody is signed in.
	 */
	private class getUID implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getUID";
		}

		@Override
		public int invoke(LuaState L) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null) {
				L.pushString( FirebaseAuth.getInstance().getCurrentUser().getUid() );
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/**
	 * Pushes nil both when nobody is signed in and when the signed-in account has no email.
	 */
	private class getEmail implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "getEmail";
		}

		@Override
		public int invoke(LuaState L) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null) {
				L.pushString( FirebaseAuth.getInstance().getCurrentUser().getEmail() );
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/**
	 * Returns a boolean for a signed-in user and nil when there is none, so Lua can tell "not
	 * verified" (false) from "no user" (nil).
	 */
	private class isEmailVerified implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "isEmailVerified";
		}

		@Override
		public int invoke( LuaState L ) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null) {
				L.pushBoolean( FirebaseAuth.getInstance().getCurrentUser().isEmailVerified() );
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/**
	 * Nil when there is no user or when the profile has no display name set.
	 */
	private class getDisplayName implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "getDisplayName";
		}

		@Override
		public int invoke( LuaState L ) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null &&
					FirebaseAuth.getInstance().getCurrentUser().getDisplayName() != null) {
				L.pushString( FirebaseAuth.getInstance().getCurrentUser().getDisplayName() );
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/**
	 * Returns the current user's phone number, or nil when nobody is signed in.
	 */
	private class getPhoneNumber implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "getPhoneNumber";
		}

		@Override
		public int invoke(LuaState L) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null) {
				L.pushString( FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() );
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/**
	 * The profile photo is held as a Uri and returned through toString. Nil comes back when there
	 * is no user or no photo.
	 */
	private class getPhotoUrl implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "getPhotoUrl";
		}

		@Override
		public int invoke(LuaState L) {
			if (FirebaseAuth.getInstance().getCurrentUser() != null &&
					FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
				L.pushString( FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString() );
			} else {
				L.pushNil();
			}
			return 1;
		}
	}

	/**
	 * Sets the signed-in user's profile photo from the string at argument 1, parsed into a Uri,
	 * and reports to an optional listener at argument 2.
	 */
	private class setPhotoUrl implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "setPhotoUrl";
		}

		@Override
		public int invoke( LuaState L ) {
			final int myListener;
			if( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 2 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			// Only the photo is set on the builder, and updateProfile leaves profile fields absent
			// from the request unchanged, so the display name survives.
			UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
					.setPhotoUri( Uri.parse( L.toString( 1 ) ) )
					.build();

			FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates)
					.addOnCompleteListener( new OnCompleteListener<Void>() {
						@Override
						public void onComplete( @NonNull Task<Void> task ) {
							if( task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if( !task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Changes the signed-in user's email to argument 1, with an optional listener at argument 2.
	 * Firebase may reject this when the last sign-in is too old, and that rejection's message
	 * arrives in error.
	 */
	private class setEmail implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "setEmail";
		}

		@Override
		public int invoke(LuaState L) {
			final int myListener;
			if( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 2 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			FirebaseAuth.getInstance().getCurrentUser().updateEmail( L.toString( 1 ) )
					.addOnCompleteListener( new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if (!task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Replaces the signed-in user's password with argument 1, with an optional listener at
	 * argument 2. As with setEmail, Firebase can refuse it after an old sign-in and report that
	 * through error.
	 */
	private class updatePassword implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "updatePassword";
		}

		@Override
		public int invoke(LuaState L) {
			final int myListener;
			if( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 2 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			FirebaseAuth.getInstance().getCurrentUser().updatePassword( L.toString( 1 ) )
					.addOnCompleteListener( new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if (!task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Deletes the signed-in user's account, with an optional listener at argument 1. On success
	 * Firebase also signs the user out, so the getters return nil afterwards.
	 */
	private class deleteAccount implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "deleteAccount";
		}

		@Override
		public int invoke(LuaState L) {
			final int myListener;
			if( CoronaLua.isListener( L, 1, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 1 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			FirebaseAuth.getInstance().getCurrentUser().delete()
					.addOnCompleteListener( new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if (!task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Signs out synchronously and dispatches a success event before returning, so the listener at
	 * argument 1 runs inside this call rather than later.
	 */
	private class signOut implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "signOut";
		}

		@Override
		public int invoke(LuaState L) {
			final int myListener;
			if( CoronaLua.isListener( L, 1, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 1 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			FirebaseAuth.getInstance().signOut();
			CoronaLua.newEvent( myL, "firebaseAuth" );
			myL.pushBoolean( false );
			myL.setField( -2, "isError" );
			try {
				CoronaLua.dispatchEvent( myL, myListener, 0 );
			} catch( Exception ex ) {

			}

			return 0;
		}
	}

	private class setDisplayName implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "setDisplayName";
		}

		@Override
		public int invoke(LuaState L) {
			final int myListener;
			if( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 2 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			// Only the display name is set on the builder, so updateProfile leaves the photo
			// untouched.
			UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
					.setDisplayName( L.toString( 1 ) )
					.build();

			FirebaseAuth.getInstance().getCurrentUser().updateProfile( profileUpdates )
					.addOnCompleteListener( new OnCompleteListener<Void>() {
						@Override
						public void onComplete( @NonNull Task<Void> task ) {
							if( task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if( !task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Fetches the signed-in user's ID token and dispatches it under "token" with isError false.
	 * The optional listener is at argument 1.
	 */
	private class getRefreshToken implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getRefreshToken";
		}

		@Override
		public int invoke( LuaState L ) {
			final int myListener;
			if( CoronaLua.isListener( L, 1, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 1 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			// Passing true forces a fresh token from the server instead of reusing a cached one
			// that has not yet expired.
			FirebaseAuth.getInstance().getCurrentUser().getToken( true )
					.addOnCompleteListener( new OnCompleteListener<GetTokenResult>() {
						@Override
						public void onComplete( @NonNull Task<GetTokenResult> task ) {
							if( task.isSuccessful() ) {
								// getResult is read only on success; the else branch uses the
								// exception instead.
								String idToken = task.getResult().getToken();
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								myL.pushString( idToken );
								myL.setField( -2, "token" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}

						}
					} );

			return 0;
		}
	}

	/**
	 * Starts phone verification for the number at argument 1 and reports each stage to the
	 * listener at argument 2. The listener is required here because newRef runs without an
	 * isListener check. Events differ by instantSignIn: true after an automatic sign-in, false
	 * once a code has been sent, and absent on failure.
	 */
	private class sendVerificationCode implements NamedJavaFunction {
		@Override
		public String getName() {
			return "sendVerificationCode";
		}

		@Override
		public int invoke(LuaState L)
		{
			// Every callback of this function dispatches with 1 expected result, unlike the 0 used
			// by the other functions.
			final int myLis = CoronaLua.newRef(L, 2);
			final LuaState l = L;

			// Makes the SMS text use the app's current locale.
			FirebaseAuth.getInstance().useAppLanguage();

			// 60 with TimeUnit.SECONDS gives a one-minute timeout, and the activity argument binds
			// the callbacks to its lifecycle.
			PhoneAuthProvider.getInstance().verifyPhoneNumber(
					L.toString( 1 ), // Phone number to verify
					60, // Timeout duration
					TimeUnit.SECONDS, // Unit of timeout
					CoronaEnvironment.getCoronaActivity(), // Activity (for callback binding)
					new PhoneAuthProvider.OnVerificationStateChangedCallbacks()
					{
						@Override
						public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential)
						{
							// Fired when the number is verified without the user typing a code.
							// The credential is used to sign in at once, so no
							// signInWithPhoneNumber call is needed. Example success event:
							// {name="firebaseAuth", instantSignIn=true, isError=false}.
							FirebaseAuth.getInstance().signInWithCredential(phoneAuthCredential)
									.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
										@Override
										public void onComplete(@NonNull Task<AuthResult> task) {
											if (task.isSuccessful()) {
												CoronaLua.newEvent(l, "firebaseAuth");
												l.pushBoolean(true);
												l.setField(-2, "instantSignIn");
												l.pushBoolean(false);
												l.setField(-2, "isError");
												try {
													CoronaLua.dispatchEvent(l, myLis, 1);
												} catch (Exception e) {
													e.printStackTrace();
												}

											} else {
												CoronaLua.newEvent(l, "firebaseAuth");
												l.pushBoolean(true);
												l.setField(-2, "instantSignIn");
												l.pushBoolean(true);
												l.setField(-2, "isError");
												// This function reads getLocalizedMessage, where
												// most others read getMessage.
												l.pushString(task.getException().getLocalizedMessage());
												l.setField(-2, "error");
												try {
													CoronaLua.dispatchEvent(l, myLis, 1);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									});
						}

						@Override
						public void onVerificationFailed(FirebaseException e)
						{
							// The failure event carries isError and error but no instantSignIn
							// field, which lets Lua tell it apart from both success cases.
							CoronaLua.newEvent(l, "firebaseAuth");
							l.pushBoolean(true);
							l.setField(-2, "isError");
							l.pushString(e.getLocalizedMessage());
							l.setField(-2, "error");
							try{
								CoronaLua.dispatchEvent(l, myLis, 1);
							}catch(Exception E){
								E.printStackTrace();
							}
						}

						@Override
						public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token)
						{
							// Stored before the event is dispatched, so a listener that
							// immediately calls signInWithPhoneNumber already sees the new id.
							mVerificationId = verificationId;

							// Example: on {instantSignIn=false, isError=false} the Lua side should
							// ask for the SMS code and then call signInWithPhoneNumber(code,
							// listener).
							CoronaLua.newEvent(l, "firebaseAuth");
							l.pushBoolean(false);
							l.setField(-2, "instantSignIn");
							l.pushBoolean(false);
							l.setField(-2, "isError");
							try {
								CoronaLua.dispatchEvent(l, myLis, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
			);
			return 0;
		}
	}

	/**
	 * Completes phone sign-in with the SMS code at argument 1 and the id saved by onCodeSent, and
	 * reports to the required listener at argument 2. Its failure event sets isError true but
	 * carries no error message.
	 */
	private class signInWithPhoneNumber implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithPhoneNumber";
		}

		@Override
		public int invoke(LuaState L)
		{
			// getCredential pairs the typed code with the stored verification id, so a code-sent
			// event from sendVerificationCode has to have arrived before this call.
			PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, L.toString(1));
			final int myLis = CoronaLua.newRef(L, 2);
			final LuaState l = L;

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener(CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent(l, "firebaseAuth");
								l.pushBoolean(false);
								l.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(l, myLis, 1);
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								CoronaLua.newEvent(l, "firebaseAuth");
								l.pushBoolean(true);
								l.setField(-2, "isError");
								try {
									CoronaLua.dispatchEvent(l, myLis, 1);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
			return 0;
		}
	}

	/**
	 * Builds a Google credential from arguments 1 and 2 and signs in with it. Unlike the other
	 * sign-in functions, it keeps its listener and Lua state in the static googleListener and
	 * googleLua fields, which MyHandler also reads.
	 */
	private class signInWithGoogle implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithGoogle";
		}

		@Override
		public int invoke(LuaState L)
		{

			if (CoronaLua.isListener(L, 2, "firebaseAuth"))
			{
				googleListener = CoronaLua.newRef(L, 2);
			} else
			{
				googleListener = -1;
			}
			// Stored statically so MyHandler can dispatch on this state later.
			googleLua = L;

			AuthCredential credential = GoogleAuthProvider.getCredential( L.toString( 1 ), L.toString( 2 ) );

			// The completion callback reads googleLua and googleListener when the task completes,
			// not values captured at call time as the other sign-in functions do.
			FirebaseAuth.getInstance().signInWithCredential( credential )
			.addOnCompleteListener( new OnCompleteListener<AuthResult>() {
				@Override
				public void onComplete( @NonNull Task<AuthResult> task ) {
					if( task.isSuccessful() ) {
						CoronaLua.newEvent( googleLua, "firebaseAuth" );
						googleLua.pushBoolean( false );
						googleLua.setField( -2, "isError" );
						try {
							CoronaLua.dispatchEvent( googleLua, googleListener, 0 );
						} catch( Exception ex ) {

						}
					} else if( !task.isSuccessful() ) {
						CoronaLua.newEvent( googleLua, "firebaseAuth" );
						googleLua.pushString( task.getException().getMessage() );
						googleLua.setField( -2, "error" );
						googleLua.pushBoolean( true );
						googleLua.setField( -2, "isError" );
						try {
							CoronaLua.dispatchEvent( googleLua, googleListener, 0 );
						} catch( Exception ex ) {
							
						}
					}
				}
			} );

			return 0;
		}
	}

	/**
	 * Signs in with a credential built from the access token at argument 1, with an optional
	 * listener at argument 2, using the same event shape as signIn.
	 */
	private class signInWithFacebook implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithFacebook";
		}

		@Override
		public int invoke(LuaState L)
		{
			final int myListener;
			if (CoronaLua.isListener(L, 2, "firebaseAuth"))
			{
				myListener = CoronaLua.newRef(L, 2);
			} else
			{
				myListener = -1;
			}
			final LuaState myL = L;

			AuthCredential credential = FacebookAuthProvider.getCredential( L.toString( 1 ) );

			FirebaseAuth.getInstance().signInWithCredential(credential)
					.addOnCompleteListener( new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if( task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if( !task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Uses the token and secret at arguments 1 and 2, the optional listener at 3, and an
	 * activity-scoped completion listener like signIn's.
	 */
	private class signInWithTwitter implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithTwitter";
		}

		@Override
		public int invoke( LuaState L ) {
			final int myListener;
			if( CoronaLua.isListener( L, 3, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 3 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			AuthCredential credential = TwitterAuthProvider.getCredential( L.toString( 1 ), L.toString( 2 ) );

			FirebaseAuth.getInstance().signInWithCredential( credential )
					.addOnCompleteListener( CoronaEnvironment.getCoronaActivity(), new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if( task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if( !task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Builds the credential from the token at argument 1; the optional listener is at argument 2.
	 */
	private class signInWithGithub implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithGithub";
		}

		@Override
		public int invoke( LuaState L ) {
			final int myListener;
			if( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 2 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			AuthCredential credential = GithubAuthProvider.getCredential( L.toString( 1 ) );

			FirebaseAuth.getInstance().signInWithCredential( credential )
					.addOnCompleteListener( new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete( @NonNull Task<AuthResult> task ) {
							if( task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if( !task.isSuccessful() ) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );
			return 0;
		}
	}

	/**
	 * Signs in with the custom token string at argument 1; the optional listener is at argument 2.
	 */
	private class signInWithCustomToken implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signInWithCustomToken";
		}

		@Override
		public int invoke( LuaState L ) {
			final int myListener;
			if( CoronaLua.isListener( L, 2, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 2 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			FirebaseAuth.getInstance().signInWithCustomToken( L.toString( 1 ) )
					.addOnCompleteListener( new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if (!task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Creates or reuses an anonymous sign-in. The only argument is the optional listener at index
	 * 1.
	 */
	private class signInAnonymously implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "signInAnonymously";
		}

		@Override
		public int invoke( LuaState L ) {
			final int myListener;
			if( CoronaLua.isListener( L, 1, "firebaseAuth" ) ) {
				myListener = CoronaLua.newRef( L, 1 );
			} else {
				myListener = -1;
			}
			final LuaState myL = L;

			FirebaseAuth.getInstance().signInAnonymously()
					.addOnCompleteListener( new OnCompleteListener<AuthResult>() {
						@Override
						public void onComplete(@NonNull Task<AuthResult> task) {
							if (task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushBoolean( false );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							} else if (!task.isSuccessful()) {
								CoronaLua.newEvent( myL, "firebaseAuth" );
								myL.pushString( task.getException().getMessage() );
								myL.setField( -2, "error" );
								myL.pushBoolean( true );
								myL.setField( -2, "isError" );
								try {
									CoronaLua.dispatchEvent( myL, myListener, 0 );
								} catch( Exception ex ) {

								}
							}
						}
					} );

			return 0;
		}
	}

	/**
	 * Returns a boolean for a signed-in user and nil when there is none.
	 */
	private class isAnonymous implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "isAnonymous";
		}

		@Override
		public int invoke( LuaState L ) {
			if( FirebaseAuth.getInstance().getCurrentUser() != null ) {
				L.pushBoolean( FirebaseAuth.getInstance().getCurrentUser().isAnonymous() );
			} else {
				L.pushNil();
			}

			return 1;
		}
	}

	/**
	 * Reads no arguments and returns no values; its only effect is that the name exists in the Lua
	 * library.
	 */
	private class setAPNSToken implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setAPNSToken";
		}

		@Override
		public int invoke( LuaState L ) {
			return 0;
		}
	}

	/**
	 * Checks whether any sign-in provider is linked to the email at argument 2 and dispatches the
	 * answer in a doesEmailExist field. The listener comes first here, at argument 1, and is
	 * required because newRef runs without a check.
	 */
	private class doesEmailExist implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "doesEmailExist";
		}

		@Override
		public int invoke( LuaState L ) {
			final int myRef = CoronaLua.newRef( L, 1 );
			FirebaseAuth mAuth = FirebaseAuth.getInstance();
			final LuaState l = L;

			mAuth.fetchProvidersForEmail(L.toString(2)).addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
				@Override
				public void onComplete(@NonNull Task<ProviderQueryResult> task) {
					// The && short-circuits, so getResult is read only after a success. Example:
					// an empty provider list gives isEmpty true and doesEmailExist=false, while a
					// list with one or more providers gives doesEmailExist=true.
					boolean isEmpty = task.isSuccessful() && task.getResult().getProviders().isEmpty();
					// A failure event carries isError and error but no doesEmailExist field.
					if (!task.isSuccessful()) {
						CoronaLua.newEvent(l, "firebaseAuth");
						l.pushBoolean( true );
						l.setField( -2, "isError" );
						l.pushString( task.getException().getLocalizedMessage() );
						l.setField( -2, "error" );
						try {
							CoronaLua.dispatchEvent( l, myRef, 0 );
						} catch( Exception ex ) {
							ex.printStackTrace();
						}
						// Returning here keeps a failed lookup from also producing a
						// doesEmailExist event.
						return;
					}
					if (isEmpty) {
						CoronaLua.newEvent(l, "firebaseAuth");
						l.pushBoolean( false );
						l.setField( -2, "isError" );
						l.pushBoolean( false );
						l.setField( -2, "doesEmailExist" );
						try {
							CoronaLua.dispatchEvent( l, myRef, 0 );
						} catch( Exception ex ) {
							ex.printStackTrace();
						}
					}
					else {
						CoronaLua.newEvent(l, "firebaseAuth");
						l.pushBoolean( false );
						l.setField( -2, "isError" );
						l.pushBoolean( true );
						l.setField( -2, "doesEmailExist" );
						try {
							CoronaLua.dispatchEvent( l, myRef, 0 );
						} catch( Exception ex ) {
							ex.printStackTrace();
						}
					}
				}
			});
			return 0;
		}
	}

	/**
	 * Returns the result of the outer isNetworkAvailable helper to Lua as a single boolean,
	 * synchronously.
	 */
	private class isNetworkAvailable implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isNetworkAvailable";
		}

		@Override
		public int invoke( LuaState L ) {
			L.pushBoolean( isNetworkAvailable() );
			return 1;
		}
	}

	/**
	 * True only when there is an active network and it reports itself connected. With no active
	 * network, getActiveNetworkInfo returns null and this yields false. It does not test whether
	 * the Firebase servers can be reached.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)CoronaEnvironment.getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Sends a password-reset email to the address at argument 1 through the auth field, with an
	 * optional listener at argument 2.
	 */
	private class resetPassword implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "resetPassword";
		}

		@Override
		public int invoke(LuaState L)
		{
			final int myListener;
			if (CoronaLua.isListener(L, 2, "firebaseAuth"))
			{
				myListener = CoronaLua.newRef(L, 2);
			} else
			{
				myListener = -1;
			}
			final LuaState myL = L;

			auth.sendPasswordResetEmail(L.toString(1)).addOnCompleteListener( new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					if (task.isSuccessful()) {
						CoronaLua.newEvent( myL, "firebaseAuth" );
						myL.pushBoolean( false );
						myL.setField( -2, "isError" );
						try {
							CoronaLua.dispatchEvent( myL, myListener, 0 );
						} catch( Exception ex ) {

						}
					} else if (!task.isSuccessful()) {
						CoronaLua.newEvent( myL, "firebaseAuth" );
						myL.pushString( task.getException().getMessage() );
						myL.setField( -2, "error" );
						myL.pushBoolean( true );
						myL.setField( -2, "isError" );
						try {
							CoronaLua.dispatchEvent( myL, myListener, 0 );
						} catch( Exception ex ) {

						}
					}
				}
			} );
			return 0;
		}
	}

	/**
	 * Receives activity results and acts only on those whose request code equals
	 * googleRequestCode. It decodes the sign-in outcome from the intent and, when that failed,
	 * dispatches an error event through googleLua to googleListener, so signInWithGoogle must have
	 * set those fields first.
	 */
	public static class MyHandler implements CoronaActivity.OnActivityResultHandler
	{
		@Override
		public void onHandleActivityResult( CoronaActivity activity, int requestCode, int resultCode, Intent data )
		{
			if (requestCode == googleRequestCode)
			{
				// getSignInResultFromIntent reads the Google sign-in result carried by the
				// returned intent.
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( data );
				if( result.isSuccess() ) {
					GoogleSignInAccount account = result.getSignInAccount();
					GoogleAuthProvider.getCredential( account.getIdToken(), null );
				} else {
					// The error text is fixed whatever the status. testData joins the status, the
					// success flag and the account as text, for example "status
					// <status>Successfalse null" when no account came back.
					CoronaLua.newEvent(googleLua, "firebaseAuth");
					googleLua.pushString("The user canceled the sign-in flow.");
					googleLua.setField(-2, "error");
					googleLua.pushBoolean(true);
					googleLua.setField(-2, "isError");
					googleLua.pushString("status "+result.getStatus()+"Success"+result.isSuccess()+" "+result.getSignInAccount());
					googleLua.setField(-2, "testData");
					try {
						CoronaLua.dispatchEvent( googleLua, googleListener, 0 );
					} catch( Exception ex ) {

					}
				}
			}
		}
	}
}
