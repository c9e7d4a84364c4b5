package xyz.lanlevio.identity.infrastructure.messaging.handlers;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.messages.EncryptMessageRequest;
import xyz.lanlevio.messaging.messages.EncryptMessageResponse;

/**
 * Handler for {@link EncryptMessageRequest} messages.
 *
 * <p>This handler validates authentication tokens through the
 * {@link AuthenticationPort}. Encryption itself is not implemented yet,
 * so authenticated requests receive a failure response.</p>
 */
public class EncryptMessageHandler implements MessageHandler<EncryptMessageRequest, EncryptMessageResponse> {

    private final AuthenticationPort authenticationPort;

    /**
     * Creates a new encrypt message handler.
     *
     * @param authenticationPort the authentication port for token validation
     * @throws IllegalArgumentException if authenticationPort is null
     */
    public EncryptMessageHandler(AuthenticationPort authenticationPort) {
        // Rejecting null at construction keeps handle() free of checks on the port.
        if (authenticationPort == null) {
            throw new IllegalArgumentException("authenticationPort cannot be null");
        }

        this.authenticationPort = authenticationPort;
    }

    /**
     * Handles a message encryption request.
     *
     * @param request the encrypt message request
     * @return a failure response
     */
    @Override
    public EncryptMessageResponse handle(EncryptMessageRequest request) {
        // Validate authentication token
        String authToken = request.authToken();
        // The token is validated first; an invalid one produces a failure response, not an
        // exception. Every response carries the request's requestId.
        if (!authenticationPort.validateToken(authToken)) {
            return EncryptMessageResponse.failure(request.requestId(), "Invalid authentication token");
        }

        String pluginName = authenticationPort.getSubject(authToken).orElse("unknown");

        return EncryptMessageResponse.failure(
            request.requestId(),
            "Message encryption not yet fully implemented - infrastructure in place"
        );
    }

    @Override
    public Class<EncryptMessageRequest> getRequestType() {
        // The bus keys this handler on exactly this class. A subclass of EncryptMessageRequest
        // would not reach it.
        return EncryptMessageRequest.class;
    }
}
