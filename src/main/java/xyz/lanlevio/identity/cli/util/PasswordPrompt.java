package xyz.lanlevio.identity.cli.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads answers for the commands: from the console when there is one, else one line of standard
 * input, so answers can be piped in.
 */
public final class PasswordPrompt {

    private PasswordPrompt() {
    }

    /**
     * @return the line typed, or null when the input has ended
     */
    public static String promptForText(String prompt) throws IOException {
        Console console = System.console();
        if (console != null) {
            return console.readLine("%s", prompt);
        }
        System.out.print(prompt);
        System.out.flush();
        return readLine();
    }

    /**
     * Reads without echo on a console.
     *
     * @return the passphrase typed, empty when the input has ended
     */
    public static char[] promptForPassword(String prompt) throws IOException {
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword("%s", prompt);
            return password != null ? password : new char[0];
        }
        System.out.print(prompt);
        System.out.flush();
        String line = readLine();
        return line != null ? line.toCharArray() : new char[0];
    }

    /**
     * Asks a yes/no question; an empty answer or ended input gives the default.
     */
    public static boolean promptForConfirmation(String question, boolean defaultValue) throws IOException {
        String answer = promptForText(question + (defaultValue ? " [Y/n]: " : " [y/N]: "));
        if (answer == null || answer.isBlank()) {
            return defaultValue;
        }
        String normalized = answer.trim().toLowerCase();
        return normalized.equals("y") || normalized.equals("yes");
    }

    /**
     * Reads byte by byte up to the end of the line, so input meant for a later prompt stays unread.
     */
    private static String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = System.in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
