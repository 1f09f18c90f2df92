/*
 * Holds one cache entry as four public fields; UNIT is the only kind.
 */
package com.tellevan.strategylibrary.files.cache;

/**
 * A parsed JSON file in ParsedJsonHandler's memory cache: the object, with the kind and name of the
 * file it was read from and the length of the content it was parsed from.
 */
public class FileObjPair {
    public enum EType {
        UNIT
    }

    public EType type;
    public String fileName;
    /**
     * ParsedJsonHandler compares this with the size the caller passes, and any difference counts
     * as a miss.
     */
    public long fileSize;
    public Object obj;
}
