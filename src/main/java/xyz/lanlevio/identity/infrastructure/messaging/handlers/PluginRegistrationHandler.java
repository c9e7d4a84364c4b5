package xyz.lanlevio.identity.infrastructure.messaging.handlers;

import xyz.lanlevio.identity.application.usecases.RegisterPluginUseCase;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.messages.PluginRegistrationRequest;
import xyz.lanlevio.messaging.messages.PluginRegistrationResponse;

/**
 * Handler for {@link PluginRegistrationRequest} messages.
 *
 * <p>This handler processes plugin registration requests by delegating to the
 * {@link RegisterPluginUseCase} business logic.</p>
 *
 * <p><strong>Message Flow:</strong></p>
 * <pre>
 * Plugin → PluginRegistrationRequest → PluginRegistrationHandler → RegisterPluginUseCase
 *                                                                           ↓
 * Plugin ← PluginRegistrationResponse ← PluginRegistrationHandler ← Auth Token
 * </pre>
 *
 * <p><strong>Error Handling:</strong> Returns success or failure response
 * based on the use case result.</p>
 */
public class PluginRegistrationHandler implements MessageHandler<PluginRegistrationRequest, PluginRegistrationResponse> {

    private final RegisterPluginUseCase registerPluginUseCase;

    /**
     * Creates a new plugin registration handler.
     *
     * @param registerPluginUseCase the use case for plugin registration
     * @throws IllegalArgumentException if registerPluginUseCase is null
     */
    public PluginRegistrationHandler(RegisterPluginUseCase registerPluginUseCase) {
        // Failing at construction keeps handle() free of null checks on the use case.
        if (registerPluginUseCase == null) {
            throw new IllegalArgumentException("registerPluginUseCase cannot be null");
        }

        this.registerPluginUseCase = registerPluginUseCase;
    }

    /**
     * Handles a plugin registration request.
     *
     * <p>Delegates to the RegisterPluginUseCase and converts the result to
     * a success or failure response.</p>
     *
     * @param request the plugin registration request
     * @return a success response with auth token, or a failure response with error message
     */
    @Override
    public PluginRegistrationResponse handle(PluginRegistrationRequest request) {
        // Delegate to use case
        String pluginName = request.pluginName();
        String pluginVersion = request.pluginVersion();
        // The name and version pass through unchecked, so the use case handles any validation.
        // Either outcome comes back as a response rather than an exception. The success branch
        // carries only the auth token, the failure branch only the error message, and both echo
        // the requestId.
        RegisterPluginUseCase.RegisterPluginResult result =
            registerPluginUseCase.execute(pluginName, pluginVersion);

        // Convert result to response
        if (result.success()) {
            // Success: return auth token
            return PluginRegistrationResponse.success(
                request.requestId(),
                result.authToken()
            );
        } else {
            // Failure: return error message
            return PluginRegistrationResponse.failure(
                request.requestId(),
                result.errorMessage()
            );
        }
    }

    @Override
    public Class<PluginRegistrationRequest> getRequestType() {
        // The bus registers this handler under exactly this class. Only one handler per class may
        // be subscribed at a time.
        return PluginRegistrationRequest.class;
    }
}
