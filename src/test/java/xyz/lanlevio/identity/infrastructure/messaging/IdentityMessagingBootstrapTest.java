/*
 * Sends messages through the in-process bus that the bootstrap builds and checks the typed
 * responses. The token adapter is shared by the bus and the registration use case, so a token
 * issued through the bus validates directly against that adapter. Rejected requests come back as
 * unsuccessful responses, and only a message type with no handler makes sendSync throw.
 */
package xyz.lanlevio.identity.infrastructure.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.application.usecases.RegisterPluginUseCase;
import xyz.lanlevio.identity.infrastructure.authentication.SecureRandomTokenAdapter;
import xyz.lanlevio.messaging.contracts.IdentityMessage;
import xyz.lanlevio.messaging.contracts.MessageClient.MessageSendException;
import xyz.lanlevio.messaging.messages.PluginRegistrationRequest;
import xyz.lanlevio.messaging.messages.PluginRegistrationResponse;
import xyz.lanlevio.messaging.messages.SignEventRequest;
import xyz.lanlevio.messaging.messages.SignEventResponse;

class IdentityMessagingBootstrapTest {

    private final SecureRandomTokenAdapter tokens = new SecureRandomTokenAdapter();
    /**
     * The registration use case gets the same token adapter as the bus, so tokens it issues are
     * the ones the bus and the test check.
     */
    private final InProcessMessageBus bus =
        IdentityMessagingBootstrap.create(tokens, new RegisterPluginUseCase(tokens));

    @Test
    void registrationGivesAValidToken() {
        // sendSync returns the handler's reply as the requested response class.
        PluginRegistrationResponse response = bus.sendSync(
            PluginRegistrationRequest.create("wallet-plugin", "1.0.0"), PluginRegistrationResponse.class);

        assertTrue(response.success());
        assertTrue(response.authToken().startsWith("tok_"));
        assertTrue(tokens.validateToken(response.authToken()));

        // A blank plugin name gives a response with success false, not an exception.
        PluginRegistrationResponse blank = bus.sendSync(
            PluginRegistrationRequest.create(" ", "1.0.0"), PluginRegistrationResponse.class);
        assertFalse(blank.success());
    }

    @Test
    void signRequestWithWrongTokenIsRefused() {
        // A token that was never issued is refused in the response, which keeps the request id and
        // gives the error message.
        SignEventResponse response = bus.sendSync(
            new SignEventRequest("r1", "tok_wrong", 1, "hi", List.of()), SignEventResponse.class);

        assertFalse(response.success());
        assertEquals("r1", response.requestId());
        assertEquals("Invalid authentication token", response.errorMessage());
    }

    @Test
    void messageWithoutHandlerFailsToSend() {
        // A local message type with no registered handler makes sendSync throw
        // MessageSendException.
        record Unknown(String requestId) implements IdentityMessage {
        }
        assertThrows(MessageSendException.class,
            () -> bus.sendSync(new Unknown("r2"), PluginRegistrationResponse.class));
    }
}
