package xyz.lanlevio.identity.infrastructure.messaging.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.messages.SignEventRequest;
import xyz.lanlevio.messaging.messages.SignEventResponse;

/**
 * Handler for {@link SignEventRequest} messages.
 *
 * <p>This handler validates authentication tokens through the
 * {@link AuthenticationPort}. Signing itself is not implemented yet,
 * so authenticated requests receive a failure response.</p>
 *
 * <p><strong>Security Note:</strong> Authentication tokens are validated
 * before any signing operation is performed.</p>
 */
public class SignEventHandler implements MessageHandler<SignEventRequest, SignEventResponse> {

    /**
     * This is the only handler that logs. The other handlers return their responses without log
     * lines.
     */
    private static final Logger log = LoggerFactory.getLogger(SignEventHandler.class);

    private final AuthenticationPort authenticationPort;

    /**
     * Creates a new sign event handler.
     *
     * @param authenticationPort the authentication port for token validation
     * @throws IllegalArgumentException if authenticationPort is null
     */
    public SignEventHandler(AuthenticationPort authenticationPort) {
        if (authenticationPort == null) {
            throw new IllegalArgumentException("authenticationPort cannot be null");
        }

        this.authenticationPort = authenticationPort;
    }

    /**
     * Handles a sign event request.
     *
     * <p>Validates the authentication token. Note: Currently, the actual
     * signing logic is not implemented, so a failure response is returned
     * for authenticated requests as well.</p>
     *
     * @param request the sign event request
     * @return a failure response
     */
    @Override
    public SignEventResponse handle(SignEventRequest request) {
        // Requires content and tags to be non-null. Both are read here before the token check, and
        // any resulting exception reaches the caller as a MessageHandlerException from the bus.
        log.debug("sign_event_handler_request request_id={} kind={} content_length={} tags_count={}",
            request.requestId(), request.kind(), request.content().length(), request.tags().size());

        // Validate authentication token
        String authToken = request.authToken();
        // A failed check logs only the request id, never the token, and returns a failure response
        // instead of throwing.
        if (!authenticationPort.validateToken(authToken)) {
            log.warn("sign_event_handler_auth_failed request_id={} error=invalid_token",
                request.requestId());
            return SignEventResponse.failure(request.requestId(), "Invalid authentication token");
        }

        // getSubject yields an Optional. The "unknown" fallback feeds only the log lines below, so
        // a token without a subject still gets the same response.
        String pluginName = authenticationPort.getSubject(authToken).orElse("unknown");
        log.debug("sign_event_handler_authenticated request_id={} plugin_name={}",
            request.requestId(), pluginName);

        // Signing is not implemented yet; report a failure for now.
        log.warn("sign_event_handler_not_implemented request_id={} plugin_name={} kind={} error=not_yet_implemented",
            request.requestId(), pluginName, request.kind());

        return SignEventResponse.failure(
            request.requestId(),
            "Event signing not yet fully implemented - infrastructure in place"
        );
    }

    @Override
    public Class<SignEventRequest> getRequestType() {
        // The bus keys this handler on exactly this class, so only one sign handler can be
        // subscribed per bus.
        return SignEventRequest.class;
    }
}
