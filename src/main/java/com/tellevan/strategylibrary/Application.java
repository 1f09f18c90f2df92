/*
 * Keeps app-wide version, user status and permission state in Prefs and reads it back.
 * getPreferredAppVersionInBackgroundIfNeeded asks the app-information URL for a preferred app
 * version, a hash verdict, a user status and grant text. It then stores the version with a query
 * timestamp, the status and the permissions. hasOldAppVersion and hasBStatus only read those
 * stored values, so they reflect the last successful query, or their defaults before any. The
 * installed version code comes from the package manager.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.server.GameUploadManager;

public class Application
{
    
    /**
     * Returns the installed versionCode, or 0 if anything in the lookup throws; hasOldAppVersion
     * treats 0 as unknown.
     */
    public static int getCurrentAppVersionCodeFromManifest()
    {
        int r = 0;
        try
        {
            Context c = ZTSApplication.getContext();
            r = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
        }
        return r;
    }
    
    /**
     * Besides the verdict, carries the stored preferred version and the manifest version it was
     * compared with; the latter stays 0 when no preferred version is stored.
     */
    public static class VersionInfo
    {
        int preferred;
        boolean hasOldAppVersion;
        int currentAppVersionCodeFromManifest;
        public boolean hasOldAppVersion()
        {
            return hasOldAppVersion;
        }
    }
    
    public static VersionInfo hasOldAppVersion()
    {
        VersionInfo vi = new VersionInfo();
        vi.preferred = Prefs.getInt(
                ZTSApplication.getContext(),
                SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION,0);
        // A stored 0 means no preferred version was ever received, so the app is not reported as
        // old. Example: preferred 42 with manifest 40 gives true; preferred 42 with a failed
        // manifest lookup (0) gives false; preferred 40 with manifest 42 gives false.
        if(vi.preferred==0)
        {
            vi.hasOldAppVersion = false;
        }
        else
        {
            vi.currentAppVersionCodeFromManifest = getCurrentAppVersionCodeFromManifest();
            if(vi.currentAppVersionCodeFromManifest>0
                    && vi.preferred>vi.currentAppVersionCodeFromManifest)
            {
                vi.hasOldAppVersion = true;
            }
            else
            {
                vi.hasOldAppVersion = false;
            }
        }
        
        return vi;
    }
    
    /**
     * Compares the status stored by the last app-information query with GAMEBANNED; the empty
     * string is the default when nothing is stored.
     */
    public static boolean hasBStatus()
    {
        return ZTSPacket.cmpString(
                Prefs.getString(
                        ZTSApplication.getContext(),
                SettingsFragment.LAST_KNOWN_USER_STATUS,""), "GAMEBANNED");
    }
    
    public static void getPreferredAppVersionInBackgroundIfNeeded(boolean force)
    {
        long lastKnownPreferredTS = Prefs.get(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS, (long)0);
        // Queries when forced, when no query time is stored, or when the stored time is more than
        // a minute old. Example: stored 100000 ms and now 170000 ms gives 100000 < 110000, so it
        // queries. The time is only stored after a positive preferred version arrives, so other
        // replies leave it unchanged and the next call queries again.
        if(force 
                || lastKnownPreferredTS==0
                || lastKnownPreferredTS<System.currentTimeMillis()-60*1000)
        {
            Log.e("ChkHSH", "starts");
            Context context = ZTSApplication.getContext();
            new ZTSHttp.httpGet(
                    Defines.URL_APP_INFORMATIONS+"?project="+Defines.APP_PREFIX
                    +"&user="+AccountDataHandler.getLoggedPlayerGlobalID(context)
                    +"&plat=A&h="+GameUploadManager.getH(), 
                    new ZTSHttp.OnHttpFinishedListener() 
                    {
                        @Override
                        public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) 
                        {
                            // Technical errors are only logged; nothing in Prefs changes.
                            if(responsePack.hasTechnicalError())
                            {
                                Log.e("CHKHSH", "technical error:"+responsePack.result+" internal:"+responsePack.resultInternal+" data:"+responsePack.resultData);
                            }
                            else
                            {
                                if(ZTSPacket.cmpString(responsePack.result, "OK"))
                                {
                                    // The OK payload is turned into a JSON string by
                                    // fileGetStringFromB64zip and mapped by Gson onto
                                    // ResponsePackAppInformations.
                                    String jsonString = ZTSPacket.fileGetStringFromB64zip(responsePack.resultData);
                                    ResponsePackAppInformations data = new Gson().fromJson(jsonString,ResponsePackAppInformations.class);
                                    
                                    Log.e("CHKHSH", "ok hsh:"+data.isHashOK);
                                    // A false isHashOK ends the app. If an error reporter exists,
                                    // its immediate crash email is turned off and a report is
                                    // created naming the logged player, or a placeholder if the
                                    // name lookup throws. Tools.killApplication runs either way.
                                    if(!data.isHashOK)
                                    {
                                        if(ZTSPacket.errorReporter!=null)
                                        {
                                            ZTSPacket.errorReporter.sendEmailImmediatelyOnCrash = false;
                                            
                                            String hshErrorMsg = "(no extra  data)";
                                            try {hshErrorMsg = AccountDataHandler.getLoggedPlayerName();} catch (Exception e) {}
                                            hshErrorMsg = "HSH problem "+hshErrorMsg;

                                            ZTSPacket.errorReporter.uncaughtExceptionCreateText(
                                                    new RuntimeException("Error on hs version check"), 
                                                    hshErrorMsg);
                                        }
                                        Tools.killApplication();
                                    }

                                    // A missing or non-numeric value makes Integer.valueOf throw
                                    // and leaves 0, so neither the version nor the query time is
                                    // stored.
                                    int preferredAppVersion = 0;
                                    try
                                    {
                                        preferredAppVersion = Integer.valueOf(data.preferredAppVersion);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    Log.e("APP_VER", "received PreferredVersion:"+preferredAppVersion);
                                    if(preferredAppVersion>0)
                                    {
                                        Prefs.set(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION, preferredAppVersion);
                                        Prefs.set(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS, System.currentTimeMillis());
                                    }
                                    
                                    // Status and grants are stored on every OK reply that reaches
                                    // here, whatever happened to the version.
                                    Prefs.set(SettingsFragment.LAST_KNOWN_USER_STATUS, data.userStatus);
                                    UserPermissions.setOnlinePermissionsText(data.userGrants);
                                }
                            }
                        }
                    })
                    .execute("");
        }
    }
    
    /**
     * Gson fills these fields by name from the decoded JSON; preferredAppVersion arrives as text
     * and is parsed in the callback.
     */
    class ResponsePackAppInformations
    {
        public String preferredAppVersion;
        public boolean isHashOK;
        public String userGrants;
        public String userStatus;
    }

    
    public static class MenuRotationCallback implements ZTSApplication.EarlyActivityCallback
    {

        @Override
        public void onEarlyActivityCreated(Object activity) 
        {
            if(!(activity instanceof Activity)) return;
            
            
        }
        
    }

}
