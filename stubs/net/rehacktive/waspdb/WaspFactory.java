// Stands in for WaspDb's WaspFactory (net.rehacktive:waspdb, not served here): opens the database folder
// <path>/<name>; the password is not used (nothing is encrypted).
package net.rehacktive.waspdb;

import java.io.File;

public class WaspFactory {
    public static WaspDb openOrCreateDatabase(String path, String name, String password) {
        return new WaspDb(new File(path, name));
    }
}
