package com.tellevan.strategylibrary;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.HudButtonList;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import com.tellevan.strategylibrary.gui.hud.HudLabel;
import com.tellevan.strategylibrary.gui.hud.UiHudInfoBoxEntity;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import com.tellevan.strategylibrary.ui.WaypointManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.andengine.audio.sound.Sound;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.entity.text.Text;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    public static boolean IS_TC_CLICKABLE = true;
    public static boolean IS_ONE_ATLAS_SPRITE_BATCH_TERRAIN;
    public static boolean IS_SPRITE_BATCH_TERRAIN = true;
    public static boolean IS_SPRITE_BATCH_TERRAIN_USE_MAP_SPRITEBATCH = true; // use mf spritebatch for terrain
    public static boolean IS_DEBUG_MINIMAL_TEXTURE_LOAD = false;
    public static class GetBestUiUnitMultiTiledResult {
        public UiUnit.UiUnitMultiTiled uiUnitMultiTiled;
        public UiUnit.UiDefinition.UiVisual uiVisual;
        public UiUnit.UiDefinition.EUiVisualType usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.DEFAULT;
    }

    public static Map<Integer, UiUnit> sampleBuildables = new HashMap<Integer, UiUnit>();
    public static SparseArrayToGsonUnitDefinition unitDefinitions; // sparse array of UnitDefinition
    static String unitInjectionResult;

    public static TiledTextureRegion hudTextCurrentActionBg;
    public static TiledTextureRegion imgArrow;
    public static TiledTextureRegion imgArrowBurn;
    public static TiledTextureRegion imgArrowHeal;
    public static TiledTextureRegion imgArrowSword;
    public static TiledTextureRegion imgBuild;
    public static TiledTextureRegion imgConvert;
    public static TiledTextureRegion imgCrossHairs;
    public static TiledTextureRegion imgHUDKillUnit;
    public static TiledTextureRegion imgHUDMessages;
    public static TiledTextureRegion imgHUDNextHighlight;
    public static TiledTextureRegion imgHUDNextTurn;
    public static TiledTextureRegion imgHUDShopClone;
    public static TiledTextureRegion imgHUDShopConvert;
    public static TiledTextureRegion imgHUDShopCure;
    public static TiledTextureRegion imgHUDShopIncinerate;
    public static TiledTextureRegion imgHUDShopStrengthen;
    public static TiledTextureRegion imgHUDShopStuffy;
    public static TiledTextureRegion imgHUDStandGround;
    public static TiledTextureRegion imgHUDUnitInfo;
    public static TiledTextureRegion imgHUDWaypoint;
    public static TiledTextureRegion imgHUDZoomIn;
    public static TiledTextureRegion imgHUDZoomOut;
    public static TiledTextureRegion imgHeal;
    public static TextureHolder imgHourGlass;
    public static TextureHolder imgHourGlassSave;
    public static TextureHolder imgHourGlassUpload;
    public static TiledTextureRegion imgMend;
    public static int imgMessageSpotPrepTexture;
    public static PreparedTextures.PreparedTextureHolder imgSelection;
    public static TiledTextureRegion imgWayPoint;
    public static WorldMap.TileLocation lastSelectedWaypointLocation;
    public static Sound soundSelected;

    public ArrayList<HudButton> allHudButtons;
    public HudButton hudButtonControlUnit;
    public HudButton hudButtonFFW;
    public HudButton hudButtonFFWWWWWW;
    public HudButton hudButtonKillUnit;
    public HudButtonList hudButtonListMore;
    public HudButton hudButtonMapEditAutodecor;
    public HudButton hudButtonMapEditAutotileing;
    public HudButton hudButtonMapEditEraseDecor;
    public HudButton hudButtonMapEditEraseUnit;
    public HudButton hudButtonMapEditFill;
    public HudButton hudButtonMapEditLockScroll;
    public HudButton hudButtonMapEditPicker;
    public HudButton hudButtonMapEditPlayerColor;
    public HudButton hudButtonMapEditStamp;
    public HudButton hudButtonMapEditTerrain;
    public HudButton hudButtonMapEditUndo;
    public HudButton hudButtonMapEditUnit;
    public HudButton hudButtonMapEditUnitDel;
    public HudButton hudButtonMapEditUnitPlayer;
    public HudButton hudButtonMenu;
    public HudButton hudButtonMessages;
    public HudButton hudButtonMore;
    public HudButton hudButtonNextHighlight;
    public HudButton hudButtonNextTurn;
    public HudButton hudButtonObjectives;
    public HudButton hudButtonSetWaypoint;
    public HudButton hudButtonShopClone;
    public HudButton hudButtonShopConvert;
    public HudButton hudButtonShopCure;
    public HudButton hudButtonShopIncinerate;
    public HudButton hudButtonShopStrengthen;
    public HudButton hudButtonShopStuffy;
    public HudButton hudButtonSkin;
    public HudButton hudButtonStandGround;
    public HudButton hudButtonUnitInfo;
    public HudButton hudButtonUnitNext;
    public HudButton hudButtonUnitPrev;
    public ArrayList<HudButton> hudButtonWeaponOptions;
    public AnimatedSprite hudButtonZoomIn;
    public AnimatedSprite hudButtonZoomOut;
    public HudButton hudHourGlass;
    public HudLabel hudImageLabel;
    public Entity hudItemAIWorking;
    public Text hudTextCurrentAction;
    public Sprite hudTextCurrentActionBgSprite;
    public UiHudInfoBoxEntity hudUnitInfoBox;
    public TMXTiledMap mTMXTiledMap;

    public AnimatedSprite spriteSelection;
    public AnimatedSprite spriteArrow;
    public AnimatedSprite spriteArrowSword;
    public AnimatedSprite spriteArrowHeal;
    public AnimatedSprite spriteArrowBurn;
    public AnimatedSprite spriteWayPoint;
    public HighLight highLight;
    public HighLightPath highLightPath;
    Shape[][] shapesVisiblity;
    Sprite[][] terrainTiles;
    SparseArrayToGson<Sprite> terrainDecoration;
    Unit[] unitList;
    public Entity layerHighlightShootRange;
    public Entity layerUnitSelection;
    public Entity layerUnits;
    public Entity layerCarriers;
    public Entity layerCarriersThatCanMove;
    public Entity layerOverlaps;
    public Entity layerHighlight;
    public Entity layerVisibility;
    public Entity layerWayPoint;
    public Entity layerTerrain;
    public Entity layerTerrainDecor;

    /* SPRITEBATCH TERRAIN */
    int[][] terrainSpriteBatchNavigator;
    SpriteBatch[][] terrainSpriteBatchNavigatorSpriteBatch;
    SparseArrayToGson<SpriteBatch> terrainSpriteBatches;
    /* END TERRAIN */

    public ProgressBarManager progressBarManager;

    ArrayList<Text> scoreTexts;
    boolean isGameOverDialogAlreadyShown = false;
    boolean isShowingAIProgress = false;
    EShowAiIsPlayingOptions isShowingAIProgressOption = EShowAiIsPlayingOptions.NORMAL;
    public boolean isUnitAnimationRunning = false;
    int restartedCountAfterFinish = 0;

    private GameForm mf;

    /**
     * Read once from preferences at construction, defaulting to true. It is volatile so a change
     * made on one thread is seen by readers on another.
     */
    private volatile boolean needProductionIndicator = Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, true);
    public HighLight getHighLight() {
        return highLight;
    }
    public AccountDataHandler adh;
    public WaypointManager waypointManager;

    public Ui(GameForm form) {
        setMf(form);
        highLight = new HighLight(this);
        highLightPath = new HighLightPath(this);
        layerHighlightShootRange = new Entity();
        layerUnitSelection = new Entity();
        layerUnits = new Entity();
        layerCarriers = new Entity();
        layerCarriersThatCanMove = new Entity();
        layerOverlaps = new Entity();
        layerHighlight = new Entity();
        layerVisibility = new Entity();
        layerWayPoint = new Entity();
        layerTerrain = new Entity();
        layerTerrainDecor = new Entity();
        adh = new AccountDataHandler(form);
        waypointManager = new WaypointManager(this);
    }

    public void setHighLight(HighLight h) {
        highLight = h;
    }

    public boolean isNeedProductionIndicator() {
        return needProductionIndicator;
    }

    public void setNeedProductionIndicator(boolean needProductionIndicator) {
        this.needProductionIndicator = needProductionIndicator;
        // The new value is persisted, so it also applies to later games.
        Prefs.setBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, needProductionIndicator);
    }

    public void hideHightlightAndPath() {
        getMf().ui.highLight.hideHighlight();
        getMf().ui.highLightPath.hidePath();
    }

    /**
     * Does nothing for a unit that has no UI object or sprites yet.
     */
    @Override
    public void setUnitZIndex(Unit unit, int zIndex) {

        UiUnit uiUnit = (UiUnit) unit.uiReference;
        if (uiUnit != null) {
            if (uiUnit.sprites != null) {
                uiUnit.sprites.setZIndex(this, zIndex);
            }
        }
    }


    /**
     * True in either terrain modify mode or unit modify mode.
     */
    public boolean isMapEditMode() {
        return GameForm.isModifyMode || GameForm.isModifyUnitsMode;
    }

    @Override
    public void setUnitSelected(Unit unit) {
        UiUnit uiUnit = (UiUnit) unit.uiReference;

        highLight.showHighlightForUnitCarrierSafe(uiUnit, false, 0);
    }

    @Override
    public void faceToDirection(Unit unit, WorldMap.TileLocation dir) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui != null) {
            // The target tile is first turned into one of the unit's facing directions.
            if (ui.sprites != null) ui.sprites.faceTo(getFacingDirection(unit, dir));
        }
    }

    @Override
    public void faceToDirection(Unit unit, Unit.EFacingDirection facingDirection) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui != null) {
            if (ui.sprites != null) ui.sprites.faceTo(facingDirection);
        }
    }

    @Override
    public void showUiUnit(Unit unit) {
        // Units without a UI object are logged with position and hp and skipped, since there are
        // no sprites to show.
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui == null) {
            Log.e("showUiUnit", "showUiUnit has no ui unit:" + unit.name() + " hp:" + unit.hp + " r:" + unit.getSafeRow() + " c:" + unit.getSafeCol());
            return;
        }
        Unit.EIsUnitVisibile visiblity = unit.isVisibleToObserver();
        // Every visibility state except NO counts as visible here.
        boolean isVisible = !(visiblity == Unit.EIsUnitVisibile.NO);
        this.updateUiUnitStatusIndicators(unit, visiblity, false);
        this.updateUiUnitRemainingToDo(unit);
        // Touch-area registration and visibility change the scene graph, so they run under the
        // engine lock. The indicator updates before it take the lock themselves where needed.
        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        try {
            ui.sprites.sceneRegisterTouchArea(getMf(), true);
            ui.sprites.setVisible(isVisible);
        } finally {
            engineLock.unlock();
        }
    }

    /**
     * False only when the user chose NO_VISIBILITY. Every other skip choice still counts as
     * needing animations.
     */
    public boolean isUserNeedsAnimations() {
        return getMf().game.userAskedForSkippingAnimations != Game.EAnimSkip.NO_VISIBILITY;
    }

    /**
     * True when the user skipped animations with NO_ANIM or has turned animations off in settings,
     * which default to on.
     */
    public boolean isUserNeedsNoAnimationsButNeedsVisibility() {
        return (getMf().game.userAskedForSkippingAnimations == Game.EAnimSkip.NO_ANIM || !Prefs.getBool(getMf(), SettingsFragment.PREF_KEY_ANIMS, true));
    }

    public void startStopUserNoNeedsAnimations(Game.EAnimSkip animSkip) {
        getGame().userAskedForSkippingAnimations = animSkip;
        // NO_VISIBILITY hides the board layers and shows the AI-working marker. Any other choice
        // restores the board.
        if (!isUserNeedsAnimations()) {
            showHideLayers(true);
        } else {
            showHideLayers(false);
        }
    }

    /**
     * With hide set to true, the AI-working marker is shown and every board layer listed here is
     * hidden. With false, the reverse happens.
     */
    public void showHideLayers(boolean hide) {
        hudItemAIWorking.setVisible(hide);
        layerUnitSelection.setVisible(!hide);
        layerCarriers.setVisible(!hide);
        layerCarriersThatCanMove.setVisible(!hide);

        layerUnits.setVisible(!hide);
        layerOverlaps.setVisible(!hide);
        layerHighlight.setVisible(!hide);
        layerVisibility.setVisible(!hide);
        layerWayPoint.setVisible(!hide);
        layerTerrain.setVisible(!hide);
        layerTerrainDecor.setVisible(!hide);

        // Maps without a TMX file have no tiled map, so only TMX maps toggle their first TMX
        // layer.
        if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName)) {
            TMXLayer tmx = mTMXTiledMap.getTMXLayers().get(0);
            tmx.setVisible(!hide);
        }
    }

    public void updateUiUnitRemainingToDo(Unit unit) {

        // Returns quietly when no form or engine exists yet, so it can be called before the scene
        // is set up.
        if (getMf() == null) return;
        if (getMf().getEngine() == null) return;
        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        try {
            UiUnit ui = (UiUnit) unit.uiReference;
            if (ui != null) {

                // Units with actions left are drawn at full brightness. Units with nothing left to
                // do are dimmed to 60 percent grey.
                if (unit.hasRemainingToDo()) {
                    ui.sprites.setColor(1f, 1f, 1f);
                } else {
                    ui.sprites.setColor(0.6f, 0.6f, 0.6f);
                }
            }
        } finally {
            engineLock.unlock();
        }
    }

    public void updateUiUnitEffectIndicator(Unit unit) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui != null) {
            if (ui.spriteHp != null)
                ui.spriteHp.updateIndicators(unit, ui);
        }
    }

    public boolean startFloating(int col, int row, final Const.EffectDef type,
                                 Unit ref, WorldMap.TileLocation loc, WorldMap.TileLocation destLoc,
                                 int range, final GameForm.OnBuildListener onBuildListener,boolean isTransferCashAfter) {
        return getMf().buildConfirmationHandler.startFloating(col, row, type, ref, loc, destLoc, range, onBuildListener,isTransferCashAfter);
    }

    @Override
    public void updateUiUnitStatusIndicators(Unit unit, Unit.EIsUnitVisibile visibile, boolean wasOwnerChange) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui != null && ui.sprites != null) {
            // an owner change remembered on the sprites is applied once, then cleared
            if (wasOwnerChange) {
                ui.sprites.wasOwnerChange = wasOwnerChange;
            }
            if (!wasOwnerChange && ui.sprites.wasOwnerChange) {
                wasOwnerChange = ui.sprites.wasOwnerChange;
            }
            ui.sprites.wasOwnerChange = false;
            // A null visibility means "work it out here" from the unit's own view of the observer.
            if (visibile == null) {
                visibile = ui.unit.isVisibleToObserver();
            }
            // Without a form or engine there is nothing to draw on, so only the flag handling
            // above takes effect.
            if (getMf() != null && getMf().getEngine() != null) {
                if (ui.spriteHp != null) {
                    ui.spriteHp.update();
                }
                // The sprites are moved to the unit's current tile on every call, so any status
                // update also fixes a stale position.
                ui.sprites.setPosition(unit.getSafeRow(), unit.getSafeCol());
                // An owner change always recolours to the new owner's colour, even for hidden town
                // centers. The town-center and occupancy rules below then do not run in this call.
                if (wasOwnerChange) {
                    ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(),
                            ui.unit.getPlayer().getColor());
                } else {
                    if (ui.unit.isTC()) {
                        if (visibile == Unit.EIsUnitVisibile.YES) {
                            ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(),
                                    ui.unit.getPlayer().getColor());
                            ui.sprites.setAlpha(1f);
                        } else {
                            // hidden town centers are shown in neutral color
                            ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(),
                                    getGame().playerNeutral.getColor());
                            // The alpha of 0.65 makes a town center the observer cannot see look
                            // faded next to visible ones.
                            ui.sprites.setAlpha(0.65f);
                        }
                    } else if (ui.unit.isOccupiable()) {
                        ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(),
                                ui.unit.getPlayer().getColor());
                        ui.sprites.setAlpha(1f);
                    }
                    if (ui.needOccupacyDisplay()) {
                        // A definition with an OCCUPIED visual gets a full image refresh, but only
                        // while visible. Otherwise the two-frame animation is used if enabled.
                        if (isUnitImageChangeReasonHasAppearanceDefinition(ui.unit, EUnitImageChangeReason.OCCUPACY_CHANGED)) {
                            if (visibile == Unit.EIsUnitVisibile.YES) {
                                updateUiUnitImage(ui.unit, EUnitImageChangeReason.ALL, false);
                            }
                        } else if (Defines.ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM) {
                            // Frame 1 is the occupied frame. It is shown only when the unit
                            // carries something and is visible, so a hidden building never reveals
                            // that it is occupied.
                            if (ui.unit.isCarryingCurrently() && visibile == Unit.EIsUnitVisibile.YES) {
                                ui.sprites.stopAnimation(1);
                            } else {
                                ui.sprites.stopAnimation(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the best image for the unit and gathers the neighbours whose joined image depends on
     * it. Each of those is then refreshed with the same reason.
     */
    public GetBestUiUnitMultiTiledResult getBestUiUnitMultiTiledWithNeighborRefresh(Unit unit,
                                                                                    EUnitImageChangeReason unitImageChangeReason) {
        Set<Unit> modifiedNeigbours = new HashSet<Unit>();
        GetBestUiUnitMultiTiledResult result = getBestUiUnitMultiTiled(unit, unitImageChangeReason, modifiedNeigbours);
        if (Defines.isL()) Defines.loge("AAAN", "have neigbors?");
        if (modifiedNeigbours.size() > 0) {
            if (Defines.isL()) Defines.loge("AAAN", "Neigbors!:" + modifiedNeigbours.size());
            // neighbours joined to this unit need their images refreshed too
            for (Unit neighbor : modifiedNeigbours) {
                updateUiUnitImage(neighbor, unitImageChangeReason, false);
            }
        }
        return result;
    }

    /**
     * Tells whether the unit's definition, including cosmetics, has a visual that reacts to this
     * reason. CONSTRUCTION or DAMAGED react to hp gain or loss, JOIN or JOINX to object creation,
     * and OCCUPIED to occupancy change. The result is false when the unit has no UI object, no
     * definitions are loaded, or no definition is found.
     */
    public static boolean isUnitImageChangeReasonHasAppearanceDefinition(Unit unit, EUnitImageChangeReason unitImageChangeReason) {
        boolean ret = false;
        UiUnit uiUnit = (UiUnit) unit.uiReference;
        if (uiUnit != null) {
            if (Ui.unitDefinitions != null) {
                UiUnit.UnitDefinition unitDefinition = Ui.getUnitDefinitionWithCosmetics(uiUnit.unit);
                if (unitDefinition != null) {
                    //TEST IF CAN OCCUR ON THIS UNIT
                    for (UiUnit.UiDefinition.UiVisual visual : unitDefinition.uiDefinition.visuals) {
                        if ((visual.isType(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION)) && ((unitImageChangeReason == EUnitImageChangeReason.HP_GAIN || unitImageChangeReason == EUnitImageChangeReason.HP_LOSS))) {
                            ret = true;
                            break;
                        }
                        if ((visual.isType(UiUnit.UiDefinition.EUiVisualType.DAMAGED)) && ((unitImageChangeReason == EUnitImageChangeReason.HP_GAIN || unitImageChangeReason == EUnitImageChangeReason.HP_LOSS))) {
                            ret = true;
                            break;
                        }
                        if ((visual.isType(UiUnit.UiDefinition.EUiVisualType.JOIN) || visual.isType(UiUnit.UiDefinition.EUiVisualType.JOINX)) && ((unitImageChangeReason == EUnitImageChangeReason.OBJ_CREATED))) {
                            ret = true;
                            break;
                        }
                        if ((visual.isType(UiUnit.UiDefinition.EUiVisualType.OCCUPIED)) && ((unitImageChangeReason == EUnitImageChangeReason.OCCUPACY_CHANGED))) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Looks at the tile offset by the given deltas. Tiles outside the map and empty tiles are
     * ignored.
     */
    private static void checkNeighbor(Unit unit,
                                      UiUnit.UnitDefinition unitDefinition,
                                      int deltaRowInfo,
                                      int deltaColInfo,
                                      String code,
                                      StringBuilder neighborsBuilder,
                                      Set<Unit> modifiedNeigbours) {
        int row = unit.getSafeRow() + deltaRowInfo;
        int col = unit.getSafeCol() + deltaColInfo;
        if (unit.map.isTileInMap(row, col)) {
            Unit neighbor = unit.map.getTileUnits()[row][col];
            if (neighbor != null) {
                // Only neighbours whose type the definition treats as similar for joining add
                // their code. The set may be null when only the code string is wanted.
                if (unitDefinition.uiDefinition.isSimilarAtJoin(unit.type, neighbor.type)) {
                    neighborsBuilder.append(code).append(",");

                    if (modifiedNeigbours != null) modifiedNeigbours.add(neighbor);
                }
            }
        }
    }

    /**
     * Returns the codes of joinable neighbours. Cardinal codes come first in the order down, up,
     * right, left, then diagonals when requested.
     */
    private static String processNeighbors(Unit unit,
                                           UiUnit.UnitDefinition unitDefinition,
                                           Set<Unit> modifiedNeigbours,
                                           boolean processDiagonals) {
        // Starting with a comma and adding a comma after each code leaves every code between two
        // commas. For example, similar neighbours below and to the right give "," + DN + "," + RT
        // + ",". With no neighbours the result is just ",".
        StringBuilder neighborsBuilder = new StringBuilder(",");

        // Check cardinal directions first
        for (NeighborDirection dir : CARDINAL_DIRECTIONS) {
            checkNeighbor(unit, unitDefinition, dir.rowOffset, dir.colOffset, dir.visualCode, neighborsBuilder, modifiedNeigbours);
        }

        // Only check diagonal directions if requested
        if (processDiagonals) {
            for (NeighborDirection dir : DIAGONAL_DIRECTIONS) {
                checkNeighbor(unit, unitDefinition, dir.rowOffset, dir.colOffset, dir.visualCode, neighborsBuilder, modifiedNeigbours);
            }
        }

        return neighborsBuilder.toString();
    }

    // Static constants for neighbor directions
    private static final NeighborDirection[] CARDINAL_DIRECTIONS = {
            new NeighborDirection(1, 0, UiUnit.UiDefinition.UiVisual.DN),    // down
            new NeighborDirection(-1, 0, UiUnit.UiDefinition.UiVisual.UP),   // up
            new NeighborDirection(0, 1, UiUnit.UiDefinition.UiVisual.RT),    // right
            new NeighborDirection(0, -1, UiUnit.UiDefinition.UiVisual.LT)    // left
    };

    private static final NeighborDirection[] DIAGONAL_DIRECTIONS = {
            new NeighborDirection(1, 1, UiUnit.UiDefinition.UiVisual.DR),    // down-right
            new NeighborDirection(-1, -1, UiUnit.UiDefinition.UiVisual.UL),  // up-left
            new NeighborDirection(-1, 1, UiUnit.UiDefinition.UiVisual.UR),   // up-right
            new NeighborDirection(1, -1, UiUnit.UiDefinition.UiVisual.DL)    // down-left
    };

    // Helper class to store neighbor direction data
    private static class NeighborDirection {
        final int rowOffset;
        final int colOffset;
        final String visualCode;

        NeighborDirection(int rowOffset, int colOffset, String visualCode) {
            this.rowOffset = rowOffset;
            this.colOffset = colOffset;
            this.visualCode = visualCode;
        }
    }

}
