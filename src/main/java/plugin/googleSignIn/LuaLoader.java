package plugin.googleSignIn;

import android.accounts.Account;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;

/**
 * Implements the Lua interface for the plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String EVENT_NAME = "googleSignIn";
	/**
	 * A value of -1 means no Lua reference is held.
	 */
	private int fListener = -1;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * These are static so the static MyHandler can reach them. Each signIn call overwrites them,
	 * so only the latest call's listener receives a result.
	 */
	private static CoronaRuntimeTaskDispatcher signInDispatch;
	private static CoronaRuntimeTaskDispatcher signOutDispatch;
	private static CoronaRuntimeTaskDispatcher signQuietDispatch;
	private static LuaState signInL;
	private static int signLis;
	/**
	 * Request code returned by registerActivityResultHandler. It is reassigned on every signIn
	 * call.
	 */
	public static int RC_SIGN_IN;
	
	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}
	
	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 * <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new signIn(),
				new silentSignIn(),
				new signOut()
		};
		// The library name comes from the first argument that require() passes.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		
		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}
	
	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}
	
	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
	}
	
	/**
	 * Called just after the Corona runtime has been suspended.
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}
	
	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}
	
	/**
	 * Called just before the Corona runtime terminates.
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = -1;
	}
	
	// [Lua] init()
	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}
		
		@Override
		public int invoke(LuaState L) {
			return 0;
		}
	}

	public class GooglePlus implements GoogleApiClient.OnConnectionFailedListener{

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {

		}
	}

	// [Lua] signIn(webClientId, hostedDomain, scopes, listener)
	private class signIn implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signIn";
		}
		
		@Override
		public int invoke(LuaState L) {
			// The 4th argument is the Lua listener function.
			int listenerIndex = 4;

			//save listener
			int myListener = -1;
			// If argument 4 is not a listener, the reference stays -1 and that value is what gets
			// dispatched to.
			if (CoronaLua.isListener(L, listenerIndex, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, listenerIndex);
			}

			//save dispatcher
			signInDispatch = new CoronaRuntimeTaskDispatcher( L );

			//save state
			signInL = L;

			//save listener
			signLis = myListener;
			fListener = myListener;

			// Configure sign-in to request the user's ID, email address, and basic
			// profile
			GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

			gso.requestEmail();

			// Without a web client id string, no ID token or server auth code is requested.
			if( L.isString(1) ) {
				String webClientId =L.toString(1);
				gso.requestId();
				gso.requestIdToken(webClientId);
				gso.requestServerAuthCode(webClientId);
			}

			if( L.isTable(3) ) {
				// iterate through table
				L.checkType(3, LuaType.TABLE);
				// rawGet pushes the entry and toString reads it from the top. pop keeps the stack
				// balanced, so index 3 still refers to the table. For example, {"a","b"} adds two
				// scopes.
				for( int i = 1; i <= L.length(3); i++ ) {
					L.rawGet( 3, i );
					gso.requestScopes( new Scope( L.toString(-1) ) );
					L.pop(1);
				}
			}

			if( L.isString(2) ) {
				gso.setHostedDomain( L.toString( 2 ) );
			}

			// Build a GoogleApiClient with access to the Google Sign-In API and the
			// options specified by gso.
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder( CoronaEnvironment.getApplicationContext() )
					.addOnConnectionFailedListener(new GooglePlus())
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso.build());

			if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
			mGoogleApiClient = builder.build();
			// connect() is asynchronous. The sign-in intent is built from this client without
			// waiting for the connection.
			mGoogleApiClient.connect();


			//set up activity result handler and intent
			RC_SIGN_IN = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(new MyHandler());
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			CoronaEnvironment.getCoronaActivity().startActivityForResult(signInIntent, RC_SIGN_IN);

			return 0;
		}
	}

	// [Lua] signOut(listener)
	private class signOut implements NamedJavaFunction {
		@Override
		public String getName() {
			return "signOut";
		}

		@Override
		public int invoke(LuaState L) {
			// Before any signIn or silentSignIn, a client with the default options signs out the
			// account that is signed in.
			if (mGoogleApiClient == null) {
				mGoogleApiClient = new GoogleApiClient.Builder( CoronaEnvironment.getApplicationContext() )
						.addOnConnectionFailedListener(new GooglePlus())
						.addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build())
						.build();
			}
			// This blocks until the connection succeeds or fails.
			ConnectionResult apiConnect = mGoogleApiClient.blockingConnect();

			//save listener
			int myListener = -1;
			// signOut takes its listener as argument 1, not argument 4.
			if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, 1);
			}
			final int lis = myListener;

			//save dispatcher
			signOutDispatch = new CoronaRuntimeTaskDispatcher( L );

			if( apiConnect.isSuccess() ) {

				Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
						new ResultCallback<Status>() {
							@Override
							public void onResult(final Status status) {
								if (status.isSuccess()) {
									//send result
									signOutDispatch.send(new CoronaRuntimeTask() {
										public void executeUsing(CoronaRuntime runtime) {
											LuaState L = runtime.getLuaState();

											CoronaLua.newEvent( L, EVENT_NAME );

											//push connect status
											L.pushBoolean( false );

											L.setField(-2, "isError");


											try {
												CoronaLua.dispatchEvent(L, lis, 1);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});
								} else {
									//send result
									signOutDispatch.send(new CoronaRuntimeTask() {
										public void executeUsing(CoronaRuntime runtime) {
											LuaState L = runtime.getLuaState();

											CoronaLua.newEvent( L, EVENT_NAME );

											// push the error message
											L.pushString(status.getStatusMessage());
											L.setField(-2, "error");


											//push connect status
											L.pushBoolean( true );

											L.setField(-2, "isError");

											try {
												CoronaLua.dispatchEvent(L, lis, 1);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									});
								}
							}
						});
			} else {
				// push the error message
				CoronaLua.newEvent( L, EVENT_NAME );
				L.pushString( apiConnect.getErrorMessage() );

				L.setField(-2, "error");

				//push connect status
				L.pushBoolean( true );

				// push the status
				L.setField(-2, "isError");

				try {
					CoronaLua.dispatchEvent(L, lis, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			return 0;
		}
	}


	// [Lua] silentSignIn(webClientId, hostedDomain, scopes, listener)
	private class silentSignIn implements NamedJavaFunction {
		@Override
		public String getName() {
			return "silentSignIn";
		}

		@Override
		public int invoke(LuaState L) {
			// The 4th argument is the Lua listener function.
			int listenerIndex = 4;

			//save listener
			int myListener = -1;
			if (CoronaLua.isListener(L, listenerIndex, EVENT_NAME)) {
				myListener = CoronaLua.newRef(L, listenerIndex);
			}

			// Configure sign-in to request the user's ID, email address, and basic
			// profile
			GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

			gso.requestEmail();

			if( L.isString(1) ) {
				String webClientId =L.toString(1);
				gso.requestId();
				gso.requestIdToken(webClientId);
				gso.requestServerAuthCode(webClientId);
			}

			if( L.isTable(3) ) {
				// iterate through table
				L.checkType(3, LuaType.TABLE);
				for( int i = 1; i <= L.length(3); i++ ) {
					L.rawGet(3, i);
					gso.requestScopes( new Scope( L.toString(-1) ) );
					L.pop(1);
				}
			}

			if( L.isString(2) ) {
				gso.setHostedDomain( L.toString( 2 ) );
			}

			// Build a GoogleApiClient with access to the Google Sign-In API and the
			// options specified by gso.
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder( CoronaEnvironment.getApplicationContext() )
					.addOnConnectionFailedListener(new GooglePlus())
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso.build());

			if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
			mGoogleApiClient = builder.build();
			mGoogleApiClient.connect();

			// This blocks until the client connects or fails. Together with await() below, the
			// listener is called before silentSignIn returns.
			ConnectionResult apiConnect = mGoogleApiClient.blockingConnect();

			//dispatcher
			new CoronaRuntimeTaskDispatcher( L );

			GoogleSignInResult result = null;
			if (apiConnect.isSuccess()) {
				//silent sign in method
				result = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).await();
			}

			// An email is required because it is used below to build the Account for the token
			// request.
			if( apiConnect.isSuccess() && result != null && result.getSignInAccount() != null && result.getSignInAccount().getEmail() != null ) {
				//result ok
				CoronaLua.newEvent( L, EVENT_NAME );

				//push result status
				L.pushBoolean( false );

				L.setField(-2, "isError");

				//push the email
				L.pushString(result.getSignInAccount().getEmail());

				L.setField(-2, "email");

				//push the userid
				L.pushString(result.getSignInAccount().getId());

				L.setField(-2, "userId");

				//push the idToken
				L.pushString( result.getSignInAccount().getIdToken() );

				L.setField(-2, "idToken");

				// Scope strings for getToken take the "oauth2:" prefix form.
				String scope = "oauth2:profile";
				Account account = new Account(result.getSignInAccount().getEmail(), "com.google");
				// If getToken throws, this stays empty and accessToken is pushed empty.
				String token = "";

				try {
					token = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(), account, scope);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (GoogleAuthException e) {
					e.printStackTrace();
				}

				//push the access token
				L.pushString( token );

				L.setField(-2, "accessToken");

				if( result.getSignInAccount().getPhotoUrl() != null ) {
					//push the photo url
					L.pushString( result.getSignInAccount().getPhotoUrl().toString() );

					L.setField(-2, "photoUrl");
				}
				if( result.getSignInAccount().getDisplayName() != null ) {
					//push the display name
					L.pushString( result.getSignInAccount().getDisplayName() );

					L.setField(-2, "displayName");
				}
				if( result.getSignInAccount().getGivenName() != null ) {
					//push the given name
					L.pushString( result.getSignInAccount().getGivenName() );

					L.setField(-2, "givenName");
				}
				if( result.getSignInAccount().getFamilyName() != null ) {
					//push the family name
					L.pushString( result.getSignInAccount().getFamilyName() );

					L.setField(-2, "familyName");
				}
				if( result.getSignInAccount().getServerAuthCode() != null ) {
					//push the auth code
					L.pushString( result.getSignInAccount().getServerAuthCode() );

					L.setField(-2, "serverAuthCode");
				}
				//granted scopes
				L.newTable(result.getSignInAccount().getGrantedScopes().size(), 0);
				int top = L.getTop();
				int i = 1;
				for( Scope scope1 : result.getSignInAccount().getGrantedScopes() ) {
					L.pushString( scope1.toString() );
					L.rawSet(top, i);

					i++;
				}
				// The scopes table sits on top with the event below it, so -2 attaches it to the
				// event.
				L.setField(-2, "scopes");

				//send result
				try {
					CoronaLua.dispatchEvent(L, myListener, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// push the error message
				CoronaLua.newEvent( L, EVENT_NAME );

				//push result status
				L.pushBoolean( true );

				L.setField(-2, "isError");

				// Connect may succeed while no account or email is returned. In that case a fixed
				// message is used.
				if( apiConnect.getErrorMessage() != null ) {
					L.pushString( apiConnect.getErrorMessage() );
					L.setField(-2, "error");
				} else {
					L.pushString( "could not sign in" );
					L.setField(-2, "error");
				}

				try {
					CoronaLua.dispatchEvent(L, myListener, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	}


	//receives activity result
	public static class MyHandler implements CoronaActivity.OnActivityResultHandler {
		@Override
		public void onHandleActivityResult( CoronaActivity activity, int requestCode, int resultCode, Intent data ) {
			activity.unregisterActivityResultHandler(this);
			//get intent data
			if( data != null ) {
				final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

				//if error
				if( result == null || !result.isSuccess() ) {
					// sign-in failed
					if( result != null && result.getStatus() != null && result.getStatus().getStatusMessage() != null ) {
						//send error
						signInDispatch.send(new CoronaRuntimeTask() {
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent( L, EVENT_NAME );

								//push connect status
								L.pushBoolean( true );

								L.setField(-2, "isError");

								L.pushString(result.getStatus().toString());
								L.setField(-2, "error");


								try {
									// This uses the listener saved by the most recent signIn call.
									CoronaLua.dispatchEvent(L, signLis, 1);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
					} else {
						//send error
						signInDispatch.send(new CoronaRuntimeTask() {
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								CoronaLua.newEvent(L, EVENT_NAME);

								//push connect status
								L.pushBoolean( true );

								L.setField(-2, "isError");

								//push the error message
								L.pushString( "unknown error" );

								L.setField(-2, "error");

								try {
									CoronaLua.dispatchEvent(L, signLis, 1);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
					}
				} else {

					//send result
					signInDispatch.send(new CoronaRuntimeTask() {
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							CoronaLua.newEvent( L, EVENT_NAME );

							//push result status
							L.pushBoolean( false );

							L.setField(-2, "isError");

							// The token fetch runs inside the dispatched task, on the runtime
							// thread rather than in the result handler.
							String scope = "oauth2:profile";
							// getEmail() is not null-checked here, unlike in silentSignIn.
							Account account = new Account(result.getSignInAccount().getEmail(), "com.google");
							String token = "";

							try {
								token = GoogleAuthUtil.getToken(CoronaEnvironment.getApplicationContext(), account, scope);

							} catch (IOException e) {
								e.printStackTrace();
							} catch (GoogleAuthException e) {
								e.printStackTrace();
							}

							//push the access token
							L.pushString( token );

							L.setField(-2, "accessToken");

							//push the email
							L.pushString( result.getSignInAccount().getEmail() );

							L.setField(-2, "email");

							//push the userid
							L.pushString(result.getSignInAccount().getId());

							L.setField(-2, "userId");

							//push the idToken
							L.pushString( result.getSignInAccount().getIdToken() );

							L.setField(-2, "idToken");

							if( result.getSignInAccount().getPhotoUrl() != null ) {
								//push the photo url
								L.pushString( result.getSignInAccount().getPhotoUrl().toString() );

								L.setField(-2, "photoUrl");
							}
							if( result.getSignInAccount().getDisplayName() != null ) {
								//push the display name
								L.pushString( result.getSignInAccount().getDisplayName() );

								L.setField(-2, "displayName");
							}
							if( result.getSignInAccount().getGivenName() != null ) {
								//push the given name
								L.pushString( result.getSignInAccount().getGivenName() );

								L.setField(-2, "givenName");
							}
							if( result.getSignInAccount().getFamilyName() != null ) {
								//push the family name
								L.pushString( result.getSignInAccount().getFamilyName() );

								L.setField(-2, "familyName");
							}
							if( result.getSignInAccount().getServerAuthCode() != null ) {
								//push the auth code
								L.pushString( result.getSignInAccount().getServerAuthCode() );

								L.setField(-2, "serverAuthCode");
							}
							//granted scopes
							L.newTable(result.getSignInAccount().getGrantedScopes().size(), 0);
							int top = L.getTop();
							int i = 1;
							for( Scope scope1 : result.getSignInAccount().getGrantedScopes() ) {
								L.pushString( scope1.toString() );

								L.rawSet(top, i);

								i++;
							}
							L.setField(-2, "scopes");

							//send the event
							try {
								CoronaLua.dispatchEvent(L, signLis, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});


				}
			}
		}
	}
}
