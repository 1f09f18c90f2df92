package com.tellevan.strategylibrary.map;

/***
 * A map ident together with its campaign name and the global id of a running game, if any
 */
public class MapIdentInfo {

    public MapIdent mapIdent;
    public String campName;
    public String globalIdIfRunningGame;

    /**
     * Stores the references as given, with no copying or validation.
     */
    public MapIdentInfo(MapIdent mapIdent, String campName, String globalIdIfRunningGame) {
        this.mapIdent = mapIdent;
        this.campName = campName;
        this.globalIdIfRunningGame = globalIdIfRunningGame;
    }


}
