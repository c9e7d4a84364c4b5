package xyz.lanlevio.identity.api.exceptions;

/**
 * Exception thrown when attempting to create a NIP-05 record
 * for an identifier that already exists.
 *
 * @see xyz.lanlevio.identity.api.ports.Nip05Port
 */
public class Nip05AlreadyExistsException extends IdentityException {

    private final String nip05;

    /**
     * Creates a new exception.
     *
     * @param nip05 the existing NIP-05 identifier
     */
    public Nip05AlreadyExistsException(String nip05) {
        super("NIP-05 identifier already exists: " + nip05);
        // Kept apart from the message so handlers can read the clashing identifier without parsing
        // text.
        this.nip05 = nip05;
    }

    /**
     * Gets the NIP-05 identifier that already exists.
     *
     * @return the NIP-05 identifier
     */
    public String getNip05() {
        return nip05;
    }
}
