package xyz.lanlevio.identity.infrastructure.messaging;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.messaging.contracts.IdentityMessage;
import xyz.lanlevio.messaging.contracts.MessageClient;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.contracts.MessageServer;

/**
 * In-process implementation of the message bus for plugin communication.
 *
 * <p>This is an in-process message bus suitable for communication
 * between plugins and the core identity library running in the same JVM. It
 * provides a request-response pattern with timing information and
 * logging.</p>
 *
 * <p><strong>Thread Safety:</strong> This implementation is thread-safe and can
 * handle concurrent requests from multiple plugins.</p>
 *
 * <p><strong>Logging:</strong> All message bus operations are logged with timing
 * information for performance monitoring.</p>
 *
 * <p><strong>Usage:</strong></p>
 * <pre>
 * InProcessMessageBus messageBus = new InProcessMessageBus();
 *
 * // Register a handler
 * messageBus.subscribe(new PluginRegistrationHandler(registerPluginUseCase));
 *
 * // Send a message
 * PluginRegistrationResponse response = messageBus.sendSync(
 *     PluginRegistrationRequest.create("my-plugin", "1.0.0"),
 *     PluginRegistrationResponse.class
 * );
 * </pre>
 */
public class InProcessMessageBus implements MessageClient, MessageServer {

    private static final Logger log = LoggerFactory.getLogger(InProcessMessageBus.class);

    /**
     * Keyed by the exact class a handler's getRequestType() returns. Lookups use
     * message.getClass(), so a subclass of a registered request type finds no handler.
     */
    private final ConcurrentMap<Class<? extends IdentityMessage>, MessageHandler<?, ?>> handlers;
    /**
     * Only sendAsync uses this; sendSync runs the handler on the caller's thread.
     */
    private final ExecutorService executorService;

    /**
     * Creates a new in-process message bus with a cached thread pool.
     */
    public InProcessMessageBus() {
        // This bus owns the pool created here; shutdown() or shutdownNow() releases it.
        this(Executors.newCachedThreadPool());
    }

    /**
     * Creates a new in-process message bus with a custom executor service.
     *
     * @param executorService the executor service for async operations
     */
    public InProcessMessageBus(ExecutorService executorService) {
        // ConcurrentHashMap lets subscribe, unsubscribe and sendSync run concurrently without
        // locks. putIfAbsent and remove(key, value) are each atomic.
        this.handlers = new ConcurrentHashMap<>();
        // Must not be null: sendAsync, shutdown and shutdownNow all dereference it.
        this.executorService = executorService;
    }

    /**
     * Sends a message synchronously and waits for the response.
     *
     * <p>This method performs a synchronous request-response operation. The call
     * blocks until a response is received or an exception is thrown.</p>
     *
     * @param <T> the expected response type
     * @param message the message to send
     * @param responseType the expected response type
     * @return the response message
     * @throws MessageSendException if the message could not be sent, or if message or responseType is null
     * @throws MessageHandlerException if the handler threw an exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends IdentityMessage> T sendSync(IdentityMessage message, Class<T> responseType) {
        // Null arguments are reported as MessageSendException, the same type as a missing handler,
        // not IllegalArgumentException.
        if (message == null) {
            throw new MessageSendException("message cannot be null", null);
        }

        if (responseType == null) {
            throw new MessageSendException("responseType cannot be null", null);
        }

        Class<? extends IdentityMessage> requestType = message.getClass();
        // Computed once and reused by the debug log and the no-handler error log.
        String messageInfo = message.toString();

        log.debug("message_bus_request message_type={} message={} expected_response_type={}",
            requestType.getSimpleName(), messageInfo, responseType.getSimpleName());

        MessageHandler<?, ?> handler = handlers.get(requestType);

        // Checked outside the try, so a missing handler surfaces as MessageSendException and is
        // never wrapped into MessageHandlerException.
        if (handler == null) {
            log.error("message_bus_no_handler message_type={} message={} error=no_handler_registered",
                requestType.getSimpleName(), messageInfo);
            throw new MessageSendException(
                "No handler registered for message type: " + requestType.getSimpleName(),
                null
            );
        }

        // The timing covers the handler call and the response checks, not the lookup.
        long startTime = System.nanoTime();

        // The two checks below throw MessageHandlerException, which the first catch logs and
        // rethrows unchanged rather than wrapping.
        try {
            // Type-safe cast - safe because subscribe() ensures type consistency
            MessageHandler<IdentityMessage, IdentityMessage> typedHandler = (MessageHandler<IdentityMessage, IdentityMessage>) handler;

            log.debug("message_bus_invoking_handler message_type={} handler={}",
                requestType.getSimpleName(), handler.getClass().getSimpleName());

            IdentityMessage response = typedHandler.handle(message);

            // Integer division truncates to whole milliseconds, e.g. 2_750_000 ns becomes 2 ms.
            long durationMs = (System.nanoTime() - startTime) / 1_000_000;

            // A null response counts as a handler failure, so this method never returns null.
            if (response == null) {
                log.error("message_bus_null_response message_type={} duration_ms={} error=handler_returned_null",
                    requestType.getSimpleName(), durationMs);
                throw new MessageHandlerException(
                    "Handler returned null response for message type: " + requestType.getSimpleName(),
                    null
                );
            }

            // isInstance accepts subclasses, so passing IdentityMessage.class accepts any non-null
            // response.
            if (!responseType.isInstance(response)) {
                log.error("message_bus_wrong_response_type message_type={} duration_ms={} expected={} actual={} error=type_mismatch",
                    requestType.getSimpleName(), durationMs, responseType.getSimpleName(),
                    response.getClass().getSimpleName());
                throw new MessageHandlerException(
                    "Handler returned wrong response type. Expected: " + responseType.getSimpleName() +
                    ", got: " + response.getClass().getSimpleName(),
                    null
                );
            }

            log.info("message_bus_success message_type={} response_type={} duration_ms={} response={}",
                requestType.getSimpleName(), response.getClass().getSimpleName(), durationMs,
                response.toString());

            return responseType.cast(response);

        } catch (MessageHandlerException e) {
            // Null-response and type-mismatch errors are logged twice: once where thrown, then
            // here with the stack trace.
            long durationMs = (System.nanoTime() - startTime) / 1_000_000;
            log.error("message_bus_handler_error message_type={} duration_ms={} error={}",
                requestType.getSimpleName(), durationMs, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            // Any other Exception, including a RuntimeException from the handler, is wrapped with
            // the original as cause. Errors are not caught and propagate without this log line.
            long durationMs = (System.nanoTime() - startTime) / 1_000_000;
            log.error("message_bus_unexpected_error message_type={} duration_ms={} error={}",
                requestType.getSimpleName(), durationMs, e.getMessage(), e);
            throw new MessageHandlerException(
                "Handler threw exception for message type: " + requestType.getSimpleName(),
                e
            );
        }
    }

    /**
     * Sends a message asynchronously and returns a future.
     *
     * <p>This method performs an asynchronous request-response operation. The call
     * returns immediately with a CompletableFuture that will be completed when
     * the response is received.</p>
     *
     * @param <T> the expected response type
     * @param message the message to send
     * @param responseType the expected response type
     * @return a CompletableFuture containing the response
     */
    @Override
    public <T extends IdentityMessage> CompletableFuture<T> sendAsync(
        IdentityMessage message,
        Class<T> responseType
    ) {
        // Exceptions from sendSync, including null-argument and missing-handler errors, complete
        // the future exceptionally instead of being thrown here. After shutdown() the executor
        // rejects the task, and this call throws RejectedExecutionException.
        return CompletableFuture.supplyAsync(
            () -> sendSync(message, responseType),
            executorService
        );
    }

    /**
     * Registers a message handler for a specific message type.
     *
     * <p>This method is thread-safe and can be called concurrently. If a handler
     * is already registered for the message type, registration fails.</p>
     *
     * @param <REQ> the request message type
     * @param <RES> the response message type
     * @param handler the handler to register
     * @throws IllegalArgumentException if handler is null or its request type is null
     * @throws HandlerAlreadyRegisteredException if a handler is already registered for this type
     */
    @SuppressWarnings("unchecked")
    @Override
    public <REQ extends IdentityMessage, RES extends IdentityMessage> void subscribe(
        MessageHandler<REQ, RES> handler
    ) {
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }

        // Must return the same class on every call, or unsubscribe will look under a different key
        // than subscribe used.
        Class<REQ> requestType = handler.getRequestType();

        if (requestType == null) {
            throw new IllegalArgumentException(
                "handler.getRequestType() returned null. Ensure handler implements getRequestType() correctly."
            );
        }

        // Check if handler is already registered
        MessageHandler<?, ?> existingHandler = handlers.putIfAbsent(requestType, handler);

        // putIfAbsent makes check and insert one atomic step. Of two concurrent subscribes for one
        // type, exactly one wins, and the existing handler stays in place.
        if (existingHandler != null) {
            log.error("message_bus_handler_already_registered message_type={} handler={} existing_handler={}",
                requestType.getSimpleName(), handler.getClass().getSimpleName(), existingHandler.getClass().getSimpleName());
            throw new HandlerAlreadyRegisteredException(requestType);
        }

        // The size is read after insertion and may already reflect other concurrent changes.
        log.info("message_bus_handler_registered message_type={} handler={} total_handlers={}",
            requestType.getSimpleName(), handler.getClass().getSimpleName(), handlers.size());
    }

    /**
     * Unregisters a message handler.
     *
     * <p>This method is thread-safe and can be called concurrently.</p>
     *
     * @param <REQ> the request message type
     * @param <RES> the response message type
     * @param handler the handler to unregister
     * @throws IllegalArgumentException if handler is null
     */
    @Override
    public <REQ extends IdentityMessage, RES extends IdentityMessage> void unsubscribe(
        MessageHandler<REQ, RES> handler
    ) {
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }

        Class<REQ> requestType = handler.getRequestType();

        // A null request type can never have been subscribed, so there is nothing to remove and no
        // exception is thrown.
        if (requestType == null) {
            return;
        }

        // The two-argument remove deletes only when this handler, by equals, is the mapped value.
        // A different handler registered for the same type stays.
        boolean removed = handlers.remove(requestType, handler);

        if (removed) {
            log.info("message_bus_handler_unregistered message_type={} handler={} total_handlers={}",
                requestType.getSimpleName(), handler.getClass().getSimpleName(), handlers.size());
        } else {
            log.debug("message_bus_handler_not_found message_type={} handler={}",
                requestType.getSimpleName(), handler.getClass().getSimpleName());
        }
    }

    /**
     * Returns the number of registered handlers.
     *
     * <p>Useful for testing and monitoring.</p>
     *
     * @return the number of registered handlers
     */
    public int getHandlerCount() {
        return handlers.size();
    }

    /**
     * Checks if a handler is registered for a specific message type.
     *
     * <p>Useful for testing and monitoring.</p>
     *
     * @param messageType the message type to check
     * @return true if a handler is registered, false otherwise
     */
    public boolean hasHandlerFor(Class<? extends IdentityMessage> messageType) {
        return handlers.containsKey(messageType);
    }

    /**
     * Clears all registered handlers.
     *
     * <p>Useful for testing and cleanup.</p>
     */
    public void clear() {
        // The executor keeps running. Already submitted async sends still execute and fail with
        // MessageSendException once their handler is gone.
        handlers.clear();
    }

    /**
     * Shuts down the executor service.
     *
     * <p>Should be called when the message bus is no longer needed.</p>
     */
    public void shutdown() {
        // Already submitted tasks still run, but new sendAsync calls are rejected.
        executorService.shutdown();
    }

    /**
     * Shuts down the executor service immediately.
     *
     * <p>Attempts to stop all actively executing tasks.</p>
     */
    public void shutdownNow() {
        // Interrupts running tasks and drops queued ones. The futures of dropped tasks never
        // complete.
        executorService.shutdownNow();
    }
}
