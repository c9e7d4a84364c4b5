/*
 * Stand-in for the nsecBunker client library (not served by any registry): a refused admin request,
 * such as an unknown key name.
 */
package xyz.lanlevio.nsecbunker.admin;

import xyz.lanlevio.nsecbunker.core.exception.BunkerException;

public class AdminException extends BunkerException {
    public AdminException(String message) {
        super(message);
    }
}
