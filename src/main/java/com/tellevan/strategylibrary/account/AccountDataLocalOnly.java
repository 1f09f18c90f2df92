package com.tellevan.strategylibrary.account;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

/**********************************************************************************************************************
 * Data which is stores only in the mobile device and never arrives to the server.
 * E.g. favourite maps and units which user set on the UI, but not send them to the server.
 */

public class AccountDataLocalOnly
{
  public static final String   KEY_ACCOUNT_DATA_LOCAL_ONLY_FAV_MAPS           = "acc_d_l_maps";
  public static final String   KEY_ACCOUNT_DATA_LOCAL_ONLY_FAV_UNIT_TYPES     = "acc_d_l_unit";
  /**
   * These are lazy caches that stay null until the first getter call. After that, prefs are not
   * read again. The getters return the live list, so changing it directly skips persisting.
   */
  public static ArrayList<String>      favouriteMaps = null;
  public static ArrayList<Integer>     favouriteUnitTypes = null;

  /*******************************************************************************************************************
   * Returns the favourite maps of the logged user.
   * @return Array list of map keys
   */

  public static ArrayList<String> getFavouriteMaps()
  {
    if (favouriteMaps == null)
    {
      // Stored as one comma-joined string. A map name that contains a comma would come back as two
      // entries after reload.
      String strFavMaps = Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_LOCAL_ONLY_FAV_MAPS, "");
      favouriteMaps = new ArrayList<>();
      // An empty stored string means no favourites. Without this check, "".split(",") would yield
      // one blank entry.
      if (!Tools.isStrEmpty(strFavMaps))
      {
        String [] arrFavMaps = strFavMaps.split(",");
        for (String sFavMap : arrFavMaps)
        {
          favouriteMaps.add(sFavMap);
        }
      }
    }
    return favouriteMaps;
  }

  /*******************************************************************************************************************
   * Returns true if the given map name is in the favourite maps list of the logged user.
   * @param mapName
   */

  public static boolean isMapFavourite(String mapName)
  {
    for (String str : getFavouriteMaps())
    {
      if (Tools.cmpString(str, mapName))
      {
        return true;
      }
    }
    return false;
  }

  /*******************************************************************************************************************
   * Set map name in the favourites list.
   * @param mapName
   */

  public static void setMapFavourite(String mapName, boolean isFavourite)
  {
    if (!isFavourite)
    {
      // remove(Object) drops only the first match. setMapFavourite never adds a duplicate, so one
      // removal is enough.
      getFavouriteMaps().remove(mapName);
    }
    else if (!getFavouriteMaps().contains(mapName))
    {
      getFavouriteMaps().add(mapName);
    }

    persistFavouriteMaps();
  }

  /*******************************************************************************************************************
   * Store local only data to the prefs.
   */

  private static void persistFavouriteMaps()
  {
    // Example: ["a","b"] builds ",a,b", and substring(1) turns that into "a,b". An empty list
    // stores "".
    String strFavMaps = "";
    if (getFavouriteMaps().size() > 0)
    {
      for (String str : getFavouriteMaps())
      {
        strFavMaps += "," + str;
      }
      strFavMaps = strFavMaps.substring(1);
    }

    Prefs.setString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_LOCAL_ONLY_FAV_MAPS, strFavMaps);
  }

  /*******************************************************************************************************************
   * Returns the favourite Unit Types of the logged user.
   * @return Array list of unit type ids
   */

  public static ArrayList<Integer> getFavouriteUnitTypes()
  {
    if (favouriteUnitTypes == null)
    {
      String strFavUnittypes = Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_LOCAL_ONLY_FAV_UNIT_TYPES, "");
      favouriteUnitTypes = new ArrayList<>();
      if (!Tools.isStrEmpty(strFavUnittypes))
      {
        String [] arrFavUnitTypes = strFavUnittypes.split(",");
        for (String sUnitId : arrFavUnitTypes)
        {
          // Tokens that are not numeric are skipped silently instead of failing the whole load.
          if (Tools.isNumeric(sUnitId))
          {
            favouriteUnitTypes.add(Integer.valueOf(sUnitId));
          }
        }
      }
    }
    return favouriteUnitTypes;
  }

  /*******************************************************************************************************************
   * Returns true if the given unit type is in the favourite unit types list of the logged user.
   * @param unitObjectType
   */

  public static boolean isUnitTypeFavourite(int unitObjectType)
  {
    for (int unitId : getFavouriteUnitTypes())
    {
      if (unitId == unitObjectType)
      {
        return true;
      }
    }
    return false;
  }

  /*******************************************************************************************************************
   * Set unit in the favourites list.
   * @param unitObjectType
   */

  public static void setUnitTypeFavourite(int unitObjectType, boolean isFavourite)
  {
    if (!isFavourite)
    {
      // Integer.valueOf forces remove(Object). Passing the raw int would call remove(int index)
      // and delete by position.
      getFavouriteUnitTypes().remove(Integer.valueOf(unitObjectType));
    }
    else if (!getFavouriteUnitTypes().contains(unitObjectType))
    {
      getFavouriteUnitTypes().add(unitObjectType);
    }

    persistFavouriteUnitTypes();
  }

  /**
   * Uses the same format as the maps, so [3,17] is stored as "3,17".
   */
  private static void persistFavouriteUnitTypes()
  {
    String strFavUnitTypes = "";
    if (getFavouriteUnitTypes().size() > 0)
    {
      for (int unitId : getFavouriteUnitTypes())
      {
        strFavUnitTypes += "," + unitId;
      }
      strFavUnitTypes = strFavUnitTypes.substring(1);
    }

    Prefs.setString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_LOCAL_ONLY_FAV_UNIT_TYPES, strFavUnitTypes);
  }
}
