/*
 * Stores map identities as compressed strings in preferences, under keys made of a type prefix
 * plus the map name, and reads, deletes and lists them back. Saving wraps a MapIdent in a
 * MapIdentHolder, compresses it with Gson and writes it through Prefs. It also puts a lazy entry
 * into the shared Maps.maps registry. Loading and listing rebuild holders from the stored strings.
 * Listing scans every entry of the default shared preferences and keeps the keys that start with
 * the requested type's prefix.
 */
package com.tellevan.strategylibrary.map.persist;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentHolderList;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;

import java.util.Map;

public class MapPersistHandler {
    public enum EMapidentType{
        MARKET, USER;
    }

    /**
     * The enum constant prints as its name, so USER with map "alpha" gives the key "S_USER:alpha".
     */
    public static String getMapIdentPrefsKey(EMapidentType up, String mapToDownload) {
        return getPrefsPrefix(up)+mapToDownload;
    }

    public static String getPrefsPrefix(EMapidentType up) {
        return "S_"+up+":";
    }
    /** strips the market and user prefs prefixes from a prefs key, leaving the map name */
    public static String toMapKey(String key) {
        String prefsPref_market = MapPersistHandler.getPrefsPrefix(EMapidentType.MARKET);
        String prefsPref_user = MapPersistHandler.getPrefsPrefix(EMapidentType.USER);
        // Both prefixes are removed wherever they occur in the key, not only at its start, so
        // "S_MARKET:x" and "S_USER:x" both become "x".
        return key.replace(prefsPref_market, "").replace(prefsPref_user, "");
    }

    static public void saveMapIdent(EMapidentType up, String mapName, MapIdent mImport) {
        MapIdentHolder mih = new MapIdentHolder(mImport);
        // The holder is compressed first, and only its compressed form is written to preferences.
        mih.compressYourself(new Gson());
        Prefs.set(getMapIdentPrefsKey(up, mapName), mih.getCompressedMapIdent());

        //insert into Maps memory map
        Maps.maps.put(mapName, new MapIdentLazy(mImport, mImport.mapType == Maps.EMapTypes.FIX));

        Log.e("MAP_PERSIST", "saveMapIdent:"+mapName );
    }

    public static void deleteMapIdent(EMapidentType up, String mapName) {
        String prefsKey = getMapIdentPrefsKey(up, mapName);
        // Only the stored preference is removed here; the Maps.maps entry added by saveMapIdent is
        // left in place.
        Prefs.remove(ZTSApplication.getContext(), prefsKey);
        Log.e("MAP_PERSIST", "deleteMapIdent:"+mapName );
    }
    /**MAY RETURN NULL IF NO MAP EXISTS */
    public static MapIdentHolder loadMapIdent(EMapidentType up, String mapName){
        MapIdentHolder mih = null;
        // A missing key yields the null default, so no holder is built and null is returned.
        String sMih = Prefs.get(getMapIdentPrefsKey(up, mapName), null);
        if( sMih!=null ) {
            mih = new MapIdentHolder(sMih);
        }
        Log.e("MAP_PERSIST", "loadMapIdent:"+mapName );
        return mih;
    }
    static public MapIdentHolderList listMapIdents(EMapidentType up) {
        MapIdentHolderList mapList = new MapIdentHolderList();
        Map<String, ?> allEntries = PreferenceManager.getDefaultSharedPreferences(ZTSApplication.getContext()).getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String prefkey = entry.getKey();
            String prefsPref = MapPersistHandler.getPrefsPrefix(up);
            // Matching on the full prefix keeps the two types apart, because "S_MARKET:" and
            // "S_USER:" differ; the value is then re-read through Prefs by key rather than taken
            // from the entry.
            boolean prefIsUserMap = prefkey.startsWith(prefsPref);
            if (prefIsUserMap) {
                String mihJson = Prefs.get(prefkey, null);
                if (mihJson != null) {
                    // The list is keyed by the full prefixed preference key, not the bare map name
                    // (toMapKey strips it); a key whose value reads back as null is skipped but
                    // still logged.
                    mapList.put(prefkey, new MapIdentHolder(mihJson));
                }
                Log.e("MAP_PERSIST", "listMapIdents prefkey:"+prefkey );
            }
        }
        return mapList;
    }
}
