/*
 * Builds the cosmetics catalogue (wallpapers, avatars, menu music and in-game music) by listing
 * the asset folder for each type and turning each well-formed file name into an AnyCosmetic. Each
 * type's list is filled on the first request and kept in a static cache that later calls return
 * directly. Callers either pick a random cosmetic from the account's selection, falling back to
 * the items marked default, or look one up by id. The account can also be seeded with default
 * selections, and items in a named event group are available only inside that group's yearly date
 * window.
 */
package com.tellevan.strategylibrary.gui;

import android.content.res.AssetManager;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountDataHandler.AccountData;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticRarity;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticType;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class AnyCosmeticHandler
{
  /**
   * Per-type caches stay null until getAllAnyCosmeticsFromPath first loads that type. The same
   * list object is then handed to every caller, so changing a returned list changes the cache.
   */
  static ArrayList<AnyCosmetic> cacheWallpaper;
  static ArrayList<AnyCosmetic> cacheAvatar;
  static ArrayList<AnyCosmetic> cacheMusicMenu;
  static ArrayList<AnyCosmetic> cacheMusicInGame;
  
  /**
   * Contains general time intervals, when cosmetics of the specified group are available by default
   */
  public static HashMap<String, EventGroupTimeInterval> eventGroupTimeIntervals;
  /**
   * Months are 1-based and both end days count as available. Christmas runs from 12/15 to 1/10, so
   * its range wraps over the year end, which isEventCheckPassed handles.
   */
  static
  {
    eventGroupTimeIntervals = new HashMap<String, AnyCosmeticHandler.EventGroupTimeInterval>();
    eventGroupTimeIntervals.put("Halloween", new EventGroupTimeInterval("Halloween", 10, 25, 11, 10));
    eventGroupTimeIntervals.put("Christmas", new EventGroupTimeInterval("Christmas", 12, 15,  1, 10));
    eventGroupTimeIntervals.put("Summer",    new EventGroupTimeInterval("Summer", 8, 1, 8, 10));
  }
  
  /**
   * Returns currently selected wallpaper to show on loading screens ("default" wallpaper if none selected).
   */
  public static TiledTextureRegion getWallpaperToShow(TextureManager textureManager)
  {
    // The path is either a random selected (or default) wallpaper or the given default image; only
    // then is it turned into a texture region.
    String wallpaperAbsoluteFileName = getRandomAnyCosmeticFromPath(ECosmeticType.WALLPAPER, Defines.IMG_DEFAULT_LOADING_WALLPAPER);
    return PreparedTextures.getTiledTextureRegion(ZTSApplication.getContext(), textureManager, wallpaperAbsoluteFileName, 1, null);
  }

  /**
   * Returns the path of a randomly chosen anyCosmetic of the given ECosmeticType based on user's own selection
   * (or the default cosmetics, if none is selected).
   * If no such cosmetic is available, returns imgDefaultLoadingAnyCosmetic.
   */
  public static String getRandomAnyCosmeticFromPath(ECosmeticType cosmeticType, String imgDefaultLoadingAnyCosmetic)
  {
    // This list holds the account's selected items of the type or, if none match, the default
    // ones, and it may still be empty.
    ArrayList<AnyCosmetic> anyCosmetics = getOnlySelectedAnyCosmetics(cosmeticType);
    
    Log.e("COSM", "imgDefaultLoadingAnyCosmetic: " + imgDefaultLoadingAnyCosmetic);
    // When the list is empty, the caller's fallback path comes back unchanged.
    if(anyCosmetics.size() > 0)
    {
      AnyCosmetic anyCosmetic = getRandomAnyCosmetic(anyCosmetics);
      if(anyCosmetic != null) imgDefaultLoadingAnyCosmetic = anyCosmetic.getAbsoluteFileNamePath();
    }
    return imgDefaultLoadingAnyCosmetic;
  }

  private static AnyCosmetic getRandomAnyCosmetic(ArrayList<AnyCosmetic> anyCosmetics)
  {
    // toArray() returns Object[], so the random element is cast back; callers only reach this with
    // a non-empty list.
    AnyCosmetic anyCosmetic = (AnyCosmetic) ZTSRandomize.arrayGetRandom(anyCosmetics.toArray());
    return anyCosmetic;
  }

  /**
   * Loads all available cosmetics (assets) of the given type and returns an array. If user has a selection, returns just these, otherwise returns the default ones.
   * @return array of @see{@link AnyCosmetic}
   */
  private static ArrayList<AnyCosmetic> getOnlySelectedAnyCosmetics(ECosmeticType cosmeticType)
  {
    // Selected items are copied into a new list, so the cached list returned here is never
    // filtered in place.
    ArrayList<AnyCosmetic> anyCosmetics = getAllAnyCosmeticsFromPath(cosmeticType);
    //Return selected (or default) cosmetics only
    AccountDataHandler accountDataHandler = new AccountDataHandler();
    ArrayList<AnyCosmetic> selectedAndDefaultCosmetics = new ArrayList<>();
    for(AnyCosmetic cosmetic : anyCosmetics)
    {
      if(accountDataHandler.getAccountData().isCosmeticSelected(cosmeticType, cosmetic.id))
      {
        selectedAndDefaultCosmetics.add(cosmetic);
      }
    }
    Log.e("COSM", "getOnlySelectedAnyCosmetics: selecteds cnt:" + selectedAndDefaultCosmetics.size());
    // The defaults are used only when no listed asset is selected. Selected ids that match no
    // asset in the folder count as no selection.
    if(selectedAndDefaultCosmetics.size() == 0)
    {
      for(AnyCosmetic cosmetic : anyCosmetics)
      {
        Log.e("COSM", "getOnlySelectedAnyCosmetics: anyCosmetic:" + cosmetic.fileName);
        if(cosmetic.isDefault)
        {
          selectedAndDefaultCosmetics.add(cosmetic);
        }
      }
      Log.e("COSM", "getOnlySelectedAnyCosmetics: defaults cnt:" + selectedAndDefaultCosmetics.size());
    }
    anyCosmetics = selectedAndDefaultCosmetics;
    return anyCosmetics;
  }

  /**
   * Returns the folder relative to the assets root with a trailing slash, or "" for types not
   * handled here. getAllAnyCosmeticsFromPath adds Defines.basePath in front for wallpapers and
   * avatars, but getAbsoluteFileNamePath does not.
   */
  private static String getAbsoluteFolderOfCosmeticType(ECosmeticType cosmeticType)
  {
    String dirFrom;
    if(cosmeticType == ECosmeticType.WALLPAPER)
    {
      dirFrom = Defines.FOLDER_WALLPAPERS + "/";
    }
    else if(cosmeticType == ECosmeticType.AVATAR)
    {
      dirFrom = Defines.FOLDER_AVATARS + "/";
    }
    else if(cosmeticType == ECosmeticType.MUSIC_INGAME)
    {
      dirFrom = Defines.FOLDER_MUSIC_INGAME + "/";
    }
    else if(cosmeticType == ECosmeticType.MUSIC_MENU)
    {
      dirFrom = Defines.FOLDER_MUSIC_MENU + "/";
    }
    else
    {
      dirFrom = "";
    }
    return dirFrom;
  }
  
  public static AnyCosmetic getAnyCosmeticById(ECosmeticType cosmeticType, int id)
  {
    return getAnyCosmeticById(cosmeticType, id, false);
  }
  
  /**
   * Returns AnyCosmetic by id, or NULL if not found
   * @param considerEventAvailability if TRUE, then only non-event or event-available items will be returned
   */
  public static AnyCosmetic getAnyCosmeticById(ECosmeticType cosmeticType, int id, boolean considerEventAvailability)
  {
    ArrayList<AnyCosmetic> anyCosmetics = getAllAnyCosmeticsFromPath(cosmeticType);
    for(AnyCosmetic anyCosmetic : anyCosmetics)
    {
      // The first item with a matching id decides the result. If it fails the event check, null is
      // returned without looking at any later item with the same id.
      if(anyCosmetic.id == id) 
      {
        if(!considerEventAvailability || anyCosmetic.isEventCheckPassed()) 
          return anyCosmetic;
        else
          return null;
      }
    }
    return null;
  }
  
  public static void autoCheckmarkDefaults(ECosmeticType cosmeticType, AccountDataHandler accountDataHandler)
  {
    // Avatars get a single default, while other standard-handled types get every default item. Any
    // other type is left alone and nothing is saved.
    if(cosmeticType == ECosmeticType.AVATAR)
      autoCheckmarkDefaultsAvatar(accountDataHandler);
    else if(CosmCommon.isCosmeticTypeStandardHandled(cosmeticType))
      autoCheckmarkDefaultsAnyCosmeticType(cosmeticType, accountDataHandler);
  }
  
  public static void autoCheckmarkDefaultsAnyCosmeticType(ECosmeticType cosmeticType, AccountDataHandler accountDataHandler)
  {
    AccountData ad = accountDataHandler.getAccountData();
    int selCnt = ad.getSelectedCosmeticCount(cosmeticType); 
    // Defaults are added only when nothing of this type is selected, but the account data is saved
    // in every case.
    if(selCnt == 0)
    {
      ArrayList<AnyCosmetic> anyCosmetics = getAllAnyCosmeticsFromPath(cosmeticType);
      for(AnyCosmetic anyCosmetic : anyCosmetics)
      {
        if(anyCosmetic.isDefault)
        {
          ad.selectCosmetic(cosmeticType, anyCosmetic.id);
        }
      }
    }
    accountDataHandler.saveAccountData();
  }
  
  public static void autoCheckmarkDefaultsAvatar(AccountDataHandler accountDataHandler)
  {
    AccountData ad = accountDataHandler.getAccountData();
    int selCnt = ad.getSelectedCosmeticCount(ECosmeticType.AVATAR); 
    if(selCnt == 0)
    {
      ArrayList<AnyCosmetic> anyCosmetics = getAllAnyCosmeticsFromPath(ECosmeticType.AVATAR);
      for(AnyCosmetic anyCosmetic : anyCosmetics)
      {
        if(anyCosmetic.isDefault)
        {
          ad.selectCosmetic(ECosmeticType.AVATAR, anyCosmetic.id);
          // Only the first default avatar in asset listing order is selected, so exactly one
          // avatar starts out active.
          break;
        }
      }
    }
    accountDataHandler.saveAccountData();
  }
  
  /**
   * Loads content of a cosmetic directory into memory (cached per type) and returns an array list of AnyCosmetic 
   */
  public static ArrayList<AnyCosmetic> getAllAnyCosmeticsFromPath(ECosmeticType cosmeticType)
  {
    ArrayList<AnyCosmetic> anyCosmetics = null;
    
    String dirFrom;
    // Wallpaper and avatar folders are listed under the Defines.basePath prefix, while the music
    // folders are listed relative to the assets root.
    if(cosmeticType == ECosmeticType.WALLPAPER)
    {
      dirFrom = Defines.basePath + getAbsoluteFolderOfCosmeticType(cosmeticType);
      anyCosmetics = cacheWallpaper;
    }
    else if(cosmeticType == ECosmeticType.AVATAR)
    {
      dirFrom = Defines.basePath + getAbsoluteFolderOfCosmeticType(cosmeticType);
      anyCosmetics = cacheAvatar;
    }
    else if(cosmeticType == ECosmeticType.MUSIC_MENU)
    {
      dirFrom = getAbsoluteFolderOfCosmeticType(cosmeticType);
      anyCosmetics = cacheMusicMenu;
    }
    else if(cosmeticType == ECosmeticType.MUSIC_INGAME)
    {
      dirFrom = getAbsoluteFolderOfCosmeticType(cosmeticType);
      anyCosmetics = cacheMusicInGame;
    }
    else
    {
      // Unhandled types get a fresh empty list that is not cached.
      return new ArrayList<AnyCosmetic>();
    }
    
    // This is a lazy load: the asset folder is read only while the type's cache is still null.
    if(anyCosmetics == null)
    {
      AssetManager assetManager = ZTSApplication.getContext().getAssets();
      anyCosmetics = new ArrayList<AnyCosmetic>();
      
      // list.length is read straight away, so this relies on the listing returning an array rather
      // than null.
      String[] list = FileManager.listAssetFileNames(assetManager, dirFrom);
  
      Log.e("COSM", "listAssetFileNames: dirFrom:" + dirFrom + " files: " + list.length);
  
      for(String fileName : list)
      {
        AnyCosmetic anyCosmetic = getAnyCosmeticFromFileName(cosmeticType, fileName);
        // File names that do not parse are skipped without any message.
        if(anyCosmetic != null) anyCosmetics.add(anyCosmetic);
      }
      
      if(cosmeticType == ECosmeticType.AVATAR)
        cacheAvatar = anyCosmetics;
      else if(cosmeticType == ECosmeticType.WALLPAPER)
        cacheWallpaper = anyCosmetics;
      else if(cosmeticType == ECosmeticType.MUSIC_INGAME)
        cacheMusicInGame = anyCosmetics;
      else if(cosmeticType == ECosmeticType.MUSIC_MENU)
        cacheMusicMenu = anyCosmetics;
    }
    return anyCosmetics;
  }

  private static AnyCosmetic getAnyCosmeticFromFileName(ECosmeticType cosmeticType, String fileName)
  {
    AnyCosmetic anyCosmetic = null;
    if(cosmeticType == ECosmeticType.WALLPAPER)
    {
      anyCosmetic = getAnyCosmeticFromFileNameWallpaper(fileName);
    }
    else if(cosmeticType == ECosmeticType.AVATAR || cosmeticType == ECosmeticType.MUSIC_MENU ||
            cosmeticType == ECosmeticType.MUSIC_INGAME)
    {
      anyCosmetic = getAnyCosmeticFromFileNameStandard(cosmeticType, fileName);
    }
    return anyCosmetic;
  }
  
  /**
   * Expects id_group_name_rarity.ext, where the id comes first and group, name and rarity are the
   * last three parts. For example, "5_x_Summer_Sea_default.ogg" gives id 5, group Summer and name
   * Sea, and ignores x. With only three parts, such as "7_Sea_default.ogg", the group becomes "7".
   */
  private static AnyCosmetic getAnyCosmeticFromFileNameStandard(ECosmeticType cosmeticType, String fileName)
  {
    int id;
    AnyCosmetic anyCosmetic = null;

    String[] fileNameDotParts = fileName.split("\\.");
    // Exactly one dot is required, so "a.b.ogg" and names without an extension are rejected.
    if(fileNameDotParts.length == 2)
    {
      String[] fileNameParts = fileNameDotParts[0].split("_");
      if(fileNameParts.length > 2)
      {
        String rarityStr = fileNameParts[fileNameParts.length - 1];
        String name = fileNameParts[fileNameParts.length - 2];
        String groupName = fileNameParts[fileNameParts.length - 3];
        String idStr = fileNameParts[0];
        
        // Zero marks a failed parse. A non-numeric id and an id of "0" both leave it at zero and
        // drop the file, while a negative number such as "-3" is accepted.
        id = 0;
        try
        {
          id = Integer.valueOf(idStr);
        }
        catch(Exception e)
        {

        }
        
        if(id != 0)
        {
          // "default" matches in any letter case and makes a COMMON item flagged as default.
          if(ZTSPacket.cmpString(rarityStr.toLowerCase(), "default"))
          {
            anyCosmetic = new AnyCosmetic(cosmeticType, id, fileName, groupName, name);
          }
          else
          {
            ECosmeticRarity rarity = null;

            try
            {
              // An unknown rarity name makes valueOf throw. The exception is swallowed, rarity
              // stays null and the file is skipped.
              rarity = ECosmeticRarity.valueOf(ECosmeticRarity.class, rarityStr.toUpperCase());
            }
            catch(Exception e)
            {

            }

            if(rarity != null)
              anyCosmetic = new AnyCosmetic(cosmeticType, id, fileName, groupName, name, rarity);
          }
        }
      }
    }
    return anyCosmetic;
  }

  /**
   * Wallpaper names carry no group: the id is the third part from the end and any parts before it
   * are ignored. For example, "bg_3_Forest_common.jpg" gives id 3 and name Forest, with group "",
   * so wallpapers never match an event group.
   */
  private static AnyCosmetic getAnyCosmeticFromFileNameWallpaper(String fileName)
  {
    int id;
    ECosmeticType cosmeticType = ECosmeticType.WALLPAPER;
    AnyCosmetic anyCosmetic = null;

    String[] fileNameDotParts = fileName.split("\\.");
    if(fileNameDotParts.length == 2)
    {
      String[] fileNameParts = fileNameDotParts[0].split("_");
      if(fileNameParts.length > 2)
      {
        String rarityStr = fileNameParts[fileNameParts.length - 1];
        String name = fileNameParts[fileNameParts.length - 2];
        String idStr = fileNameParts[fileNameParts.length - 3];
        
        id = 0;
        try
        {
          id = Integer.valueOf(idStr);
        }
        catch(Exception e)
        {

        }
        
        if(id != 0)
        {
          if(ZTSPacket.cmpString(rarityStr.toLowerCase(), "default"))
          {
            anyCosmetic = new AnyCosmetic(cosmeticType, id, fileName, "", name);
          }
          else
          {
            ECosmeticRarity rarity = null;

            try
            {
              rarity = ECosmeticRarity.valueOf(ECosmeticRarity.class, rarityStr.toUpperCase());
            }
            catch(Exception e)
            {

            }

            if(rarity != null)
              anyCosmetic = new AnyCosmetic(cosmeticType, id, fileName, "", name, rarity);
          }
        }
      }
    }
    return anyCosmetic;
  }
  
  /**
   * Describes one cosmetic asset. Its fields are public and set only by the constructors shown
   * here.
   */
  public static class AnyCosmetic
  {
    public ECosmeticType cosmeticType;
    public ECosmeticRarity rarity;
    public String name;
    public String groupName;
    public String fileName;
    public int id;
    /**
     * Only the constructor without a rarity argument sets this, which is used for names ending in
     * "default".
     */
    public boolean isDefault = false;

    public AnyCosmetic(ECosmeticType cosmeticType, int id, String fileName, String groupName, String name, ECosmeticRarity rarity)
    {
      this.cosmeticType = cosmeticType;
      this.id = id;
      this.fileName = fileName;
      this.groupName = groupName;
      this.name = name;
      this.rarity = rarity;
    }

    /**
     * Items built this way are always COMMON and flagged as default.
     */
    public AnyCosmetic(ECosmeticType cosmeticType, int id, String fileName, String groupName, String name)
    {
      this.cosmeticType = cosmeticType;
      this.id = id;
      this.fileName = fileName;
      this.name = name;
      this.groupName = groupName;
      this.rarity = ECosmeticRarity.COMMON;
      this.isDefault = true;
    }
    
    /**
     * Any type other than the two music types counts as visual, so isVisual and isAudio are always
     * opposites.
     */
    public boolean isVisual()
    {
      return cosmeticType != ECosmeticType.MUSIC_MENU && cosmeticType != ECosmeticType.MUSIC_INGAME; 
    }
    
    public boolean isAudio()
    {
      return cosmeticType == ECosmeticType.MUSIC_MENU || cosmeticType == ECosmeticType.MUSIC_INGAME; 
    }
    
    /**
     * Gives the folder plus the file name, relative to the assets root. It does not add
     * Defines.basePath.
     */
    public String getAbsoluteFileNamePath()
    {
      return getAbsoluteFolderOfCosmeticType(cosmeticType) + fileName;
    }
    
    /**
     * A cosmetic is event-related exactly when its group name is a key in eventGroupTimeIntervals.
     */
    public boolean isEventRelated()
    {
      return eventGroupTimeIntervals.containsKey(groupName);
    }
    
    /**
     * Returns TRUE if the current date fits within specific available date range for the group. If group is not included in the list of 
     * eventsGroupTimeIntervals then it is considered without constraints, thus result is TRUE
     */
    public boolean isEventCheckPassed()
    {
      boolean result = true;
      if(eventGroupTimeIntervals.containsKey(groupName))
      {
        EventGroupTimeInterval interval = eventGroupTimeIntervals.get(groupName);
        //Dates encoded as month * 100 + day; a range may wrap over the year end
        int today = (Calendar.getInstance().get(Calendar.MONTH) + 1) * 100 + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int from = interval.monthFrom * 100 + interval.dayFrom;
        int to = interval.monthTo * 100 + interval.dayTo;
        // When from <= to, the date must fall inside the range. Otherwise the range wraps over the
        // year end and either end is enough. For Christmas, from = 1215 and to = 110, so January 5
        // (105) passes because 105 <= 110, while March 1 (301) fails. For Halloween, November 1
        // (1101) lies in 1025..1110 and passes.
        if(from <= to)
          result = today >= from && today <= to;
        else
          result = today >= from || today <= to;
      }
      return result;
    }
    
    @Override
    public String toString()
    {
      // Used in log output; it leaves out the type and the group.
      return "id:" + id + " name:" + name + " rarity:" + rarity + " fname:" + fileName;
    }
  }
  
  /**
   * List of generalized info for cosmetics grouped into groups, specifying the date or date range validity, 
   * when items in group are available for users with monthFrom, monthTo are the months and dayFrom, dayTo the days (included)
   * 
   */
  public static class EventGroupTimeInterval
  {
    /**
     * The fields are package-private and read directly by isEventCheckPassed, which uses only the
     * month and day values. The map key, not this name, is what the lookup goes by.
     */
    String groupName;
    int monthFrom;
    int dayFrom;
    int monthTo;
    int dayTo;
    public EventGroupTimeInterval(String groupName, int monthFrom, int dayFrom, int monthTo, int dayTo)
    {
      this.groupName = groupName;
      this.monthFrom = monthFrom;
      this.dayFrom = dayFrom;
      this.monthTo = monthTo;
      this.dayTo = dayTo;
    }
  }
}
