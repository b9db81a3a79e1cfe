package com.elrador.droid.managers;

import android.util.Log;

import com.elrador.api.authentication.AuthenticationService;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.configuration.UserSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.exceptions.RemoteServerException;

/**
 * Manages user authentication
 */
public class AuthenticationManager {
  private static final String TAG = AuthenticationManager.class.getSimpleName();
  /**
   * Platform name sent with every verify, sign-in and sign-up call.
   */
  private static final String PLATFORM = "Android";

  private static AuthenticationManager instance;

  /**
   * Loaded from stored settings on construction; non-null means signed in. The synchronized
   * methods write it, but isAuthenticated reads it without the lock.
   */
  private UserCredentials credentials;

  private AuthenticationManager() {
    credentials = UserSettings.getCredentials();
  }

  /**
   * Get the authentication manager
   *
   * @return the authentication manager
   */
  public static synchronized AuthenticationManager getInstance() {
    if (instance == null) {
      instance = new AuthenticationManager();
    }

    return instance;
  }

  /**
   * Verify the credentials
   *
   * @return true if the credentials are verified, false otherwise
   * @throws RemoteServerException on server error
   */
  public boolean verifyCredentials() throws RemoteServerException {
    // With no credentials held, this returns false without a server call. A rejection leaves the
    // held credentials in place.
    boolean result = false;

    UserCredentials current = getCredentials();
    if (current != null) {
      UserCredentials verified = AuthenticationService.getInstance().verifyCredentials(current, PLATFORM, ZumoDroid.getAppVersion());
      result = (verified != null);
    }

    return result;
  }

  /**
   * Is the user authenticated?  (If so, the credentials can be retrieved from {@link #getCredentials()}).
   *
   * @return true if the user is authenticated, false otherwise.
   */
  public boolean isAuthenticated() {
    return (credentials != null);
  }

  /**
   * Authenticate the user with the provided credentials
   *
   * @param username username
   * @param password password
   * @return true if the user is authenticated, false otherwise
   * @throws RemoteServerException on server error
   */
  public synchronized boolean signin(String username, String password) throws RemoteServerException {
    // A null result replaces any earlier credentials, so a failed sign-in leaves the user signed
    // out. Stored settings are then left unchanged.
    this.credentials = AuthenticationService.getInstance().authenticateUser(username, password, PLATFORM, ZumoDroid.getAppVersion());

    boolean result = this.isAuthenticated();
    if (result) {
      // store record for reuse
      UserSettings.setCredentials(credentials);
    }

    return result;
  }

  /**
   * Clear out the authentication manager.  {@link #isAuthenticated()} will return false after {@link #signout()}.
   */
  public synchronized void signout() {
    // Credentials must stay set until clearUserData returns. The forced teardown only shuts down
    // transfers, push and sync while isAuthenticated is still true.
    Log.w(TAG, "Signing out");

    // clear out the user settings
    UserSettings.clearCredentials();

    // clear out the initialization manager
    InitializationManager.clearUserData();

    // reset credentials
    this.credentials = null;
  }

  /**
   * Register a new user with the service
   *
   * @param name                  the user's name to be registered
   * @param username              the user's username to be registered
   * @param password              the user's password to be registered
   * @param passwordConfirmation  the user's password confirmation which must be the same as the user's password
   * @return true if the user is registered, false otherwise
   * @throws RemoteServerException on server error
   */
  public synchronized boolean signup(String name, String username, String password, String passwordConfirmation) throws RemoteServerException {
    // Like signin: a null result from registration clears the in-memory credentials.
    this.credentials = AuthenticationService.getInstance().registerUser(name, username, password, passwordConfirmation, PLATFORM, ZumoDroid.getAppVersion());

    boolean result = this.isAuthenticated();
    if (result) {
      // store record for reuse
      UserSettings.setCredentials(credentials);
    }

    return result;
  }

  public synchronized UserCredentials getCredentials() {
    return credentials;
  }
}
