package xyz.lanlevio.messaging.contracts;

import java.util.concurrent.CompletableFuture;

/**
 * The sending side of the message bus.
 */
public interface MessageClient {

    <T extends IdentityMessage> T sendSync(IdentityMessage message, Class<T> responseType);

    <T extends IdentityMessage> CompletableFuture<T> sendAsync(IdentityMessage message, Class<T> responseType);

    /**
     * The message could not be delivered, for example because no handler takes its type.
     */
    class MessageSendException extends RuntimeException {
        public MessageSendException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The handler failed or gave no usable response.
     */
    class MessageHandlerException extends RuntimeException {
        public MessageHandlerException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
