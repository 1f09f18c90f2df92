/*
 * Maps string keys to MapIdentHolder entries. The constructor taking a raw map compresses each
 * holder at once, sharing one Gson instance. compressAll compresses any holder that is still raw.
 */
package com.tellevan.strategylibrary.map;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Set;

public class MapIdentHolderList extends HashMap<String, MapIdentHolder> {
    private static final long serialVersionUID = 6898074082655851997L;

    public MapIdentHolderList(HashMap<String, MapIdent> map) {
        Set<String> keySet = map.keySet();
        Gson gson = new Gson();
        for (String mapkey : keySet) {
            MapIdent entity = map.get(mapkey);
            MapIdentHolder holder = new MapIdentHolder(entity, true, gson);
            put(mapkey, holder);
        }
    }

    public MapIdentHolderList() {
    }

    /**
     * Holders already compressed return early, so repeated calls leave them unchanged; a failed
     * compression throws and stops the loop partway.
     */
    public void compressAll() {
        Set<String> keySet = this.keySet();
        Gson gson = new Gson();
        for (String mapkey : keySet) {
            MapIdentHolder holder = this.get(mapkey);
            holder.compressYourself(gson);
        }
    }
}
