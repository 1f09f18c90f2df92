/*
 * Describes one playable map: its key, asset file name, size, starting players, display and rule
 * settings, unlock and payment flags, unit build grants, and the units, triggers and terrain
 * loaded later from an asset. Every constructor builds a Terrain of the given size and then
 * registers itself in Maps.maps under mapKey, wrapped in a MapIdentLazy. The static helpers take a
 * cached file-based entry from Maps.getCachedFileMapIdent, attach UpdateAttributes to it, register
 * it in Maps.maps and can append it to a MapList. loadTriggersAndUnitsFromMapFile must run before
 * getMapRulesInMap or isMapUsesUnitDraftUnit, because both read tileUnits. Gson is used both to
 * deep-clone an instance and to parse the map asset.
 */
package com.tellevan.strategylibrary.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.docs.WebDialogHandler;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** Map file name and attributes of a map. */
public class MapIdent implements Serializable {
    private static final long serialVersionUID = -5330275905167270423L;
    /**
     * getMapRulesInMap looks up each constant by name with Unit.ESpecUnitAction.valueOf, so a
     * constant with no match there is only logged and never lands in mapSpecs.
     */
    public enum EMapSpecs {
        // Names mirror values of Unit.ESpecUnitAction
        MAP_RULE_2P,
        MAP_RULE_4P,
        MAP_RULE_MAX_4P,
        MAP_RULE_TC_ON_SHORE,
    }
    /**
     * Asset file name; isGameDeletableByUser passes it with mapKey to
     * Maps.getMapIdentOfDistanceInList to find the following map.
     */
    public String fileName;

    /**
     * Key under which every constructor and static helper registers the map in Maps.maps;
     * loadTriggersAndUnitsFromMapFile also uses it as the asset name when none is passed.
     */
    public String mapKey;

    /** initial players */
    public Maps.StarterPlayer[] starterPlayer;
    /**
     * Used with sizeColumns to size the Terrain, and as the loop bounds in getMapRulesInMap, so
     * tileUnits must have at least sizeRows rows of at least sizeColumns entries.
     */
    public int sizeRows;
    public int sizeColumns;
    /** can be null. */
    public Integer flavourHtml;
    /**
     * takes priority over flavourHtml when not empty
     */
    public String flavourHtmlText = null;
    /**
     * The three defaults below stay in place unless a constructor gets a non-null replacement.
     */
    public WorldMap.EMapVisibility mapVisiblity = WorldMap.EMapVisibility.REVEALED;
    public WorldMap.EMapUpgrades mapUpgrades = WorldMap.EMapUpgrades.MANY;
    public String mapTechs = Game.TECHS_NONE;
    public Maps.EMapTypes mapType;
    public int maxPop;
    /**
     * Indexed [row][col]; it stays null until loadTriggersAndUnitsFromMapFile copies it from the
     * parsed asset.
     */
    public Unit[][] tileUnits;
    public WorldMap.Tile[][] tileTerrain;
    /**
     * Both stay 0 when the map is built with one of the first two constructors.
     */
    public int maxTurnsFor2Star, maxTurnsFor3Star;
    /**
     * Also copied from the map asset; initTriggerObjectives and isGameDeletableByUser skip a null
     * list.
     */
    public ArrayList<TriggerManager.Trigger> triggers;
    /** map rules found on the units of the map */
    public ArrayList<EMapSpecs> mapSpecs;
    /**
     * isLockable and isPayable read this; setToNonLockNonGemPayingMap clears it together with the
     * gem-paying flag.
     */
    boolean isLockableMap = true;
    boolean isNonLockableButGemPayingMap = false;

    /**
     * Starts as an empty Terrain of the constructor size, and loadTriggersAndUnitsFromMapFile
     * replaces it with the parsed one.
     */
    public Terrain terrain;

    // Map locator attributes
    public static String C_LOCATOR_TYPE_NEW_MAP_TO_LIST = "NEW_MAP_TO_LIST";
    /**
     * These locator type values are static but not final, so any code can reassign them.
     */
    public static String C_LOCATOR_TYPE_NEW_MAP_TO_NEW_CAMP = "NEW_MAP_TO_NEW_CAMP";
    public static String C_LOCATOR_TYPE_UPDATE_MAP = "UPDATE_MAP";
    /**
     * Holds one of the C_LOCATOR_TYPE_ values; clearMapLocatorValues sets it back to an empty
     * string.
     */
    public String locatorType;

    public String locatorNewCampName;
    public String locatorNewCampSection;

    public String locatorTargetCampaignTxID;
    public int locatorMapOrderNr;
    public String locatorUpdateMapName;

    /**
     * Gives a printable map type without throwing: the enum name, or a placeholder text when the
     * ident or its mapType is null.
     */
    public static String safeLogType(final MapIdent mapIdent) {
        return mapIdent != null ? ((mapIdent.mapType != null)?mapIdent.mapType.name()
                :"(null mapident.maptype)") : "(null mapident)";
    }
    public MapIdent(String mapKey, Maps.EMapTypes mapType, String fileName,
            String niceName, int sizeRows, int sizeColumns,
            Maps.StarterPlayer[] players) {
        // Star limits stay 0 and flavourHtml stays null; the lock flag is forced to true.
        this.fileName = fileName;
        this.niceName = niceName;
        this.sizeRows = sizeRows;
        this.sizeColumns = sizeColumns;
        this.starterPlayer = players;
        this.mapType = mapType;
        this.flavourHtml = null;
        this.mapKey = mapKey;
        isLockableMap = true;
        // The Terrain gets its size from the row and column counts and starts out empty.
        terrain = new Terrain(sizeRows, sizeColumns);
        // Registration comes last, so the entry placed in Maps.maps already has every field set;
        // the flag passed is whether mapType is FIX.
        Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
    }
    public MapIdent(String mapKey, Maps.EMapTypes mapType, String fileName,
            String niceName, int maprowc, int mapcolumnc,
            Maps.StarterPlayer[] players, EUnitGrants unitGrants, int[] groupsToGrant, int[] groupsToRevoke) {
        this.fileName = fileName;
        this.niceName = niceName;
        this.sizeRows = maprowc;
        this.sizeColumns = mapcolumnc;
        this.starterPlayer = players;
        this.mapType = mapType;
        this.flavourHtml = null;
        this.mapKey = mapKey;
        isLockableMap = true;
        // The only difference from the previous constructor: a NONE grant or the two group lists
        // change what hasGrantToBuildable allows.
        this.unitGrants = unitGrants;
        this.groupsToGrant = groupsToGrant;
        this.groupsToRevoke = groupsToRevoke;
        terrain = new Terrain(maprowc, mapcolumnc);
        Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
    }

    public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String fileName,
            String niceName, int mapRows, int mapColumns,
            Integer flavourResourceId, Maps.StarterPlayer[] playerList) {
        this.fileName = fileName;
        this.niceName = niceName;
        this.sizeRows = mapRows;
        this.sizeColumns = mapColumns;
        this.starterPlayer = playerList;
        // Resource id of the intro text; getIntroText reads it only when flavourHtmlText is empty.
        this.flavourHtml = flavourResourceId;
        this.mapType = mapType;
        this.mapKey = mapKey;
        this.maxTurnsFor2Star = maxTurnsFor2Star;
        this.maxTurnsFor3Star = maxTurnsFor3Star;
        this.isLockableMap = true;
        terrain = new Terrain(mapRows, mapColumns);
        Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
    }

    public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String fileName,
            String niceName, int mapRows, int mapColumns,
            Integer flavourResourceId, Maps.StarterPlayer[] playerList, boolean isLockable) {
        this.fileName = fileName;
        this.niceName = niceName;
        this.sizeRows = mapRows;
        this.sizeColumns = mapColumns;
        this.starterPlayer = playerList;
        this.flavourHtml = flavourResourceId;
        this.mapType = mapType;
        this.mapKey = mapKey;
        this.maxTurnsFor2Star = maxTurnsFor2Star;
        this.maxTurnsFor3Star = maxTurnsFor3Star;
        // Lets a map opt out of locking; the earlier constructors always set true.
        this.isLockableMap = isLockable;
        terrain = new Terrain(mapRows, mapColumns);
        Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
    }

    public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String fileName,
            String niceName, int mapRows, int mapColumns,
            Integer flavourResourceId, Maps.StarterPlayer[] playerList, boolean isLockable,
            boolean isNonLockableButGemPaying) {
        this.fileName = fileName;
        this.niceName = niceName;
        this.sizeRows = mapRows;
        this.sizeColumns = mapColumns;
        this.starterPlayer = playerList;
        this.flavourHtml = flavourResourceId;
        this.mapType = mapType;
        this.mapKey = mapKey;
        this.maxTurnsFor2Star = maxTurnsFor2Star;
        this.maxTurnsFor3Star = maxTurnsFor3Star;
        this.isLockableMap = isLockable;
        // A map can be not lockable and still count as payable; isPayable accepts either flag for
        // CAMPAIGN maps.
        this.isNonLockableButGemPayingMap = isNonLockableButGemPaying;
        terrain = new Terrain(mapRows, mapColumns);
        Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
    }

    /**
     * Null values of mapVisiblity, mapUpgrades and mapTechs keep the defaults.
     */
    public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String fileName,
            String niceName, int mapRows, int mapColumns,
            Integer flavourResourceId, Maps.StarterPlayer[] playerList, boolean isNotLockableUseWontHave,
            boolean isNonLockableButGemPaying, WorldMap.EMapVisibility mapVisiblity, WorldMap.EMapUpgrades mapUpgrades,
            String mapTechs) {
        this.fileName = fileName;
        this.niceName = niceName;
        this.sizeRows = mapRows;
        this.sizeColumns = mapColumns;
        this.starterPlayer = playerList;
        this.flavourHtml = flavourResourceId;
        this.mapType = mapType;
        this.mapKey = mapKey;
        this.maxTurnsFor2Star = maxTurnsFor2Star;
        this.maxTurnsFor3Star = maxTurnsFor3Star;
        // The lock flag takes this parameter exactly as passed, with no inversion.
        this.isLockableMap = isNotLockableUseWontHave;
        this.isNonLockableButGemPayingMap = isNonLockableButGemPaying;
        // The null checks keep the field defaults, so callers can pass null for any setting they
        // do not change.
        if (mapVisiblity != null)
            this.mapVisiblity = mapVisiblity;
        if (mapUpgrades != null)
            this.mapUpgrades = mapUpgrades;
        if (mapTechs != null)
            this.mapTechs = mapTechs;
        terrain = new Terrain(mapRows, mapColumns);
        Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
    }

    public MapIdent(String mapKey, Maps.EMapTypes mapType, int maxTurnsFor2Star, int maxTurnsFor3Star, String fileName,
            String niceName, int mapRows, int mapColumns,
            Integer flavourResourceId, Maps.StarterPlayer[] playerList, boolean isNotLockableUseWontHave,
            boolean isNonLockableButGemPaying, WorldMap.EMapVisibility mapVisiblity, WorldMap.EMapUpgrades mapUpgrades,
            String mapTechs, EUnitGrants unitGrants, int[] groupsToGrant, int[] groupsToRevoke) {
        this.fileName = fileName;
        this.niceName = niceName;
        this.sizeRows = mapRows;
        this.sizeColumns = mapColumns;
        this.starterPlayer = playerList;
        this.flavourHtml = flavourResourceId;
        this.mapType = mapType;
        this.mapKey = mapKey;
        this.maxTurnsFor2Star = maxTurnsFor2Star;
        this.maxTurnsFor3Star = maxTurnsFor3Star;
        this.isLockableMap = isNotLockableUseWontHave;
        this.isNonLockableButGemPayingMap = isNonLockableButGemPaying;
        if (mapVisiblity != null)
            this.mapVisiblity = mapVisiblity;
        if (mapUpgrades != null)
            this.mapUpgrades = mapUpgrades;
        if (mapTechs != null)
            this.mapTechs = mapTechs;
        // This constructor combines the optional settings with unit grants; a null unitGrants is
        // read as DEFAULTS by hasGrantToBuildable.
        this.unitGrants = unitGrants;
        this.groupsToGrant = groupsToGrant;
        this.groupsToRevoke = groupsToRevoke;
        terrain = new Terrain(mapRows, mapColumns);
        Maps.maps.put(mapKey, new MapIdentLazy(this, mapType == Maps.EMapTypes.FIX));
    }

    /** reset all the map locator values */
    public void clearMapLocatorValues() {
        // Strings become empty rather than null, so later string checks on the locator fields do
        // not meet null.
        locatorType = "";
        locatorNewCampName = "";
        locatorNewCampSection = "";
        locatorTargetCampaignTxID = "";
        locatorMapOrderNr = 0;
        locatorUpdateMapName = "";
    }

    public static enum EUnitGrants {
        /**
         * With DEFAULTS, a unit is buildable unless its sample needs a map grant; with NONE, only
         * groupsToGrant can allow a unit.
         */
        DEFAULTS, // default
        NONE
    }
    EUnitGrants unitGrants = EUnitGrants.DEFAULTS;
    /**
     * Group numbers checked with Const.isBuildableInGroup; either array may be null, and then it
     * is ignored.
     */
    int[] groupsToGrant, groupsToRevoke;
    public String niceName;
    /**
     * @return deep cloned (from json)
     */
    public MapIdent cloneMe() {
        // The clone goes through Gson, so static fields are not copied, and because Gson does not
        // call these constructors the clone is not registered in Maps.maps.
        Gson gson = new Gson();
        String userInJson = gson.toJson(this);
        MapIdent ms = gson.fromJson(userInJson, MapIdent.class);
        return ms;
    }

    public boolean isMapUsesUnitDraftUnit() {
        // Needs tileUnits loaded, since a null array is not guarded; the loop stops at the first
        // draft unit it finds.
        for (int row = 0; row < tileUnits.length; row++) {
            for (int col = 0; col < tileUnits[row].length; col++) {
                final Unit unit = tileUnits[row][col];
                if (unit != null && unit.isUnitDraft())
                    return true;
            }
        }
        return false;
    }

    /**
     * Switches on all triggers of the map.
     */
    public void initTriggerObjectives() {
        // Every trigger is set on again, including ones that had been switched off; a null list
        // does nothing.
        if (this.triggers != null)
            for (final TriggerManager.Trigger trig : this.triggers)
                trig.setOn(true);
    }

    public boolean isRandomMap() {
        // Returns true exactly when mapType is FIX, the same test the constructors pass to
        // MapIdentLazy.
        return mapType == Maps.EMapTypes.FIX;
    }
    public void setToNonLockNonGemPayingMap()
    {
        this.isLockableMap = false;
        this.isNonLockableButGemPayingMap = false;
    }
    /** has intro text */
    public boolean hasIntroText() {
        // Matches getIntroText: true when either the inline text or the resource id could give
        // text.
        return (flavourHtml != null) || !ZTSPacket.isStrEmpty(flavourHtmlText);
    }
    /** intro text */
    public String getIntroText() {
        // Inline text wins over the resource, so setting flavourHtmlText overrides a resource id
        // given to a constructor.
        if (!ZTSPacket.isStrEmpty(flavourHtmlText))
            return flavourHtmlText;
        if (flavourHtml != null)
            return ZTSPacket.Files.readRawTextFile(ZTSApplication.getContext(), flavourHtml);
        return null;
    }
    /** intro text with dictionary references unpacked */
    public String getIntroTextToDisplayNonHtml()
    {
        return Lang.unpackDictionaryReferences(getIntroText());
    }
    public String getIntroTextToDisplay()
    {
        // Dictionary references are expanded first, then the HTML header change is applied, and
        // newlines become <br> last; a null result skips the replacement.
        String text = getIntroTextToDisplayNonHtml();
        text = WebDialogHandler.hackHtmlToSetSizeInheader(text);
        if (text != null)
            text = text.replace("\n", "<br>");
        return text;
    }

    public boolean canBeMultiplayerMapIfCustomMap() {
        // A key that is not a TMX-free ID is always allowed; a TMX-free key is allowed only if the
        // map was published from a map designed on the device.
        return (Maps.isTMXFreeMapID(mapKey) && this.isPublishedOnDeviceDesignedMap)
                || !Maps.isTMXFreeMapID(mapKey);
    }

    public boolean isRandomMapBasedOnPlayers() {
        // A null starter player array marks a map whose players come from elsewhere rather than
        // from a fixed list.
        return starterPlayer == null;
    }
    public boolean isPublishedOnDeviceDesignedMap = false;
    public void generateMapSpecsFromRuleObjects() {
        // Must run after tileUnits is loaded; it replaces mapSpecs with a new list each time.
        mapSpecs = getMapRulesInMap();
    }
    /** @param specSearchedFor
     * @return true if the map has the given spec */
    public boolean hasSpec(EMapSpecs specSearchedFor) {
        // Without a prior generateMapSpecsFromRuleObjects call the list is null, and every spec
        // then reads as absent.
        if (mapSpecs == null)
            return false;
        for (EMapSpecs spec : mapSpecs) {
            if (spec == specSearchedFor)
                return true;
        }
        return false;
    }
    /** Collects the map rules (e.g. 2p, 4p) that units placed on the map carry
     * as spec unit actions. */
    private ArrayList<EMapSpecs> getMapRulesInMap() {
        ArrayList<EMapSpecs> mapspecs = new ArrayList<EMapSpecs>();
        for (int row = 0; row < sizeRows; row++) {
            for (int col = 0; col < sizeColumns; col++) {
                // Every tile is checked against every EMapSpecs constant, so the cost is rows
                // times columns times the number of constants.
                final Unit unitAtTile = tileUnits[row][col];
                if (unitAtTile != null) {
                    for (EMapSpecs mapSpec : EMapSpecs.values()) {
                        try {
                            Unit.ESpecUnitAction specname = Unit.ESpecUnitAction
                                    .valueOf(mapSpec.name());
                            boolean hasSpec = Unit.hasSpecUnitAction(
                                    unitAtTile.type, specname);
                            // The contains check keeps each rule once: two units both carrying
                            // MAP_RULE_2P add it one time only.
                            if (hasSpec && !mapspecs.contains(mapSpec))
                                mapspecs.add(mapSpec);
                        } catch (IllegalArgumentException e) {
                            Log.e("ERROR", "Specified mapSpec not exist in Specunitactions: "
                                    + mapSpec.name());
                        }
                    }
                }
            }
        }
        return mapspecs;
    }

    /** Does nothing. */
    public static void loadMapIdentFromDirectory(final AssetManager assets, final String path,
            final boolean isFakeRandom) {
    }

    /** adds all cached maps of a directory to the map list.
     *  @param path directory key in the cache */
    public static void addDirectoryMapsToList(final MapList maplist, final String path) {
        // The path must already be cached, as a missing entry gives null here; entries are
        // appended in HashMap key order, which is not a fixed order.
        HashMap<String, MapIdentLazy> cachemap = Maps.cachedDirectories.get(path);
        for (String mapKey : cachemap.keySet()) {
            MapIdentLazy mapIdentLazy = cachemap.get(mapKey);
            maplist.mapNamesArr.add(mapIdentLazy);
        }
    }

    public static void addMapRandom(AssetManager assets, MapList maplist, String mapName, boolean isFakeRandomMap) {
        // The map is fetched and registered in Maps.maps even for a fake random map; only adding
        // it to the list is skipped.
        MapIdentLazy mapIdentLazy = getMapIdentFromFileForRandomMap(assets, mapName);
        if (!isFakeRandomMap)
            maplist.mapNamesArr.add(mapIdentLazy);
    }
    public static void addMapRandom(AssetManager assets, MapList maplist, String mapName) {
        addMapRandom(assets, maplist, mapName, false);
    }
    /** map add to maplist
     * @param mapName free map name (without .tmx extension) */
    public static void addMapCampaign(AssetManager assets, MapList maplist, String mapName,
            boolean isLockableMap, boolean isNonLockableButGemPaying) {
        // The map key becomes the custom prefix plus mapName, and the file comes from the campaign
        // map directory.
        MapIdentLazy mapIdentLazy = getMapIdentFromFileForCampaignMap(
                assets, mapName, isLockableMap, isNonLockableButGemPaying);
        maplist.mapNamesArr.add(mapIdentLazy);
    }
    /** @param mapName
     * @param mapID map ID; when empty the custom prefix plus mapName is used
     * @param isLockableMap
     * @param isNonLockableButGemPaying */
    public static void addMapCampaign(AssetManager assets, MapList maplist, String mapName,
            String mapID, boolean isLockableMap, boolean isNonLockableButGemPaying) {
        // With an empty mapID and mapName "forest", the key becomes Maps.C_CUSTOM_MAP_PREFIX
        // followed by "forest".
        if (ZTSPacket.isStrEmpty(mapID))  // Use a map prefix for map ID if no valid map ID parameter  exists
            mapID = Maps.C_CUSTOM_MAP_PREFIX + mapName;
        MapIdentLazy mapIdentLazy = getMapIdentFromFileForCampaignMap(
                assets, mapName, mapID, isLockableMap, isNonLockableButGemPaying);
        maplist.mapNamesArr.add(mapIdentLazy);
    }
    /** create cached and lazy random map free mapident. The custom prefix is
     * added to the map name to form the map key.
     * @param mapName - no extension
     */
    public static MapIdentLazy getMapIdentFromFileForRandomMap(AssetManager assets, String mapName) {
        // Defaults the key to the custom prefix plus the name, and the directory to the random map
        // folder.
        return getMapIdentFromFileForRandomMap(assets, mapName,
                Maps.C_CUSTOM_MAP_PREFIX + mapName, "tmx_free_random_maps/");
    }
    public static MapIdentLazy getMapIdentFromFileForRandomMap(AssetManager assets, String mapName, String mapID) {
        return getMapIdentFromFileForRandomMap(assets, mapName, mapID, "tmx_free_random_maps/");
    }
    /**
     * @param mapName
     * @param campaignID map key
     * @param fileDirectory
     */
    public static MapIdentLazy getMapIdentFromFileForRandomMap(AssetManager assets, String mapName, String campaignID, String fileDirectory) {
        String mapKey = campaignID;
        // Random maps are always added as lockable; there is no parameter to change this.
        boolean isLockableMap = true;
        MapIdentLazy mapIdentLazy = Maps.getCachedFileMapIdent(mapName, fileDirectory);
        // This overrides the previous settings
        MapIdentLazy.UpdateAttributes ua = new MapIdentLazy.UpdateAttributes(mapKey,
                mapKey, isLockableMap);
        mapIdentLazy.addUpdateAttributes(ua);
        // Registering under the computed key makes the map reachable by that key, whatever key the
        // cached entry had before.
        Maps.maps.put(mapKey, mapIdentLazy);
        return mapIdentLazy;
    }
    /** gets the cached mapIdent and puts it in the static map pool.
     * @param mapName - no extension
     */
    public static MapIdentLazy getMapIdentFromFileForCampaignMap(AssetManager assets, String mapName,
            boolean isLockableMap, boolean isNonLockableButGemPaying) {
        return getMapIdentFromFileForCampaignMap(assets, mapName, Maps.C_CUSTOM_MAP_PREFIX + mapName,
                "tmx_free_campaign_maps/", isLockableMap, isNonLockableButGemPaying);
    }
    /** gets the cached mapIdent and puts it in the static map pool.
     * @param mapName - no extension
     * @param isNonLockableButGemPaying */
    public static MapIdentLazy getMapIdentFromFileForCampaignMap(
            AssetManager assets, String mapName, String mapKey, boolean isLockableMap, boolean isNonLockableButGemPaying) {
        return getMapIdentFromFileForCampaignMap(assets, mapName, mapKey,
                "tmx_free_campaign_maps/", isLockableMap, isNonLockableButGemPaying);
    }
    /** gets the cached mapIdent and puts it in the static map pool.
     * @param mapName - no extension
     * @param isNonLockableButGemPaying */
    public static MapIdentLazy getMapIdentFromFileForCampaignMap(
            final AssetManager assets,
            String mapName, String mapKey, String fileDirectory, boolean isLockableMap, boolean isNonLockableButGemPaying) {
        MapIdentLazy mapIdentLazy = Maps.getCachedFileMapIdent(mapName, fileDirectory);
        // This overrides the previous settings
        // Additional setting only for campaign.
        MapIdentLazy.UpdateAttributes ua = new MapIdentLazy.UpdateAttributes(mapKey,
                mapKey, true, isLockableMap, isNonLockableButGemPaying,
                Maps.EMapTypes.CAMPAIGN);
        mapIdentLazy.addUpdateAttributes(ua);
        Maps.maps.put(mapKey, mapIdentLazy);
        return mapIdentLazy;
    }
    /** @return lockable, never in dev debug mode */
    public boolean isLockable() {
        // In dev debug builds nothing is lockable, whatever the map flag says.
        return isLockableMap && !Defines.DEV_DEBUG;
    }
    /** lockable or gem paying campaign map */
    public boolean isPayable() {
        // Example: a CAMPAIGN map with lock off but gem paying on is payable; the same flags on a
        // TUTO map are not.
        return ((this.isLockableMap || this.isNonLockableButGemPayingMap) && this.mapType == Maps.EMapTypes.CAMPAIGN);
    }
    /**
     * @return true if not TUTO or CAMPAIGN, or if the next map in the list has a
     *  trigger that brings units from the previous map.
     */
    public boolean isGameDeletableByUser() {
        // Only CAMPAIGN and TUTO maps need the check of the next map; every other type can be
        // deleted.
        boolean ret = !(this.mapType == Maps.EMapTypes.CAMPAIGN || this.mapType == Maps.EMapTypes.TUTO);
        if (!ret) {
            // Looks one step ahead in the map list; a missing next map or one without triggers
            // leaves the result false.
            MapIdent mapIdent = Maps.getMapIdentOfDistanceInList(mapKey, fileName, +1);
            if (mapIdent != null
                    && mapIdent.triggers != null)
            {
                for (TriggerManager.Trigger trig : mapIdent.triggers) {
                    ArrayList<TriggerManager.ConditionOrEffect> condOrEff = trig.getConditionsOrEffects();
                    if (condOrEff != null) {
                        for (TriggerManager.ConditionOrEffect conditionOrEffect : condOrEff) {
                            // One bringer effect in any trigger of the next map is enough to
                            // return true.
                            if (conditionOrEffect.isEffectBringerFromPrevMap()) {
                                Log.e("TRIGGER", "Found bringer trigger on next map - no delete");
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }
    /** does the map allow building a certain unit
     * @param unitID
     * @return */
    public boolean hasGrantToBuildable(int unitID) {
        // Starting state: with DEFAULTS or null grants, a unit whose sample has no isNeedMapGrant
        // flag is allowed; otherwise it starts out refused.
        boolean has = ((unitGrants == null || unitGrants == EUnitGrants.DEFAULTS)
            && !UnitSamples.getSample(unitID).isNeedMapGrant);
        // Check allowances and punishments here - groups
        if (!has && groupsToGrant != null) {
            // A grant group lifts the refusal only when the unit is buildable in one of the listed
            // groups.
            for (int group : groupsToGrant) {
                if (Const.isBuildableInGroup(unitID, group)) {
                    has = true;
                    break;
                }
            }
        }
        // Revocation runs after granting, so a unit in both a granted and a revoked group ends up
        // refused.
        if (has && groupsToRevoke != null) {
            for (int group : groupsToRevoke) {
                if (Const.isBuildableInGroup(unitID, group)) {
                    has = false;
                    break;
                }
            }
        }
        return has;
    }

    public void loadTriggersAndUnitsFromMapFile(Context ctx, String mapNamePar)
    {
        // With no name given, the map key is used as the asset name; TMX-free IDs are skipped,
        // leaving all fields unchanged.
        String mapName = (mapNamePar != null)?mapNamePar:mapKey;
        if (Maps.isTMXFreeMapID(mapName))
            return; // can't load custom maptriggers
        String assetFileNameShort = mapName+".map";
        String assetFileNameZip = mapName+".zip";
        {
            AssetManager assets = ctx.getAssets();
            InputStream in = null;
            boolean isFromZip = false;
            if (Defines.isL()) Defines.logv("loadTriggersFromMapFile","start");
            // The zipped asset is tried first and the plain .map file only if that fails; if
            // neither opens, the method returns with fields unchanged.
            try {
                in = assets.open(Defines.pathTmx + assetFileNameZip);
                isFromZip = true;
                if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "zipped version");
            } catch (Exception e1) {
                try {
                    if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "err:" + Log.getStackTraceString(e1));
                    in = assets.open(Defines.pathTmx + assetFileNameShort);
                } catch (Exception e2) {
                    if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "There is no mapfile here r:" + assetFileNameShort + " err:" + Log.getStackTraceString(e2));
                    return;
                }
            }
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int c;
                try {
                    c = in.read();
                    // Reads one byte at a time into memory; an IOException stops reading and the
                    // bytes read so far are still parsed.
                    while (c != -1) {
                        byteArrayOutputStream.write(c);
                        c = in.read();
                    }
                    in.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                String objectStr;
                if (isFromZip) {
                    if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "unzipping");
                    // Zipped content is decompressed from the buffered bytes into a single string
                    // of JSON.
                    objectStr = ZTSPacket.Zip
                            .readZipStream(
                                    ZTSPacket.Zip
                                            .getZipInputStream(byteArrayOutputStream
                                                    .toByteArray()));
                    if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "unzipped isnull?:" + (objectStr == null));
                } else {
                    if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "loding");
                    // Plain files are decoded with the platform default charset.
                    objectStr = byteArrayOutputStream.toString();
                    if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "loaded - no zip");
                }

                Gson builder = new Gson();
                // Only triggers, tileUnits and terrain are taken from the parsed object;
                // everything else on this instance stays as it was.
                MapIdent mi = builder.fromJson(objectStr, MapIdent.class);
                triggers =  mi.triggers;
                tileUnits = mi.tileUnits;
                terrain = mi.terrain;

                if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "ready");
            } catch (Exception e) {
                // Parse failures, including a null result from empty input, are only logged, and
                // the method then returns normally.
                if (Defines.isL()) Defines.logv("loadTriggersFromMapFile", "There is no mapfile here r:" + assetFileNameShort + " err:" + Log.getStackTraceString(e));
            }
        }
    }
}
