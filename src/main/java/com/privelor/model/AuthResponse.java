/*
 * Authentication payload carrying the user, access and refresh tokens, and a private key string.
 */
package com.privelor.model;

public class AuthResponse {
    public User user;
    public String accessToken;
    public String refreshToken;
    public String privateKey;
}
