package xyz.lanlevio.identity.api.exceptions;

/**
 * Exception thrown when a NIP-05 record is not found.
 *
 * @see xyz.lanlevio.identity.api.ports.Nip05Port
 */
public class Nip05NotFoundException extends IdentityException {

    private final String nip05;

    /**
     * Creates a new exception.
     *
     * @param nip05 the NIP-05 identifier that was not found
     */
    public Nip05NotFoundException(String nip05) {
        super("NIP-05 identifier not found: " + nip05);
        // Stored separately so handlers get the raw identifier; a null argument shows as "null" in
        // the message.
        this.nip05 = nip05;
    }

    /**
     * Gets the NIP-05 identifier that was not found.
     *
     * @return the NIP-05 identifier
     */
    public String getNip05() {
        return nip05;
    }
}
