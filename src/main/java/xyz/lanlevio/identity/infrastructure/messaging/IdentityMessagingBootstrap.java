package xyz.lanlevio.identity.infrastructure.messaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xyz.lanlevio.identity.api.ports.AuthenticationPort;
import xyz.lanlevio.identity.application.usecases.RegisterPluginUseCase;
import xyz.lanlevio.identity.infrastructure.messaging.handlers.DecryptMessageHandler;
import xyz.lanlevio.identity.infrastructure.messaging.handlers.EncryptMessageHandler;
import xyz.lanlevio.identity.infrastructure.messaging.handlers.PluginRegistrationHandler;
import xyz.lanlevio.identity.infrastructure.messaging.handlers.SignEventHandler;

/**
 * Bootstrap class for setting up the messaging infrastructure.
 *
 * <p>This class wires together the InProcessMessageBus with all handlers.</p>
 *
 * <p><strong>Usage:</strong></p>
 * <pre>
 * // Create messaging infrastructure
 * InProcessMessageBus messageBus = IdentityMessagingBootstrap.create(authPort, registerPluginUseCase);
 *
 * // Now plugins can send messages
 * PluginRegistrationResponse response = messageBus.sendSync(
 *     PluginRegistrationRequest.create("my-plugin", "1.0.0"),
 *     PluginRegistrationResponse.class
 * );
 * </pre>
 */
public final class IdentityMessagingBootstrap {

    /**
     * Throwing here, rather than leaving the body empty, also blocks creation through reflection.
     * Every entry point is static.
     */
    private IdentityMessagingBootstrap() {
        // Private constructor to prevent instantiation
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Creates and configures the messaging infrastructure with all handlers.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Creates a new InProcessMessageBus with a cached thread pool</li>
     *   <li>Registers all message handlers</li>
     *   <li>Returns the configured message bus</li>
     * </ul>
     *
     * @param authenticationPort the authentication port for token validation
     * @param registerPluginUseCase the use case for plugin registration
     * @return a configured InProcessMessageBus ready to handle messages
     * @throws IllegalArgumentException if any parameter is null
     */
    public static InProcessMessageBus create(
        AuthenticationPort authenticationPort,
        RegisterPluginUseCase registerPluginUseCase
    ) {
        // The cached pool made here is referenced only by the returned bus. Call shutdown() or
        // shutdownNow() on that bus to release its threads.
        return create(authenticationPort, registerPluginUseCase, Executors.newCachedThreadPool());
    }

    /**
     * Creates and configures the messaging infrastructure with all handlers and a custom executor.
     *
     * @param authenticationPort the authentication port for token validation
     * @param registerPluginUseCase the use case for plugin registration
     * @param executorService the executor service for async operations
     * @return a configured InProcessMessageBus ready to handle messages
     * @throws IllegalArgumentException if any parameter is null
     */
    public static InProcessMessageBus create(
        AuthenticationPort authenticationPort,
        RegisterPluginUseCase registerPluginUseCase,
        ExecutorService executorService
    ) {
        // All three checks run before the bus is built, so a null argument never leaves a partly
        // registered bus behind.
        if (authenticationPort == null) {
            throw new IllegalArgumentException("authenticationPort cannot be null");
        }
        if (registerPluginUseCase == null) {
            throw new IllegalArgumentException("registerPluginUseCase cannot be null");
        }
        if (executorService == null) {
            throw new IllegalArgumentException("executorService cannot be null");
        }

        // Create message bus
        InProcessMessageBus messageBus = new InProcessMessageBus(executorService);

        // Register all handlers
        registerHandlers(messageBus, authenticationPort, registerPluginUseCase);

        // The bus is returned with all four handlers already registered, so the first send never
        // finds an empty map.
        return messageBus;
    }

    /**
     * Registers all message handlers with the message bus.
     *
     * @param messageBus the message bus to register handlers with
     * @param authenticationPort the authentication port for signing/encryption handlers
     * @param registerPluginUseCase the use case for plugin registration handler
     */
    static void registerHandlers(
        InProcessMessageBus messageBus,
        AuthenticationPort authenticationPort,
        RegisterPluginUseCase registerPluginUseCase
    ) {
        // Register PluginRegistrationHandler
        var registrationHandler = new PluginRegistrationHandler(registerPluginUseCase);
        // Each handler claims one request class. subscribe throws
        // HandlerAlreadyRegisteredException on a second claim, so calling registerHandlers twice
        // on the same bus fails at this line and registers nothing new.
        messageBus.subscribe(registrationHandler);

        // Register SignEventHandler
        var signEventHandler = new SignEventHandler(authenticationPort);
        // The three handlers below share one authentication port instance. Their order does not
        // matter, because each keys on a different request class.
        messageBus.subscribe(signEventHandler);

        // Register EncryptMessageHandler
        var encryptHandler = new EncryptMessageHandler(authenticationPort);
        messageBus.subscribe(encryptHandler);

        // Register DecryptMessageHandler
        var decryptHandler = new DecryptMessageHandler(authenticationPort);
        messageBus.subscribe(decryptHandler);
    }
}
