/*
 * Keeps parsed objects in one static HashMap keyed by kind and file name. Its methods synchronize
 * on the class, so threads share the map.
 */
package com.tellevan.strategylibrary.files.cache;

import java.util.HashMap;

/**
 * Memory cache of parsed JSON files, kept while the resources load (GameForm.resourcesLoadSequence2
 * clears it). An entry is looked up by its kind and file name.
 */
public class ParsedJsonHandler {
    private static final HashMap<String, FileObjPair> cache = new HashMap<>();

    private static String key(FileObjPair.EType type, String fileName) {
        // Example: type UNIT and file a.json give the key UNIT/a.json. A null type or name becomes
        // the text null.
        return type + "/" + fileName;
    }

    /** The cached object of the file whatever its size, or null. */
    public static synchronized Object getFileObjPairObjectNoCheck(FileObjPair.EType type, String fileName) {
        FileObjPair pair = cache.get(key(type, fileName));
        return pair == null ? null : pair.obj;
    }

    /** The cached object, or null when there is none or it was parsed from content of another size. */
    public static synchronized Object getFileObjPairObject(FileObjPair.EType type, String fileName, long fileSize) {
        FileObjPair pair = cache.get(key(type, fileName));
        // A size mismatch returns null but leaves the stale entry in the map.
        return pair == null || pair.fileSize != fileSize ? null : pair.obj;
    }

    public static synchronized void clearCache() {
        cache.clear();
    }
}
