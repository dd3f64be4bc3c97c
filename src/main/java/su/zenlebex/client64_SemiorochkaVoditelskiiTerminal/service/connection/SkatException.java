/*
 * A checked exception that carries only an optional message.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.connection;

public class SkatException extends Exception {
    public SkatException() {

    }

    public SkatException(String message) {
        super(message);
    }
}
