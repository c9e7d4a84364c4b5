package xyz.lanlevio.messaging.contracts;

/**
 * Answers one request type on the message bus.
 *
 * @param <REQ> the request type
 * @param <RES> the response type
 */
public interface MessageHandler<REQ extends IdentityMessage, RES extends IdentityMessage> {

    RES handle(REQ request);

    /**
     * @return the exact request class the bus routes to this handler
     */
    Class<REQ> getRequestType();
}
