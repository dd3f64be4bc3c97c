// Stands in for WaspDb's WaspDb (net.rehacktive:waspdb, not served here): a folder holding one file per hash.
package net.rehacktive.waspdb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WaspDb {
    private final File folder;
    private final Map<String, WaspHash> hashes = new HashMap<>();

    WaspDb(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    public synchronized WaspHash openOrCreateHash(String name) {
        WaspHash hash = hashes.get(name);
        if (hash == null) {
            hash = new WaspHash(new File(folder, name + ".hash"));
            hashes.put(name, hash);
        }
        return hash;
    }
}
