package app.cache.transport;

/**
 * Outcome of checking the token a connecting device sent.
 */
public interface TokenValidation {
    enum AuthStatus {
        SUCCESS, INVALID_AUTHORIZATION_RECORD, NO_AUTHORIZATION_RECORD, NOT_AUTHORIZED, INVALID_NONCE, UNKNOWN_DEVICE
    }

    class AuthCheckResult {
        public final AuthStatus authStatus;

        public AuthCheckResult(AuthStatus authStatus) {
            this.authStatus = authStatus;
        }
    }
}
