// Stands in for WaspDb's KeyNotFoundException (net.rehacktive:waspdb, not served here): thrown by
// WaspHash.remove for a key the hash does not hold.
package net.rehacktive.waspdb.internals.collision.exceptions;

public class KeyNotFoundException extends RuntimeException {
    public KeyNotFoundException(String message) {
        super(message);
    }
}
