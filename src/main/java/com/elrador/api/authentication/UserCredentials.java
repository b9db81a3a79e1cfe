package com.elrador.api.authentication;

/**
 * A signed-in user: the token and secret that sign requests, plus the email and display name.
 * Equal by value, since ZumoCastAPI and ZumoDriveAPI keep one instance per credentials in a map.
 */
public class UserCredentials {
  private final String token;
  private final String userAuthSecret;
  private final String email;
  private final String username;

  public UserCredentials(String token, String userAuthSecret, String email, String username) {
    this.token = token;
    this.userAuthSecret = userAuthSecret;
    this.email = email;
    this.username = username;
  }

  public String getToken() {
    return token;
  }

  public String getUserAuthSecret() {
    return userAuthSecret;
  }

  public String getEmail() {
    return email;
  }

  public String getUsername() {
    return username;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((token == null) ? 0 : token.hashCode());
    result = prime * result + ((userAuthSecret == null) ? 0 : userAuthSecret.hashCode());
    result = prime * result + ((email == null) ? 0 : email.hashCode());
    result = prime * result + ((username == null) ? 0 : username.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof UserCredentials))
      return false;
    UserCredentials other = (UserCredentials) obj;
    return eq(token, other.token) && eq(userAuthSecret, other.userAuthSecret)
        && eq(email, other.email) && eq(username, other.username);
  }

  private static boolean eq(String a, String b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  @Override
  public String toString() {
    // The secret stays out of logs.
    return "UserCredentials email=" + email + ", name=" + username;
  }
}
