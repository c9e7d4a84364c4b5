package xyz.lanlevio.identity.api.exceptions;

/**
 * Exception thrown when NIP-05 verification fails.
 *
 * @see xyz.lanlevio.identity.api.ports.Nip05Port
 */
public class Nip05VerificationException extends IdentityException {

    private final String nip05;
    private final String reason;

    /**
     * Creates a new exception with a reason.
     *
     * @param nip05 the NIP-05 identifier that failed verification
     * @param reason the reason for verification failure
     */
    public Nip05VerificationException(String nip05, String reason) {
        super("NIP-05 verification failed for " + nip05 + ": " + reason);
        this.nip05 = nip05;
        this.reason = reason;
    }

    /**
     * Creates a new exception with a reason and cause.
     *
     * @param nip05 the NIP-05 identifier that failed verification
     * @param reason the reason for verification failure
     * @param cause the underlying cause
     */
    public Nip05VerificationException(String nip05, String reason, Throwable cause) {
        // Builds the same message as the two-argument form; the cause is only chained and never
        // supplies the reason text.
        super("NIP-05 verification failed for " + nip05 + ": " + reason, cause);
        this.nip05 = nip05;
        this.reason = reason;
    }

    /**
     * Gets the NIP-05 identifier that failed verification.
     *
     * @return the NIP-05 identifier
     */
    public String getNip05() {
        return nip05;
    }

    /**
     * Gets the reason for verification failure.
     *
     * @return the failure reason
     */
    public String getReason() {
        return reason;
    }
}
