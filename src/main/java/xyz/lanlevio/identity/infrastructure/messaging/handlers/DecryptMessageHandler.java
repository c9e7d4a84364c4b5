package xyz.lanlevio.identity.infrastructure.messaging.handlers;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.messages.DecryptMessageRequest;
import xyz.lanlevio.messaging.messages.DecryptMessageResponse;

/**
 * Handler for {@link DecryptMessageRequest} messages.
 *
 * <p>This handler validates authentication tokens through the
 * {@link AuthenticationPort}. Decryption itself is not implemented yet,
 * so authenticated requests receive a failure response.</p>
 */
public class DecryptMessageHandler implements MessageHandler<DecryptMessageRequest, DecryptMessageResponse> {

    private final AuthenticationPort authenticationPort;

    /**
     * Creates a new decrypt message handler.
     *
     * @param authenticationPort the authentication port for token validation
     * @throws IllegalArgumentException if authenticationPort is null
     */
    public DecryptMessageHandler(AuthenticationPort authenticationPort) {
        // Rejecting null here lets handle() call the port without checking it.
        if (authenticationPort == null) {
            throw new IllegalArgumentException("authenticationPort cannot be null");
        }

        this.authenticationPort = authenticationPort;
    }

    /**
     * Handles a message decryption request.
     *
     * @param request the decrypt message request
     * @return a failure response
     */
    @Override
    public DecryptMessageResponse handle(DecryptMessageRequest request) {
        // Validate authentication token
        String authToken = request.authToken();
        // The token is checked before anything else in the request is used. The requestId is
        // echoed back in every response so the caller can match the reply.
        if (!authenticationPort.validateToken(authToken)) {
            return DecryptMessageResponse.failure(request.requestId(), "Invalid authentication token");
        }

        String pluginName = authenticationPort.getSubject(authToken).orElse("unknown");

        return DecryptMessageResponse.failure(
            request.requestId(),
            "Message decryption not yet fully implemented - infrastructure in place"
        );
    }

    @Override
    public Class<DecryptMessageRequest> getRequestType() {
        // The bus registers and looks up this handler under exactly this class.
        return DecryptMessageRequest.class;
    }
}
