package xyz.lanlevio.messaging.contracts;

/**
 * A request or response on the identity message bus. A response carries its request's id.
 */
public interface IdentityMessage {
    String requestId();
}
