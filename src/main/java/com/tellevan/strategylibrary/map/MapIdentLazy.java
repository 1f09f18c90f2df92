/*
 * Defers building a MapIdent until getMapIdent is first called. The ident comes from whichever
 * source a constructor supplied: a ready ident, a MapIdentHolder to decompress, or an asset file
 * parsed as JSON with Gson. An ident loaded from file can have selected fields replaced by an
 * UpdateAttributes set beforehand. The loaded ident is cached, so later calls return the same
 * object. mapKey is public and can be read without loading, but the file and holder constructors
 * leave it unset until addUpdateAttributes or a file load fills it.
 */
package com.tellevan.strategylibrary.map;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.files.FileManager;

/***
 * Holds a map key together with its source (raw map ident, holder or asset file) and loads the map ident
 * only when it is first requested
 */
public class MapIdentLazy {

    private MapIdent mapIdent;
    private MapIdentHolder mapIdentHolder;
    /**
     * When set, getMapIdent reads this path through the application's asset manager.
     */
    private String filenameAndPath; // loaded, if string is there
    public String mapKey;
    public boolean isRandomMap;

    private UpdateAttributes updateAttributes;

    /**
     * Takes effect only if called before the first getMapIdent, since overrides are applied only
     * while loading from file; it also copies the override key into mapKey at once, even when that
     * key is null.
     */
    public void addUpdateAttributes(UpdateAttributes update) {
        this.updateAttributes = update;
        this.mapKey = updateAttributes.mapKey;
    }


    //region ctors
    public MapIdentLazy(String mapKey) {
        this.mapKey = mapKey;
    }

    /**
     * mapKey stays null here until addUpdateAttributes or the first load sets it.
     */
    public MapIdentLazy(String filenameAndPath, boolean isRandomMap) {
        this.isRandomMap = isRandomMap;
        this.filenameAndPath = filenameAndPath;
    }

    /**
     * Loading through the holder does not touch mapKey, so here it is set only by
     * addUpdateAttributes.
     */
    public MapIdentLazy(MapIdentHolder coloredMapIdentHolder, boolean isRandomMap) {
        this.isRandomMap = isRandomMap;
        this.mapIdentHolder = coloredMapIdentHolder;
    }

    /**
     * The ident is kept as given, and getMapIdent returns it without calling
     * initTriggerObjectives.
     */
    public MapIdentLazy(MapIdent coloredMapIdent, boolean isRandomMap) {
        this.isRandomMap = isRandomMap;
        this.mapIdent = coloredMapIdent;
        this.mapKey = this.mapIdent.mapKey;
    }

    //endregion

    public MapIdent getMapIdent() {
        // A non-null ident was either given or already loaded, so this call and every later one
        // return the cached object.
        if (mapIdent == null) {
            if (mapIdentHolder != null) {
                // The holder's no-argument getter decompresses and also caches the result inside
                // the holder.
                this.mapIdent = mapIdentHolder.getMapIdent();
            }
            if (filenameAndPath != null) {
                // Reads the asset text through the application context and parses it with a new
                // Gson on each load.
                String asset = FileManager.readAssetTextFile(ZTSApplication.getContext().getAssets(), filenameAndPath);
                Gson gson = new Gson();
                mapIdent = gson.fromJson(asset, MapIdent.class);
                // Each non-null override replaces the parsed value; null fields keep what the file
                // holds.
                if (updateAttributes != null) {
                    if (updateAttributes.fileName != null)
                        mapIdent.fileName = updateAttributes.fileName;
                    if (updateAttributes.mapKey != null) mapIdent.mapKey = updateAttributes.mapKey;
                    if (updateAttributes.isPublishedOnDeviceDesignedMap != null)
                        mapIdent.isPublishedOnDeviceDesignedMap = updateAttributes.isPublishedOnDeviceDesignedMap;
                    if (updateAttributes.isLockableMap != null)
                        mapIdent.isLockableMap = updateAttributes.isLockableMap;
                    if (updateAttributes.isNonLockableButGemPayingMap != null)
                        mapIdent.isNonLockableButGemPayingMap = updateAttributes.isNonLockableButGemPayingMap;
                    if (updateAttributes.mapType != null)
                        mapIdent.mapType = updateAttributes.mapType;
                }

                // Syncs mapKey to the loaded ident, so it reflects any mapKey override applied
                // above.
                this.mapKey = mapIdent.mapKey;
            }
            // Runs once per loaded ident, since the cached object skips this whole branch
            // afterwards.
            mapIdent.initTriggerObjectives();
        }
        return mapIdent;
    }

    /***
     * Optional values overriding those of a map ident loaded from file
     */
    public static class UpdateAttributes {
        private String fileName; // opt
        private String mapKey; // opt
        private Boolean isPublishedOnDeviceDesignedMap;
        private Boolean isLockableMap;
        private Boolean isNonLockableButGemPayingMap;
        private Maps.EMapTypes mapType;

        /**
         * The lock, gem-paying and map-type fields stay null, so those values come from the file.
         */
        public UpdateAttributes(String fileName, String mapKey, Boolean isPublishedOnDeviceDesignedMap) {
            this.fileName = fileName;
            this.mapKey = mapKey;
            this.isPublishedOnDeviceDesignedMap = isPublishedOnDeviceDesignedMap;
        }

        public UpdateAttributes(String fileName, String mapKey, Boolean isPublishedOnDeviceDesignedMap, Boolean isLockableMap, Boolean isNonLockableButGemPayingMap, Maps.EMapTypes mapType) {
            this.fileName = fileName;
            this.mapKey = mapKey;
            this.isPublishedOnDeviceDesignedMap = isPublishedOnDeviceDesignedMap;
            this.isLockableMap = isLockableMap;
            this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
            this.mapType = mapType;
        }
    }
}
