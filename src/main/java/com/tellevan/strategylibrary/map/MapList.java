/*
 * Describes one selectable list of maps: its id, button resource, map type and the lazy entries it
 * holds. A list can name another list that must be finished first. isLockedCampaign resolves that
 * required list through Maps and checks each of its maps against the account's completed maps.
 */
package com.tellevan.strategylibrary.map;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;

import java.util.ArrayList;

public class MapList {

    public volatile ArrayList<MapIdentLazy> mapNamesArr = new ArrayList<>();

    public int mapListID;
    public String listNameTxtID;
    public boolean isEnabled = true; //* In case we may want to disable list.
    public boolean isLoadedFromJson = false;
    public int buttonResID;
    public Maps.EMapTypes mapTypes;
    public Integer mapListIDRequired;

    public MapList(int mapListID, int buttonResID, Maps.EMapTypes mapTypes) {
        this.mapListID = mapListID;
        this.buttonResID = buttonResID;
        this.mapTypes = mapTypes;
    }

    public MapList(int mapListID, int buttonResID, Maps.EMapTypes mapTypes, boolean isEnabled) {
        this(mapListID, buttonResID, mapTypes);
        this.isEnabled = isEnabled;
    }

    public MapList(int mapListID, int buttonResID, Maps.EMapTypes mapTypes, boolean isEnabled, Integer mapListIDRequired) {
        this(mapListID, buttonResID, mapTypes, isEnabled);
        this.mapListIDRequired = mapListIDRequired;
    }

    /**
     * Returns true only when a required list is set, isUserSeeMapsUnlocked is false and at least
     * one map in that list is not completed; e.g. a required list of three maps with two completed
     * stays locked, while an empty required list never locks.
     */
    public boolean isLockedCampaign() {
        if (mapListIDRequired == null) return false;
        if (AccountFragment.isUserSeeMapsUnlocked()) return false;
        MapList mapList = Maps.mapLists.get(mapListIDRequired.intValue());
        ArrayList<MapIdentLazy> mapLazies = Maps.getMapList(ZTSApplication.getContext(), mapList.mapListID);
        AccountDataHandler adh = new AccountDataHandler(ZTSApplication.getContext());
        for (MapIdentLazy mapLazy : mapLazies) {
            if (!adh.getAccountData().isMapCompleted(mapLazy.mapKey)) return true;
        }
        return false;
    }

}
