/*
 * Shows a dialog that lists what the user can place or produce: units, technologies, cosmetics or
 * terrain tiles, depending on the list mode. The caller's pick is reported back through a click
 * listener. Callers put the build parameters, listener and game form into static fields before the
 * dialog opens; onCreateView moves them into instance fields and clears the statics. refreshList
 * copies the filter controls on the UI thread, builds the list on a single background thread
 * through getBuildableList and the filter predicates, then posts the result to the main handler,
 * which installs a fresh adapter. Static fields keep the last category, race, search text and
 * selection, so the next dialog instance restores them.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.library.zts.Prefs;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.AccountDataLocalOnly;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.docs.CreditsHandler;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BuildableListFragment extends DialogFragment {
    /**
     * Parameters for the next dialog instance. readStaticParams moves this into b and sets it to
     * null, so it must be set before the view is created and is used only once.
     */
    public static BuildableListFragment.BuildParams staticB;
    /**
     * Listener for the next dialog instance. readStaticParams moves it into
     * mOnBuildableClickListener and clears it.
     */
    public static BuildableListFragment.OnBuildableClickListener staticOnBuildableClickListener;
    /**
     * Game form for the next dialog instance. readStaticParams moves it into mf and clears it.
     */
    public static GameForm staticMf;
    /**
     * Category key last chosen on the item-type button. -1 means nothing chosen yet;
     * initCategoryItemTypeFilter and setCategoryToLatest treat -1 as C_UNITS_FILTER_ID_ALL.
     */
    public static int lastSelectedCategory = -1;
    /**
     * Race key last chosen. -1 means none, and then addMapeditFilterRace selects key 0, which is
     * the all-races item.
     */
    public static int lastSelectedRace = -1;
    /**
     * True while the list view is shown and false while the grid is shown. onCreateView resets it
     * to true, and onViewCreated may flip it through swichGridOrList.
     */
    public static boolean isListActive = true;

    /**
     * First spinner entry in terrain mode. When it is selected, no terrain-class filtering is
     * done.
     */
    public static String C_TERRAIN_SELECTOR_ALL = "*ALL*";

    /**
     * Last clicked unit type and tile id, plus the last terrain class. It is shared by all
     * instances and read by positionToLatestPosition and positionSpTerrainType.
     */
    static BuildableListFragment.LastSelected lastSelected = new BuildableListFragment.LastSelected();

    /**
     * Search text seen by the last filtering pass. It is written on every isPassesStringFilter
     * call, and a non-empty value reopens the search box in addSearchControls.
     */
    public static String lastSearchString = "";

    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Formats state items for logging and tells a null array apart from an empty one.
     */
    private static String arrayToStringSafe(ZTSMultiToggleButton.StateItem[] arr) {
        if (arr == null) return "null";
        if (arr.length == 0) return "[] (empty)";
        return Arrays.toString(arr);
    }
    /**
     * Category key that means no category filter. It is the key of the first state item on the
     * item-type button.
     */
    public static int C_UNITS_FILTER_ID_ALL = -1000;
    public BuildParams b;
    /**
     * Rows shown by the adapter. It is only replaced on the main thread when a refresh finishes,
     * and the item click handlers index into it by adapter position.
     */
    ArrayList<BuildableListDataContainer> buildableList = new ArrayList<BuildableListDataContainer>();
    ZTSMultiToggleButton btRace;
    ZTSMultiToggleButton btPlayer;
    ZTSMultiToggleButton btItemType;
    ImageButton btViewSwitch;
    Button btSelector;
    ViewSwitcher viewSwitcher;
    Spinner spTerrainType;
    public OnBuildableClickListener mOnBuildableClickListener;
    public GameForm mf;
    LinearLayout llSearch;
    EditText edSearch;
    ImageView btStartSearch;
    ImageView btStopSearch;
    ImageView btDoSearch;
    /**
     * Set after the first initCategoryItemTypeFilter call, so the category button is built once
     * per instance even though refreshList runs many times.
     */
    private boolean isCategoryFilterInitialized = false;
    /**
     * True lists units and false lists technologies. It is flipped by switchMode, which the worker
     * thread can also call.
     */
    private boolean isUnitMode = true;
    private View loadingOverlay;
    private TextView txtLoadingMessage;
    private ProgressBar progressBar;

    /**
     * Most recently submitted refresh. It is cancelled with interruption when a new refresh starts
     * or when the dialog is dismissed.
     */
    private Future<?> pendingRefreshTask;
    /**
     * Single thread, so refreshes run one at a time in submit order. Because of that, the newest
     * refresh posts its result to the main queue last.
     */
    private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries progress updates, category button setup and refresh results from the worker thread
     * to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Checked row position, written to the saved state in onSaveInstanceState.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private AbsListView lv;
    private AbsListView grid;
    /**
     * Filter categories, loaded on first need by isUnitNotFitsCategoryFilter and reused after
     * that.
     */
    private ArrayList<CategoryHandler.Category> filterCategories;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean isLoading = false;


    /**
     * Returns whichever of the two views is visible, based on the static flag. Both fields are set
     * in addGridsNBottomButtons, so callers must run after it.
     */
    private AbsListView getThisListView() {
        if (BuildableListFragment.isListActive == true) {
            return lv;
        } else {
            return grid;
        }
    }

    /**
     * Stores the listener for the next dialog instance, which picks it up in readStaticParams.
     */
    public static void setOnBuildableClickListener(BuildableListFragment.OnBuildableClickListener onBuildableClickListener) {
        BuildableListFragment.staticOnBuildableClickListener = onBuildableClickListener;
    }

    /**
     * True only outside in-game mode when the map's type is FIX. If it is false,
     * initCategoryItemTypeFilter may replace a remembered category that is not offered.
     */
    public boolean isMapeditingRandomMap(MapIdent mapIdent) {
        return b.isInGameCase() == false && mapIdent != null && mapIdent.mapType == Maps.EMapTypes.FIX;
    }

    /**
     * Decides whether a type passes the filters. It runs on the worker thread and reads only the
     * snapshot fv, never the widgets. The checks run in this order: shop item, FIX map rule, race,
     * category, then search text. An exception while parsing the race or category key is logged
     * and passed to the crash handler. After that, the type is still judged by the string filter
     * instead of being dropped.
     */
    public boolean buildableListAddableByFilters(int buildableClazz, MapIdent mapIdent, AccountDataHandler adh, FilterValues fv) {
        // Types with IS_TOJAS that need a shop item stay hidden unless the account owns that item.
        if (Unit.hasSpecUnitAction(buildableClazz, Unit.ESpecUnitAction.IS_TOJAS) && Unit.needShopItemToBuild(buildableClazz) && Unit.hasShopItemToBuild(buildableClazz, adh) == false) {
            return false;
        }
        // Outside in-game mode on a FIX map, a type passes only if it is an IS_TC type, or a
        // terrain entity that is not a factory.
        if ((b.isInGameCase() == false) && (mapIdent != null) && (mapIdent.mapType == Maps.EMapTypes.FIX) && (Unit.hasSpecUnitAction(buildableClazz, Unit.ESpecUnitAction.IS_TERRAIN_ENTITY) == false || Unit.isFactory(buildableClazz))
                && Unit.hasSpecUnitAction(buildableClazz, Unit.ESpecUnitAction.IS_TC) == false) {
            return false;
        }
        try {
            if (Races.isMultiRaceGame() && b.isInGameCase() == false) {
                // Race key from the snapshot. Key 0 is the all-races item and skips the check; a
                // non-numeric key throws and is caught below.
                int raceID = Integer.valueOf(fv.btRaceKey);
                if (raceID != 0) {
                    if ((Unit.isRaceAssigned(buildableClazz, raceID)) == false) {
                        return false;
                    }
                }
            }

            // The category restriction applies only in unit mode, and only categories with the
            // SHOW_AS_FILTER spec restrict anything.
            if (isUnitMode) {
                String currentCategoryKey = fv.btItemTypeKey;
                if (Integer.valueOf(currentCategoryKey) != C_UNITS_FILTER_ID_ALL) {
                    CategoryHandler.Category c = CategoryHandler.getCatObject(Integer.valueOf(currentCategoryKey));
                    if (c.hasSpec(LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER)) {
                        if (isUnitNotFitsCategoryFilter(buildableClazz, c)) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("BuildListFrgRefreshList", "log: Asking button states (LOC643)", e);
            Tools.runtimeCrashHandler(mf, getActivity(), "Asking button states (LOC643)", e);
        }

        if (isPassesStringFilter(buildableClazz, fv) == false) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when the type must be dropped for category c. A category with
     * SHOW_AS_FILTER_N_OTHERS works as a catch-all: a type in none of the filter categories counts
     * as inside it, and a type in another filter category does not. For example, with filter
     * categories A and B and c being a catch-all B, a type tagged only A is dropped and an
     * untagged type is kept.
     */
    public boolean isUnitNotFitsCategoryFilter(int buildableClazz, CategoryHandler.Category c) {
        boolean isUnitInCategory = Unit.isInCategoryShallow(buildableClazz, c.categoryName);
        if (isUnitInCategory == false) {
            if (c.hasSpec(LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER_N_OTHERS)) {
                if (filterCategories == null) {
                    filterCategories = CategoryHandler.getFilterCategories();
                }
                boolean otherFound = false;
                // Scans every filter category. Matching any one of them, including c itself,
                // counts as belonging elsewhere.
                for (CategoryHandler.Category fc : filterCategories) {
                    if (Unit.isInCategoryShallow(buildableClazz, fc.categoryName)) {
                        otherFound = true;
                    }
                }
                if (otherFound == false) {
                    isUnitInCategory = true;
                } else {
                    isUnitInCategory = false;
                }
            }
        }

        if (isUnitInCategory) {
            return false;
        }
        return true;
    }

    /**
     * Matches the search text case-insensitively as a substring. It tries the translated type name
     * first, then the type's category names, then its special action names. A hidden search box
     * lets every type pass. A search starting with a: switches to matching by artist credit, and
     * that result replaces the substring result.
     */
    public boolean isPassesStringFilter(int buildableClazz, FilterValues fv) {
        String searchString = fv.edSearchValue;
        // Stored before the visibility check, so the static value follows the edit box even while
        // search is hidden.
        lastSearchString = fv.edSearchValue;
        if(fv.edSearchVisible == false ) {
            return true;
        }

        boolean found = false;
        String unitName = FileHandling.translateUnitTypeIDToName(buildableClazz);
        unitName = Tools.getTextFromStringID(unitName, unitName);
        found = unitName.toUpperCase().contains(searchString.toUpperCase());
        if (found == false) {
            // Categories with an empty translation are skipped so they cannot match.
            for (String category : FileHandling.getUnitCategoriesShallow(buildableClazz)) {
                String strCategory = Tools.getTextFromStringID(category);
                if (Tools.isStrEmpty(strCategory) == false) {
                    if (strCategory.toUpperCase().contains(searchString.toUpperCase())) {
                        found = true;
                        break;
                    }

                }
            }
        }

        /* special action searching */
        if (found == false) {
            ArrayList<Unit.ESpecUnitAction> specsToAdd = FileHandling.getFileDataSpecActions(buildableClazz);
            for (Unit.ESpecUnitAction sua : specsToAdd) {
                String strSpec = Unit.getSpecUnitActionNameString(sua);
                if (Tools.isStrEmpty(strSpec) == false) {
                    if (strSpec.toUpperCase().contains(searchString.toUpperCase())) {
                        found = true;
                        break;
                    }
                }
            }
        }

        /* artist searching*/
        if(fv.edSearchValue.startsWith("a:")) {
            String search = fv.edSearchValue.replace("a:", "");
            if (Tools.isStrEmpty(search) == false) {
                CreditsHandler.CreditEntry e = CreditsHandler.getCreditForFileWithGfx(FileHandling.getFileDataOfUnit(buildableClazz).defaultImageFilenameAndPath);
                if (e != null) {
                    if (search.startsWith("!")) {
                        String newSearch = search.substring(1);
                        return !Tools.cmpString(e.artist.toUpperCase(), newSearch.toUpperCase());
                    }
                    return Tools.cmpString(e.artist.toUpperCase(), search.toUpperCase());
                }
                // With no credit entry, the search text is compared with "-", so "-" selects
                // uncredited types.
                return Tools.cmpString(search,"-");
            }
        }
        return found;
    }

    /**
     * Adds a type that already passed the hide checks, or returns why it was left out
     * ("isAgeTechRequested" or "isLevelLocked"). Otherwise it returns "OK". Some blocking reasons
     * do not hide the row: they are stored as reason flags, which make isDisabled true. A click on
     * such a row then shows a message instead of building.
     */
    public String buildableListAddIfItemShowAble(Unit viewerUnit, ArrayList<BuildableListDataContainer> buildableList, AccountDataHandler adh, Player mPlayer, MapIdent mapIdent, int aPlaceToBuildRow, int aPlaceToBuildCol, int buildableClazz) {
        /* add if user can build by expiring age techs */
        ArrayList<Integer> neededTechs = mPlayer.hasTechToBuild(buildableClazz, true, false);
        // Any missing tech that Unit.isDependentUnitNotListed reports hides the type completely.
        if (isAgeTechRequested(neededTechs)) {
            return "isAgeTechRequested";
        }

        // Types above the account's XP level are left out rather than shown disabled.
        if (adh.getAccountData().getXp().getLevel() < Defines.getLevelReqOfUnitType(buildableClazz)) {
            return "isLevelLocked";
        }

        boolean isItemFactory = viewerUnit.isFactory();
        boolean isNeedTC = mPlayer.canBuildThisFactory(buildableClazz) == false;
        boolean isAlreadyRunning = getAlreadyRunningElsewhere(mPlayer, buildableClazz, isItemFactory, viewerUnit);
        boolean isLegendaryUniqueExists = isLegendaryOrUniqueExists(viewerUnit, mPlayer, buildableClazz);

        ArrayList<BuildableListDataContainer.EReasonFlags> reasonFlags = new ArrayList<>();
        /* conditional show (but disable) reasons */
        if (isNeedTC) {
            reasonFlags.add(BuildableListDataContainer.EReasonFlags.IS_NEED_MORE_TC);
        }
        if (isAlreadyRunning) {
            reasonFlags.add(BuildableListDataContainer.EReasonFlags.IS_TECH_ALREADY_RUNNING);
        }
        if (isLegendaryUniqueExists) {
            reasonFlags.add(BuildableListDataContainer.EReasonFlags.IS_LEGENDARY_UNIQUE_EXISTS);
        }
        // Set when another of the player's buildings already produces an IS_UNIQUE_PRODUCING item.
        boolean isOtherUniTechRunning = getUniTechAlreadyRunningElsewhere(mPlayer, buildableClazz, isItemFactory, viewerUnit);
        if (isOtherUniTechRunning) {
            reasonFlags.add(BuildableListDataContainer.EReasonFlags.IS_OTHER_UNI_RUNNING);
        }

        /* units need appversion */
        {
            // The app version check runs only when no other flag is set, so IS_WAIT_VERSION never
            // appears together with another flag.
            if (reasonFlags.size() == 0 && viewerUnit.map.game.isAppVersionLetBuildUnitType(buildableClazz) == false) {
                reasonFlags.add(BuildableListDataContainer.EReasonFlags.IS_WAIT_VERSION);
            }
        }
        // The missing-tech list is stored as returned. Any non-null list, even an empty one, makes
        // the row disabled.
        buildableList.add(new BuildableListDataContainer(
                buildableClazz,
                neededTechs,
                reasonFlags,
                null));
        return "OK";
    }

    /**
     * Returns null when the type may be listed, otherwise the first reason to hide it. The checks
     * run in this order: the target tile must fit the type (only when the builder is not a
     * factory), then no pending level-up tech, then the unit's own isListableToBuild. Each later
     * check runs only if the earlier ones found nothing.
     */
    private String checkIfItemListable(Unit viewerUnit, AccountDataHandler adh, Player mPlayer, MapIdent mapIdent, int aPlaceToBuildRow, int aPlaceToBuildCol, int buildableClazz) {
        /* conditional hide (cant see )reasons */
        String ifWorkerSpotTerrainFit = null;
        if (viewerUnit.isFactory() == false && viewerUnit.map.isTileSteppableByBuildable(aPlaceToBuildRow, aPlaceToBuildCol, buildableClazz) == false) {
            ifWorkerSpotTerrainFit = "ifWorkerSpotTerrainFit";
        }

        /* active level techs */
        if (ifWorkerSpotTerrainFit == null) {
            if (isStillRequiresLevelUpTech(mPlayer, buildableClazz)) {
                ifWorkerSpotTerrainFit = "isStillRequiresLevelUpTech";
            }

            if (ifWorkerSpotTerrainFit == null) {
                String rrr = viewerUnit.isListableToBuild(adh, mapIdent, buildableClazz);
                if (rrr != null) {
                    ifWorkerSpotTerrainFit = "isListableToBuild:" + rrr;
                }
            }
        }

        if (ifWorkerSpotTerrainFit != null) {
            return ifWorkerSpotTerrainFit;
        }
        return null;
    }

    /**
     * True if any missing tech is one that Unit.isDependentUnitNotListed reports. A null list
     * gives false.
     */
    private static boolean isAgeTechRequested(ArrayList<Integer> neededTechs) {
        if (neededTechs != null) {
            for (Integer nt : neededTechs) {
                if (Unit.isDependentUnitNotListed(nt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks hasTechToBuild with the third argument true and reports whether any missing tech is an
     * upgrade tech for this type.
     */
    private static boolean isStillRequiresLevelUpTech(Player mPlayer, int buildableType) {
        ArrayList<Integer> missingTechs = mPlayer.hasTechToBuild(buildableType, true, true);
        if (missingTechs != null) {
            for (Integer mt : missingTechs) {
                if (Unit.isTechUnitUpgradeTechForThisUnit(mt, buildableType)) {
                    /* you need to obtain a first lvl upgrade asset for this */
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for IS_LEGENDARY or IS_UNIQUE types when the map already holds such a unit for this
     * player. The row then stays visible but disabled.
     */
    private static boolean isLegendaryOrUniqueExists(Unit viewerUnit, Player mPlayer, int buildableClazz) {
        boolean ret = false;
        if (Unit.hasSpecUnitAction(buildableClazz, Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_UNIQUE)) {
            Unit u = viewerUnit.map.getUniqueOrLegendaryUnitOnMap(buildableClazz, mPlayer);
            if (u != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * For technologies, it asks whether another factory already runs this tech. For legendary or
     * unique units, it asks whether any of the player's buildings is producing this type. A
     * builder that is not a factory always gets false.
     */
    public static boolean getAlreadyRunningElsewhere(Player mPlayer, int buildableClazz, boolean isItemFactory, Unit viewerUnit) {
        boolean isLegend = Unit.hasSpecUnitAction(buildableClazz, Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_UNIQUE);
        boolean ret = false;
        if (Unit.isTechnology(buildableClazz)) {
            if (isItemFactory) {
                ret = viewerUnit.isTechAlreadyRunningInOtherFactory(buildableClazz);
            }
        } else {
            if (isLegend) {
                if (isItemFactory) {
                    Unit resultFactory = mPlayer.findBuildingThatIsBuildingThis(buildableClazz);
                    if (resultFactory != null) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Only IS_UNIQUE_PRODUCING types can return true. Both branches make the same query, so for a
     * factory builder the result is whether any of the player's buildings is producing an item
     * with that spec, whatever the type.
     */
    private static boolean getUniTechAlreadyRunningElsewhere(Player mPlayer, int buildableClazz, boolean isItemFactory, Unit viewer) {
        boolean isUniTech = Unit.hasSpecUnitAction(buildableClazz, Unit.ESpecUnitAction.IS_UNIQUE_PRODUCING);
        boolean ret = false;
        if (isUniTech == false) {
            return false;
        }

        if (Unit.isTechnology(buildableClazz)) {
            if (isItemFactory) {
                Unit resultFactory = mPlayer.findBuildingThatIsBuildingSuch(Unit.ESpecUnitAction.IS_UNIQUE_PRODUCING, true);
                if (resultFactory != null) {
                    ret = true;
                }
            }
        } else {
            if (isUniTech) {
                if (isItemFactory) {
                    Unit resultFactory = mPlayer.findBuildingThatIsBuildingSuch(Unit.ESpecUnitAction.IS_UNIQUE_PRODUCING, true);
                    if (resultFactory != null) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Fills buildableList for the current list mode and runs on the worker thread. The mode blocks
     * are separate if statements, and only the one matching b.listMode does work. In IN_GAME, the
     * global lists are narrowed to what the builder type can build, then to its race, then by the
     * hide checks. The category button is built from that set. Favourites go first, then filters
     * and disable flags are applied.
     */
    public void getBuildableList(boolean isUnitMode, Unit viewerUnitHolder, ArrayList<BuildableListDataContainer> buildableList, AccountDataHandler adh, Player mPlayer, MapIdent mapIdent, int placeToBuildRow, int placeToBuildCol, OnProgressListener onProgressListener, FilterValues fVs) {
        if (b.listMode == EListModes.IN_GAME) {
            int[] buildables = null;
            Unit viewerUnit = viewerUnitHolder;
            // Set of types this builder type can build, used to narrow the global list.
            HashSet<Integer> buildablesAll = LoadBuilders.getBuildablesThisUnitTypeCanBuild(viewerUnit.type);

            if (isUnitMode) {
                buildables = Game.getBuildableUnits();
            } else {
                buildables = Game.getBuildableTechnologies();
            }

            ArrayList<Integer> buildablesFiltered = new ArrayList<>();
            for (int buildable : buildables) {
                if (buildablesAll.contains(buildable) == false) {
                    continue;
                }
                if (FileHandling.isRaceInUnitOrRaceless(buildable, viewerUnit.getRace()) == false) {
                    continue;
                }
                String ret = checkIfItemListable(viewerUnitHolder, adh, mPlayer, mapIdent, placeToBuildRow, placeToBuildCol, buildable);
                if (ret == null) {
                    buildablesFiltered.add(buildable);
                }
            }

            // In game, the category button is built from the already-narrowed types, so it offers
            // only categories that occur among them.
            if (isCategoryFilterInitialized == false) {
                initCategoryItemTypeFilter(getActivity().getAssets(), buildablesFiltered, mapIdent, fVs);
                isCategoryFilterInitialized = true;
            }

            ArrayList<Integer> listtomade = buildablesFiltered;
            if (b.isNeedFavouriteCase()) {
                listtomade = reOrderByFavourites(buildablesFiltered);
            }

            for (Integer buildable : listtomade) {
                boolean isTech = Unit.isTechnology(buildable);
                // Skips entries whose unit or tech kind does not match the current mode.
                if (((isTech == true && isUnitMode == false) || (isTech == false && isUnitMode == true)) == false) {
                    continue;
                }

                boolean passedFilter = buildableListAddableByFilters(buildable, mapIdent, adh, fVs);
                // Technologies skip buildableListAddableByFilters, so in game the race, category
                // and search filters do not affect them.
                if (isTech == true || (isTech == false && passedFilter == true)) {
                    buildableListAddIfItemShowAble(
                            viewerUnitHolder,
                            buildableList,
                            adh,
                            mPlayer,
                            mapIdent,
                            placeToBuildRow,
                            placeToBuildCol,
                            buildable
                    );
                }
            }

        }

        // Every other mode except MAPEDIT_TERRAIN builds the category button here from a null
        // list, which getFilteredCategories answers with every category.
        if (isCategoryFilterInitialized == false && b.isNeedCategoryFilter()) {
            initCategoryItemTypeFilter(getActivity().getAssets(), null, mapIdent, fVs);
            isCategoryFilterInitialized = true;
        }

        if (b.listMode == EListModes.MAPEDIT_UNITS) {
            // The map editor lists buildable and non-buildable units. Each call resets the
            // progress bar to the length of its own array.
            getBuildableListInner(buildableList, adh, mapIdent, Game.getBuildableUnits(), onProgressListener, fVs);
            getBuildableListInner(buildableList, adh, mapIdent, Game.getNonBuildableUnits(), onProgressListener, fVs);
        }

        if (b.listMode == EListModes.ALL_UNITS_N_TECHS) {
            if (isUnitMode) {
                getBuildableListInner(buildableList, adh, mapIdent, Game.getBuildableUnits(), onProgressListener, fVs);
                getBuildableListInner(buildableList, adh, mapIdent, Game.getNonBuildableUnits(), onProgressListener, fVs);
            } else {
                getBuildableListInner(buildableList, adh, mapIdent, Game.getBuildableTechnologies(), onProgressListener, fVs);
            }
        }

        // Cosmetics lists only types that have a CosmUnit entry, found by the type id in the
        // sparse array.
        if (b.listMode == EListModes.COSMETICS) {
            SparseArrayToGson<CosmUnit> buildables = CosmUnitHandler.getAll();
            getBuildableListInnerCosmetics(buildableList, adh, mapIdent, buildables, Game.getBuildableUnits(), fVs);
            getBuildableListInnerCosmetics(buildableList, adh, mapIdent, buildables, Game.getNonBuildableUnits(), fVs);
        }

        // Two passes over the tile definitions. The first adds master tiles and tiles with
        // isInBlock equal to 1. The second adds tiles that are not masters and have isInBlock
        // equal to 0. Tiles with any other isInBlock value appear in neither pass.
        if (b.listMode == EListModes.MAPEDIT_TERRAIN) {
            {
                for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
                    TerrainTileDefinition ttd = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));

                    if (ttd.obsolete == true) {
                        continue;
                    }
                    /* only terrain chunks set */

                    if (LoadTerrain.getTerrainJoinFile().isMasterTile(ttd.id) ||
                            LoadTerrain.getTerrainJoinFile().isInBlock(ttd.id) == 1
                    ) {

                    } else {
                        continue;
                    }

                    // Unless ALL is selected, only tiles whose terrainClassName equals the
                    // spinner's choice are kept.
                    if (ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), C_TERRAIN_SELECTOR_ALL) == false) {
                        if (ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), ttd.terrainClassName) == false) {
                            continue;
                        }
                    }

                    // The local b shadows the BuildParams field only inside this block.
                    BuildableListDataContainer b = new BuildableListDataContainer(null, null, ttd.id);
                    buildableList.add(b);
                }
            }

            {
                for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
                    TerrainTileDefinition ttd = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));

                    if (ttd.obsolete == true) {
                        continue;
                    }

                    if(LoadTerrain.getTerrainJoinFile().isMasterTile(ttd.id) ) {
                        continue;
                    }
                    if( LoadTerrain.getTerrainJoinFile().isInBlock(ttd.id) != 0) {
                        continue;
                    }

                    if (ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), C_TERRAIN_SELECTOR_ALL) == false) {
                        if (ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), ttd.terrainClassName) == false) {
                            continue;
                        }
                    }

                    // Checked only in the second pass, which holds the standalone tiles.
                    if (b.terrainModeAutotileMode) {
                        if (LoadTerrain.getTerrainJoinFile().isTileATransitionToThisTerrainType(ttd.id, null)) {
                            /* transition are already in from masters */
                            continue;
                        }
                    }

                    BuildableListDataContainer b = new BuildableListDataContainer(null, null, ttd.id);
                    buildableList.add(b);
                }
            }
        }

    }

    /**
     * Stable partition that puts favourites first and keeps relative order in both groups. For
     * example, [5, 7, 9] with 7 a favourite becomes [7, 5, 9].
     */
    private ArrayList<Integer> reOrderByFavourites(ArrayList<Integer> listtomade) {
        ArrayList<Integer> ret = new ArrayList<>();

        ArrayList<Integer> notlisted = new ArrayList<>();
        for (Integer buildable : listtomade) {
            if (AccountDataLocalOnly.isUnitTypeFavourite(buildable)) {
                ret.add(buildable);
            } else {
                notlisted.add(buildable);
            }
        }

        for (Integer i : notlisted) {
            ret.add(i);
        }
        return ret;
    }

    /**
     * Same favourite-first partition, for a plain int array.
     */
    private ArrayList<Integer> reOrderByFavourites(int[] listtomade) {
        ArrayList<Integer> ret = new ArrayList<>();

        ArrayList<Integer> notlisted = new ArrayList<>();
        for (int buildable : listtomade) {
            if (AccountDataLocalOnly.isUnitTypeFavourite(buildable)) {
                ret.add(buildable);
            } else {
                notlisted.add(buildable);
            }
        }

        for (Integer i : notlisted) {
            ret.add(i);
        }
        return ret;
    }

    /**
     * Walks the given type ids and looks each one up in the cosmetics table. Types without an
     * entry, or that fail the filters, are skipped. The rest are added with no missing techs and
     * no flags, so they are always enabled.
     */
    public void getBuildableListInnerCosmetics(ArrayList<BuildableListDataContainer> addTo, AccountDataHandler adh, MapIdent mapIdent, SparseArrayToGson<CosmUnit> bigSelection, int[] searchListIndexes, FilterValues fVs) {
        for (int arrayId : searchListIndexes) {
            CosmUnit cu = bigSelection.get(arrayId);
            if (cu == null) {
                continue;
            }
            if (buildableListAddableByFilters(cu.unitType, mapIdent, adh, fVs) == false) {
                continue;
            }

            addTo.add(new BuildableListDataContainer(cu.unitType, null, null));
        }
    }

    /**
     * Adds the types that pass the filters as enabled rows and reports progress about 20 times.
     * For example, 250 ids give a step of 12, so updates come at 12, 24, up to 240, and finally at
     * 250. With fewer than 20 ids the step is 1, so every item reports.
     */
    public void getBuildableListInner(ArrayList<BuildableListDataContainer> buildableList, AccountDataHandler adh, MapIdent mapIdent, int[] searchListIndexes, OnProgressListener prog, FilterValues fVs) {
        int totalValues = searchListIndexes.length;
        prog.onProgressInit(totalValues);
        int currentIndex = 0;
        int step = Math.max(1, totalValues / 20); // update ~20 times total


        for (Integer ci : searchListIndexes) {
            if (buildableListAddableByFilters(ci, mapIdent, adh, fVs) == true) {
                buildableList.add(new BuildableListDataContainer(ci, null, null));
            }
            currentIndex++;
            if (prog != null && (currentIndex % step == 0 || currentIndex == totalValues)) {
                prog.onProgressUpdate(currentIndex, Tools.tx("dialog_buildables_loading"));
            }
        }
    }

    /**
     * Runs r on the UI thread only while the activity exists and is neither finishing nor
     * destroyed. Otherwise it logs and drops r.
     */
    private void runOnUiThreadIfAlive(Runnable r) {
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            Log.e("ANR", "Activity not alive");
            return;
        }
        getActivity().runOnUiThread(r);
    }

    /**
     * Enables or disables all filter and mode controls at once. Every one of these fields must
     * already be set from the view.
     */
    private void enableDisableControls(boolean enable) {
        btSelector.setEnabled(enable);
        btViewSwitch.setEnabled(enable);
        btRace.setEnabled(enable);
        btPlayer.setEnabled(enable);
        btItemType.setEnabled(enable);
        spTerrainType.setEnabled(enable);
        llSearch.setEnabled(enable);
        edSearch.setEnabled(enable);
        btStopSearch.setEnabled(enable);
        btStartSearch.setEnabled(enable);

    }

    /**
     * Starts an asynchronous rebuild of the list. A still-running earlier task is cancelled with
     * interruption; it checks for interruption between phases and returns early. Its finally block
     * still posts a result, and since the executor is single-threaded, the newest task's result
     * reaches the main queue last. isOnCreate marks the first refresh, which allows the category
     * reset and the switch to technologies.
     */
    public void refreshList(boolean isOnCreate) {
        // The stack trace shows which caller started the refresh.
        Tools.logElapsedTimeSinceLastCall("refresh start, isOncreate:" + isOnCreate + " trace:" + Log.getStackTraceString(new RuntimeException()));
        // Cancel any running task
        if (pendingRefreshTask != null && !pendingRefreshTask.isDone()) {
            pendingRefreshTask.cancel(true);
        }

        // Show loading overlay
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setMax(100);
            }
            if (txtLoadingMessage != null) {
                txtLoadingMessage.setText(R.string.dialog_buildables_loading);
            }
        }

        // Create progress listener
        OnProgressListener prog = new OnProgressListener() {
            @Override
            public void onProgressInit(int total) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setMax(total);
                            progressBar.setProgress(0);
                        }
                    }
                });
            }

            @Override
            public void onProgressUpdate(int current, String msg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setProgress(current);
                        }
                        if (txtLoadingMessage != null && msg != null) {
                            txtLoadingMessage.setText(msg);
                        }
                    }
                });
            }
        };

        // Capture filter values on UI thread
        final FilterValues fVs = new FilterValues();
        fVs.btItemTypeKey = btItemType.getCurrentStateKey();
        fVs.btRaceKey = btRace.getCurrentStateKey();
        fVs.edSearchValue = edSearch.getText().toString();
        fVs.edSearchVisible = isSearchVisibile();

        // Submit the task
        pendingRefreshTask = refreshExecutor.submit(new Runnable() {
            public void run() {
                final ArrayList<BuildableListDataContainer> tempBuildableList = new ArrayList<>();
                boolean resetFilterRequired = false;

                try {

                    // Check interruption early
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // Verify fragment is still attached
                    if (getActivity() == null) {
                        return;
                    }

                    final AccountDataHandler ah = new AccountDataHandler(getActivity());

                    // Get buildable list
                    boolean isOnCreateAndRequireCheck = b.isInGameCase() && isUnitMode && isOnCreate == true;
                    if (isUnitMode) {
                        getBuildableList(isUnitMode, b.builderUnit, tempBuildableList, ah, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol, prog, fVs);
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }

                        // no units found in this category when filter is valid (population) then reset filter
                        if (b.isNeedCategoryFilter() && isOnCreateAndRequireCheck
                                && tempBuildableList.isEmpty()) {
                            resetFilterRequired = true;
                            fVs.btItemTypeKey = String.valueOf(C_UNITS_FILTER_ID_ALL);
                            getBuildableList(isUnitMode, b.builderUnit, tempBuildableList, ah, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol, prog, fVs);
                            resetFilterRequired = true;
                        }
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // A factory with no units on first open flips to technology mode without
                    // changing the button text. The isUnitMode == false block below then loads
                    // technologies in this same task.
                    if (isOnCreateAndRequireCheck) {
                        if (b.builderUnit.isFactory()) {
                            if (tempBuildableList.isEmpty()) {
                                switchMode(false);
                            }
                        }
                    }

                    if (isUnitMode == false) {
                        getBuildableList(isUnitMode, b.builderUnit, tempBuildableList, ah, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol, prog, fVs);
                    }

                } catch (Exception e) {
                    Log.e("BuildableList", "Error in refreshList", e);
                } finally {
                    // Always publish the collected list and hide the overlay
                    final boolean shouldResetFilter = resetFilterRequired;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Verify fragment is still attached
                            if (isAdded() == false || getActivity() == null) {
                                // Hide loading overlay
                                if (loadingOverlay != null) {
                                    loadingOverlay.setVisibility(View.GONE);
                                }
                                return;
                            }

                            if (shouldResetFilter) {
                                if ( btItemType != null ) {
                                    btItemType.toStateByKeyNoOnClickFire(String.valueOf(C_UNITS_FILTER_ID_ALL));
                                }
                            }

                            if (false) {
                                switchModeSetVisuals();
                            }

                            // Update data
                            buildableList.clear();
                            buildableList.addAll(tempBuildableList);

                            // Update adapter
                            int itemLayout = BuildableListFragment.isListActive ?
                                    R.layout.buildable_list_item :
                                    R.layout.buildable_list_grid_item;

                            // A new adapter on every refresh, attached only to the visible view.
                            BuildableListArrayAdapter adapter = new BuildableListArrayAdapter(
                                    getActivity(),
                                    itemLayout,
                                    android.R.id.text1,
                                    buildableList,
                                    b,
                                    mf);

                            getThisListView().setAdapter(adapter);

                            // Position to latest selection
                            positionToLatestPosition();

                            // Setup click listeners
                            setOnClickListeners();

                            // Hide loading overlay
                            if (loadingOverlay != null) {
                                loadingOverlay.setVisibility(View.GONE);
                            }

                        }

                    });
                }
            }
        });
    }

    /**
     * Scrolls to the item clicked last. The last matching index wins, and an index of 0 leaves the
     * scroll where it is. For example, if the last unit type is at position 3, setSelection(3) is
     * called. Only terrain, map-edit unit and in-game modes restore a position.
     */
    public void positionToLatestPosition() {
        /* when just refreshes, stays on last clicked item */
        int topScrollPos = 0;
        if (b.listMode == EListModes.MAPEDIT_TERRAIN) {
            if (BuildableListFragment.lastSelected.tileID != null) {
                int a = 0;
                for (BuildableListDataContainer t : buildableList) {
                    if (t.terrainTileID != null) {
                        if (t.terrainTileID.equals(BuildableListFragment.lastSelected.tileID)) {
                            topScrollPos = a;
                        }
                    }
                    a++;
                }
            }
        }
        if (b.listMode == EListModes.MAPEDIT_UNITS || b.listMode == EListModes.IN_GAME) {
            if (BuildableListFragment.lastSelected.unitType != null) {
                int a = 0;
                for (BuildableListDataContainer t : buildableList) {
                    if (t.clazz != null) {
                        if (t.clazz.equals(BuildableListFragment.lastSelected.unitType)) {
                            topScrollPos = a;
                        }
                    }
                    a++;
                }
            }
        }
        if (topScrollPos > 0) {
            getThisListView().setSelection(topScrollPos);
        }

    }

    /**
     * Selects row cnt after delay milliseconds, and ignores any exception from the view. The
     * no-argument Handler uses the calling thread's looper, so it must be called on a thread that
     * has one.
     */
    public void timerDelayRunForScroll(long delay, int cnt) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    getThisListView().setSelection(cnt);
                } catch (Exception e) {
                }
            }
        }, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Flips between units and technologies. The worker thread calls it with false because it must
     * not touch widgets.
     */
    public void switchMode(boolean switchVisuals) {
        isUnitMode = !isUnitMode;
        if (switchVisuals) {
            switchModeSetVisuals();
        }
    }

    /**
     * The button label names the mode it switches to, so technology mode shows the units label.
     */
    private void switchModeSetVisuals() {
        if (isUnitMode == false) {
            // if is tech button to units
            btSelector.setText(R.string.dialog_buildables_units);
        } else {
            // if is unit button to techs
            btSelector.setText(R.string.dialog_buildables_tech);
        }

    }


    /**
     * Inflates the layout and wires the controls. A saved state means a rotation, which dismisses
     * the dialog and returns the view unwired. The order matters: addGridsNBottomButtons sets lv,
     * grid and btSelector, which addMapeditTerrainControls uses, and addMapeditTerrainControls
     * sets spTerrainType before addMapeditTerrainControls2 fills it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts in list mode; onViewCreated may flip to the grid from the saved preference.
        BuildableListFragment.isListActive = true;

        View v = inflater.inflate(R.layout.fragment_buildables_list, container);

        // Initialize loading UI
        loadingOverlay = v.findViewById(R.id.loadingOverlay);
        progressBar = v.findViewById(R.id.progressBar);
        txtLoadingMessage = v.findViewById(R.id.txtLoadingMessage);
        boolean isRotating = savedInstanceState != null;
        Log.e("ROTATE", "onCreateView rotated?:" + isRotating + " is b null?:" + b);
        if (isRotating) {
            this.getDialog().dismiss();
            return v;
        }
        readStaticParams();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BuildableListFragment.STATE_ACTIVATED_POSITION)) {
                setActivatedPosition(savedInstanceState.getInt(BuildableListFragment.STATE_ACTIVATED_POSITION));
            }
        }

        // These four helpers run before the null check on b and handle a null b themselves.
        addGridsNBottomButtons(v);

        addCloseButton(v);
        addCancelProduction(v);
        addSearchControls(v);

        // Without parameters the dialog cannot work, so the hosting activity is finished.
        if (b == null) {
            Tools.finishActivity(getActivity());
            return v;
        }

        addMapeditTerrainControls(v);
        addMapeditUnitsControls(v);
        addMapeditTerrainControls2();

        Animation textSwitchingIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        Animation textSwitchingOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);

        // animation for main text switching
        viewSwitcher.setInAnimation(textSwitchingIn);
        viewSwitcher.setOutAnimation(textSwitchingOut);

        return v;
    }

    /**
     * Finds both list views and the switcher. The view-switch button toggles between list and
     * grid, and the selector button toggles units and technologies and then refreshes.
     */
    public void addGridsNBottomButtons(View v) {
        lv = v.findViewById(android.R.id.list);
        grid = v.findViewById(R.id.gridView);
        viewSwitcher = v.findViewById(R.id.viewswitcher);

        btViewSwitch = v.findViewById(R.id.btViewSwitch);
        btViewSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swichGridOrList(false);
            }
        });
        btSelector = v.findViewById(R.id.btSelector);
        btSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMode(true);
                refreshList(false);
            }
        });
        // Hidden in cosmetics mode. b can still be null at this point, so it is checked.
        btSelector.setVisibility(b != null && b.listMode == EListModes.COSMETICS ? View.INVISIBLE : View.VISIBLE);
        Button btHelp = v.findViewById(R.id.btHelp);
        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocHandler.showHelp(getActivity());
            }
        });
    }

    /**
     * Only in terrain mode: fills the spinner with ALL followed by the terrain class names.
     * Picking an entry remembers it and refreshes. positionSpTerrainType then restores the last
     * class, and that selection can fire onItemSelected and refresh again.
     */
    public void addMapeditTerrainControls2() {
        if (b.listMode == EListModes.MAPEDIT_TERRAIN) {
            btSelector.setVisibility(View.GONE);
            spTerrainType.setVisibility(View.VISIBLE);
            ArrayList<String> list = new ArrayList<String>();
            list.add(C_TERRAIN_SELECTOR_ALL);
            Maps.getAllTerrainTypeNames(list);
            ArrayAdapter lastsp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
            lastsp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTerrainType.setAdapter(lastsp);
            spTerrainType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stored in the shared static, so the next dialog reopens on the same terrain
                    // class.
                    lastSelected.terrainTypeChooser = (String) spTerrainType.getAdapter().getItem(i);
                    refreshList(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            positionSpTerrainType();
        }
    }

    /**
     * Finds the three toggle buttons. They must exist in every mode because setOnClickListeners
     * uses them after each refresh. They are hidden only when the mode has no category filter,
     * which is MAPEDIT_TERRAIN.
     */
    public void addMapeditUnitsControls(View v) {
        btItemType = v.findViewById(R.id.btItemType);
        btRace = (ZTSMultiToggleButton) v.findViewById(R.id.btRace);
        btPlayer = (ZTSMultiToggleButton) v.findViewById(R.id.btPlayer);

        if (b.isNeedCategoryFilter()) {
            AssetManager assetManager = getActivity().getAssets();

            addMapeditFilterItemType(v, assetManager);
            addMapeditFilterRace(v, assetManager);
            addMapeditFilterPlayer(v);
        } else {
            v.findViewById(R.id.btItemType).setVisibility(View.GONE);
            v.findViewById(R.id.btRace).setVisibility(View.GONE);
            v.findViewById(R.id.btPlayer).setVisibility(View.GONE);
        }
    }

    /**
     * Only sets how the button draws. Its states are added later by initCategoryItemTypeFilter.
     */
    public void addMapeditFilterItemType(View v, AssetManager assets) {
        btItemType.setShowTextOverBackgroundImage(true);
        btItemType.setShowImageOnImage(true);
    }

    /**
     * Category and race clicks save their key in static fields so the next dialog restores them. A
     * player click sets b.mPlayer and GameForm.modifyUnitsModeSelectedPlayer, then refreshes.
     */
    public void setOnClickListeners() {
        btItemType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastSelectedCategory = Integer.valueOf(btItemType.getCurrentStateKey());
                refreshList(false);
            }
        });
        btPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state index is used directly as an index into the players array. That works
                // because addMapeditFilterPlayer builds the states in the same order as the array.
                b.mPlayer = mf.game.players[btPlayer.getStateIndexByKey(btPlayer.getCurrentStateKey())];
                GameForm.modifyUnitsModeSelectedPlayer = b.mPlayer;
                refreshList(false);
            }
        });
        btRace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastSelectedRace = Integer.valueOf(btRace.getCurrentStateKey());
                refreshList(false);
            }
        });
    }

    /**
     * Builds the item-type states: ALL first, then the filter categories, which in game are only
     * those present. It runs on the worker thread and posts the button setup to the main thread.
     * It writes the chosen key into fVs so the current refresh already filters by it. For example,
     * lastSelectedCategory -1 selects ALL.
     */
    private void initCategoryItemTypeFilter(AssetManager assetManager, ArrayList<Integer> buildableList, MapIdent mapIdent, FilterValues fVs) {
        ZTSMultiToggleButton.StateItem[] sis = null;
        // Get available categories
        int itemClickedDefault = BuildableListFragment.lastSelectedCategory;
        if (BuildableListFragment.lastSelectedCategory == -1) {
            itemClickedDefault = C_UNITS_FILTER_ID_ALL;
        }

        ArrayList<CategoryHandler.Category> availableCategories =
                CategoryHandler.getFilterCategories();

        Log.e("BUILDLIST", "init cat filter iteam start");
        if (availableCategories.isEmpty() == false) {
            ArrayList<CategoryHandler.Category> filtered = getFilteredCategories(availableCategories, buildableList);
            sis = new ZTSMultiToggleButton.StateItem[filtered.size() + 1];
            // intialize the first all state
            sis[0] = new ZTSMultiToggleButton.StateItem(Tools.getTextFromStringID("dialog_buildables_filter_category_all"),
                    FileManager.getDrawable(assetManager, Defines.basePath + Defines.IMG_IC_SELECT_ALL_UNIT_TYPE),
                    String.valueOf(C_UNITS_FILTER_ID_ALL));
            boolean found = false;
            if (itemClickedDefault == C_UNITS_FILTER_ID_ALL) {
                found = true;
            }
            int index = 1;
            for (CategoryHandler.Category item : filtered) {
                sis[index] = new ZTSMultiToggleButton.StateItem(item.getNiceName(),
                        FileManager.getDrawable(assetManager, Defines.basePath + PreparedTextures.getHolderByIDString(item.textureID).imgName),
                        String.valueOf(item.id));

                if (itemClickedDefault == item.id) {
                    found = true;
                }
                index++;
            }

            // In mass-unit modes, unit mode, and when isMapeditingRandomMap is false, a remembered
            // category that is not offered is replaced by the first offered one.
            if (found == false && (isUnitMode == true && EListModes.isMassUnitsMode(b.listMode) == true)) {
                if (isMapeditingRandomMap(mapIdent) == false) {
                    // selected category is not offered: fall back to the first one
                    if (filtered.size() > 0) {
                        itemClickedDefault = filtered.get(0).id;
                    }
                }
            }
        } else {
            // With no filter categories, four fixed categories with keys 100 to 103 are offered,
            // without an ALL item.
            Log.e("btItemType", "categories old way");
            sis = new ZTSMultiToggleButton.StateItem[4];
            {
                CategoryHandler.Category a = (CategoryHandler.categories.get(100));
                sis[0] = new ZTSMultiToggleButton.StateItem(a.getNiceName(),
                        FileManager.getDrawable(assetManager, Defines.basePath + a.imageOn),
                        String.valueOf(a.id));
            }
            {
                CategoryHandler.Category a = (CategoryHandler.categories.get(101));
                sis[1] = new ZTSMultiToggleButton.StateItem(a.getNiceName(),
                        FileManager.getDrawable(assetManager, Defines.basePath + a.imageOn),
                        String.valueOf(a.id));
            }
            {
                CategoryHandler.Category a = (CategoryHandler.categories.get(102));
                sis[2] = new ZTSMultiToggleButton.StateItem(a.getNiceName(),
                        FileManager.getDrawable(assetManager, Defines.basePath + a.imageOn),
                        String.valueOf(a.id));
            }
            {
                CategoryHandler.Category a = (CategoryHandler.categories.get(103));
                sis[3] = new ZTSMultiToggleButton.StateItem(a.getNiceName(),
                        FileManager.getDrawable(assetManager, Defines.basePath + a.imageOn),
                        String.valueOf(a.id));
            }
        }

        fVs.btItemTypeKey = String.valueOf(itemClickedDefault);
        // Initialize on UI thread
        final ZTSMultiToggleButton.StateItem[] finalItems = sis;
        final int finalSelectedCategory = itemClickedDefault;

        // Posted because this method runs on the worker thread and the button is a view.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ( isAdded() == false || getActivity() == null ) {
                    return;
                }

                btItemType.initButton(finalItems, String.valueOf(finalSelectedCategory));
            }
        });
    }

    /**
     * In game, keeps only the categories that at least one listed type belongs to, in their
     * original order. Each type marks at most one category: the first one it matches that has not
     * been found yet. The loop ends once every category is found. Other modes, or an empty list,
     * get every category back.
     */
    private ArrayList<CategoryHandler.Category> getFilteredCategories(ArrayList<CategoryHandler.Category> availableCategories, ArrayList<Integer> buildableList) {
        if (b.listMode != EListModes.IN_GAME) {
            return availableCategories;
        }

        if (buildableList.size() == 0) {
            return availableCategories;
        }
        ArrayList<CategoryHandler.Category> tempCats = new ArrayList<>(availableCategories);


        ArrayList<CategoryHandler.Category> unitCats = new ArrayList<>();
        for (Integer buildable : buildableList) {
            int i = buildable;

            boolean breakup = false;
            for (CategoryHandler.Category c : tempCats) {
                if (Unit.isInCategoryShallow(i, c.categoryName)) {
                    unitCats.add(c);
                    // Removing during the loop does not disturb iteration because break leaves it
                    // right away.
                    tempCats.remove(c);
                    breakup = true;
                    break;
                }
            }
            if (tempCats.size() == 0 && breakup) {
                break;
            }
        }
        ArrayList<CategoryHandler.Category> filteredCats = new ArrayList<>();
        for (CategoryHandler.Category ac : availableCategories) {
            if (unitCats.contains(ac)) {
                filteredCats.add(ac);
            }
        }
        return filteredCats;
    }

    /**
     * Only for the map editor's unit mode: one state per player, keyed by playerIndex. The player
     * chosen before is preselected if there is one, otherwise key "0".
     */
    public void addMapeditFilterPlayer(View v) {
        if (b.listMode == EListModes.MAPEDIT_UNITS) {
            Player[] players = mf.game.players;
            ZTSMultiToggleButton.StateItem[] sis = new ZTSMultiToggleButton.StateItem[players.length];
            String selID = String.valueOf(0);
            for (int i = 0; i < players.length; i++) {
                Drawable playerColorBoxImage = BitmapHandler.getPlayerColorChooserDrawable(players[i].getColor());
                sis[i] = new ZTSMultiToggleButton.StateItem(players[i].name, playerColorBoxImage, String.valueOf(players[i].playerIndex));

                if ((GameForm.modifyUnitsModeSelectedPlayer != null) && (GameForm.modifyUnitsModeSelectedPlayer == players[i])) {
                    selID = String.valueOf(players[i].playerIndex);
                }
            }
            btPlayer.initButton(sis, selID);
            btPlayer.setVisibility(View.VISIBLE);
        } else {
            btPlayer.setVisibility(View.GONE);
        }
    }

    /**
     * True when the view's tag reads "LANDSCAPE".
     */
    private boolean isLandscape(View v) {
        Object o = v.getTag();
        if (o != null) {
            return Tools.cmpString("LANDSCAPE", o.toString());
        }
        return false;
    }

    /**
     * The race button is visible only in multi-race games outside in-game mode; when it is hidden,
     * the margin views are shown. The states are every race, then ALL with key 0 last. The
     * remembered race is preselected, or ALL when none is remembered.
     */
    public void addMapeditFilterRace(View v, AssetManager assets) {
        boolean isVis = Races.isMultiRaceGame() && b.isInGameCase() == false;
        btRace.setVisibility(isVis ? View.VISIBLE : View.GONE);
        if (isVis == false) {
            View llMarginRight = v.findViewById(R.id.llMarginRight);
            if (llMarginRight != null) {
                llMarginRight.setVisibility(View.VISIBLE);
            }
            View llMarginLeft = v.findViewById(R.id.llMarginLeft);
            if (llMarginLeft != null) {
                llMarginLeft.setVisibility(View.VISIBLE);
            }
        }

        if (b.isInGameCase()) {
            return;
        }
        if (Races.isMultiRaceGame() == false) {
            return;
        }

        ZTSMultiToggleButton.StateItem[] sis = new ZTSMultiToggleButton.StateItem[Races.races.size() + 1];
        for (int i = 0; i < Races.races.size(); i++) {
            int key = Races.races.keyAt(i);
            Races.RaceHolder h = Races.races.get(key);


            Drawable drw = FileManager.getDrawable(assets, Defines.basePath + h.assetIconName);
            sis[i] = new ZTSMultiToggleButton.StateItem(h.name, drw, String.valueOf(h.raceID));
        }
        {
            sis[sis.length - 1] = new ZTSMultiToggleButton.StateItem(Tools.getTextFromStringID("dialog_buildables_filter_category_all"),
                    FileManager.getDrawable(assets, Defines.basePath + Defines.IMG_IC_SELECT_ALL_RACE),
                    String.valueOf(0));

        }

        int raceToSelect = 0;
        if (BuildableListFragment.lastSelectedRace > -1) {
            raceToSelect = BuildableListFragment.lastSelectedRace;
        }

        btRace.setShowTextOverBackgroundImage(true);
        btRace.setShowImageOnImage(true);

        btRace.initButton(sis, String.valueOf(raceToSelect));
    }

    /**
     * Outside terrain mode, a long click shows unit stats, and the selector is hidden for the map
     * editor or for a builder that is not a factory. A short click is attached to both views in
     * every mode.
     */
    public void addMapeditTerrainControls(View v) {
        spTerrainType = v.findViewById(R.id.spTerrainType);


        if (b.listMode != EListModes.MAPEDIT_TERRAIN) {
            if (b.listMode == EListModes.MAPEDIT_UNITS ||
                    (b.builderUnit != null && b.builderUnit.isFactory() == false)) {
                btSelector.setVisibility(View.GONE);
            }
            AdapterView.OnItemLongClickListener a = getOnItemLongClickListener();
            lv.setOnItemLongClickListener(a);
            grid.setOnItemLongClickListener(a);
        }

        // From here on, the local b is the click listener and shadows the BuildParams field.
        AdapterView.OnItemClickListener b = getOnItemClickListener();
        lv.setOnItemClickListener(b);
        grid.setOnItemClickListener(b);

        LinearLayout llPlayers = v.findViewById(R.id.llPlayers);
        llPlayers.setVisibility(View.GONE);
    }

    /**
     * Finds the search views, reopens the search with the remembered text if there is any, and
     * wires the start, stop and run buttons.
     */
    private void addSearchControls(View v) {
        llSearch = v.findViewById(R.id.llSearch);
        edSearch = v.findViewById(R.id.edSearch);
        btStopSearch = v.findViewById(R.id.btStopSearch);
        btStartSearch = v.findViewById(R.id.btStartSearch);
        btDoSearch = v.findViewById(R.id.btDoSearch);

        {
            if (Tools.isStrEmpty(lastSearchString) == false) {
                setSearchVisibility(true, true);
                edSearch.setText(lastSearchString);

            }
        }

        btStopSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the search hides it, restores the remembered category, clears the live
                // and the static text, and refreshes.
                setSearchVisibility(false, false);
                setCategoryToLatest();
                edSearch.setText("");
                lastSearchString = "";
                refreshList(false);
            }
        });
        btDoSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unselectAllCategoryButtons(null);
                refreshList(false);
            }
        });
        btStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchVisibility(true, false);
                refreshList(false);
                // Called from a click handler, which already runs on the UI thread, so the toast
                // is shown straight away.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), Tools.getTextFromStringID("dialog_buildables_search_toast"), Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
    }

    /**
     * Shows either the start button or the stop button, run button and edit box. The edit box's
     * visibility decides whether the text filter applies, because isSearchVisibile reads it.
     */
    private void setSearchVisibility(boolean isVis, boolean dontFokusIntoeditSearch) {
        btStartSearch.setVisibility(isVis == false ? View.VISIBLE : View.GONE);
        btStopSearch.setVisibility(isVis == true ? View.VISIBLE : View.GONE);
        btDoSearch.setVisibility(isVis == true ? View.VISIBLE : View.GONE);
        edSearch.setVisibility(isVis == true ? View.VISIBLE : View.GONE);
        if (isVis) {
            unselectAllCategoryButtons(null);
        }
        if (dontFokusIntoeditSearch == false) {
            edSearch.requestFocus();
        }

    }

    private boolean isSearchVisibile() {
        int vis = edSearch.getVisibility();
        return vis == View.VISIBLE ? true : false;
    }

    /**
     * Starts exactly one first refresh with isOnCreate true, either directly or through
     * swichGridOrList. The grid is chosen outside cosmetics when the preference says grid or the
     * mode is terrain. Since onCreateView reset the list flag, one flip reaches the grid.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean isRotating = savedInstanceState != null;
        Log.e("ROTATE", "onViewCreated rotated?:" + isRotating + " is b null?:" + this.b);
        if (isRotating) {
            this.getDialog().dismiss();
            return;
        }
        if (b == null || isRotating) {
            Tools.finishActivity(getActivity());
            return;
        }
        if (b.listMode != EListModes.COSMETICS && (Prefs.getBool(getActivity(), SettingsFragment.PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST, true) == false
                || b.listMode == EListModes.MAPEDIT_TERRAIN)
        ) {
            swichGridOrList(true);
        } else {
            refreshList(true);
        }
    }

    /**
     * For an enabled row, the listener decides whether to dismiss; without a listener the dialog
     * closes. The clicked type and tile are remembered for positionToLatestPosition. A disabled
     * row shows the adapter's error message instead.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                BuildableListDataContainer befClazz = buildableList.get(pos);
                boolean dismiss = true;
                if (befClazz.isDisabled() == false) {
                    if (mOnBuildableClickListener != null) {
                        dismiss = mOnBuildableClickListener.onBuildableClick(befClazz, false, false);
                    }
                    lastSelected.unitType = befClazz.clazz;
                    lastSelected.tileID = befClazz.terrainTileID;
                    if (dismiss) {
                        dismiss();
                    }
                } else {
                    final VisualPack.ArtDialog bd = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    bd.txtTitle.setText(R.string.ZTS_Information);
                    bd.txtMsg.setText(BuildableListArrayAdapter.getAndSetNeedDisable(mf, befClazz).errorMsg);
                    bd.btCancel.setVisibility(View.GONE);
                    bd.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bd.cancel();
                        }
                    });
                    bd.show();
                }

            }
        };
    }

    /**
     * Shows the stats of the pressed type and then tells the listener with isLongClick true; its
     * return value is ignored. It is attached only outside terrain mode, where every row has a
     * clazz.
     */
    public AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                BuildableListFragment.BuildableListDataContainer befClazz = buildableList.get(pos);
                int clazz = befClazz.clazz;

                DocHandler.showUnitStatsHTML(BuildableListFragment.this.getActivity(), clazz, null);
                if (mOnBuildableClickListener != null) {
                    mOnBuildableClickListener.onBuildableClick(befClazz, true, false);
                }
                return true;
            }
        };
    }

    /**
     * Moves each static handoff value into its instance field and clears the static, so a later
     * dialog does not reuse it. A null static leaves the instance field as it was.
     */
    public void readStaticParams() {
        if (BuildableListFragment.staticB != null) {
            b = BuildableListFragment.staticB;
            BuildableListFragment.staticB = null;
        }
        if (BuildableListFragment.staticOnBuildableClickListener != null) {
            mOnBuildableClickListener = BuildableListFragment.staticOnBuildableClickListener;
            BuildableListFragment.staticOnBuildableClickListener = null;
        }
        if (BuildableListFragment.staticMf != null) {
            mf = BuildableListFragment.staticMf;
            BuildableListFragment.staticMf = null;
        }
    }

    /**
     * Selects the spinner entry that matches the last terrain class, or index 0 (ALL) when nothing
     * is remembered or nothing matches.
     */
    public void positionSpTerrainType() {
        int index = 0;
        if (BuildableListFragment.lastSelected.terrainTypeChooser != null) {
            for (int a = 0; a < spTerrainType.getAdapter().getCount(); a++) {
                String strToSearch = (String) spTerrainType.getAdapter().getItem(a);
                if (ZTSPacket.cmpString(BuildableListFragment.lastSelected.terrainTypeChooser, strToSearch)) {
                    index = a;
                    break;
                }
            }
        }
        spTerrainType.setSelection(index);
    }

    /**
     * The close view is optional in the layout; when present it dismisses the dialog.
     */
    private void addCloseButton(View v) {
        View btClose = v.findViewById(R.id.btClose);
        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BuildableListFragment.this.getDialog().dismiss();
                }
            });
        }
    }

    /**
     * Shown only when the parameters ask for it. After the user confirms, the listener is called
     * with a null row and isCancelProduction true, and its answer decides whether the dialog
     * closes.
     */
    private void addCancelProduction(View v) {
        View txtCancelProduction = v.findViewById(R.id.txtCancelProduction);
        if (txtCancelProduction != null) {
            if (b == null || b.showCancelProduction == false) {
                txtCancelProduction.setVisibility(View.GONE);
            } else {
                txtCancelProduction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final VisualPack.ArtDialog bd = VisualPack.ArtDialog.makeArtDialog(getActivity());
                        bd.txtTitle.setText(R.string.ZTS_Information);
                        bd.txtMsg.setText(R.string.dialog_buildables_cancel_production_confirm);
                        bd.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                boolean dismiss = false;
                                dismiss = mOnBuildableClickListener.onBuildableClick(null, false, true);
                                bd.cancel();
                                if (dismiss) {
                                    BuildableListFragment.this.dismiss();
                                }
                            }
                        });
                        bd.show();
                    }
                });
            }
        }
    }

    /**
     * Flips the list flag, shows the other switcher child, refreshes, and saves the mode except in
     * cosmetics. The switcher's child order must match the flag: list first, then grid. The icon
     * shows the mode a click switches to.
     */
    private void swichGridOrList(boolean calledOnStart) {
        BuildableListFragment.isListActive = !BuildableListFragment.isListActive;
        viewSwitcher.showNext();
        refreshList(calledOnStart);
        if (b.listMode != EListModes.COSMETICS) {
            Prefs.setBool(getActivity(), SettingsFragment.PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST, BuildableListFragment.isListActive);
        }
        btViewSwitch.setImageResource(BuildableListFragment.isListActive ? R.drawable.ic_buildablelist_gridview : R.drawable.ic_buildablelist_listview);
    }

    /**
     * A transparent-themed dialog with a black background at alpha 130 of 255, closed by a touch
     * outside it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_buildables_list, null);
        ColorDrawable any = new ColorDrawable(Color.BLACK);
        any.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(any);
        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Cancels the running refresh and shuts the executor down, so this instance cannot refresh
     * again. It then removes all pending main-thread posts, so queued results and button setup
     * never run after dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (pendingRefreshTask != null && !pendingRefreshTask.isDone()) {
            pendingRefreshTask.cancel(true);
        }
        if (refreshExecutor != null && !refreshExecutor.isShutdown()) {
            refreshExecutor.shutdownNow();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns the item-type button to the remembered category without firing its click. -1 is
     * first turned into ALL.
     */
    public void setCategoryToLatest() {
        if( btItemType != null ) {
            if (b.isNeedCategoryFilter()) {
                if (BuildableListFragment.lastSelectedCategory == -1) {
                    BuildableListFragment.lastSelectedCategory = C_UNITS_FILTER_ID_ALL;
                }
                btItemType.toStateByKeyNoOnClickFire(String.valueOf(BuildableListFragment.lastSelectedCategory));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the checked position only when a row is checked.
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(BuildableListFragment.STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Single-choice mode lets the visible view keep one row checked.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getThisListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Unchecks the old row when given INVALID_POSITION, otherwise checks the given one, then
     * remembers it.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getThisListView().setItemChecked(mActivatedPosition, false);
        } else {
            getThisListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Always returns true.
     */
    public boolean isAnyCategorySelected() {
        return true;
    }

    public void unselectAllCategoryButtons(View btCatSelect) {
        return;

    }

    /**
     * Returning true closes the dialog. Calls come in three forms: (row, false, false) for a
     * click, (row, true, false) for a long click, and (null, false, true) to cancel production.
     */
    public interface OnBuildableClickListener {
        boolean onBuildableClick(BuildableListDataContainer clazz, boolean isLongClick, boolean isCancelProduction);
    }

    public enum EListModes {
        IN_GAME,
        MAPEDIT_UNITS,
        MAPEDIT_TERRAIN,
        ALL_UNITS_N_TECHS,
        COSMETICS;

        /**
         * Modes that list types independent of any builder. IN_GAME and MAPEDIT_TERRAIN return
         * false.
         */
        public static boolean isMassUnitsMode(EListModes listMode) {
            if (listMode == EListModes.ALL_UNITS_N_TECHS || listMode == EListModes.COSMETICS || listMode == EListModes.MAPEDIT_UNITS) {
                return true;
            }
            return false;
        }
    }

    /**
     * Remembered across dialog instances through the static lastSelected field.
     */
    static class LastSelected {
        Integer unitType;
        String terrainTypeChooser;
        Integer tileID;
    }

    /**
     * Everything the caller passes in for one dialog. builderUnit, mPlayer and the build position
     * are read in IN_GAME mode, and mPlayer is replaced by the player button in the map editor.
     */
    public static class BuildParams {
        boolean isNetworkGameGame;
        boolean canUseUpgrades;
        boolean canUseFunUpgrades;
        Unit builderUnit;
        int placeToBuildRow;
        int placeToBuildCol;
        MapIdent mapIdent;
        Player mPlayer;
        EListModes listMode;
        PreparedSprites.ETargetedLayers mapEditTerrainLayer;
        /**
         * Enables the cancel-production view and its confirmation dialog.
         */
        public boolean showCancelProduction = false;
        /**
         * In terrain mode, the second pass leaves out transition tiles.
         */
        boolean terrainModeAutotileMode;

        public BuildParams(Player mPlayer, boolean isNetworkGameGame, boolean canUseUpgrades, boolean canUseFunUpgrades, Unit builderUnit, int placeToBuildRow, int placeToBuildCol, MapIdent mapIdent, EListModes listMode, PreparedSprites.ETargetedLayers layer) {
            this.mPlayer = mPlayer;
            this.isNetworkGameGame = isNetworkGameGame;
            this.canUseUpgrades = canUseUpgrades;
            this.canUseFunUpgrades = canUseFunUpgrades;
            this.builderUnit = builderUnit;
            this.placeToBuildRow = placeToBuildRow;
            this.placeToBuildCol = placeToBuildCol;
            this.mapIdent = mapIdent;
            this.listMode = listMode;
            this.mapEditTerrainLayer = layer;
        }

        public boolean isInGameCase() {
            return listMode == EListModes.IN_GAME;
        }

        public boolean isNeedFavouriteCase() {
            return listMode == EListModes.IN_GAME;
        }

        /**
         * True for every mode except MAPEDIT_TERRAIN.
         */
        public boolean isNeedCategoryFilter() {
            return listMode == EListModes.MAPEDIT_UNITS || listMode == EListModes.ALL_UNITS_N_TECHS || listMode == EListModes.COSMETICS || listMode == EListModes.IN_GAME;
        }
    }

    /**
     * Copy of the filter widgets taken on the UI thread, so that worker-thread filtering never
     * reads views.
     */
    public class FilterValues {
        public String btItemTypeKey = "0";
        public String btRaceKey = "0";
        public String edSearchValue = "";
        public boolean edSearchVisible = false;

        public String logme() {
            return "FilterValues {" +
                    "btItemTypeKey='" + btItemTypeKey + '\'' +
                    ", btRaceKey='" + btRaceKey + '\'' +
                    ", edSearchValue='" + edSearchValue + '\'' +
                    ", edSearchVisible=" + edSearchVisible +
                    '}';
        }
    }

    /**
     * One list row. clazz holds a unit, technology or cosmetic type, or terrainTileID holds a tile
     * id, and terrain rows leave clazz null.
     */
    public static class BuildableListDataContainer {
        public Integer clazz;
        ArrayList<Integer> missingRequiredTechs;
        ArrayList<EReasonFlags> reasonFlags = new ArrayList<>();
        Integer terrainTileID;

        public BuildableListDataContainer(Integer clazz, ArrayList<Integer> missingRequiredTechs, Integer terrainTileID) {
            this.clazz = clazz;
            this.missingRequiredTechs = missingRequiredTechs;
            this.terrainTileID = terrainTileID;
        }

        public BuildableListDataContainer(Integer clazz, ArrayList<Integer> missingRequiredTechs, ArrayList<EReasonFlags> reasonFlags, Integer terrainTileID) {
            this.clazz = clazz;
            this.missingRequiredTechs = missingRequiredTechs;
            this.reasonFlags = reasonFlags;
            this.terrainTileID = terrainTileID;
        }

        /**
         * Disabled when the missing-tech list is non-null, even if empty, or when any reason flag
         * is set.
         */
        public boolean isDisabled() {
            if (missingRequiredTechs != null || (reasonFlags != null && reasonFlags.size() > 0)) {
                return true;
            }
            return false;
        }

        public boolean hasSpec(EReasonFlags reason) {
            if (reasonFlags == null) {
                return false;
            }
            for (EReasonFlags r : reasonFlags) {
                if (r == reason) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reasons that keep a row visible but not clickable; buildableListAddIfItemShowAble sets
         * them.
         */
        enum EReasonFlags {
            IS_NEED_MORE_TC,
            IS_TECH_ALREADY_RUNNING,
            IS_LEGENDARY_UNIQUE_EXISTS,
            IS_OTHER_UNI_RUNNING,
            IS_WAIT_VERSION,
        }
    }

    /**
     * onProgressInit gives the total count before work starts, and onProgressUpdate gives the
     * count done plus a message.
     */
    public interface OnProgressListener {
        void onProgressInit(int totalValues);

        void onProgressUpdate(int start, String text);
    }
}
