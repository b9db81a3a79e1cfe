/*
 * Provides sign-in, sign-up and credential checks through one lazily created shared instance, with
 * each call passing its arguments straight to the remote Authentication singleton and returning
 * its UserCredentials or letting its RemoteServerException propagate.
 */
package com.elrador.api.authentication;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;

public class AuthenticationService {
  private static AuthenticationService authService = null;
  
  private AuthenticationService() {
  }
  
  /**
   * Creates the instance on the first call and returns that same one on every later call.
   */
  public static AuthenticationService getInstance() {
    if (authService == null)
      authService = new AuthenticationService();
    return authService;
  }
  
  
  public UserCredentials authenticateUser(String email, String password) throws RemoteServerException {
    return Authentication.getInstance().signin(email, password);
  }
  
  /**
   * Like the other overloads that take platform and version, this passes both strings to the
   * remote call along with the user's fields.
   */
  public UserCredentials authenticateUser(String email, String password, String platform, 
                                          String version) throws RemoteServerException {
    return Authentication.getInstance().signin(email,  password, platform, version);
  }

  

  public UserCredentials registerUser(String fullname, String email, String password, String passwordVerify) throws RemoteServerException {
    return Authentication.getInstance().signup(fullname, email, password, passwordVerify);
  }
  
  public UserCredentials registerUser(String fullname, String email, String password, String passwordVerify, String platform, 
      String version) throws RemoteServerException {
    return Authentication.getInstance().signup(fullname, email, password, passwordVerify, platform, version);
  }

  /**
   * The credentials argument must be non-null here, because its token and user auth secret are
   * read before the remote check.
   */
  public UserCredentials verifyCredentials(UserCredentials credentials) throws RemoteServerException {
    return Authentication.getInstance().verifyAuthentication(credentials.getToken(), credentials.getUserAuthSecret());
  }
  
  public UserCredentials verifyCredentials(UserCredentials credentials, String platform, 
      String version) throws RemoteServerException {
    // A null input returns null without contacting the server.
    if (credentials == null)
      return credentials;
    return Authentication.getInstance().verifyAuthentication(credentials.getToken(), credentials.getUserAuthSecret(), platform, version);
  }
}
