package xyz.lanlevio.identity.application.usecases;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;

/**
 * Use case for registering a new UI plugin and generating an authentication token.
 *
 * <p>This use case validates plugin information and generates an authentication
 * token that the plugin can use for subsequent requests to the identity service.
 *
 * <p><strong>Usage Example:</strong>
 * <pre>{@code
 * RegisterPluginUseCase useCase = new RegisterPluginUseCase(authAdapter);
 *
 * RegisterPluginResult result = useCase.execute("jgit-identity-plugin", "1.0.0");
 * if (result.success()) {
 *     String token = result.authToken();
 *     // Store token securely and use for subsequent requests
 * } else {
 *     System.err.println("Registration failed: " + result.errorMessage());
 * }
 * }</pre>
 *
 * @see AuthenticationPort
 */
public class RegisterPluginUseCase {

    private final AuthenticationPort authenticationPort;

    /**
     * Creates a new RegisterPluginUseCase.
     *
     * @param authenticationPort the authentication adapter
     * @throws IllegalArgumentException if authenticationPort is null
     */
    public RegisterPluginUseCase(AuthenticationPort authenticationPort) {
        if (authenticationPort == null) {
            throw new IllegalArgumentException("authenticationPort cannot be null");
        }
        this.authenticationPort = authenticationPort;
    }

    /**
     * Registers a plugin and generates an authentication token.
     *
     * @param pluginName    the plugin name (must not be blank)
     * @param pluginVersion the plugin version (must not be blank)
     * @return the registration result containing the auth token or error message
     */
    public RegisterPluginResult execute(String pluginName, String pluginVersion) {
        // Validate inputs
        if (pluginName == null || pluginName.isBlank()) {
            // Invalid input gives a failure result rather than an exception. Null and
            // whitespace-only values are both rejected.
            return RegisterPluginResult.failure("Plugin name cannot be null or blank");
        }
        if (pluginVersion == null || pluginVersion.isBlank()) {
            return RegisterPluginResult.failure("Plugin version cannot be null or blank");
        }

        // Any exception from the port becomes a failure result, so this method does not throw for
        // token problems. That includes the IllegalArgumentException from success() when the port
        // returns a null or blank token.
        try {
            // Generate authentication token
            String authToken = authenticationPort.generateToken(pluginName);

            return RegisterPluginResult.success(authToken);

        } catch (Exception e) {
            // e.getMessage() may be null. The fixed prefix keeps the text non-blank, so failure()
            // still accepts it.
            return RegisterPluginResult.failure("Failed to generate authentication token: " + e.getMessage());
        }
    }

    /**
     * Result of a plugin registration attempt.
     *
     * @param success      true if registration succeeded
     * @param authToken    the authentication token (null if failed)
     * @param errorMessage the error message (null if succeeded)
     */
    public record RegisterPluginResult(boolean success, String authToken, String errorMessage) {

        /**
         * The canonical constructor enforces the invariant on every construction path, including
         * direct calls that bypass the factories. A success must carry a non-blank token and a
         * failure a non-blank message.
         */
        public RegisterPluginResult {
            if (success && (authToken == null || authToken.isBlank())) {
                throw new IllegalArgumentException("authToken must be provided when success is true");
            }
            if (!success && (errorMessage == null || errorMessage.isBlank())) {
                throw new IllegalArgumentException("errorMessage must be provided when success is false");
            }
        }

        /**
         * Creates a successful registration result.
         *
         * @param authToken the authentication token
         * @return a successful RegisterPluginResult
         */
        public static RegisterPluginResult success(String authToken) {
            // This check gives an error that names the factory. The constructor would reject the
            // same input anyway.
            if (authToken == null || authToken.isBlank()) {
                throw new IllegalArgumentException("authToken cannot be null or blank for success result");
            }
            return new RegisterPluginResult(true, authToken, null);
        }

        /**
         * Creates a failed registration result.
         *
         * @param errorMessage the error message
         * @return a failed RegisterPluginResult
         */
        public static RegisterPluginResult failure(String errorMessage) {
            if (errorMessage == null || errorMessage.isBlank()) {
                throw new IllegalArgumentException("errorMessage cannot be null or blank for failure result");
            }
            return new RegisterPluginResult(false, null, errorMessage);
        }
    }
}
