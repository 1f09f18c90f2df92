package com.tellevan.strategylibrary.map;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;

/**
 * Keeps a MapIdent either as the object or as a compressed string. Compressing clears the object,
 * and decompressing with caching clears the string, so normally only one of the two is set.
 */
public class MapIdentHolder {
    volatile MapIdent mapIdent;
    volatile String zippedB64edMapIdent;

    /***
     * Raw MapIdent with ready and loaded attributes
     */
    public MapIdentHolder(MapIdent mapIdent) {
        this.mapIdent = mapIdent;
    }

    /***
     * Compressed MapIdent
     */
    public MapIdentHolder(String zippedB64edMapIdent) {
        this.zippedB64edMapIdent = zippedB64edMapIdent;
    }

    public MapIdentHolder(MapIdent mapIdent, boolean optionalCompressYourself, Gson gson) {
        this.mapIdent = mapIdent;
        if (optionalCompressYourself) compressYourself(gson);
    }

    /***
     * Compressed mapIdent, compressing it first if needed
     */
    public synchronized String getCompressedMapIdent() {
        // Compresses in place, so the holder gives up its raw object after the call.
        if (!isCompressed()) {
            compressYourself(new Gson());
        }
        return this.zippedB64edMapIdent;
    }

    /***
     * Returns Map Ident, decompressing it if it is held compressed
     *
     * @param gson Passed gson to reuse
     */
    public synchronized MapIdent getMapIdent(Gson gson, boolean decompressAndCacheResult) {
        // The compressed form takes precedence whenever it is present.
        if (zippedB64edMapIdent != null) {
            //       Return decompressed mapident, optionally caching it
            if (gson == null) gson = new Gson();
            String mapIdStr = ZTSPacket.Serializing.getStringUnzipped(zippedB64edMapIdent);
            MapIdent mapIdent = gson.fromJson(mapIdStr, MapIdent.class);
            // Without caching, every call unzips and parses again, returning a new instance while
            // the holder stays compressed.
            if (decompressAndCacheResult) {
                this.mapIdent = mapIdent;
                zippedB64edMapIdent = null;
            }
            return mapIdent;
        } else {
            //        Returns directly loaded uncompressed mapident
            return this.mapIdent;
        }
    }

    /***
     * Returns Map Ident, decompressing and caching it if it is held compressed
     */
    public synchronized MapIdent getMapIdent() {
        return getMapIdent(new Gson(), true);
    }

    public boolean isCompressed() {
        return zippedB64edMapIdent != null;
    }

    public synchronized void compressYourself(Gson gson) {
        // Does nothing when already compressed. The gson argument is then unused.
        if (zippedB64edMapIdent != null) return;
        if (gson == null) gson = new Gson();
        String mapIdAsString = gson.toJson(mapIdent);
        String zipped = ZTSPacket.Serializing.getStringZipped(mapIdAsString);
        // A null result is fatal. The raw object is kept, because it is cleared only on success.
        if (zipped == null) {
            throw new RuntimeException("Mapident Compressing error");
        } else {
            this.zippedB64edMapIdent = zipped;
            this.mapIdent = null;
        }
    }
}
