/*
 * Contract for issuing a token for an identity id, validating tokens, and reading their subject.
 */
package xyz.lanlevio.identity.api.ports;

import java.util.Optional;

public interface AuthenticationPort {

    String generateToken(String identityId);

    boolean validateToken(String token);

    Optional<String> getSubject(String token);

}
