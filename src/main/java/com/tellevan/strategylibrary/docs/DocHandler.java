/*
 * Renders in-game help pages as HTML: per-unit stat sheets, per-spell sheets, a player statistics
 * page and an all-units reference. Each page is built by reading a template asset, filling a
 * Template with scalar params and row loops, and calling output(). For the common path,
 * showUnitStatsHTML calls getUnitHelpTextHtml, which reads the unit template, gathers UnitInfoAtom
 * values from getUnitInfoData4Html, lets the append* helpers put loops straight onto the template,
 * applies the atoms last and passes the result to a web dialog. The all-units page is built by
 * getUnitsHtmlUNUSED, zipped into preferences with the app version, and rebuilt by
 * generateHelpFileIfNeeded when the running version is newer. The remaining helpers format
 * numbers, percents and signs, trim line breaks, inject CSS and rewrite Wikimedia image links to
 * thumbnail links.
 */
package com.tellevan.strategylibrary.docs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.library.HTML.Template;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.DocsSubFragment;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nearly every member is a static helper, so callers use the class without an instance; the up_*,
 * lb_* and if_* keys written throughout are the names the template assets look up, so renaming one
 * here breaks the matching placeholder.
 */
public class DocHandler {

    /**
     * Prefix of the string ids that name effect specs; appendSpellSpecs builds ids of the same
     * shape, "ESPEC_" plus the enum constant name.
     */
    public static final String C_ESPEC_PREFIX = "ESPEC_";
    /**
     * Holds the sheet produced by the most recent showUnitStatsHTML call; it starts as "none" and
     * is assigned before the null check, so a failed render leaves null here.
     */
    public static String C_LAST_GENERATED_HTML = "none";
    /**
     * Cap on the produced-types list in appendProduces: longer lists are cut to their first 100
     * entries and the template gets up_produces_shortened.
     */
    public static int C_LIST_LIMIT_MAX_ITEMS = 100;
    /**
     * When appendProduces sees more than this many produced types (40), it first drops upgrade
     * types, those with an ancestor, before applying the 100-item cap.
     */
    public static int C_LIST_LIMIT_REMOVE_UPGRADES = 40;

    /**
     * Prefers the registered sample for the type and falls back to the given unit when there is
     * none, so unit editor drafts without a sample still render; with no sample and a null unit
     * the result is null.
     */
    public static Unit getSampleSafe(Unit unit, int type) {
        Unit out = UnitSamples.getSample(type);
        if (out!=null) return out;
        return unit;
    }

    /**
     * show unit attrib dialog so user can read back
     * @param activity activity
     * @param type unit type
     * @param unit unit class to explore
     */
    public static void showUnitStatsHTML(Activity activity,int type,Unit unit) {
        // Delegates with a null UI definition override, so name and description come from the
        // unit's own data.
        showUnitStatsHTML(activity,type,unit,null);
    }
    /**
     * Renders one unit sheet and shows it in a web dialog whose navigation listener can swap in
     * another unit's sheet when a link carries "LOAD=<type>".
     */
    public static void showUnitStatsHTML(Activity activity,int type,Unit unit,Ui.UiUnit.UnitDefinition uiDefOverride) {

        // A null unit is replaced by the sample of the given type; the null image base path makes
        // getUnitHelpTextHtml use Defines.basePath, the sheet is marked standalone and jump links
        // are off.
        String filecontent = DocHandler.getUnitHelpTextHtml(activity,unit!=null?unit:UnitSamples.getSample(type),uiDefOverride,null,true,false);
        C_LAST_GENERATED_HTML = filecontent;

            // A missing template asset does not give null here: getUnitHelpTextHtml returns its
            // "file notfound" text, and that text is what the dialog shows.
            if (filecontent != null) {
                WebDialogHandler.showWebDialog(activity, 0, null, new WebDialogHandler.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), filecontent, new WebDialogHandler.OnWebNavigationListener() {
                    @Override
                    public WebDialogHandler.NavigationTarget onWebNavigation(String url) {
                        // Parsing example: a link ending "LOAD=42" splits on "=" into two pieces
                        // and yields 42; with several "=" only the second piece is read, and a
                        // non-numeric value or 0 makes the listener return null, supplying no
                        // replacement page.
                        if (url.contains("LOAD=")) {
                            String[] s = url.split("=");
                            String ls= (s.length>1)?s[1]:"0";
                            if (Tools.isNumeric(ls)) {
                                int newtype = Integer.valueOf(ls);
                                if (newtype!=0) {
                                    Unit newunit=UnitSamples.getSample(newtype);
                                    // The linked sheet uses the overload without a UI override, so
                                    // an override given for the first sheet does not carry over to
                                    // sheets reached by links.
                                    String fc = getUnitHelpTextHtml(activity, newunit, null, true, false);
                                    if (fc != null) {
                                        // Only the HTML is supplied; the other NavigationTarget
                                        // arguments stay null or 0.
                                        return new WebDialogHandler.NavigationTarget(fc,null,null,0);
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });

            }


    }
    /**
     * Null players are ignored; the page comes from TemplateGameStats, and the dialog's neutral
     * button is reused as a "Send XP" mail action that only testers can see.
     */
    public static void showPlayerStatsHTML(final Activity activity,final Player player) {
        if (player==null) return;

        String filecontent = TemplateGameStats.getPlayerStatsHtml(player);
        if (filecontent != null) {
            ZTSPacket.CustomDialogParams cp = new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news);

            // The returned dialog is kept so its neutral button can be looked up and rewired after
            // it is shown.
            ZTSPacket.DialogWebView dw = ZTSPacket.showWebDialog(activity, 0, null,
                    cp,
                    filecontent);
            Button btNeutral = (Button)dw.findViewById(R.id.btNeutral);
            if (btNeutral!=null) {
                // only visible for testers
                btNeutral.setVisibility(!AccountFragment.isUserTester()?View.GONE:View.VISIBLE);
                btNeutral.setText("Send XP");
                btNeutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends an HTML mail with the player's XP text, using the map name in the
                        // subject, so player.map must still be set when the button is clicked.
                        ZTSPacket.sendAnyEmail(activity,new String[]{Defines.EMAIL_ZTS},Defines.APP_PREFIX + "Map XP stats: " + player.map.mapName,"<b>" + XpHandler.getXPText("XP stats<br>", player, false, true, true) + "</b>", null, ZTSPacket.ESendAnyEmailTypes.Html);

                    }});
            }
        }


   }


    /**
     * Any exception while building, zipping or storing is caught and ignored, so the caller gets
     * no signal; a failure can leave the previously stored page and version in place.
     */
    public static void helpFileUnitsPartGenerate(Context context) {
            // generate and store the zipped content for later use, tagged with the app version

            String str = getUnitsHtmlUNUSED(context, null);
            try {
                // The page is stored zipped as a string in preferences; helpFileUnitsPartRead
                // undoes this with getStringUnzipped.
                str = ZTSPacket.Serializing.getStringZipped(str);
                Prefs.setString(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT, str);
                int appVersion = ZTSApplication.getVersion();
                    // Only a positive version is recorded; otherwise the version key is removed,
                    // so generateHelpFileIfNeeded reads -1 and keeps treating the page as
                    // outdated.
                    if (appVersion > 0) {
                        Prefs.setInt(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION, appVersion);
                    } else {
                        Prefs.remove(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION);
                    }
            } catch (Exception e) {
            }

    }

    /**
     * Returns the unzipped all-units page, or null when nothing is stored or unzipping throws.
     */
    public static String helpFileUnitsPartRead(Context context) {
            String str = null;
            try {
                str = ZTSPacket.Serializing.getStringUnzipped(Prefs.getString(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT, null));
            } catch (Exception e) {
            }
            return str;

    }
    /**
     * generate the content (only if needed) also tells you if it is needed or not
     * @return whether or not it needs generation
     */
    public static boolean generateHelpFileIfNeeded(boolean justinfo) {

        // Uses the application context, so no activity is needed for the check or the rebuild.
        Context context = ZTSApplication.getContext();
        if (Defines.IS_HELP_FILE_GENERATED_TYPE) {
            int oldver = -1;
            int newVer = -1;
            newVer = ZTSApplication.getVersion();
            oldver = Prefs.getInt(context,SettingsFragment.PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION,-1);

                // Example: stored 57 and running 57 gives false (no rebuild); stored 56 and
                // running 57, a missing key (-1), or an unknown running version (-1) all fall
                // through and report a rebuild.
                if (oldver > 0 && newVer > -1 && newVer <= oldver) {
                    // dont generate anything
                    return false;
                }
                    if (justinfo) return true;
                    helpFileUnitsPartGenerate(context);
                    return true;
            }

        return false;
    }

    /**
     * When a rebuild is due the user confirms first, and the page is built and shown only after
     * OK; dismissing the dialog shows nothing. Otherwise the stored page is shown at once.
     */
    public static void showUnitsStatsHTMLForAllUnits(final Activity activity) {
        if (generateHelpFileIfNeeded(true)) {
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
            artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
            artDialog.txtMsg.setText(R.string.dialog_inform_helpfile_gen_needed);
            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rebuild must finish before the internal viewer runs, because that viewer
                    // reads the page back from preferences rather than receiving it.
                    generateHelpFileIfNeeded(false);
                    showUnitStatsHtmlForAllUnitsInternal(activity);
                    artDialog.cancel();
                }
            });
            artDialog.show();
        } else {
            showUnitStatsHtmlForAllUnitsInternal(activity);
        }
    }

    /**
     * Shows the stored all-units page; with nothing stored, or a failed unzip, no dialog opens.
     */
    public static void showUnitStatsHtmlForAllUnitsInternal(Activity activity) {
        String filecontent = helpFileUnitsPartRead(activity);
        if (filecontent != null) {
            ZTSPacket.CustomDialogParams dp = new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light,R.layout.dialog_help_news);
            ZTSPacket.DialogWebView dwv = ZTSPacket.showWebDialog(activity, 0,null,dp,
                    filecontent);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The current window attributes are copied first so that only the width changes to
            // full parent width.
            params.copyFrom(dwv.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            dwv.getWindow().setAttributes(params);

        }
    }

    /**
     * tells whether the unit type is in the non buildable list (only placeable onto maps)
     * @param type unit type
     * @return true if non buildable
     */
    public static boolean isUnitTypeNonBuildableOnlyDesignableOntoMap(int type) {
        for (int ss:Game.getNonBuildableUnits()) {
            if (type==ss) return true;
        }
        return false;
    }

    /**
     * builds the full units help page from the units stats template
     * @param caller context for reading the assets
     * @param imagesBasePathFromhtmlPos base path of images; default base path if null
     * @return the html, the error text if the template is missing, or null on template error
     */
    public static String getUnitsHtmlUNUSED(Context caller,String imagesBasePathFromhtmlPos) {
        if (imagesBasePathFromhtmlPos==null) imagesBasePathFromhtmlPos =  Defines.basePath;
        // Returned unchanged when reading the template throws, so callers such as
        // helpFileUnitsPartGenerate receive and store this text rather than null.
        String filecontent="file notfound: "+ Defines.UNITS_STATS_TEMPLATE_FILENAME;
        try {
            filecontent = FileManager.readAssetTextFile(caller, Defines.UNITS_STATS_TEMPLATE_FILENAME);
        } catch (Exception e) {
            Log.e("readAssetTextFile", "filenotfound:" + Defines.UNITS_STATS_TEMPLATE_FILENAME + Log.getStackTraceString(e));
            return filecontent;
        }
        // The general help body is read with ZTSPacket's own asset reader and inserted under
        // up_general_help_file_body_part.
        String fZTSSupCont = ZTSPacket.Files.readAssetTextFile(caller, ZTSConstants.ASSET_FILE_HELP);

        try {
            // The template text is passed under the "filecontent" key of the option array.
            com.library.HTML.Template t = new Template(new String[]{"filecontent", filecontent});

            t.setParam("up_general_help_file_body_part", fZTSSupCont);

            templateUnitImagesUNUSED(caller, imagesBasePathFromhtmlPos,t);

            // tech types images
            boolean multirace = Races.isMultiRaceGame();
            // Computed once and shared by the technology and spell index sections;
            // templateUnitImagesUNUSED computes its own list per category.
            String[] races = getRaceNames(multirace);

            // collect technologies

            templateTechRacesUNUSED(imagesBasePathFromhtmlPos, t, races, multirace);

            // collect spells
            templateSpellIconsUNUSED(imagesBasePathFromhtmlPos, t, races, multirace);

            // detailed stats units
            templateUnitStatsUNUSED(caller, imagesBasePathFromhtmlPos, t);

            // detailed stats techs
            templateTechStatsUNUSED(caller, imagesBasePathFromhtmlPos, t);

            // detailed stats spell
            templateSpellStatsUNUSED(caller, imagesBasePathFromhtmlPos, t);


            // Only IllegalStateException and IOException from the template are caught below, and
            // both lead to a null result.
            filecontent=t.output();

            return filecontent;

        } catch (IllegalStateException e) {
            // nothing
        } catch (IOException e) {
            // nothing
        }
        return null;
    }

    /**
     * In a multi-race game the names follow Races.races index order, which lets callers use the
     * loop position as the index for Races.races.valueAt. Otherwise a single " " entry makes each
     * per-race loop run once with the race filter skipped.
     */
    private static String[] getRaceNames(boolean multirace) {
        String[] races;
        if (multirace) {
            races = new String[Races.races.size()];
            for (int ii=0;ii<Races.races.size();ii++) {
                races[ii] = Races.races.valueAt(ii).name;
            }
        } else {
            // in native game (no multi races):
            races = new String[]{" "};
        }
        return races;
    }

    /**
     * Collects the distinct effects found under key -3 of the weaponEffectOptions of every
     * buildable, published, non-technology unit, keeping only those with an image name, and
     * renders one spell sheet per effect in first-seen order.
     */
    private static void templateSpellStatsUNUSED(Context caller, String imagesBasePathFromhtmlPos, com.library.HTML.Template t) {
        Vector<Hashtable<String, String>> up_spell_stats = new Vector<Hashtable<String, String>>();


        ArrayList<Const.EffectDef> spellsImages = new ArrayList<>();

        for (int type:Unit.getAllUnitTypes()) {
            Unit unit;
            if (FileHandling.isTechnology(type)) continue;
            if (isUnitTypeNonBuildableOnlyDesignableOntoMap(type)) continue;
            if (!ShopItems.isBuildableIsPublishedToShopOrDefault(type)) continue;
            unit = UnitSamples.getSample(type);

            if (unit.weaponEffectOptions!=null && unit.weaponEffectOptions.get(-3)!=null) {
                for (int ss:unit.weaponEffectOptions.get(-3)) {
                    Const.EffectDef ed = EffectManager.getEffectDefSafe(ss);
                    if (!ZTSPacket.isStrEmpty(ed.getSmartImageNameOfEffect(unit).imageName)) {
                        // contains on the list removes repeats, so an effect offered by several
                        // units gets a single sheet.
                        if (!spellsImages.contains(ed)) spellsImages.add(ed);
                    }
                }
            }
        }

        for (Const.EffectDef ed:spellsImages) {
            // Rendered as an embedded (not standalone) sheet with jump links on; a null result
            // becomes a placeholder row so the loop keeps one row per effect.
            String spell_text = getSpellHelpTextHtml(caller, ed, imagesBasePathFromhtmlPos, false, true);
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("up_spell_stats_item",spell_text!=null?spell_text:"No spelltext html found");

            up_spell_stats.addElement(row);
        }

        t.setParam("up_spell_stats",up_spell_stats);

    }

    /**
     * One full sheet per technology sample that passes the buildable and published filters, in
     * Unit.getAllUnitTypes order.
     */
    private static void templateTechStatsUNUSED(Context caller, String imagesBasePathFromhtmlPos, com.library.HTML.Template t) {
        Vector<Hashtable<String, String>> up_tech_stats = new Vector<Hashtable<String, String>>();

        for (int type:Unit.getAllUnitTypes()) {
            Unit unit = UnitSamples.getSample(type);
            if (!unit.isTechnology) continue;
            if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) continue;
            if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) continue;

            String txt = getUnitHelpTextHtml(caller, unit, imagesBasePathFromhtmlPos,false,true);
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("up_tech_stats_item",txt);

            up_tech_stats.addElement(row);
        }

        t.setParam("up_tech_stats",up_tech_stats);

    }

    /**
     * Goes through the main categories in key order and renders a sheet for each non-technology
     * unit without IS_TOJAS that passes the buildable and published filters; a type listed in
     * several main categories gets one sheet per category.
     */
    private static void templateUnitStatsUNUSED(Context caller, String imagesBasePathFromhtmlPos, com.library.HTML.Template t) {
        Vector<Hashtable<String, String>> up_units_stats = new Vector<Hashtable<String, String>>();

        // units of the main categories

        for(int altKeyIndex = 0; altKeyIndex< CategoryHandler.categories.size(); altKeyIndex++) {
            CategoryHandler.Category cat = CategoryHandler.categories.get(CategoryHandler.categories.keyAt(altKeyIndex));
            CategoryHandler.CategoryAss ca=CategoryHandler.categoryAsses.get(cat.id);

            if (cat.isMainCategory && ca!=null) {

                for(Integer type : ca.units) {
                    Unit unit;
                    unit = UnitSamples.getSample(type);

                    if (unit.isTechnology) continue;
                    if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS)) continue;
                    Ui.UiUnit ud;
                    ud= (Ui.UiUnit)unit.uiReference;

                    if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) continue;
                    if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) continue;

                    String txt = getUnitHelpTextHtml(caller, unit, imagesBasePathFromhtmlPos,false,true);
                    Hashtable<String, String> row = new Hashtable<String, String>();
                    // Each sheet starts with a history.back() link, so a reader who jumped in from
                    // the image index returns to the same place.
                    row.put("up_units_stats_item","<a href=\"javascript:history.back()\">"+Lang.getString(R.string.helpfile_navigation_go_back) + "</a>" + txt);

                    up_units_stats.addElement(row);
                }
            }
        }

        t.setParam("up_units_stats", up_units_stats);

    }

    /**
     * Builds the per-race spell icon index. Each race adds two entries to up_spell_races, first a
     * row with the race name, then a row holding that race's image list, so the template sees name
     * and list alternating.
     */
    private static void templateSpellIconsUNUSED(String imagesBasePathFromhtmlPos, com.library.HTML.Template t, String[] races, boolean multirace) {
        int raceIndex = 0;
        Vector<Hashtable> up_spell_races = new Vector<Hashtable>();

        HashMap<String, String> imageToJump;

        for (String race:races) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("up_spell_race_name",race);
            up_spell_races.addElement(row);

            // A fresh map per race keyed by image name: effects sharing an image collapse to one
            // icon, and the last effect seen sets its jump target.
            imageToJump = new HashMap<String, String>();

            Vector<Hashtable<String, String>> up_spell_image_list = new Vector<Hashtable<String, String>>();

            for (int type:Unit.getAllUnitTypes()) {
                Unit unit = UnitSamples.getSample(type);
                if (unit.isTechnology) continue;
                // raceIndex matches the Races.races position because getRaceNames built the names
                // in that order.
                if (multirace && !unit.isRaceAssigned(Races.races.valueAt(raceIndex).raceID)) continue;
                if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) continue;
                if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) continue;


                if (unit.weaponEffectOptions!=null && unit.weaponEffectOptions.get(-3)!=null) { // only for effect types
                    for (int ss:unit.weaponEffectOptions.get(-3)) {
                        Const.EffectDef ed = EffectManager.getEffectDefSafe(ss);
                        Const.EffectDef.TextureOrImageName timgname = ed.getSmartImageNameOfEffect(unit);
                        if (!ZTSPacket.isStrEmpty(timgname.imageName)) {
                            imageToJump.put(timgname.imageName,ed.effectNameString);
                        }
                    }
                }
            }

            // HashMap iteration order is unspecified, so icon order within a race can vary between
            // builds.
            for (Map.Entry<String, String> ite:imageToJump.entrySet()) {
                Hashtable<String, String> row3 = new Hashtable<String, String>();
                row3.put("up_spell_type_img",imagesBasePathFromhtmlPos+ ite.getKey());
                // Jumps to the effect name string, the same value getSpellHelpTextHtml puts into
                // up_unit_type_name for the spell sheet.
                row3.put("up_spell_type_jump","#"+ite.getValue());
                up_spell_image_list.addElement(row3);
            }



            // Raw types let this row hold a nested list while the name rows hold strings in the
            // same vector.
            Hashtable<String, Object> row2= new Hashtable<String, Object>();
            row2.put("up_spell_image_list",up_spell_image_list);
            up_spell_races.addElement(row2);

            raceIndex++;
        }

        t.setParam("up_spell_races",up_spell_races);


    }

    /**
     * Same alternating name-row / list-row layout as the spell index, with technologies taken from
     * Game.getBuildableTechnologies in that order; a jump key is set only when unitTypeName is
     * non-null.
     */
    private static void templateTechRacesUNUSED(String imagesBasePathFromhtmlPos, com.library.HTML.Template t, String[] races, boolean multirace) {
        int raceIndex = 0;
        Vector<Hashtable> up_tech_races = new Vector<Hashtable>();

        for (String race:races) {

            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("up_tech_race_name",race);
            up_tech_races.addElement(row);

            Vector<Hashtable<String, String>> up_tech_image_list = new Vector<Hashtable<String, String>>();
            for (int ss:Game.getBuildableTechnologies()) {
                Unit unit = UnitSamples.getSample(ss);
                if (!unit.isTechnology) continue;
                if (multirace && !unit.isRaceAssigned(Races.races.valueAt(raceIndex).raceID)) continue;
                if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) continue;
                if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) continue;


                Hashtable<String, String> row3 = new Hashtable<String, String>();
                row3.put("up_tech_type_img",imagesBasePathFromhtmlPos+Ui.getImgName(unit) );
                if (unit.unitTypeName!=null) {
                    row3.put("up_tech_type_jump","#"+unit.unitTypeName);
                }
                up_tech_image_list.addElement(row3);
            }

            Hashtable<String, Object> row2= new Hashtable<String, Object>();
            row2.put("up_tech_image_list",up_tech_image_list);
            up_tech_races.addElement(row2);

            raceIndex++;
        }

        t.setParam("up_tech_races",up_tech_races);

    }

    /**
     * Threshold used in two ways: above 40 entries upgrade types are dropped first, and the row
     * loops stop once sum exceeds 40, so at most 41 rows are written before the shortened flag is
     * set.
     */
    static final int MAX_NR_OF_IMAGES = 40;

    /**
     * Builds a three-level structure, categories then races then unit images, for the main
     * categories in key order; each race contributes a name row and an image list row.
     */
    private static void templateUnitImagesUNUSED(Context caller, String imagesBasePathFromhtmlPos, com.library.HTML.Template t) {
        Vector<Hashtable> up_unit_categories = new Vector<Hashtable>();

        for(int altKeyIndex = 0; altKeyIndex< CategoryHandler.categories.size(); altKeyIndex++) {
            CategoryHandler.Category cat = CategoryHandler.categories.get(CategoryHandler.categories.keyAt(altKeyIndex));
            CategoryHandler.CategoryAss ca=CategoryHandler.categoryAsses.get(cat.id);

            if (cat.isMainCategory && ca!=null) {

                Hashtable<String, String> row = new Hashtable<String, String>();
                String catname = cat.getNiceName();
                row.put("up_unit_category_name", catname);

                boolean multirace = Races.isMultiRaceGame();
                String[] races = getRaceNames(multirace);
                Vector<Hashtable> up_unit_races = new Vector<Hashtable>();

                int raceIndex = 0;
                for (String race:races) {
                    Hashtable<String, String> row2 = new Hashtable<String, String>();
                    row2.put("up_unit_race_name",catname+" - "+race);
                    up_unit_races.addElement(row2);

                    Vector<Hashtable<String, String>> up_unit_image_list = new Vector<Hashtable<String, String>>();

                    for(Integer type : ca.units) {
                        Unit unit;
                        unit = UnitSamples.getSample(type);

                        if (unit.isTechnology) continue;
                        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS)) continue;

                        // Units not assigned to the race at this loop position are left out of
                        // that race's list in multi-race games.
                        if (multirace && !unit.isRaceAssigned(Races.races.valueAt(raceIndex).raceID)) continue;
                        if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) continue;
                        if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) continue;

                        Hashtable<String, String> row3 = new Hashtable<String, String>();
                        // Units that need the occupancy display get the _big image key instead of
                        // the normal one, so each row carries exactly one of the two.
                        if (unit.needOccupacyDisplay()) {
                            row3.put("up_unit_type_img_big",imagesBasePathFromhtmlPos+Ui.getImgName(unit) );
                        } else {
                            row3.put("up_unit_type_img",imagesBasePathFromhtmlPos+Ui.getImgName(unit) );
                        }
                        if (unit.unitTypeName!=null) {
                            row3.put("up_unit_type_jump","#"+unit.unitTypeName);
                        }
                        up_unit_image_list.addElement(row3);
                    }

                    Hashtable<String, Object> row4 = new Hashtable<String, Object>();
                    row4.put("up_unit_image_list",up_unit_image_list);
                    up_unit_races.addElement(row4);
                    raceIndex++;
                }
                Hashtable<String, Object> row5= new Hashtable<String, Object>();
                row5.put("up_unit_races",up_unit_races);
                up_unit_categories.addElement(row5);
            }
        }
        t.setParam("up_unit_categories",up_unit_categories);
    }


    /**
     * Delegates with no UI definition override.
     */
    public static String getUnitHelpTextHtml(Context context, Unit unit,String imagesBasePathFromhtmlPos,boolean inStandAloneHtml,boolean jumperLinksEnabled) {
        return getUnitHelpTextHtml(context, unit, null, imagesBasePathFromhtmlPos, inStandAloneHtml, jumperLinksEnabled);
    }
    /**
     * Reads the unit template, returning the "file notfound" text if that fails, then fills it in
     * three passes: the atom list, the loops set directly by the append* helpers, then the atoms.
     * Returns null only when the template throws IllegalStateException or IOException.
     */
    public static String getUnitHelpTextHtml(Context context, Unit unit,Ui.UiUnit.UnitDefinition uiDefOverride,String imagesBasePathFromhtmlPos,boolean inStandAloneHtml,boolean jumperLinksEnabled) {

        if (imagesBasePathFromhtmlPos==null) imagesBasePathFromhtmlPos = Defines.basePath;

        String filecontent="file notfound:" + Defines.UNIT_STAT_TEMPLATE_FILENAME;

        try {
            filecontent = FileManager.readAssetTextFile(context, Defines.UNIT_STAT_TEMPLATE_FILENAME);
        } catch (Exception e) {
            Log.e("readAssetTextFile", "filenotfound:" + Defines.UNIT_STAT_TEMPLATE_FILENAME+Log.getStackTraceString(e));
            return filecontent;
        }

        try {
            com.library.HTML.Template t = new Template(new String[]{"filecontent",filecontent});

            // Scalar values are gathered into a list first and applied in one pass further down,
            // after all loops are set.
            ArrayList<UnitInfoAtom> datas = getUnitInfoData4Html(unit, uiDefOverride, context);

            datas.add(new UnitInfoAtom("up_unit_type_name",unit.unitTypeName));

            if (inStandAloneHtml) datas.add(new UnitInfoAtom("standalone_html","true"));

            // The template gets scale 1 for 32-pixel tiles and 0.5 for 64-pixel tiles; any other
            // tile size leaves up_scale unset.
            if (Defines.MAP_TILE_PIXELS==32) {
                datas.add(new UnitInfoAtom("up_scale","1"));
            }
            if (Defines.MAP_TILE_PIXELS==64) {
                datas.add(new UnitInfoAtom("up_scale","0.5"));
            }

            datas.add(new UnitInfoAtom("up_img",imagesBasePathFromhtmlPos+Ui.getImgName(unit)));

            // Credit lookup uses the unit's image file name; when Defines.creditExtras has an
            // entry for that artist, its link is appended after a line break.
            CreditsHandler.CreditEntry ce = CreditsHandler.getCreditForFileWithGfx(Ui.getImgName(unit));
            if (ce!=null) {

                String txt = "Artist: " + ce.artist;

                Defines.CreditExtra e = Defines.creditExtras.get(ce.artist);
                if (e!=null) txt+="<br>"+e.link;

                datas.add(new UnitInfoAtom("up_credit",txt));
            }
            // The crop-width lookup can throw for units without a UI definition; the error is
            // logged and the sheet is rendered without that value.
            try {
                appendImageWidthIfNeeded(datas, "up_img_crop_width", unit);
            } catch (Exception e) {
                Log.e("DOCHANDLER","Exception, no unit type (maybe unit editor?):"+e.getMessage());
            }

            // appendUpgrades adds to the atom list, while the helpers after it write their loops
            // straight onto the template.
            appendUpgrades(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, datas);
            appendActionsArray(unit, t);
            appendAOE(unit, t);
            appendSpeeds(unit, t);

            appendProduces(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, t);
            appendTechUnlocksThese(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, t);
            appendTechUnlocksTheseEffects(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, t);

            appendBuilders(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, t);
            appendRaces(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, t);
            appendRequires(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, t);
            appendRelateds(unit, imagesBasePathFromhtmlPos, jumperLinksEnabled, t);

            appendSpells(unit, imagesBasePathFromhtmlPos, t);
            appendEffects(unit, imagesBasePathFromhtmlPos, t);

            appendValidTargetsWithImages(unit, imagesBasePathFromhtmlPos, t);

            TemplateBonusManager.templateBonuses(unit, t);

            // Collapse by id using unit name
            String collapseId = "BID" + unit.unitTypeName;
            t.setParam("up_collapse_bonus_id", collapseId);


            // Null entries are skipped because getUnitInfoData4Html adds one; an atom whose
            // setParam fails is rethrown as a RuntimeException carrying its key and value, which
            // the catch blocks below do not intercept.
            for (UnitInfoAtom atom : datas) {
                if (atom == null) continue;
                if (atom.title!=null) {
                    try {
                        t.setParam(atom.title, atom.value);
                    }catch (Exception e) {
                        throw new RuntimeException("error on values:"+atom.title+"="+atom.value+Log.getStackTraceString(e));
                    }
                }
            }


            filecontent=t.output();
            // For admin users and users with developer buttons, the last rendered sheet is also
            // kept in DocsSubFragment for the developer mail.
            if (AccountFragment.isUserAdmin() || AccountFragment.isUserHaveDevButtons()) {
                DocsSubFragment.DEV_show_in_developer_email =filecontent;
            }
            return filecontent;

        } catch (IllegalStateException e) {
            // nothing
        } catch (IOException e) {
            // nothing
        }
        return null;
    }

    /**
     * Spell rows come from the sample's effect options under keys -3 and 1, merged into one list;
     * each effect is expanded with all its sub-effects. up_spells_details is set only when the
     * options map is non-empty.
     */
    private static void appendSpells(Unit unit, String imagesBasePathFromhtmlPos, Template t) {
        // SPELLS
        Unit und = getSampleSafe(unit, unit.type);
        if (und.weaponEffectOptions!=null && und.weaponEffectOptions.size()>0) {
            Vector<Hashtable> up_spells_details = new Vector<Hashtable>();

            for (int defid2:ZTSPacket.arrayMergeSafe(und.weaponEffectOptions.get(-3) , und.weaponEffectOptions.get(1) ) ) {
                Const.EffectDef def = EffectManager.getEffectDefSafe(defid2);
                appendSpellItemsDeep(unit, imagesBasePathFromhtmlPos, up_spells_details, def, null);
            }

            t.setParam("up_spells_details",up_spells_details);

        }
    }

    /**
     * The root effect and every sub-effect reached from it share the root's effectNameString as
     * up_spell_id, so the template can group the rows of one spell.
     */
    private static void appendSpellItemsDeep(Unit unit, String imagesBasePathFromhtmlPos, Vector<Hashtable> up_spells_details, Const.EffectDef def, Unit.EffectAffect eaff) {
        String rootName=def.effectNameString;
        appendSpellItemFrame(unit, imagesBasePathFromhtmlPos, up_spells_details, false, def, eaff,rootName);
        // recursive for sub effects
        appendSpellItemSub(unit, imagesBasePathFromhtmlPos, up_spells_details, def,rootName);
    }

    /**
     * recursive deep fill
     * @param unit the unit
     * @param imagesBasePathFromhtmlPos base path
     * @param up_spells_details collected result of vector
     * @param def effect def
     */
    private static void appendSpellItemSub(Unit unit, String imagesBasePathFromhtmlPos, Vector<Hashtable> up_spells_details, Const.EffectDef def,String rootName) {
        if (def.hasRelatedEff()) {
            Const.EffectDef def1 = EffectManager.getEffectDefSafe(def.effectDefIDRelated);
            appendSpellItemFrame(unit, imagesBasePathFromhtmlPos, up_spells_details, true,def1, null,rootName);
            appendSpellItemSub(unit, imagesBasePathFromhtmlPos, up_spells_details, def1,rootName);
        }
        if (def.hasPropertyChangerUnitID()) {
            Unit u = UnitSamples.getSample(def.propertyChangerUnitID);
            if (EffectManager.hasWeaponEffect(u, 1)) {
                Const.EffectDef def1 = EffectManager.getEffectDefSafe(EffectManager.getWeaponEffectID(u, 1));
                appendSpellItemFrame(unit, imagesBasePathFromhtmlPos, up_spells_details, true, def1, null,rootName);
                appendSpellItemSub(unit, imagesBasePathFromhtmlPos, up_spells_details, def1,rootName);
            }
        }
    }

    /**
     * Builds one spell row from basic data, description, specs, behaviour, targets, extra text,
     * indicator, transform and summon lists, property-changer rows and requirements, then appends
     * it to the shared vector.
     */
    private static void appendSpellItemFrame(Unit unit, String imagesBasePathFromhtmlPos, Vector<Hashtable> up_spells_details, boolean isSub, Const.EffectDef def, Unit.EffectAffect eaff, String rootItemName) {
        Unit und = getSampleSafe(unit, unit.type);
        Hashtable row = new Hashtable();
        if (isSub) row.put("up_spell_sub", "it is sub");
        row.put("up_spell_id", rootItemName);
        appendSpellBasicData(unit, imagesBasePathFromhtmlPos, und, row, def, eaff);
        appendSpellDescription(row, def);
        appendSpellSpecs(", ", row, def);
        appendSpellBehaviour(", ", row, def);
        // Target text comes from the string id "ETARGETS_" plus the targets enum value.
        row.put("up_spell_targets", getTextIDString("ETARGETS_" + def.effectTargets));
        appendSpellAdditionalDescription(unit, ", ", und, row, def, eaff);

        appendSpellIndicatorImg(imagesBasePathFromhtmlPos, row, def);

        appendSpellTargetTransform(imagesBasePathFromhtmlPos, unit, row, def);
        appendSpellTargetSummon(imagesBasePathFromhtmlPos, unit, row, def);
        // Property-changer values are computed for the caster when the effect affect has a living
        // caster, otherwise for the unit the sheet describes.
        Unit subject = (eaff!=null && eaff.hasAliveCaster())?eaff.effectCasterUnit:unit;
        appendPropChangersList(subject, row, def);

        appendSpellRequirements(row, def);
        if (Defines.isL()) Defines.loge("TXT", "Start3:" + def.getName());

        up_spells_details.addElement(row);
    }

    /**
     * Always adds two rows, target first then caster, so the template loop runs twice even when a
     * row stays empty; the caster row is filled only when its id is neither -1 nor 0.
     */
    private static void appendPropChangersList(Unit unit, Hashtable row, Const.EffectDef def) {
        Vector<Hashtable> up_spells_loop = new Vector<Hashtable>();

        Hashtable<String, String> actionrow = new Hashtable<String, String>();
        if (def.hasPropertyChangerUnitID()) {
            appendSpellActionUnitOrCaster(actionrow, def, unit, def.propertyChangerUnitID, Lang.getString(R.string.unit_statsheet_spell_title_target));
        }

        Hashtable<String, String> actionrow2 = new Hashtable<String, String>();
        if (def.propertyChangerUnitIDForCaster != -1 && def.propertyChangerUnitIDForCaster != 0) {
            appendSpellActionUnitOrCaster(actionrow2, def, unit, def.propertyChangerUnitIDForCaster, Lang.getString(R.string.unit_statsheet_spell_title_caster));
        }
        up_spells_loop.add(actionrow);
        up_spells_loop.add(actionrow2);

        row.put("up_spells_loop", up_spells_loop);
    }

    /**
     * Each transform target is expanded into its random production possibilities, and every
     * resulting type becomes an image row with name, id and an optional crop width.
     */
    private static void appendSpellTargetTransform(String imagesBasePathFromhtmlPos, Unit unit, Hashtable row, Const.EffectDef def) {
        if (def.isTransform())
        {
            // append targets
            Vector<Hashtable> up_spells_tranforms_loop=new Vector<Hashtable>();
            // Sample units have no owning player, so the transform targets are resolved without
            // one.
            Player player = (!unit.isSampleUnit())?unit.getPlayer():null;

            ArrayList<Integer> types = def.getTransformToUnitTypes(unit.type, player);
            ArrayList<Integer> rndTypes=new ArrayList<Integer>();

            for (int ss:types) {
                rndTypes.addAll(Unit.getRandomTypeForProductionPossibilities(UnitSamples.getSample(ss), UnitRelations.ERndProdScope.PRODUCTION));
            }
            for (int type:rndTypes) {
                FileHandling.FileIdentificationUnit ffu = FileHandling.getFileDataOfUnit(type);
                Hashtable<String, String> crow = new Hashtable<String, String>();
                crow.put("showunit_name",FileHandling.getUnitNiceName(type));
                crow.put("showunit_img",imagesBasePathFromhtmlPos+ffu.defaultImageFilenameAndPath);
                appendImageWidthIfNeeded(crow, "showunit_img_crop_width", type);
                crow.put("showunit_unitname",FileHandling.getUnitNiceName(type));
                crow.put("showunit_id",String.valueOf(type));
                up_spells_tranforms_loop.add(crow);
            }
            row.put("up_spells_tranforms_loop",up_spells_tranforms_loop);
        }
    }
    /**
     * Same row layout as transforms, but starting from the single summoned type and expanding with
     * the SUMMON scope.
     */
    private static void appendSpellTargetSummon(String imagesBasePathFromhtmlPos, Unit unit, Hashtable row, Const.EffectDef def) {
        if (def.isSummon())
        {
            // append targets
            Vector<Hashtable> up_spells_summons_loop=new Vector<Hashtable>();
            Player player = (!unit.isSampleUnit())?unit.getPlayer():null;

            // for summons only 1 unit to show
            ArrayList<Integer> types = new ArrayList<Integer>();
            types.add(def.getSummonedUnitType());

            ArrayList<Integer> rndTypes=new ArrayList<Integer>();

            for (int ss:types) {
                rndTypes.addAll(Unit.getRandomTypeForProductionPossibilities(UnitSamples.getSample(ss), UnitRelations.ERndProdScope.SUMMON));
            }
            for (int type:rndTypes) {
                FileHandling.FileIdentificationUnit ffu = FileHandling.getFileDataOfUnit(type);
                Hashtable<String, String> crow = new Hashtable<String, String>();
                crow.put("showunit_name",FileHandling.getUnitNiceName(type));
                crow.put("showunit_img",imagesBasePathFromhtmlPos+ffu.defaultImageFilenameAndPath);
                appendImageWidthIfNeeded(crow, "showunit_img_crop_width", type);
                crow.put("showunit_unitname",FileHandling.getUnitNiceName(type));
                crow.put("showunit_id",String.valueOf(type));
                up_spells_summons_loop.add(crow);
            }
            row.put("up_spells_summons_loop",up_spells_summons_loop);
        }
    }


    /**
     * The image comes from the sample's smart image name, and a crop width is added only when that
     * image belongs to a unit type (unitType > 0).
     */
    private static void appendSpellBasicData(Unit unit, String imagesBasePathFromhtmlPos, Unit und, Hashtable<String, String> row, Const.EffectDef def, Unit.EffectAffect eaff) {
        Const.EffectDef.TextureOrImageName timg = def.getSmartImageNameOfEffect(und);
        row.put("up_spell_img",imagesBasePathFromhtmlPos+ timg.imageName);

        if (timg.unitType > 0) {
            appendImageWidthIfNeeded(row, "up_spell_img_crop_width", UnitSamples.getSample(timg.unitType));
        }

        // When the row describes an active affect on a unit on a map, the caster player's name is
        // added in parentheses, or "-" when that player is not found.
        if (eaff != null && unit != null && unit.map != null) {
            Player pl = eaff.getCasterPlayer(unit.map.game);
            String casterName = pl != null ? pl.name : "-";
            row.put("up_spell_name", def.getName() + " (" + casterName + ")");
        } else {
            row.put("up_spell_name", def.getName());
        }


        // The chance is the unit's summed chance for this effect, but an effect that bypasses all
        // resistances shows 1, i.e. "100%"; a value rounding to 0% prints as "".
        float p = unit.getChancePercentSum(def);
        row.put("up_spell_chance",getFormattedPercent(def.isBypassesAllResistances()?1:p));
        row.put("up_spell_range", String.valueOf(unit.getCastRange(def)));
        // Without a timeout, or with lastsTurnNr of 0 or less, the cell reads "Instant"; one-time
        // cooldown effects and effects without a cooldown show "-".
        if (def.hasTimeout() && def.lastsTurnNr>0) {row.put("up_spell_timeout",String.valueOf(def.lastsTurnNr));} else {row.put("up_spell_timeout","Instant");}
        if (def.hasCooldown() && !def.isOneTimeSpellByCooldownSetting()) {row.put("up_spell_cooldown",String.valueOf(def.cooldownTurnNr));} else {row.put("up_spell_cooldown","-");}
    }

    /**
     * Lists the effects the unit's weapon applies, each labelled with the weapon text, followed by
     * the effect affects currently on the unit. The param is set whenever weapon effects exist or
     * weaponEffectAffects is non-null, so an empty affect list still sets it.
     */
    private static void appendEffects(Unit unit, String imagesBasePathFromhtmlPos, Template t) {
        // SPELLS
        boolean hasit=false;
        Vector<Hashtable> up_effect_details = new Vector<Hashtable>();

        for (Const.EffectDef def:EffectManager.getWeaponEffectsList(unit,false)) {
            Hashtable<String,Object> row = new Hashtable<String, Object>();
            row.put("up_effect_name", def.getName() + " " + Lang.getString(R.string.unit_statsheet_weapon_effect_weapon_text));
            Vector<Hashtable> up_spells_details = new Vector<Hashtable>();
            Log.e("EFFECTER", "adding:" + def.getName() + " " + def.effectNameString+" "+def.effectDefID);
            appendSpellItemsDeep(unit, imagesBasePathFromhtmlPos, up_spells_details, def,null);
            row.put("up_spells_details", up_spells_details);

            up_effect_details.addElement(row);
            hasit=true;
        }



    if (unit.weaponEffectAffects!=null) {
        for (Unit.EffectAffect eaff:unit.weaponEffectAffects) {
            Const.EffectDef def=eaff. getEffectDef();
            Hashtable<String,Object> row = new Hashtable<String, Object>();
            row.put("up_effect_name", def.getName());
            Vector<Hashtable> up_spells_details = new Vector<Hashtable>();
            appendSpellItemsDeep(unit, imagesBasePathFromhtmlPos, up_spells_details, def,eaff);
            row.put("up_spells_details", up_spells_details);

            up_effect_details.addElement(row);
        }
        hasit=true;
    }
        if (hasit) t.setParam("up_effect_details",up_effect_details);


    }

    private static void appendSpellDescription(Hashtable<String, String> row, Const.EffectDef def) {
        String s = def.getDescription("");
        row.put("up_spell_desc",s);
    }
    /**
     * Each found text is appended with a leading separator, which is stripped at the end; specs
     * without a string id are skipped. A multipliable or not-multipliable note is always added.
     */
    private static void appendSpellSpecs(String sep, Hashtable<String, String> row, Const.EffectDef def) {
        String s="";
        if(def.specs!=null) for (Const.ESpec e:def.specs) {

            if (e==null) continue;
            String temp = Tools.getTextFromStringID("ESPEC_" + e.name(), null);
            if (temp!=null) {
                s+=sep+temp;
            }
        }
        if (def.isMultipliableEffect) {
            s+=sep+Lang.getString(R.string.unit_statsheet_spell_multipliable);
        } else {
            s+=sep+Lang.getString(R.string.unit_statsheet_spell_multipliable_not);
        }
        if (def.isOneTimeSpellByCooldownSetting()) {
            s+=sep+Lang.getString(R.string.unit_statsheet_spell_onetime);
        }
        if (def.getRemovesBuffs()!= Const.EeffectRemovesEnchants.NONE) {
            String grps="";
            // Group list example: groups ["Curse","Poison"] become ", curse, poison", then "curse,
            // poison", then "(curse, poison)", and this is attached to whichever remove-buff text
            // applies.
            if (def.removesEffectGroups!=null && def.removesEffectGroups.size()>0) {
                for (String grp:def.removesEffectGroups) {
                    grps+=", "+grp.toLowerCase();
                }
            grps = grps.replaceFirst(", " ,"");
                grps="("+grps+")";
            }

            // Only ENEMYSPELLS and ALL add text; any other value other than NONE adds nothing.
            if (def.getRemovesBuffs()==Const.EeffectRemovesEnchants.ENEMYSPELLS) {
                s+=sep+Lang.getString(R.string.REMOVE_BUFF_ENEMYSPELLS)+grps;
            }
            if (def.getRemovesBuffs()==Const.EeffectRemovesEnchants.ALL) {
                s+=sep+Lang.getString(R.string.REMOVE_BUFF_ALL)+grps;
            }
        }


        s = Tools.cleanStringTrailLeadCommas(s);
        row.put("up_spell_specs",s);
    }

    private static void appendSpellRequirements(Hashtable<String, String> row, Const.EffectDef def) {
        // append info
        String s="";
        // Joins the names of the required units' samples with ", ", with no separator before the
        // first.
        if (def.requires!=null) for (int req:def.requires) {
            Unit requbu = UnitSamples.getSample(req);
            if (!Tools.cmpString(s,"")) s+=", "+requbu.name(); else  s+=requbu.name();
        }
        s = Tools.cleanStringTrailLeadCommas(s);
        row.put("up_spell_reqs",s);
    }

    /**
     * Float values become value*m+addendum and are then multiplied by the summon amount when it is
     * above 1; Integer values follow the same steps with rounding after the first. Example:
     * Integer 10 with m 1.5, addendum 0 and amount 3 gives 15, then 45. Other Number types come
     * back unchanged.
     */
    private  <T extends Number> T alterValueIfSpecHandled(T value, Unit targetUnit,Const.EffectDef ed, Unit casterUnit) {
        EffectManager.Modifiers mods = new EffectManager.Modifiers(0.0F, 1.0F);
        EffectManager.getFieldModifiers(mods,casterUnit,ed);

        int amountUnitSummon = EffectManager.getFieldAmountModifier(targetUnit, 1, ed);

        amountUnitSummon = EffectManager.getFieldAmountModifierByCaster(casterUnit, ed, amountUnitSummon);

        if (mods.hasChange() ||  amountUnitSummon>1) {
            if (value instanceof Float) {
                if (mods.hasChange()) {
                    value = ((T)Float.valueOf( value.floatValue()*mods.m+mods.addendum ));
                }
                if (amountUnitSummon>1) {
                    value=(T)Float.valueOf(value.floatValue()*amountUnitSummon);
                }

            } else if (value instanceof Integer) {
                if (mods.hasChange()) {
                    value=((T)Integer.valueOf(Math.round(value.intValue()*mods.m+mods.addendum)));
                }
                if (amountUnitSummon>1) {
                    value=(T)Integer.valueOf(value.intValue()*amountUnitSummon);
                }
            }
        }
        return value;
    }

    /**
     * find non zero fields of unit, also multiply them if necessary
     */
    private static String getUnitFieldsExtract(Unit unit,Const.EffectDef ed,Unit caster,AdditionalData add) {
        String text = "";
        EffectManager.Modifiers mods = new EffectManager.Modifiers(0.0F, 1.0F);
        EffectManager.getFieldModifiers(mods,caster,ed);

        int amountSummon = EffectManager.getFieldAmountModifier(unit, 1, ed);
        amountSummon = EffectManager.getFieldAmountModifierByCaster(caster,ed,amountSummon);

        float mul = 1f;
        float add1=0.0f;
        if (mods.hasChange()) {
            mul=mods.m;
            add1=mods.addendum; // TODO addendum is not used here
        }

        if (amountSummon>1) {
            mul = amountSummon;
        }
        float monitoredFloat;

        monitoredFloat=unit.hp*(mul); text = makeChangeLine(monitoredFloat, "lb_hp", text, add);
        // The scaled hp is remembered separately because appendSpellActionUnitOrCaster prefers it
        // for the bonus table.
        if (monitoredFloat!=0f) {
            add.hpChangerPower = monitoredFloat;
        }

        monitoredFloat=unit.sight*(mul); text = makeChangeLine(monitoredFloat, "lb_sight", text, add);
        monitoredFloat=unit.rangeAttack*(mul); text = makeChangeLine(monitoredFloat, "lb_rangeAttack", text, add);
        monitoredFloat=unit.rangeAttackMin*(mul); text = makeChangeLine(monitoredFloat, "lb_rangeAttackMin", text, add);
        monitoredFloat=unit.hpMax*(mul); text = makeChangeLine(monitoredFloat, "lb_hpMax", text, add);
        monitoredFloat=unit.hpMaxPercent*(mul); text = makeChangeLine(monitoredFloat, "lb_hpMaxPercent", text, add,ESpecFormatValuePrint.PERCENT_P_MINUS_ONE_X100);
        monitoredFloat=unit.armorPierce*(mul); text = makeChangeLine(monitoredFloat, "lb_armorPierce", text, add);
        monitoredFloat=unit.armorNormal*(mul); text = makeChangeLine(monitoredFloat, "lb_armorNormal", text, add);
        monitoredFloat=unit.maxActionCount*(mul); text = makeChangeLine(monitoredFloat, "lb_maxActionCount", text, add);
        monitoredFloat=unit.power*(mul); text = makeChangeLine(monitoredFloat, "lb_power", text, add);
        monitoredFloat=unit.powerBaseModifier*(mul); text = makeChangeLine(monitoredFloat, "lb_powerBaseModifier", text, add);
        monitoredFloat=unit.powerRange*(mul); text = makeChangeLine(monitoredFloat, "lb_powerRange", text, add);
        monitoredFloat=unit.powerAccuracyPenalty*(mul); text = makeChangeLine(monitoredFloat, "lb_powerAccuracyPenalty", text, add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.dodgeRanged*(mul); text = makeChangeLine(monitoredFloat, "lb_dodgeRanged", text, add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.dodgeClose*(mul); text = makeChangeLine(monitoredFloat, "lb_dodgeClose", text, add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.dodgeCounter*(mul); text = makeChangeLine(monitoredFloat, "lb_dodgeCounter", text, add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.rangeWalk*(mul); text = makeChangeLine(monitoredFloat, "lb_rangeWalk", text, add);
        monitoredFloat=unit.getMendRateToUse()*(mul); text = makeChangeLine(monitoredFloat, "lb_mendRate", text, add);
        monitoredFloat=unit.getHealRateToUse()*(mul); text = makeChangeLine(monitoredFloat, "lb_healRate", text, add);
        monitoredFloat=unit.rangeHeal*(mul); text = makeChangeLine(monitoredFloat, "lb_rangeHeal", text, add);
        monitoredFloat=unit.rangeMend*(mul); text = makeChangeLine(monitoredFloat, "lb_rangeMend", text, add);
        // Carry capacity is copied to a float before scaling so it goes through the same float
        // formatting as the other fields.
        float carryCapacity =unit.carryCapacity;
        carryCapacity *= (mul);
        text = makeChangeLine(carryCapacity, "lb_carryCapacity", text, add);
        monitoredFloat=unit.bonusMendingWhenConstructing*(mul); text = makeChangeLine(monitoredFloat, "lb_bonusMendingWhenConstructing", text, add);
        monitoredFloat=unit.convertRange*(mul); text = makeChangeLine(monitoredFloat, "lb_convertRange", text, add);
        monitoredFloat=unit.abilityPower*(mul); text = makeChangeLine(monitoredFloat, "lb_abilityPower", text, add);
        monitoredFloat=unit.hpPercent*(mul); text = makeChangeLine(monitoredFloat,"lb_hpPercent",text,add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.convertPossibility*(mul); text = makeChangeLine(monitoredFloat,"lb_convertPossibility",text,add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.convertResistance*(mul); text = makeChangeLine(monitoredFloat,"lb_convertResistance",text,add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.bonusMending*(mul); text = makeChangeLine(monitoredFloat,"lb_bonusMending",text,add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.bonusHealing*(mul); text = makeChangeLine(monitoredFloat,"lb_bonusHealing",text,add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.powerRangePowerDrop*(mul); text = makeChangeLine(monitoredFloat,"lb_powerRangePowerDrop",text,add,ESpecFormatValuePrint.PERCENT_X100);
        monitoredFloat=unit.powerRangePenaltyPercent*(mul); text = makeChangeLine(monitoredFloat,"lb_powerRangePenaltyPercent",text,add,ESpecFormatValuePrint.PERCENT);

        return text;
    }

    /**
     * Plain values use the NORMAL format.
     */
    private static String makeChangeLine(float f1, String size, String text, AdditionalData add) {
        return makeChangeLine(f1, size, text, add,ESpecFormatValuePrint.NORMAL);
    }

    /**
     * Whole values print with no decimals (3.0 gives "3"); others go through fmt, so 2.5 gives
     * "2.5".
     */
    private static String makeChangeLineNiceFloatString(float f) {
        if (Tools.isFloatInteger(f)) {
            return ""+Math.round(f);
        } else {
            return ""+fmt(f);
        }
    }

    /**
     * NORMAL prints the value; PERCENT_P_MINUS_ONE_X100 prints (v-1)*100%, so 1.25 gives 25%;
     * PERCENT_X100 prints v*100%, so 0.15 gives 15%; PERCENT prints v with a % sign.
     */
    enum ESpecFormatValuePrint {NORMAL,PERCENT_P_MINUS_ONE_X100,PERCENT_X100,PERCENT };
    /**
     * A zero value returns the text unchanged. The "+" sign is decided from the raw value before
     * normalising, and the label text comes from the string id passed as size. Example: 1.25 with
     * PERCENT_P_MINUS_ONE_X100 adds "+25% <label>".
     */
    private static String makeChangeLine(float f1, String size, String text,AdditionalData add, ESpecFormatValuePrint formattingTypeNormalisation) {
        float normalised = 0f;
        if (f1!=0f) {
            String plus = (f1>0)?"+":"";

            String vstring = ""+makeChangeLineNiceFloatString(f1);
            if (formattingTypeNormalisation==ESpecFormatValuePrint.PERCENT_P_MINUS_ONE_X100) {
                normalised=(f1-1)*100;
                vstring=makeChangeLineNiceFloatString(normalised)+"%";
            }
            if (formattingTypeNormalisation==ESpecFormatValuePrint.PERCENT_X100) {
                normalised=f1*100;
                vstring=makeChangeLineNiceFloatString(normalised)+"%";
            }
            if (formattingTypeNormalisation==ESpecFormatValuePrint.PERCENT) {
                vstring=makeChangeLineNiceFloatString(f1)+"%";
            } else {
                // the tracked numeric value is the normalised one (stays 0 for plain values)
                f1=normalised;
            }
            // The first non-zero line sets changingNumeric; later ones mark the data as having
            // several values and keep the largest tracked number.
            if (add.changingNumeric!=null) {
                add.wasMultipleChangingValues=true;
                if (f1>add.changingNumeric) add.changingNumeric=f1;

            } else {
                add.changingNumeric=f1;
            }
            String piece = plus+vstring+" "+Tools.getTextFromStringID(size);
            if (ZTSPacket.isStrEmpty(text)) {text=piece;} else {text+=", "+piece;}
        }
        return text;
    }


    /**
     * Accumulator passed through all makeChangeLine calls of one field extraction, so the caller
     * can tell afterwards whether a single value or several changed.
     */
    public static class AdditionalData {
        public Float hpChangerPower=null;
        public boolean isInteger=false;
        public Float changingNumeric =null;
        public boolean wasMultipleChangingValues=false;
    }

    /**
     * Fills one property-changer row: an id, a title and a merged text made of scaled field
     * changes, special actions in braces, categories in brackets and targets. A bonus table is
     * added when a single value changed. If the sample is missing, placeholder text is used
     * instead.
     */
    private static void appendSpellActionUnitOrCaster(Hashtable row, Const.EffectDef def, Unit unit, int inttargets, String title) {

        row.put("up_spell_action_id",String.valueOf(inttargets));
        row.put("up_spell_action_title",title);
        Unit ias=UnitSamples.getSample(inttargets);
        if (ias!=null) {
            AdditionalData add = new AdditionalData();
            String fields = getUnitFieldsExtract(ias,def,unit,add);
            if (ZTSPacket.isStrEmpty(fields)) fields="";
            else {
                // multiplier specials
                if (def.isAmountType()) {
                    // For amount-type effects with a positive multiplier the fields are wrapped,
                    // e.g. multiplier 3 and "+10 <hp label>" give "<strong>3x</strong>(+10 <hp
                    // label>)".
                    int mul = EffectManager.getFieldAmountModifiers(unit, def, 0);
                    if (mul > 0) {
                       fields = "<strong>"+mul + "x</strong>(" + fields + ")";
                    }
                }
            }
            String specActions = getSpecUnitActionsString(ias, "", ", ");
            if (!ZTSPacket.isStrEmpty(specActions)) specActions="{"+specActions+"}";
            String categories = templateUnitCategoriesTexts(ias);
            if (!ZTSPacket.isStrEmpty(categories)) {categories=" ["+categories+"]";}
            String targets = templateUnitValidTargetsTexts(ias);
            if (!ZTSPacket.isStrEmpty(targets)) { targets = categories +  targets;} else targets = categories;

            String merged = fields+specActions+targets;
            if (!ZTSPacket.isStrEmpty(merged)) {
                row.put("up_spell_action_name",merged);
            }
            // An hp change always gets the bonus table; otherwise only a single tracked value
            // does, and several changed values give no table. Math.abs turns reducing values into
            // a positive magnitude.
            if (add.hpChangerPower!=null)   {
                row.put("up_bonus",TemplateBonusManager.templateBonusesInner(ias,Math.abs(add.hpChangerPower)));
            } else
            if (add.changingNumeric!=null && !add.wasMultipleChangingValues)  {
                row.put("up_bonus",TemplateBonusManager.templateBonusesInner(ias,Math.abs(add.changingNumeric)));
            }

        } else {
            row.put("up_spell_action_name","(Missing affect def:"+inttargets+")");
            row.put("up_spell_action_desc","-");
        }
    }

    /**
     * An indicator image is added only when the effect has a non-zero indicator texture id and a
     * prepared texture holder exists for it.
     */
    private static void appendSpellIndicatorImg(String imagesBasePathFromhtmlPos, Hashtable<String, String> row, Const.EffectDef def) {
        // append indicator
        if (def.indicatorTextureID!=0) {
            String imgn = getIndicatorImageLocation(imagesBasePathFromhtmlPos, def);
            if (imgn!=null) {
                row.put("up_spell_indicator",imgn);
            }
        }

    }

    /**
     * Returns the prepared texture's image path under the base path, or null when no holder is
     * registered for the id.
     */
    private static String getIndicatorImageLocation(String imagesBasePathFromhtmlPos, Const.EffectDef def) {
        PreparedTextures.PreparedTextureHolder pth=PreparedTextures.getHolder(def.indicatorTextureID);
        if (pth!=null) {
            return imagesBasePathFromhtmlPos+pth.imgName;
        } else {
         return null;
        }
    }

    /**
     * Builds extra lines ending in <br>. The special-effect-ID block comes first, then cost, aura
     * range, groups, timeout with turns left, and finally a one-time-used note or the remaining
     * cooldown.
     */
    private static void appendSpellAdditionalDescription(Unit unit, String sep, Unit und, Hashtable<String, String> row, Const.EffectDef def, Unit.EffectAffect eaff) {
        // append info
        String s="";

        // A zero special effect ID adds no text in this block. IDs other than 116 and 121 get an
        // area line for environmental or area effects, or a signed value for IDs 101 and 120. IDs
        // 116 and 121 take the else branch further down, which lists the affected effects.
        if (def.systemSpecialEffectID!=0) {
         if (def.systemSpecialEffectID!= 116
                && def.systemSpecialEffectID!= 121
                )
         {
            if (def.isEnvironmental() || def.isInflictsArea()) {
                s+= Lang.getString(R.string.unit_statsheet_spell_affect_range)+" "+def.environmentalDef.range + " ("+getFormattedPercent(def.environmentalDef.density) + Lang.getString(R.string.unit_statsheet_spell_affect_per_distance)+")<br>";
            } else {
                if (def.systemSpecialEffectID==101) {
                    s += getFormattedSignedIntegerString(und.getHealRateToUse()) + " " + Lang.getString(R.string.unit_statsheet_spell_heal) + "<br>";
                }
                else if (def.systemSpecialEffectID==120) {
                    s += getFormattedSignedIntegerString((int)def.dataInt) + " " + Lang.getString(R.string.unit_statsheet_spell_prod_speed) + "<br>";
                }
            }
        } else {
            String eh="";
            if (def.affectedEffectDefs!=null && def.affectedEffectDefs.length>0) {
                // Signed counter change followed by the affected effect names, e.g. dataInt 2
                // gives "+2 <counter label> A, B" after the leading separator is removed.
                eh = getFormattedSignedIntegerString((int)def.dataInt);
                String eh2=eh+" " + Lang.getString(R.string.unit_statsheet_spell_counter_chg)+" ";



                String spns="";

                for (int ss:def.affectedEffectDefs) {
                    Const.EffectDef def1 = EffectManager.getEffectDefSafe(ss);
                    spns+=sep+def1.getName();
                }
                spns=spns.replaceFirst(sep,"");
                s+=eh2+spns;
            }
        }
        }

        if (def.hasSpecCost()) {
            String tag;
            // SACRIFICE_UNIT_COST_SUM falls through into the SACRIFICE_UNIT case, where the inner
            // check picks the label for each of the two; unknown cost kinds get the literal
            // "something".
            switch (def.specCost) {
                case ACTION_POINT: tag= Lang.getString(R.string.unit_statsheet_spell_extra_cost_action);break;
                case SACRIFICE_HP_AMOUNT: tag=Lang.getString(R.string.lb_hp);break;
                case SACRIFICE_POWER_AMOUNT: tag=Lang.getString(R.string.lb_power);break;
                case NEARBY_CORPSE: tag=Lang.getString(R.string.unit_statsheet_spell_extra_cost_corpse);break;
                case SACRIFICE_UNIT_COST_SUM:
                case SACRIFICE_UNIT: if (def.specCost==Const.ECost.SACRIFICE_UNIT_COST_SUM) {
                    tag=Lang.getString(R.string.unit_statsheet_spell_extra_cost_unit_costturn);
                } else {
                    tag=Lang.getString(R.string.unit_statsheet_spell_extra_cost_unit);
                };break;
                default: tag="something";break;
            }

            // For unit sacrifices and nearby corpses, the unit-list condition is appended in
            // brackets when a list is defined.
            if ( (def.specCost==Const.ECost.SACRIFICE_UNIT_COST_SUM || def.specCost==Const.ECost.SACRIFICE_UNIT || def.specCost ==Const.ECost.NEARBY_CORPSE)
                    && def.trnSpecCostTypeList!=null) {
                tag+=" ["+getPrintableUnitListCategoriesAndLogicalOperators(def.trnSpecCostTypeList," ")+"]";
            }

            String costit = Lang.getString(R.string.unit_statsheet_spell_extra_cost);
            costit += " "+def.specCostNr+" "+tag+"<br>";
            s+=costit;
        }
        // Range of aura
        if (def.isAura())
        {
            s += "<strong>"+Lang.getString(R.string.unit_statsheet_aura_range) + "</strong> " + def.auraRadius + "<br>";
        }

        // append additional data
        if (def.groups!=null && def.groups.size()>0) {
            String g="";
            for (String str:def.groups) {
                g+=", "+str;
            }
            // The leading ", " is removed and the group names are lowercased before they are
            // shown.
            g=g.replaceFirst(", ","").toLowerCase();
            if (!ZTSPacket.isStrEmpty(g)) {
                s += "<strong>"+Lang.getString(R.string.unit_statsheet_effect_groups) + "</strong> " + g + "<br>";
            }
        }

        if (def.hasTimeout()) {
            s += "<strong>"+Lang.getString(R.string.unit_statsheet_timeout) + "</strong> " + def.lastsTurnNr + "<br>";
            if (eaff != null) {
                String t = String.valueOf(eaff.turnsLeft);
                s += "<strong>"+Lang.getString(R.string.unit_statsheet_effect_turnsleft) + "</strong> " + t + "<br>";
            }
        }

        // A one-time effect that was already used shows that note, and the cooldown line is
        // skipped even when a cooldown is also running.
        if (EffectManager.isEffectOneTimeAlreadyUsed(unit, def)) {
            s += "<strong>("+Tools.tx("unit_statsheet_cooldown_one_time_already_executed") + ")</strong><br>";
        }
        else
        if (def.hasCooldown() && unit!=null && EffectManager.isEffectInCooldown(unit, def.effectDefID)) {
            String t = String.valueOf(EffectManager.getEffectInCooldown(unit,def.effectDefID));
            s += "<strong>"+Lang.getString(R.string.unit_statsheet_cooldown_remain) + "</strong> " + t + "<br>";
        }

        row.put("up_spell_adddesc",s);

    }

    /**
     * Renders a unit list with its categories and logical operators through TemplateBonusManager.
     */
    private static String getPrintableUnitListCategoriesAndLogicalOperators(Unit.UnitList ul, String sep) {
        return new TemplateBonusManager.WorkClassTemplateBonuses(ul).getBonusText(sep);
    }

    /**
     * Positive values get "+", e.g. 5 gives "+5"; negatives keep their "-" and 0 prints "0".
     */
    private static String getFormattedSignedIntegerString(Integer p) {
        String str = String.valueOf(p);
        if (p>0) {str="+"+str;}
        return str;
    }

    /**
     * Behaviour text comes from "EBEHAVIOUR_" plus the enum value; triggered effects also list
     * each trigger's text, and stray separators are cleaned off at the end.
     */
    private static void appendSpellBehaviour(String sep, Hashtable<String, String> row, Const.EffectDef def) {
        String s="";
        s+=getTextIDString("EBEHAVIOUR_" + def.effectBehaviour);

        if (def.effectBehaviour== Const.EeffectBehaviours.TRIGGERED_EFFECT) {
            for (Const.EEffectTriggers st:def.effectTriggers) {
                s+=sep+getTextIDString("TRIGGER_" + st);
            }
        }
        s = Tools.cleanStringTrailLeadCommas(s);
        row.put("up_spell_behaviour",s);
    }

    private static String getTextIDString(String id) {
        String s;
        s = Tools.getTextFromStringID(id);
        return s;
    }
    /**
     * Looks up prefix plus id and falls back to the bare id, so a missing "TERR_" text shows the
     * terrain's idString.
     */
    private static String getTextIDStringPrefix(String prefix,String id) {
        String s;
        s = Tools.getTextFromStringID(prefix + id, null);
        if (s!=null) {
            return s;
        }
        return id;
    }
    /**
     * The "from" fields need an ancestor id above 0 and the "to" fields a successor id above 0.
     * Each section always has a jump value, "#" alone when jump links are off or the type name is
     * null.
     */
    private static void appendUpgrades(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,ArrayList<UnitInfoAtom> datas) {
        int prev = UnitRelations.getAncestorForUnitType(unit.type);
        Unit ias=null;
        if (prev>0) {
            ias=UnitSamples.getSample(prev);
            datas.add(new UnitInfoAtom("up_upgrade_from",imagesBasePathFromhtmlPos+Ui.getImgName(ias)));
            datas.add(new UnitInfoAtom("up_upgrade_from_img_id",""+prev));

            appendImageWidthIfNeeded(datas, "up_upgrade_from_img_crop_width", ias);


            datas.add(new UnitInfoAtom("up_upgrade_from_unitname",ias.name()));
            if (jumperLinksEnabled && ias.unitTypeName!=null) {
                datas.add(new UnitInfoAtom("up_upgrade_from_sheet_jump","#"+ias.unitTypeName));
            } else {
                datas.add(new UnitInfoAtom("up_upgrade_from_sheet_jump","#"));
            }
        }
        int next = UnitRelations.getSuccessorForUnitType(unit.type);
        if (next>0) {ias=UnitSamples.getSample(next);} else {ias=null;}
        if (ias!=null) {
            datas.add(new UnitInfoAtom("up_upgrade_to",imagesBasePathFromhtmlPos+Ui.getImgName(ias)));
            datas.add(new UnitInfoAtom("up_upgrade_to_img_id",String.valueOf(next)));
            appendImageWidthIfNeeded(datas, "up_upgrade_to_img_crop_width", ias);
            datas.add(new UnitInfoAtom("up_upgrade_to_unitname",ias.name()));
            if (jumperLinksEnabled && ias.unitTypeName!=null) {
                datas.add(new UnitInfoAtom("up_upgrade_to_sheet_jump","#"+ias.unitTypeName));
            } else {
                datas.add(new UnitInfoAtom("up_upgrade_to_sheet_jump","#"));
            }
        }
    }


    /**
     * Types found in buildableOrder come first in that order, and the rest follow in their own
     * order. Example: targets [7,3,9] with order [3,5,7] give [3,7,9]. A null or empty input gives
     * a new empty list, and a type repeated in targets appears once as long as the order array has
     * no repeats.
     */
    public static ArrayList<Integer> getOrderedUnitlist(Collection<Integer> targets,int[] buildableOrder){
        if (targets==null ||targets.size()==0) return new ArrayList<Integer>();
        // reorder targets according to the given order, the rest goes to the end
        ArrayList<Integer> ordered=new ArrayList<Integer>();

        if (buildableOrder!=null) for (int i:buildableOrder) {
            if (targets.contains(i)) ordered.add(i);
        }

        for (int integer:targets) {
            if (!ordered.contains(integer)) ordered.add(integer);
        }
        return ordered;
    }

    /**
     * Copies the collection into a list and delegates; the result is always a new list.
     */
    public static ArrayList<Integer> getOrderedUnitlistArray(Collection<Integer> targets,int[] buildableOrder){
        if (targets==null ||targets.size()==0) return new ArrayList<Integer>();
        ArrayList<Integer> arlist = new ArrayList<Integer>(targets.size());
        for (int ss:targets) {
            arlist.add(ss);
        }
        return getOrderedUnitlist(arlist,buildableOrder);
    }



    /**
     * Lists the sample's builders with buildable units first. In multi-race games, builders for
     * which Unit.isTC is false are shown only when they share a race with this unit.
     */
    private static void appendBuilders(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,Template t) {
        Unit und = getSampleSafe(unit, unit.type);

        ArrayList<Integer> targets;
        targets = getOrderedUnitlistArray(und.builders,Game.getBuildableUnits());
        if (targets!=null && targets.size()>0) {
            Vector<Hashtable<String, String>> up_builders = new Vector<Hashtable<String, String>>();
            for(Integer type : targets) {
                if (Races.isMultiRaceGame() && !Unit.isTC(type)) {
                    if (!und.isAnyOfTheRacesAssigned(ZTSPacket.arrayToIntArray(FileHandling.getFileDataOfUnit(type).races))) continue;
                }

                Hashtable<String, String> row = new Hashtable<String, String>();
                row.put("up_builder_name",FileHandling.getUnitNiceName(type));
                row.put("up_builder_unitname",FileHandling.getUnitNiceName(type));
                row.put("up_builder_img_id",String.valueOf(type));
                row.put("up_builder_img",imagesBasePathFromhtmlPos+FileHandling.getFileDataOfUnit(type).defaultImageFilenameAndPath);
                appendImageWidthIfNeeded(row, "up_builder_img_crop_width", type);

                String urlSheetLink = FileHandling.translateUnitTypeIDToName(type);
                if (jumperLinksEnabled && urlSheetLink!=null) {
                    row.put("up_builder_sheet_jump","#"+urlSheetLink);
                } else {
                    row.put("up_builder_sheet_jump","#");
                }

                up_builders.addElement(row);
            }
            t.setParam("up_builders",up_builders);
        }
    }

    /**
     * Race icons appear only in multi-race games; each icon id is "RC" plus the race id.
     */
    private static void appendRaces(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,Template t) {
        Unit und = getSampleSafe(unit, unit.type);
        if (Races.isMultiRaceGame() && und.races!=null && und.races.length>0) {
            Vector<Hashtable<String, String>> up_races = new Vector<Hashtable<String, String>>();
            for (int ras:und.races) {
                Hashtable<String, String> row = new Hashtable<String, String>();
                row.put("up_race_name",Races.get(ras).name);
                row.put("up_race_img_id","RC"+ras);
                row.put("up_race_img",imagesBasePathFromhtmlPos+Races.get(ras).assetIconName);
                up_races.addElement(row);
            }
            t.setParam("up_races",up_races);
        }
    }
    /**
     * Adds the base image width under catName only when the unit's default visual is an animation;
     * other units get no crop key.
     */
    private static void appendImageWidthIfNeeded(Hashtable<String, String> datas,String catName,Unit unit) {
        Ui.UiUnit.UnitDefinition ud = Ui.getUnitDefinitionWithCosmetics(unit);
        if (ud.uiDefinition.getDefaultVisual(unit.name()).isAnimation()) {datas.put(catName,String.valueOf(ud.uiDefinition.getDefaultVisual(unit.name()).getImageBaseWidth()));}
    }
    /**
     * The file data is checked for animation first, and the unit's sample is resolved only then.
     */
    private static void appendImageWidthIfNeeded(Hashtable<String, String> datas,String catName,int unittype) {
        if (FileHandling.getFileDataOfUnit(unittype).isAnimation()) {
            appendImageWidthIfNeeded(datas,catName,getSampleSafe(null,unittype));
        }
    }
    /**
     * Same check as the Hashtable form, added as an atom so it goes in with the other scalars.
     */
    private static void appendImageWidthIfNeeded(ArrayList<UnitInfoAtom> datas,String catName,Unit unit) {
        Ui.UiUnit.UnitDefinition ud = Ui.getUnitDefinitionWithCosmetics(unit);
        if (ud.uiDefinition.getDefaultVisual(unit.name()).isAnimation()) {datas.add(new UnitInfoAtom(catName,String.valueOf(ud.uiDefinition.getDefaultVisual(unit.name()).getImageBaseWidth())));}
    }

    /**
     * Required types are ordered by the buildable technology list; in multi-race games any that
     * share no race with the unit are skipped.
     */
    private static void appendRequires(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,Template t) {
        Unit ias;

        ArrayList<Integer> targets=getOrderedUnitlist(unit.requires,Game.getBuildableTechnologies());
        if (targets!=null&& targets.size()>0) {
            Vector<Hashtable<String, String>> up_requires = new Vector<Hashtable<String, String>>();
            for(int type : targets) {
                ias = UnitSamples.getSample(type);
                if (Races.isMultiRaceGame() && !unit.isAnyOfTheRacesAssigned(ias.races)) continue;

                Hashtable<String, String> row = new Hashtable<String, String>();
                row.put("up_req_name",ias.name());
                row.put("up_req_img",imagesBasePathFromhtmlPos+Ui.getImgName(ias));
                row.put("up_requires_unitname",ias.name());
                row.put("up_requires_img_id",String.valueOf(ias.type));
                appendImageWidthIfNeeded(row, "up_requires_img_crop_width", ias);
                if (jumperLinksEnabled && ias.unitTypeName!=null) {
                    row.put("up_req_sheet_jump","#"+ias.unitTypeName);
                } else {
                    row.put("up_req_sheet_jump","#");
                }

                up_requires.addElement(row);
            }
            t.setParam("up_requires",up_requires);
        }
    }
    /**
     * Same layout and filters as appendRequires, applied to the unit's related types.
     */
    private static void appendRelateds(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,Template t) {
        Unit ias;

        ArrayList<Integer> targets=getOrderedUnitlist(unit.getRelateds(),Game.getBuildableTechnologies());
        if (targets!=null&& targets.size()>0) {
            Vector<Hashtable<String, String>> up_related = new Vector<Hashtable<String, String>>();
            for(int type : targets) {
                ias = UnitSamples.getSample(type);
                if (Races.isMultiRaceGame() && !unit.isAnyOfTheRacesAssigned(ias.races)) continue;

                Hashtable<String, String> row = new Hashtable<String, String>();
                row.put("up_rel_name",ias.name());
                row.put("up_rel_img",imagesBasePathFromhtmlPos+Ui.getImgName(ias));
                row.put("up_related_unitname",ias.name());
                row.put("up_related_img_id",String.valueOf(ias.type));
                appendImageWidthIfNeeded(row, "up_related_img_crop_width", ias);
                if (jumperLinksEnabled && ias.unitTypeName!=null) {
                    row.put("up_rel_sheet_jump","#"+ias.unitTypeName);
                } else {
                    row.put("up_rel_sheet_jump","#");
                }

                up_related.addElement(row);
            }
            t.setParam("up_related",up_related);
        }
    }

    /**
     * One row per action up to maxActionCount; rows beyond the remaining count are marked used.
     * Example: max 3 with 1 remaining gives row 1 plain and rows 2 and 3 flagged.
     */
    private static void appendActionsArray(Unit unit, Template t) {
        String atk = getAttackTypeDesignatorStringLowcase(unit);
        int act =unit.getRemainingActionCount();
        int sum = unit.maxActionCount;
        Vector<Hashtable<String, String>> up_actions_loop = new Vector<>();
        for (int i=1;i<=sum;i++) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("up_action_base_attack_type",atk);
            if (i > act) row.put("if_action_used","true");
            row.put("up_action_nr",""+i);
            up_actions_loop.add(row);
        }
        t.setParam("up_actions_loop",up_actions_loop);
    }
    /**
     * One row per distance from getPowerRangeValues, numbered from 1; the loop param is set even
     * when the list is empty.
     */
    private static void appendAOE(Unit unit, Template t) {
        ArrayList<String> powers = getPowerRangeValues(unit);
        Vector<Hashtable<String, String>> up_aoe_loop = new Vector<Hashtable<String, String>>();
        int cc=1;
        for (String oi:powers) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("up_aoe_name",Tools.getTextFromStringID("lb_attack_aoe")+" "+cc);
            row.put("up_aoe_value",oi);
            up_aoe_loop.add(row);
            cc++;
        }
            t.setParam("up_aoe_loop",up_aoe_loop);
    }
    /**
     * Terrain rows are read from the unit's sample. Each value is the movement range times the
     * terrain modifier, floored: range 5 with modifier 0.75 gives floor(3.75) = 3 and "75%".
     */
    private static void appendSpeeds(Unit unit, final Template t) {
        Unit ias;

        ias = (unit.isSampleUnit())? unit:UnitSamples.getSample(unit.type);

            Vector<Hashtable<String, String>> up_terrain_loop = new Vector<Hashtable<String, String>>();
            if (ias.terrainAffGet()!=null) {
                for (TerrainAffinity ta:ias.terrainAffGet()) {
                    if (ta==null) continue;
                    Hashtable<String, String> row = new Hashtable<String, String>();
                    row.put("up_terr_name",getTextIDStringPrefix("TERR_", Const.terrainTypes.get(ta.terrainTypeID).idString));
                    row.put("up_terr_value",String.valueOf(fmt(Math.floor(ias.getMovementRange()*ta.movementModifier))));
                    row.put("up_terr_percent",getFormattedPercent(ta.movementModifier));

                    up_terrain_loop.add(row);
                }
            }
            t.setParam("up_terrain_loop",up_terrain_loop);

    }

    /**
     * Processing order: race filter; drop upgrade types when there are more than 40; cut to the
     * first 100 with the shortened flag; then order twice. After both orderings, buildable units
     * come first in game order, then technologies in their order, then everything else.
     */
    private static void appendProduces(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,Template t) {
        Unit ias;

        ias = (unit.isSampleUnit())? unit:UnitSamples.getSample(unit.type);



        ArrayList<Integer> targets=filterOutRaceNotFittingOnes(ias,ias.unitCanBuildTheseTypes);

        if (targets!=null && targets.size()>C_LIST_LIMIT_REMOVE_UPGRADES) {
            targets=filterOutUpgradeUnits(targets);
         }

        // The cut happens before ordering, so which 100 types survive depends on the order of
        // unitCanBuildTheseTypes.
        if (targets!=null &&targets.size()>C_LIST_LIMIT_MAX_ITEMS) {targets=new ArrayList<Integer>(targets.subList(0,C_LIST_LIMIT_MAX_ITEMS)) ; t.setParam("up_produces_shortened","YES");}
        targets=getOrderedUnitlist(targets,Game.getBuildableTechnologies());
        targets=getOrderedUnitlist(targets,Game.getBuildableUnits());

        if (targets!=null&& targets.size()>0) {
            Vector<Hashtable<String, String>> up_produces = new Vector<Hashtable<String, String>>();

            int cols=0;
            for(int type : targets) {
                if (Races.isMultiRaceGame() && !ias.isAnyOfTheRacesAssigned(ZTSPacket.arrayToIntArray(FileHandling.getFileDataOfUnit(type).races)) && !ias.isTC() ) continue;
                Hashtable<String, String> row = new Hashtable<String, String>();
                // Every 21st row (21, 41, ...) is flagged as a new line, because cols reaches 20
                // after each group of 20 rows and is reset to 1.
                if (cols==20) {
                    cols=0;
                    row.put("up_new_line","1");
                } else {
                    row.put("up_new_line","0");
                }
                cols++;
                row.put("up_produces_name",FileHandling.getUnitNiceName(type));
                row.put("up_produces_img",imagesBasePathFromhtmlPos+FileHandling.getFileDataOfUnit(type).defaultImageFilenameAndPath);
                appendImageWidthIfNeeded(row, "up_produces_img_crop_width", type);
                row.put("up_produces_unitname",FileHandling.getUnitNiceName(type));
                row.put("up_produces_img_id",String.valueOf(type));

                String urlSheetLink = FileHandling.translateUnitTypeIDToName(type);
                if (jumperLinksEnabled && urlSheetLink!=null) {
                    // Produced-type rows carry their jump link under the up_builder_sheet_jump
                    // key.
                    row.put("up_builder_sheet_jump","#"+urlSheetLink);
                } else {
                    row.put("up_builder_sheet_jump","#");
                }

                up_produces.addElement(row);
            }
            t.setParam("up_produces",up_produces);

        }
    }
    /**
     * Returns null for a null collection. In single-race games, or when the original unit has isTC
     * set, every type is kept; otherwise a type is kept only when it shares a race with the
     * original unit. Types without file data are logged and checked with a null race array.
     */
    private static ArrayList<Integer> filterOutRaceNotFittingOnes(Unit originalUnit, Collection<Integer> collection) {

        if (collection==null) return null;
        ArrayList<Integer> targets=new ArrayList<Integer>();

        for (Integer type : collection) {
            FileHandling.FileIdentificationUnit fu = FileHandling.getFileDataOfUnit(type);
            if (fu==null) Log.e("ERROR", "unit type filedata not found:"+type);
            int[] simplarray = null;

            if (Races.isMultiRaceGame() && fu!=null) {
                ArrayList<Integer> races = fu.races;
                if (races==null) Log.e("ERROR", "unit type racesTocheck not found:"+type);
                if (races!=null) simplarray = ZTSPacket.arrayToIntArray(races);
            }

            if (Races.isMultiRaceGame() && !originalUnit.isAnyOfTheRacesAssigned(simplarray) && !originalUnit.isTC()) continue;
            targets.add(type);
        }
        return targets;
    }
    /**
     * Keeps only types whose ancestor id is 0, i.e. the base type of each upgrade chain; the order
     * is preserved.
     */
    private static ArrayList<Integer> filterOutUpgradeUnits(ArrayList<Integer> targets) {
        ArrayList<Integer> filtered=new ArrayList<>();
        for (Integer type : targets) {
            if (UnitRelations.getAncestorForUnitType(type)!=0) {
                continue;
            }
            filtered.add(type);
        }
        return filtered;
    }


    /**
     * Only plain technologies take part (no property changers, no level-up techs). Every buildable
     * technology and unit that lists this tech in its requirements is collected; upgrades are
     * dropped above 40, units come first, and at most 41 rows are written before the shortened
     * flag.
     */
    private static void appendTechUnlocksThese(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,Template t) {
        Unit ias;
        ias = (unit.isSampleUnit())? unit:UnitSamples.getSample(unit.type);
        if (!ias.isTechnology) return;
        if (ias.isPropChanger()) return;
        if (ias.isLevelUpTechnology()) return;

        ArrayList<Integer> targets = Game.getBuildableTechnologiesArrayList();
        targets.addAll(Game.getBuildableUnitsArrayList());

        ArrayList<Integer> targets2=new ArrayList<>();

        for(Integer type : targets) {
            if (UnitRelations.getRequiresForUnitType(type).contains(ias.type)) targets2.add(type);
        }
        if (targets2.size()>MAX_NR_OF_IMAGES) {
            targets2 =filterOutUpgradeUnits(targets2);
        }

        targets2=getOrderedUnitlist(targets2,Game.getBuildableTechnologies());
        targets2=getOrderedUnitlist(targets2,Game.getBuildableUnits());

        if (targets2!=null&& targets2.size()>0) {
            Vector<Hashtable<String, String>> up_tech_unlocks_units = new Vector<Hashtable<String, String>>();
            boolean warn=false;

            int sum=0;
            for(int type : targets2) {
                if (Races.isMultiRaceGame() && !ias.isAnyOfTheRacesAssigned(ZTSPacket.arrayToIntArray(FileHandling.getFileDataOfUnit(type).races))) continue;
                if (sum>MAX_NR_OF_IMAGES) {warn=true;break;}

                Hashtable<String, String> row = new Hashtable<String, String>();
                row.put("up_tech_unlocks_units_name",FileHandling.getUnitNiceName(type));
                row.put("up_tech_unlocks_units_img",imagesBasePathFromhtmlPos+FileHandling.getFileDataOfUnit(type).defaultImageFilenameAndPath);
                row.put("up_tech_unlocks_units_unitname",FileHandling.getUnitNiceName(type));
                row.put("up_tech_unlocks_units_img_id",String.valueOf(type));
                appendImageWidthIfNeeded(row, "up_tech_unlocks_units_img_crop_width", type);
                sum++;

                up_tech_unlocks_units.addElement(row);
            }
            t.setParam("up_tech_unlocks_units",up_tech_unlocks_units);
            if (warn) t.setParam("up_tech_unlocks_units_shortened","1");

        }
    }

    /**
     * Pairs a unit type with extra text; getItemAdditionalTextAddItIfNeeded keeps at most one
     * entry per type in its list.
     */
    static class ItemAdditionalText{
        int type;
        String str;

        public ItemAdditionalText(int type, String str) {

            this.type = type;
            this.str = str;
        }
    }
    /**
     * Linear get-or-create: returns the entry for the type, or appends a new empty one to the
     * caller's list and returns it.
     */
    private static ItemAdditionalText getItemAdditionalTextAddItIfNeeded(ArrayList<ItemAdditionalText> targetfromhere,int type) {
        for(ItemAdditionalText it:targetfromhere) if (it.type==type) return it;

            ItemAdditionalText it2 = new ItemAdditionalText(type, "");
            targetfromhere.add(it2);
            return it2;
    }

    /**
     * Applies to technologies other than level-up techs and lists the non-transform effects whose
     * requirement list names this tech.
     */
    private static void appendTechUnlocksTheseEffects(Unit unit, String imagesBasePathFromhtmlPos,boolean jumperLinksEnabled,Template t) {
        Unit ias;
        ias = (unit.isSampleUnit())? unit:UnitSamples.getSample(unit.type);

            if (!ias.isTechnology) return;
        if (ias.isLevelUpTechnology()) return;
        ArrayList<Const.EffectDef> targets2=new ArrayList<Const.EffectDef>();
        String str = ias.unitTypeName;

        // search whether it is in requires of any effect
        for (int ss:FileHandling.fileIdentificationsEffects.keySet()) {
            String str2=FileHandling.fileIdentificationsEffects.get(ss).requiresCommaSeparated;
            // Wrapping the list and the name in commas gives whole-entry matches: ",IronWorks,"
            // does not contain ",Iron,". Entries written with a space after the comma never match.
            str2 = ","+str2+",";
            if (str2.contains(","+str+","))  {
                Const.EffectDef ed= EffectManager.getEffectDefSafe(ss);
                if (!ed.isTransform()) targets2.add(ed);
            }
        }
        if (targets2.size()>0) {
            Vector<Hashtable<String, String>> up_tech_unlocks_effects = new Vector<Hashtable<String, String>>();
            for(Const.EffectDef ed : targets2) {
                Hashtable<String, String> row = new Hashtable<String, String>();
                row.put("up_tech_unlocks_effects_name",ed.getName());
                // The effect image is resolved without a unit.
                row.put("up_tech_unlocks_effects_img",imagesBasePathFromhtmlPos+ed.getSmartImageNameOfEffect(null).imageName);
                row.put("up_tech_unlocks_effects_unitname",ed.getName());
                row.put("up_tech_unlocks_effects_img_id","EF"+ed.effectDefID);
                up_tech_unlocks_effects.addElement(row);
            }
            t.setParam("up_tech_unlocks_effects",up_tech_unlocks_effects);

        }
    }

    /**
     * Same read-fill-output flow as the unit sheet but with the spell template. The effect name
     * string becomes the anchor name, if_tech is always "true", and the description is set only
     * when its string id exists. Any exception other than the two template ones is rethrown as a
     * RuntimeException.
     */
    public static String getSpellHelpTextHtml(Context context, Const.EffectDef def,String imagesBasePathFromhtmlPos,boolean inStandAloneHtml,boolean jumperLinksEnabled) {

        if (imagesBasePathFromhtmlPos==null) imagesBasePathFromhtmlPos = Defines.basePath;

            String filecontent="file notfound:" + Defines.TMPL_SPELL_STAT_TEMPLATE_FILENAME;

            try {
                filecontent = FileManager.readAssetTextFile(context, Defines.TMPL_SPELL_STAT_TEMPLATE_FILENAME);
            } catch (Exception e) {
                Log.e("readAssetTextFile", "filenotfound:" + Defines.TMPL_SPELL_STAT_TEMPLATE_FILENAME + Log.getStackTraceString(e));
                return filecontent;
            }

            try {
                com.library.HTML.Template t = new Template(new String[]{"filecontent",filecontent});

                t.setParam("up_unit_type_name",def.effectNameString);

                if (inStandAloneHtml) t.setParam("standalone_html","true");

                t.setParam("if_tech","true");

                t.setParam("up_name",def.getName());
                String txt = Unit.getDescriptiveTextFormat(def.effectNameString);
                String basetexttrimmed = (Tools.getTextFromStringID(txt,null) );
                if (basetexttrimmed!=null) {

                    t.setParam("up_descr", basetexttrimmed);
                }
                t.setParam("up_img",imagesBasePathFromhtmlPos+def.getSmartImageNameOfEffect(null).imageName);

                filecontent=t.output();
                return filecontent;

            } catch (IllegalStateException e) {
                // nothing
                } catch (IOException e) {
                    // nothing
                } catch (Exception e) {
                    throw new RuntimeException("Auto generate of full textfile is not wrking anymore, put getSmartImageNameOfEffect a valid unit parameter to work");
                }
        return null;
    }
    /**
     * Gives one entry per distance from 1 to powerRange: the power times the distance modifier,
     * rounded to one decimal. Example: power 10 and a modifier of 0.55 give 5.5 ("5.5"); a
     * modifier of 0.5 gives "5". A powerRange below 1 returns an empty list.
     */
    public static ArrayList<String> getPowerRangeValues(Unit unit) {
        ArrayList<String> ret = new ArrayList<String>();
if (unit.powerRange <1) return ret;
        float yy = (unit.powerRange);
        float pwr=unit.power;
        float rangepwrdrop=unit.powerRangePowerDrop;
        float penaltypc = Unit.getPowerRangePenaltyPercent(unit.powerRangePenaltyPercent);


        for (int d=1;d<=yy;d++) {
            // fixing powers to maximum 1 digit
            String s = makeChangeLineNiceFloatString(
                                    Math.round(DamageManager.getPowerModifier(d, penaltypc, rangepwrdrop) * pwr*10f)/10f
                            );
            ret.add(s);
        }
        return ret;
    }
    public static String getPowerRangeValuesString(Unit unit) {
        String s = "";

        for (String opart:getPowerRangeValues(unit)) {
            s += "[" + opart + "]";
        }
        return "";
    }
    public static ArrayList<UnitInfoAtom> getUnitInfoData4Html(Unit unit,Context context) {
        return getUnitInfoData4Html(unit, null, context);
    }
    /**
     * collects the values of a unit's stat sheet for the template
     */
    public static ArrayList<UnitInfoAtom> getUnitInfoData4Html(Unit unit,Ui.UiUnit.UnitDefinition uiDefOverride,Context context) {

        // Samples are initialized on first use because every sample lookup below depends on them.
        if (UnitSamples.isSamplesUnInitialized()) {
            UnitSamples.initSamplesNOT_USED(null, false);
        }


        Unit ias;
        ias = getSampleSafe(unit, unit.type);
        if (ias==null) {ias=unit;}

        String basetexttrimmed = addDescriptionPart(ias,uiDefOverride);

        ArrayList<UnitInfoAtom> datas=new ArrayList<UnitInfoAtom>();
        // Units under construction get the translated suffix, but a UI definition override
        // replaces the whole name.
        String nameSuffix =(unit.isUnderConstruction)?Lang.getString(R.string.up_underconstruction):"";
        String name = unit.name()+nameSuffix;
        if (uiDefOverride!=null) {
            name = uiDefOverride.stringsName;
        }
        datas.add(new UnitInfoAtom("up_name",name));
        boolean isTech = ias.isTechnology;

        Player pl = unit.getPlayer();

        if (pl!=null) datas.add(new UnitInfoAtom("up_player_name",pl.name));

        String effectsList = templateEffects(unit);
        if (!Tools.isStrEmpty(effectsList)) datas.add(new UnitInfoAtom("up_effects",effectsList));

        Unit und = getSampleSafe(unit, unit.type);
        String spellList=null;
        if (und.weaponEffectOptions!=null && und.weaponEffectOptions.size()>0) {
            spellList="";
            // One line per offered effect, e.g. "Name - 25%<br>"; the atom is added whenever the
            // options map is non-empty, even if the merged list turns out empty.
            for (int defid:ZTSPacket.arrayMergeSafe(und.weaponEffectOptions.get(-3) , und.weaponEffectOptions.get(1) ) ) {
                Const.EffectDef def = EffectManager.getEffectDefSafe( defid);

                spellList += def.getName() + " - " + getFormattedPercent(def.chancePercent) + "<br>";
            }
        }
        if (spellList!=null) datas.add(new UnitInfoAtom("up_spells",spellList));


       datas.add(new UnitInfoAtom("up_cost",String.valueOf(unit.costTurn)));

        // Current hp over max hp, with max shown as sample value plus difference. Example: hp 30,
        // hpMax 60, sample 50 gives "30/50+10".
        datas.add(new UnitInfoAtom("up_hp",fmt(unit.hp)+"/"+ getFormattedValueInDifferenceFormat(unit.hpMax, ias.hpMax)));
        // getSign adds "+" only for technologies with a positive value, so plain units show bare
        // numbers.
        datas.add(new UnitInfoAtom("up_hp_max",getSign(unit.hpMax,isTech)+fmt(unit.hpMax)));

        if (unit.hasHpMaxPercent()) {
            // hpMaxPercent is a factor: 1.2 becomes 0.2 and then "20".
            datas.add(new UnitInfoAtom("up_hp_max_percent",getFormattedPercentInIntToString(unit.hpMaxPercent-1)));
        }

        datas.add(new UnitInfoAtom("up_power",unit.power,ias.power,isTech));

        // Each label uses its key as the string id, so the labels follow the app language.
        datas.add(new UnitInfoAtom("lb_hp", Tools.getTextFromStringID("lb_hp")));
        datas.add(new UnitInfoAtom("lb_hpMax", Tools.getTextFromStringID("lb_hpMax")));
        datas.add(new UnitInfoAtom("lb_power", Tools.getTextFromStringID("lb_power")));
        datas.add(new UnitInfoAtom("lb_rangeAttack", Tools.getTextFromStringID("lb_rangeAttack")));
        datas.add(new UnitInfoAtom("lb_sight", Tools.getTextFromStringID("lb_sight")));
        datas.add(new UnitInfoAtom("lb_powerRange", Tools.getTextFromStringID("lb_powerRange")));
        datas.add(new UnitInfoAtom("lb_rangeWalk", Tools.getTextFromStringID("lb_rangeWalk")));
        datas.add(new UnitInfoAtom("lb_convertResistance", Tools.getTextFromStringID("lb_convertResistance")));
        datas.add(new UnitInfoAtom("lb_convertPossibility", Tools.getTextFromStringID("lb_convertPossibility")));
        datas.add(new UnitInfoAtom("lb_convertRange", Tools.getTextFromStringID("lb_convertRange")));
        datas.add(new UnitInfoAtom("lb_rangeHeal", Tools.getTextFromStringID("lb_rangeHeal")));
        datas.add(new UnitInfoAtom("lb_healRate", Tools.getTextFromStringID("lb_healRate")));
        datas.add(new UnitInfoAtom("lb_mendRate", Tools.getTextFromStringID("lb_mendRate")));
        datas.add(new UnitInfoAtom("lb_bonusHealing", Tools.getTextFromStringID("lb_bonusHealing")));
        datas.add(new UnitInfoAtom("lb_maxActionCount", Tools.getTextFromStringID("lb_maxActionCount")));

        datas.add(new UnitInfoAtom("lb_rangeMend", Tools.getTextFromStringID("lb_rangeMend")));
        datas.add(new UnitInfoAtom("lb_bonusMending", Tools.getTextFromStringID("lb_bonusMending")));
        datas.add(new UnitInfoAtom("lb_carryCapacity", Tools.getTextFromStringID("lb_carryCapacity")));
        datas.add(new UnitInfoAtom("lb_abilityPower", Tools.getTextFromStringID("lb_abilityPower")));
        datas.add(new UnitInfoAtom("lb_constr_bonus", Tools.getTextFromStringID("lb_constr_bonus")));
        datas.add(new UnitInfoAtom("lb_mend_bonus", Tools.getTextFromStringID("lb_mend_bonus")));
        datas.add(new UnitInfoAtom("lb_heal_bonus", Tools.getTextFromStringID("lb_heal_bonus")));


        datas.add(new UnitInfoAtom("lb_size",Tools.getTextFromStringID("lb_size")));
        datas.add(new UnitInfoAtom("lb_rangeAttackMin",Tools.getTextFromStringID("lb_rangeAttackMin")));
        datas.add(new UnitInfoAtom("lb_spells_details",Tools.getTextFromStringID("lb_spells_details")));
        datas.add(new UnitInfoAtom("lb_spells_details_img",Tools.getTextFromStringID("lb_spells_details_img")));
        datas.add(new UnitInfoAtom("lb_spells_details_name",Tools.getTextFromStringID("lb_spells_details_name")));
        datas.add(new UnitInfoAtom("lb_spells_details_chance",Tools.getTextFromStringID("lb_spells_details_chance")));
        datas.add(new UnitInfoAtom("lb_spells_details_range",Tools.getTextFromStringID("lb_spells_details_range")));
        datas.add(new UnitInfoAtom("lb_spells_details_timeout",Tools.getTextFromStringID("lb_spells_details_timeout")));
        datas.add(new UnitInfoAtom("lb_spells_details_cool",Tools.getTextFromStringID("lb_spells_details_cool")));
        datas.add(new UnitInfoAtom("lb_armour_general",Tools.getTextFromStringID("lb_armour_general")));

        datas.add(new UnitInfoAtom("lb_races",Tools.getTextFromStringID("lb_races")));
        datas.add(new UnitInfoAtom("lb_cost",Tools.getTextFromStringID("lb_cost")));
        datas.add(new UnitInfoAtom("lb_hp_max",Tools.getTextFromStringID("lb_hp_max")));
        datas.add(new UnitInfoAtom("lb_dodge_ranged",Tools.getTextFromStringID("lb_dodge_ranged")));
        datas.add(new UnitInfoAtom("lb_dodge_close",Tools.getTextFromStringID("lb_dodge_close")));
        datas.add(new UnitInfoAtom("lb_dodge_counter",Tools.getTextFromStringID("lb_dodge_counter")));
        datas.add(new UnitInfoAtom("lb_upgrade_to",Tools.getTextFromStringID("lb_upgrade_to")));
        datas.add(new UnitInfoAtom("lb_upgrade_from",Tools.getTextFromStringID("lb_upgrade_from")));
        datas.add(new UnitInfoAtom("lb_builders",Tools.getTextFromStringID("lb_builders")));
        datas.add(new UnitInfoAtom("lb_requires",Tools.getTextFromStringID("lb_requires")));
        datas.add(new UnitInfoAtom("lb_related",Tools.getTextFromStringID("lb_related")));

        datas.add(new UnitInfoAtom("lb_spell_details_name",Tools.getTextFromStringID("lb_spell_details_name")));
        datas.add(new UnitInfoAtom("lb_spell_details_chance",Tools.getTextFromStringID("lb_spell_details_chance")));
        datas.add(new UnitInfoAtom("lb_spell_details_range",Tools.getTextFromStringID("lb_spell_details_range")));
        datas.add(new UnitInfoAtom("lb_too_many_to_show_all",Tools.getTextFromStringID("lb_too_many_to_show_all")));
        datas.add(new UnitInfoAtom("lb_can_spawn_alternative",Tools.getTextFromStringID("lb_can_spawn_alternative")));
        datas.add(new UnitInfoAtom("lb_spell_details_timeout",Tools.getTextFromStringID("lb_spell_details_timeout")));
        datas.add(new UnitInfoAtom("lb_details_turns",Tools.getTextFromStringID("lb_details_turns")));

        datas.add(new UnitInfoAtom("lb_spell_details_cooldown",Tools.getTextFromStringID("lb_spell_details_cooldown")));
        datas.add(new UnitInfoAtom("lb_affects",Tools.getTextFromStringID("lb_affects")));
        datas.add(new UnitInfoAtom("lb_can_only_attack",Tools.getTextFromStringID("lb_can_only_attack")));
        datas.add(new UnitInfoAtom("lb_active_effects",Tools.getTextFromStringID("lb_active_effects")));
        datas.add(new UnitInfoAtom("lb_spell_details_turns",Tools.getTextFromStringID("lb_spell_details_turns")));


        datas.add(new UnitInfoAtom("lb_produces",Tools.getTextFromStringID("lb_produces")));
        datas.add(new UnitInfoAtom("lb_valid_targets",Tools.getTextFromStringID("lb_valid_targets")));
        datas.add(new UnitInfoAtom("lb_unlock_units",Tools.getTextFromStringID("lb_unlock_units")));
        datas.add(new UnitInfoAtom("lb_unlock_effects",Tools.getTextFromStringID("lb_unlock_effects")));


        datas.add(new UnitInfoAtom("lb_bonuses",Tools.getTextFromStringID("lb_bonuses")));
        datas.add(new UnitInfoAtom("lb_bonuses_bonus",Tools.getTextFromStringID("lb_bonuses_bonus")));
        datas.add(new UnitInfoAtom("lb_bonuses_damage",Tools.getTextFromStringID("lb_bonuses_damage")));
        datas.add(new UnitInfoAtom("lb_bonuses_target",Tools.getTextFromStringID("lb_bonuses_target")));
        datas.add(new UnitInfoAtom("lb_categories",Tools.getTextFromStringID("lb_categories")));

        datas.add(new UnitInfoAtom("lb_can_spawn_alternative_unit",Tools.getTextFromStringID("lb_can_spawn_alternative_unit")));

        String atk = getAttackTypeDesignatorStringLowcase(unit);
        datas.add(new UnitInfoAtom("up_base_attack_type",atk)) ;
        // Shows remaining over maximum actions, e.g. "1/2".
        datas.add(new UnitInfoAtom("up_attack_per_turn",unit.getRemainingActionCount()+"/"+unit.maxActionCount)) ;
        datas.add(new UnitInfoAtom("up_attack_per_turn_max",getSign(unit.maxActionCount,isTech)+String.valueOf(unit.maxActionCount))) ;

        datas.add(new UnitInfoAtom("up_rangeAttack",unit.rangeAttack,ias.rangeAttack,isTech));
        datas.add(new UnitInfoAtom("up_rangeAttackMin",unit.rangeAttackMin,ias.rangeAttackMin,isTech));
        datas.add(new UnitInfoAtom("up_armorNormal",unit.armorNormal,ias.armorNormal,isTech));
        datas.add(new UnitInfoAtom("lb_armorNormal",Tools.getTextFromStringID("lb_armorNormal")));
        datas.add(new UnitInfoAtom("up_armorPierce",unit.armorPierce,ias.armorPierce,isTech));
        datas.add(new UnitInfoAtom("lb_armorPierce",Tools.getTextFromStringID("lb_armorPierce")));
        datas.add(new UnitInfoAtom("up_misschance",getSign(unit.powerAccuracyPenalty,isTech)+getFormattedPercent(unit.powerAccuracyPenalty)));
        datas.add(new UnitInfoAtom("lb_misschance",Tools.getTextFromStringID("lb_misschance")));
        datas.add(new UnitInfoAtom("up_moveRange",unit.getMovementRange(),ias.getMovementRange(),isTech));
        datas.add(new UnitInfoAtom("up_sight",unit.sight,ias.sight,isTech));

        // This null entry is skipped when the atoms are applied.
        datas.add(null);

        datas.add(new UnitInfoAtom("up_carryCapacity",getSign(unit.carryCapacity,isTech)+String.valueOf(unit.carryCapacity)));
        datas.add(new UnitInfoAtom("up_powerRange",getSign(unit.powerRange,isTech)+String.valueOf(unit.powerRange)));
        datas.add(new UnitInfoAtom("up_mendRate",getSign(unit.getMendRateToUse(),isTech)+String.valueOf(unit.getMendRateToUse())));
        datas.add(new UnitInfoAtom("up_healRate",getSign(unit.getHealRateToUse(),isTech)+String.valueOf(unit.getHealRateToUse())));

        // The heal bonus is shown for technologies or when bonusHealing is not 1; a factor of 1.25
        // prints "125".
        if (unit.isTechnology || unit.bonusHealing!=1) {
            datas.add(new UnitInfoAtom("up_heal_bonus", getSign(unit.bonusHealing, isTech) + getFormattedPercentInIntToString(unit.bonusHealing)));
        }

        int convRange = unit.getCastRangePLAIN(null);

        datas.add(new UnitInfoAtom("up_convertRange",getSign(convRange,isTech)+String.valueOf(convRange)));
        datas.add(new UnitInfoAtom("up_convertPossibility",getSign(unit.convertPossibility,isTech)+getFormattedPercent(unit.convertPossibility)));
        datas.add(new UnitInfoAtom("up_convertResistance",getSign(unit.convertResistance,isTech)+getFormattedPercent(unit.convertResistance)));
        datas.add(new UnitInfoAtom("up_convertPossibility_int",getSign(unit.convertPossibility,isTech)+getFormattedPercentInIntToString(unit.convertPossibility)));
        datas.add(new UnitInfoAtom("up_convertResistance_int",getSign(unit.convertResistance,isTech)+getFormattedPercentInIntToString(unit.convertResistance)));
        datas.add(new UnitInfoAtom("up_abilityPower",unit.abilityPower,ias.abilityPower,isTech));
        // Zero dodge values are left out; if_dodge further down checks the sample as well as the
        // live unit.
        if (unit.dodgeRanged!=0) datas.add(new UnitInfoAtom("up_dodge_ranged",getSign(unit.dodgeRanged,isTech)+getFormattedPercent(unit.dodgeRanged)));
        if (unit.dodgeClose!=0) datas.add(new UnitInfoAtom("up_dodge_close",getSign(unit.dodgeClose,isTech)+getFormattedPercent(unit.dodgeClose)));

        if (unit.dodgeCounter!=0) datas.add(new UnitInfoAtom("up_dodge_counter",getSign(unit.dodgeCounter,isTech)+getFormattedPercent(unit.dodgeCounter)));
        datas.add(new UnitInfoAtom("up_constr_bonus",getSign(unit.bonusMendingWhenConstructing,isTech)+getFormattedPercent(unit.bonusMendingWhenConstructing)));
        datas.add(new UnitInfoAtom("up_mend_bonus",getSign(unit.bonusMending,isTech)+getFormattedPercent(unit.bonusMending)));
        datas.add(new UnitInfoAtom("up_constr_bonus_int",getSign(unit.bonusMendingWhenConstructing,isTech)+getFormattedPercentInIntToString(unit.bonusMendingWhenConstructing)));
        datas.add(new UnitInfoAtom("up_mend_bonus_int",getSign(unit.bonusMending,isTech)+getFormattedPercentInIntToString(unit.bonusMending)));

        datas.add(new UnitInfoAtom("up_valid_targets_text",templateUnitValidTargetsTexts(unit)));
        datas.add(new UnitInfoAtom("up_can_carry_text",templateUnitCarryTexts(unit)));

        // The size is shown only when the unit is not 1x1, e.g. "2x3".
        if (unit.unitSizeRow!=1 || unit.unitSizeCol!=1) {
            datas.add(new UnitInfoAtom("up_size",unit.unitSizeRow+"x"+unit.unitSizeCol));
        }

        String text= templateUnitSpecActions(unit);
        datas.add(new UnitInfoAtom("up_spec_actions",text));

        String catText = templateUnitCategoriesTexts(unit);
        if (!ZTSPacket.isStrEmpty(catText)) datas.add(new UnitInfoAtom("up_categories",catText));

        if (!ZTSPacket.isStrEmpty(basetexttrimmed)) datas.add(new UnitInfoAtom("up_descr",basetexttrimmed));

        if (unit.dodgeRanged>0f || unit.dodgeClose>0f || unit.dodgeCounter>0f ||
                und.dodgeRanged>0f || und.dodgeClose>0f || und.dodgeCounter>0f ) {
            datas.add(new UnitInfoAtom("if_dodge","true"));
        }

        if (unit.isTechnology) datas.add(new UnitInfoAtom("if_tech","true"));

        if (unit.canConvert()) datas.add(new UnitInfoAtom("if_caster","true"));
        if (unit.canBeMended(null)) datas.add(new UnitInfoAtom("if_mendable","true"));

        // if_carrier is set only for carriers that hide the units they carry.
        if (unit.canCarry()) {
            if (unit.isCarrierHidesCarriedUnits)
                datas.add(new UnitInfoAtom("if_carrier","true"));
        }
        if (unit.canHeal()) datas.add(new UnitInfoAtom("if_healer","true"));
        if (unit.canMend()) datas.add(new UnitInfoAtom("if_mender","true"));

        if (unit.powerRange>0) datas.add(new UnitInfoAtom("if_areadamage","true"));
        if (unit.rangeAttack!=0) datas.add(new UnitInfoAtom("if_can_attack","true"));
        if (unit.getMovementRange()>0) datas.add(new UnitInfoAtom("if_movable","true"));
        if (unit.maxActionCount>0) datas.add(new UnitInfoAtom("has_actions","true"));

        if (unit.abilityPower >0f) datas.add(new UnitInfoAtom("has_abilityPowerInUse","true"));

        if (unit.isRndProd()) datas.add(new UnitInfoAtom("if_randomprod","true"));
        if (!unit.isRndProdReal()) datas.add(new UnitInfoAtom("if_show_stats","true"));

        return datas;
    }

    /**
     * "second" for arrow attacks, "default" otherwise; the same string is repeated in every action
     * row.
     */
    public static String getAttackTypeDesignatorStringLowcase(Unit unit) {
        return (unit.attackTypeArrow)?"second":"default";
    }

    /**
     * Same rounding as getFormattedPercentInInt without a % sign; a result of 0 becomes "", so
     * zero values disappear from the sheet.
     */
    public static String getFormattedPercentInIntToString(float v) {
        int i=getFormattedPercentInInt(v);
        if (i==0) return "";
            String ret = String.valueOf(i);
        return ret;
    }

    /**
     * description of the unit: from the override definition, the local unit draft or the strings
     */
    private static String addDescriptionPart(Unit ias,Ui.UiUnit.UnitDefinition uiOverride) {
        String stringid;
        if (uiOverride==null) {
            if (ias.isUnitDraft()) {
                Ui.UiUnit.UnitDefinition ud = LocalUnitDrafts.getDraftUd(ias.type);
                if (ud!=null) stringid=ud.stringsDesc;else stringid="";
            } else {
                stringid = Tools.getTextFromStringID(Unit.getDescriptiveTextFormat(Unit.getAncestorDescriptiveTextSmart(ias,false).unitTypeName),"");
            }
        } else {stringid=uiOverride.stringsDesc;}

        return addDescriptionWikiLinks(ias, stringid);
    }


    /**
     * 0.15 gives "15%", -0.1 gives "-10%", and anything that rounds to 0 gives "".
     */
    public static String getFormattedPercent(float percentAsFloat) {
        int i=getFormattedPercentInInt(percentAsFloat);
        if (i==0) return "";
        String ret = String.valueOf(i);
        return ret+"%";
    }

    /**
     * Rounds half up after scaling by 100: 0.125 gives 12.5 and then 13.
     */
    public static int getFormattedPercentInInt(float percentAsFloat) {
        int i=Math.round(percentAsFloat*100);
        return i;
    }

    /**
     * 2.34 gives 23.4, rounded to 23, then 2.3.
     */
    public static float getFormattedFloatTo1Decimal(float percentAsFloat) {
        return Math.round(percentAsFloat*10f)/10f;
    }

    /**
     * Weapon effects come first as bracketed entries; the effect affects are then grouped by
     * effect id and remaining turns, so two affects of the same effect with 2 turns left print "2x
     * Name(2)". Leading and trailing commas are cleaned off and the result is trimmed.
     */
    public static String templateEffects(Unit unit) {
        ZTSApplication.getContext();
        String out = "";
        for (Const.EffectDef def:EffectManager.getWeaponEffectsList(unit,false)) {
            out += "[" + def.getName() + " " + Lang.getString(R.string.unit_statsheet_weapon_effect_weapon_text) + "], ";
        }

        if (unit.weaponEffectAffects != null) {
            if (out == null) out = "";

            // group the affects by effect type and remaining turns
            Map<String, List<Unit.EffectAffect>> map1 = new HashMap<>();

            for (Unit.EffectAffect effect : unit.weaponEffectAffects) {

                Const.EffectDef def = effect.getEffectDef();
                // Example key "12_3" for effect 12 with 3 turns left; effects without a timeout
                // use 0, so all their affects fall into one group.
                String effkey = def.effectDefID + "_" + (def.hasTimeout() ? effect.turnsLeft : 0);

                if (!map1.containsKey(effkey)) {
                    map1.put(effkey, new ArrayList<Unit.EffectAffect>());
                }
                map1.get(effkey).add(effect);
            }

            List<String> l = new ArrayList<>();
            // HashMap iteration order is unspecified, so the group order can differ from the order
            // of the affects on the unit.
            for (Map.Entry<String, List<Unit.EffectAffect>> e : map1.entrySet()) {
                Const.EffectDef def = e.getValue().get(0).getEffectDef();

                int turns = def.hasTimeout() ? e.getValue().get(0).turnsLeft : 0;
                String unitInfo = "";
                if (def.hasTimeout()) {
                    unitInfo += "(" + turns + ")";
                }
                l.add((e.getValue().size() > 1 ? e.getValue().size() + "x " : "") + def.getName() + unitInfo);
            }
            out += String.join(", ", l);
        }
        out = Tools.cleanStringTrailLeadCommas(out).trim();

    return out;
    }

    /**
     * Null or empty input is returned as is. The steps run in order, and the first one rewrites
     * every br form to "<br>" so the later patterns need only that one form. Example:
     * "<div><br>Text<br/></div>" becomes "<div>Text</div>".
     */
    public static String cleanUnnecessaryBrAroundBlocks(String html) {
        if (html == null || html.isEmpty()) return html;

        html = html.replaceAll("(?i)<br\\s*/?>", "<br>");
        // Drops a br that has only whitespace between two tags of any kind, together with that
        // whitespace, so "</b> <br> <i>" becomes "</b><i>".
        html = html.replaceAll("(?i)>(\\s*)<br>(\\s*)<", "><");
        html = html.replaceAll("(?i)(<(head|body|html|table|tr|td|th|p|div|span|h[1-6])\\b[^>]*>)\\s*<br>", "$1");
        html = html.replaceAll("(?i)<br>\\s*</(head|body|html|table|tr|td|th|p|div|span|h[1-6])>", "</$1>");
        html = html.replaceAll("(?i)</(p|div|tr|td|th|table)>\\s*<br>\\s*<(p|div|tr|td|th|table)", "</$1><$2");
        // A run of two or more breaks collapses to one, and the next two patterns strip breaks at
        // the very start and end.
        html = html.replaceAll("(?i)(<br>\\s*){2,}", "<br>");
        html = html.replaceAll("(?i)^(\\s*<br>)+", "");
        html = html.replaceAll("(?i)(<br>\\s*)+$", "");

        return html;
    }

    /**
     * Puts a reset style block at the start of the head. A document with only an html tag gets a
     * new head holding the styles, and anything else comes back unchanged.
     */
    public static String injectCss(String html) {
        String css =
                "<style>" +
                        "* { margin: 0; padding: 0; box-sizing: border-box; }" +
                        "body { line-height: 1.3; }" +
                        "p { margin: 8px 0; }" +
                        "table { margin: 1px 0; }" +
                        "</style>";

        if (html == null || html.isEmpty()) {
            return html; // Return as-is
        }

        // Detection needs a literal "<head>" or "<html>" in any case; tags carrying attributes are
        // not found. The CSS contains no "$" or backslash, so replaceFirst inserts it as written.
        String lower = html.toLowerCase();

        // Check if <head> exists
        if (lower.contains("<head>")) {
            return html.replaceFirst("(?i)<head>", "<head>" + css);
        }

        // Check if <html> exists
        if (lower.contains("<html>")) {
            return html.replaceFirst("(?i)<html>", "<html><head>" + css + "</head>");
        }

        return html;
    }

    // Pattern to match Wikimedia URLs
    private static final Pattern WIKIMEDIA_PATTERN = Pattern.compile(
            "https://upload\\.wikimedia\\.org/wikipedia/commons/[^\"'\\s>]+"
    );

    /**
     * Fix Wikimedia URLs for thumbnail sizes
     */
    public static String fixWikimediaImages(String html, int maxWidth) {
        if (html == null || html.length() == 0) {return html;}

        Matcher matcher = WIKIMEDIA_PATTERN.matcher(html);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String url = matcher.group();

            boolean isFlag = url.contains("Flag_of");

            if (url.endsWith(".svg")) {continue;}

            int choosenWidth = (isFlag) ? 20 : maxWidth;// flags get a fixed small width

            String fixedUrl=null;
            try {
                    fixedUrl = getThumbnailUrl(url, (choosenWidth));
            } catch (Exception e) {
                Log.e("WIKI", "URL chg error:",  e);
                fixedUrl=url;
            }
            Log.e("WIKI", "URL chg:" + url + " -> " + fixedUrl);
            // quoteReplacement keeps any "$" or backslash in the URL from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(fixedUrl));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Non-Commons or empty URLs come back unchanged. Example: ".../commons/a/ab/Tank.jpg" at 330
     * becomes ".../commons/thumb/a/ab/Tank.jpg/330px-Tank.jpg".
     */
    public static String getThumbnailUrl(String url, int width) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        // Must start with Wikimedia commons
        if (!url.startsWith("https://upload.wikimedia.org/wikipedia/commons/")) {
            return url;
        }

        int commonsIndex = url.indexOf("/commons/");
        if (commonsIndex <= 0) return url;

        int pathStart = commonsIndex + "/commons/".length();
        boolean alreadyThumb = url.contains("/thumb/");

        int lastSlash = url.lastIndexOf('/');
        if (lastSlash == -1 || lastSlash < pathStart) return url;

        String base = url.substring(0, lastSlash + 1);
        String filename = url.substring(lastSlash + 1);

        // Strip any existing "NNNpx-" prefix (used in thumb URLs)
        if (filename.matches("^\\d+px-.*")) {
            int dashIndex = filename.indexOf('-');
            if (dashIndex > 0) {
                filename = filename.substring(dashIndex + 1);
            }
        }

        // If already a thumb URL, replace width segment
        if (alreadyThumb) {
            // An existing thumb link keeps its directory and only the width prefix changes, e.g.
            // ".../thumb/a/ab/Tank.jpg/330px-Tank.jpg".
            return base + width + "px-" + filename;
        }

        // Build new thumb URL manually: split at /commons/
        String before = url.substring(0, pathStart);   // up to "/commons/"
        String after = url.substring(pathStart);       // hashed path + filename

        return before + "thumb/" + after + "/" + width + "px-" + filename;
    }

    /**
     * Uses the descriptive ancestor's image and documentation URLs. With either URL present, the
     * text is prefixed with "<![CDATA[" and, when an image exists, a 330-pixel thumbnail shown 120
     * wide that links to itself. A source link follows, whose label is chosen by a substring of
     * the doc URL.
     */
    public static String addDescriptionWikiLinks(Unit u, String s) {
        Unit descriptor = Unit.getAncestorDescriptiveTextSmart(u,true);
        if (!ZTSPacket.isStrEmpty(descriptor.urlImage) || !ZTSPacket.isStrEmpty(descriptor.urlDoc)) {
            String extra = "";
            if ( !ZTSPacket.isStrEmpty(descriptor.urlImage) ) {
                String thumb=getThumbnailUrl(descriptor.urlImage,330);
                extra += "<p><a href=\"" + thumb + "\"><img src=\"" + thumb + "\" width=\"120\" /></a></p>";
            }
            s="<![CDATA["+extra+s;

            if (!ZTSPacket.isStrEmpty(descriptor.urlDoc)) {
                if (descriptor.urlDoc.contains("tanks-encyclopedia")) {
                    s+= "<p><a href=\""+descriptor.urlDoc+"\">from<br>Tank Encyclopedia</a></p>";
                } else {
                    s+= "<p><a href=\""+descriptor.urlDoc+"\">from Wikipedia</a></p>";
                }
            }

        }
        return s;
    }

    /**
     * Technologies skip the occupier, mender, stealth and carrier notes; the spec action names
     * follow. A non-empty result starts with "<br>".
     */
    public static String templateUnitSpecActions(Unit unit) {
        String textlighter = "";

        boolean isTech = unit.isTechnology;
        if (!isTech) if (unit.canOccupyBuilding) {
            textlighter += ", " + Lang.getString(R.string.unit_template_unit_occupier);
        }
        if (!isTech) if (unit.canMend() && !unit.canBuild()) {
            textlighter += ", " + Lang.getString(R.string.unit_template_unit_not_build_mender);
        }
        if (!isTech) if (unit.isStealthUnit()) {
            textlighter += ", " + Lang.getString(R.string.unit_template_unit_is_stealth);
        }
        if (!isTech) if (unit.canCarryIfConstructionReady()) {
            if (unit.isCarrierLetCarriedUnitsToShoot) {
                textlighter += ", " + Lang.getString(R.string.unit_template_unit_lets_attack_from_inside);
            } else {
                textlighter += ", " + Lang.getString(R.string.unit_template_unit_lets_attack_from_inside_not);
            }
        }

        textlighter = getSpecUnitActionsString(unit, textlighter, ", ");
        if (!ZTSPacket.isStrEmpty(textlighter)) {textlighter = "<br>"+textlighter; }

        return textlighter;
    }

    /**
     * Names are appended with sep, and one leading sep is removed. Example: actions A and B with
     * an empty start give ", A, B" and then "A, B". Drafts also get "<br>Name(type)". replaceFirst
     * reads sep as a regex, which a plain ", " satisfies.
     */
    public static String getSpecUnitActionsString(Unit unit, String textlighter, String sep) {
        if (unit.specUnitActions!=null) {
            for(Unit.ESpecUnitAction action: unit.specUnitActions) {
                if (action==null) continue;
                String removerText = Unit.getSpecUnitActionNameString(action);
                if (removerText!=null) textlighter+=sep+removerText;
            }
        }
        if (!ZTSPacket.isStrEmpty(textlighter)) {
            if (textlighter.startsWith(sep)) textlighter=textlighter.replaceFirst(sep,"");
        }
        if (unit.isUnitDraft()) textlighter+="<br>"+unit.unitTypeName+"("+unit.type+")";
        return textlighter;
    }

    /**
     * Reads the sample's categories, skips any starting with DOC_ or HIDDEN_, and joins the
     * translated names with ", "; a category without a string id shows its id.
     */
    private static String templateUnitCategoriesTexts(Unit unit) {
        String[] cats = getSampleSafe(unit, unit.type).trnCategories;
        String s = "";
        int ii=0;
        if (cats!=null) {
            for (String cat:cats) {
                if (cat.startsWith("DOC_")) continue;
                if (cat.startsWith("HIDDEN_")) continue;
                if (ii>0) {
                    s +=  ", "+getFormattedNiceCategoryName(cat);
                } else {
                    s +=  getFormattedNiceCategoryName(cat);
                }
                ii++;
            }
        }
        return s;
    }

    /**
     * The invalid-targets list takes precedence: when both its text form and its parsed set are
     * non-empty, only that is shown. Otherwise the valid list is shown, and with neither the
     * result is "".
     */
    private static String templateUnitValidTargetsTexts(Unit unit) {

        Unit unitras = getSampleSafe(unit, unit.type);


        boolean renderAll = (unitras.trnInValidTargets!=null && unitras.invalidTargets!=null && unitras.invalidTargets.size()>0);

        if (renderAll) {
            return " ["+Lang.getString(R.string.unit_statsheet_invalid_targets) + getPrintableUnitListCategoriesAndLogicalOperators(unitras.trnInValidTargets, " ")+"]";
        }

        boolean renderOnlyPositiveSection = (unitras.trnValidTargets!=null && unitras.validTargets!=null && unitras.validTargets.size()>0);

        if (renderOnlyPositiveSection) {
            return " ["+getPrintableUnitListCategoriesAndLogicalOperators(unitras.trnValidTargets," " )+"]";
        }

        return "";
    }

    /**
     * Targets come from the sample. Upgrades are dropped when there are more than 40, units come
     * first, and terrain entities are skipped without being counted; at most 41 rows are written
     * before the shortened flag.
     */
    private static void appendValidTargetsWithImages(Unit unit ,String imagesBasePathFromhtmlPos,Template t) {
        ArrayList<Integer> targets;
        Unit ias = (unit.isSampleUnit())? unit : UnitSamples.getSample(unit.type);

          targets=null;

        if (ias.validTargets!=null) {
            targets=new ArrayList<Integer>(ias.validTargets);
        }
        if (targets==null || targets.size() == 0)
            return;

        if (targets!=null &&targets.size()>MAX_NR_OF_IMAGES) {
            targets=filterOutUpgradeUnits(targets);
         }

        targets=getOrderedUnitlistArray(targets,Game.getBuildableTechnologies());
        targets=getOrderedUnitlistArray(targets,Game.getBuildableUnits());

        boolean warn=false;
        if (targets!=null&& targets.size()>0) {
            Vector<Hashtable<String, String>> up_valid_targets = new Vector<Hashtable<String, String>>();
                    int sum=0;
                    for(int targetType : targets) {
                        if (sum>MAX_NR_OF_IMAGES) {warn=true;break;}

                        if (Unit.hasSpecUnitAction(targetType,Unit.ESpecUnitAction.IS_TERRAIN_ENTITY)) {
                            continue;
                        }

                        Hashtable<String, String> row = new Hashtable<String, String>();
                        row.put("up_valid_targets_name",FileHandling.getUnitNiceName(targetType));
                        row.put("up_valid_targets_img",imagesBasePathFromhtmlPos+FileHandling.getFileDataOfUnit(targetType).defaultImageFilenameAndPath);
                        row.put("up_valid_targets_unitname",FileHandling.getUnitNiceName(targetType));
                        row.put("up_valid_targets_img_id",String.valueOf(targetType));
                        appendImageWidthIfNeeded(row, "up_valid_targets_img_crop_width", targetType);

                        sum++;
                        up_valid_targets.addElement(row);


                    }
                    t.setParam("up_valid_targets",up_valid_targets);

        }
        if (warn) {
            t.setParam("up_valid_targets_shortened","1");

        }
    }

    /**
     * Same precedence as the target text: the cannot-carry list wins, shown with the
     * invalid-targets label, and otherwise the can-carry list.
     */
    private static String templateUnitCarryTexts(Unit u) {
        Unit unitras = getSampleSafe(u, u.type);

        HashSet<Integer> listx = unitras.canCarryTheseGet();
        HashSet<Integer> listx2 = unitras.canNotCarryTheseGet();


        boolean renderAll = (unitras.trnCanNotCarryThese!=null && listx2!=null && listx2.size()>0);
        if (renderAll) {
            return " ["+Lang.getString(R.string.unit_statsheet_invalid_targets) + getPrintableUnitListCategoriesAndLogicalOperators(unitras.trnCanNotCarryThese, " ")+"]";
        }
        boolean renderOnlyPositiveSection = (unitras.trnCanCarryThese!=null && listx!=null && listx.size()>0);
        if (renderOnlyPositiveSection) {
            return " ["+getPrintableUnitListCategoriesAndLogicalOperators(unitras.trnCanCarryThese," " ) +"]";
        }

        return "";
    }
    public static Vector<Hashtable<String, String>> templateBonusesNonJsonedUnitVersion(Unit unit) {
        return templateBonusesNonJsonedInner(unit);
    }
    /**
     * One row per bonus target. The percent text and the damage text are built side by side; the
     * damage is floor(target sample power × percent). Example: power 12 and 0.25 give "+25%" and
     * "+3", and a flat bonus of 2 makes them "+25%+2" and "+3+2".
     */
    public static Vector<Hashtable<String, String>> templateBonusesNonJsonedInner(Unit unit) {
        Vector<Hashtable<String, String>> up_bonuses = new Vector<Hashtable<String, String>>();

        SparseArrayToGson<Unit.BonusValues> targets = unit.haveBonusAgainstMappedGet(unit);
        if (targets!=null && targets.size()>0) {

            for(int i=0;i<targets.size();i++) {
                int type=targets.keyAt(i);
                Unit uia = UnitSamples.getSample(type);
                Unit.BonusValues att=targets.get(type);

                String txtp="";
                String txtpval="";
                if (att.bonusPercent!=0 ) {txtp += "+" +getFormattedPercent(att.bonusPercent);txtpval += "+" +""+ Math.round(Math.floor(uia.power*att.bonusPercent));}
                if (att.bonusValue!=0 ) {txtp += "+" +fmt(att.bonusValue);txtpval += "+" +fmt(att.bonusValue);}


                Hashtable<String, String> rows = new Hashtable<String, String>();
                rows.put("up_bonus_percentage",txtp);
                rows.put("up_bonus_value",txtpval);
                rows.put("up_bonus_against",FileHandling.getUnitNiceName(type));
                up_bonuses.addElement(rows);

            }
        }
        return up_bonuses;
    }


    /**
     * Falls back to the category id when no string exists for it.
     */
    public static String getFormattedNiceCategoryName(String catId) {
        return Tools.getTextFromStringID(catId,catId);
    }

    // shortcut allias for fmt(float)
    public static String fmt(double a) {
        // Narrows to float first, so the double's extra precision is lost before formatting.
        return fmt((float)a);
    }
    public static String fmt(float a) {
        return fmt(a,false);
    }
    /**
     * Whole values print without decimals and other values with one. A one-decimal result ending
     * in 0 falls back to the rounded whole number, so 2.04 gives "2.0" and then "2", while 2.5 stays
     * "2.5". With addSign a positive value gets "+"; negatives already carry "-".
     */
    public static String fmt(float a,boolean addSign) {
        // The cast truncates toward zero, so a equals la only for whole values that fit in a long.
        long la = (long)a;
        String sub;
        if (a==la) { sub = Tools.stringFormat("%d",la); } else
        { sub = Tools.stringFormat("%.1f",a);
            if (Tools.cmpString(sub.substring(sub.length()-1),"0")) {
                sub = Tools.stringFormat("%d",Math.round(a));
            }
        }
        if (addSign) sub=getSign(a)+sub;
        return sub;
    }

    /**
     * Example: 60 against base 50 gives "50+10", 45 against 50 gives "50-5", and equal values
     * print once, e.g. "60".
     */
    public static String getFormattedValueInDifferenceFormat(float orig,float base) {
        if (orig !=base) {
            float dif = orig-base;
            if (dif>0) return fmt(base)+"+"+fmt(dif); else return fmt(base)+"-"+fmt(dif*-1f);
        } else {
            return fmt(orig);
        }
    }

    /**
     * The OK button is hidden, so the dialog offers only the two injected help buttons.
     */
    public static void showHelp(final Activity activity) {
        final VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(activity);

        d.txtTitle.setText(R.string.ZTS_Confirmation);

        d.txtMsg.setText(R.string.dialog_help_intro);

        showHelpAddButtons(activity,d);

        d.btOK.setVisibility(View.GONE);

        d.show();
    }

    /**
     * The first button shows the general help asset in a web dialog, and the second opens the unit
     * chooser for unit help; the injection area is made visible after both are added.
     */
    public static void showHelpAddButtons(final Activity activity, VisualPack.ArtDialog dialog) {
        final VisualPack.ArtDialog d = dialog;

        Button bt1 = new Button(activity);
        bt1.setText(R.string.dialog_help_general_help);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showHelpDialog(activity,0,ZTSConstants.ASSET_FILE_HELP,
                        new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
            }
        });
        d.llInject.addView(bt1);

        Button bt2 = new Button(activity);
        bt2.setText(R.string.dialog_help_units_help);
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new UiDialogs(null).showDialogBuildForUnitHelp(activity);
            }
        });
        d.llInject.addView(bt2);
        d.llInject.setVisibility(View.VISIBLE);
    }

    /**
     * Returns "+" only when addSign is set and the value is positive; negative values already
     * print their "-", so 5 gives "+", -5 gives "" and 0 gives "".
     */
    public static String getSign(int a,boolean addSign) {
        return (addSign)?((a<0)?"":(a>0)?"+":""):"";
    }
    /**
     * The one-argument forms always request the sign.
     */
    public static String getSign(float a) { return getSign(a,true);}
    public static String getSign(float a,boolean addSign) {
        return (addSign)?((a<0)?"":(a>0)?"+":""):"";
    }
    public static String getSign(int a) { return getSign(a,true); }

}
