package xyz.lanlevio.messaging.contracts;

/**
 * The receiving side of the message bus: one handler per request type.
 */
public interface MessageServer {

    <REQ extends IdentityMessage, RES extends IdentityMessage> void subscribe(MessageHandler<REQ, RES> handler);

    <REQ extends IdentityMessage, RES extends IdentityMessage> void unsubscribe(MessageHandler<REQ, RES> handler);

    /**
     * A handler for the request type is already subscribed.
     */
    class HandlerAlreadyRegisteredException extends RuntimeException {
        public HandlerAlreadyRegisteredException(Class<?> requestType) {
            super("Handler already registered for message type: " + requestType.getSimpleName());
        }
    }
}
