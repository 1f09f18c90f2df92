package com.tellevan.strategylibrary.map.terrain;

/** reference to master and how is this tile "executed" in json */
public class SecondaryData {
    /**
     * The master tile this tile belongs to, plus how the json says this tile is used.
     */
    MasterTile masterTile;
    String tileIsSecondarily; //as defined in json

    public SecondaryData(MasterTile masterTile, String tileIsSecondarily) {
        this.masterTile = masterTile;
        this.tileIsSecondarily = tileIsSecondarily;
    }
}
