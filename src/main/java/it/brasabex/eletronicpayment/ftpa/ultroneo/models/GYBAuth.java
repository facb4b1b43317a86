package it.brasabex.eletronicpayment.ftpa.ultroneo.models;

/**
 * Tokens handed back by the token exchange; the access token authorizes every other call.
 */
public class GYBAuth {
    private final String refreshToken;
    private final String authToken;

    public GYBAuth(String refreshToken, String authToken) {
        this.refreshToken = refreshToken;
        this.authToken = authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
