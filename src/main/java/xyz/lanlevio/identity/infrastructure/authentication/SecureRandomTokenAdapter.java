package xyz.lanlevio.identity.infrastructure.authentication;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;

/**
 * Lightweight token adapter for demonstration and testing purposes.
 *
 * <p>Implements AuthenticationPort using secure random token generation and
 * in-memory token-to-subject mapping. Suitable for testing, development, and
 * reference implementations.
 *
 * <p><b>Token Format:</b> Base64-encoded random bytes prefixed with "tok_"
 * <pre>
 * tok_<base64-random-bytes>
 *
 * Example: tok_vZwK8L3nqJmF9pRxT2yUhD4sN7wC1bE6gA5iO0kX
 * </pre>
 *
 * <p><b>Storage:</b> Tokens are stored in-memory without persistence.
 * Tokens are lost when the application restarts.
 *
 * <p><b>Security Notes:</b>
 * <ul>
 *   <li>Tokens use SecureRandom for cryptographically strong randomness</li>
 *   <li>Tokens have 192 bits of entropy (24 bytes random data)</li>
 *   <li>Token lookup is case-sensitive</li>
 *   <li>No built-in expiration (tokens valid until revoked)</li>
 *   <li>Suitable for testing and development, not production use cases</li>
 * </ul>
 *
 * <p><b>Thread Safety:</b> This class is thread-safe via ConcurrentHashMap.
 * Token generation and validation are safe for concurrent access.
 *
 * @see AuthenticationPort
 */
public class SecureRandomTokenAdapter implements AuthenticationPort {

    /**
     * 24 is a multiple of 3, so the unpadded URL-safe Base64 form is always 32 characters and the
     * full token is 36 with the prefix.
     */
    private static final int TOKEN_BYTES = 24; // 192 bits of entropy
    private static final String TOKEN_PREFIX = "tok_";

    private final SecureRandom secureRandom;
    /**
     * Keys are whole tokens including the prefix, matched exactly. Values are never null because
     * generateToken rejects a null subject.
     */
    private final ConcurrentMap<String, String> tokenToSubject;

    /**
     * Creates a new SecureRandomTokenAdapter with default secure random generator.
     */
    public SecureRandomTokenAdapter() {
        this(new SecureRandom(), new ConcurrentHashMap<>());
    }

    /**
     * Creates a new SecureRandomTokenAdapter with custom dependencies (for testing).
     *
     * @param secureRandom the secure random generator
     * @param tokenStore the token-to-subject mapping store
     */
    public SecureRandomTokenAdapter(SecureRandom secureRandom,
                                   ConcurrentMap<String, String> tokenStore) {
        this.secureRandom = secureRandom;
        // The given map is used directly, not copied, so clear() and revokeToken also change the
        // caller's map.
        this.tokenToSubject = tokenStore;
    }

    /**
     * Generates a new secure random token for the specified subject.
     *
     * <p>The token format is: {@code tok_<base64-random-bytes>}
     *
     * @param subject the subject identifier
     * @return a newly generated token
     * @throws IllegalArgumentException if subject is null or blank
     */
    public String generateToken(String subject) {
        // One subject may hold any number of tokens; each call adds a new entry and never replaces
        // an earlier one.
        if (subject == null || subject.isBlank()) {
            throw new IllegalArgumentException("subject cannot be null or blank");
        }

        // Generate cryptographically secure random bytes
        byte[] randomBytes = new byte[TOKEN_BYTES];
        secureRandom.nextBytes(randomBytes);

        // Encode to base64 without padding
        String encoded = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(randomBytes);

        // Create token with prefix
        String token = TOKEN_PREFIX + encoded;

        // Store mapping
        tokenToSubject.put(token, subject);

        return token;
    }

    @Override
    public boolean validateToken(String token) {
        // Null is rejected here because the default ConcurrentHashMap throws NullPointerException
        // on a null key.
        if (token == null || token.isEmpty()) {
            return false;
        }
        return tokenToSubject.containsKey(token);
    }

    @Override
    public Optional<String> getSubject(String token) {
        if (token == null || token.isEmpty()) {
            return Optional.empty();
        }
        String subject = tokenToSubject.get(token);
        return Optional.ofNullable(subject);
    }

    /**
     * Revokes a token (removes it from the token store).
     *
     * @param token the token to revoke
     * @return true if the token was found and removed
     */
    public boolean revokeToken(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        // remove returns the previous value, which is non-null only if the token was present.
        return tokenToSubject.remove(token) != null;
    }

    /**
     * Returns the number of active tokens.
     *
     * @return count of active tokens
     */
    public int getActiveTokenCount() {
        return tokenToSubject.size();
    }

    /**
     * Clears all tokens (useful for testing).
     */
    public void clear() {
        tokenToSubject.clear();
    }
}
