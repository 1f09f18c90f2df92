/*
 * Connects the game model to the AndEngine scene and to Android dialogs for a turn-based strategy
 * map. It implements IMapUiConnector and the turn UI connector, so model code calls it to create,
 * recolour, move, hide and destroy unit sprites, to refresh fog of war, and to show notices,
 * tooltips and the game-over screen. A unit's look comes from unitDefinitions:
 * getBestUiUnitMultiTiled picks a visual, and UiUnit.Sprites holds one AnimatedSprite per image
 * part on the layer entities built in the constructor. Player and AI tasks go through
 * postBasicTask or postBasicTask2, which animate a unit or projectile and, from the modifier
 * listener, call postBasicTaskEffectiveExecutions to apply the game effect. Most scene changes run
 * under the engine lock, while dialogs are posted to the Android UI thread. The AI loop and
 * basicTaskExecution also synchronise on this object and use wait and notifyAll to pace tasks
 * against animations.
 */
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
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.gui.animations.AnimAny;
import com.tellevan.strategylibrary.gui.animations.AnimationTagManager;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.primitive.Rectangle;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.gfx.HpIndicator;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import java.io.ByteArrayInputStream;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.tmx.TMXLoader;
import org.andengine.extension.tmx.TMXProperties;
import org.andengine.extension.tmx.TMXProperty;
import org.andengine.extension.tmx.TMXTile;
import org.andengine.extension.tmx.TMXTileProperty;
import org.andengine.extension.tmx.util.exception.TMXLoadException;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.util.color.Color;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.files.LoadTerrainExtra;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.BlockItem;
import com.tellevan.strategylibrary.map.terrain.MasterTile;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import org.andengine.entity.IEntity;
import android.widget.Toast;
import com.tellevan.strategylibrary.core.TooltipDialog;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;
import com.tellevan.strategylibrary.messaging.GameMessagesFragment;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import java.util.Iterator;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;
import org.andengine.entity.modifier.IEntityModifier;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.PreparedSprites.PreparedSpriteHolder;
import com.tellevan.strategylibrary.PreparedTextures.PreparedTextureHolder;
import com.tellevan.strategylibrary.files.LoadGraphics;
import org.andengine.engine.Engine.EngineLock;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.modifier.PathModifier.Path;
import org.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseLinear;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import org.andengine.util.adt.transformation.Transformation;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import java.util.Comparator;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.opengl.texture.TextureManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import com.tellevan.strategylibrary.trash.TiledTextureRegionX;
import java.io.BufferedInputStream;
import java.io.IOException;
/**
 * UI side of the game: map loading, notification dialogs and
 * tile and screen coordinate helpers.
 */
/** this class will handle all the ui updates  */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    public static boolean IS_TC_CLICKABLE = true;
    public static boolean IS_ONE_ATLAS_SPRITE_BATCH_TERRAIN;
    public static boolean IS_SPRITE_BATCH_TERRAIN = true;
    public static boolean IS_SPRITE_BATCH_TERRAIN_USE_MAP_SPRITEBATCH = true; // use mf spritebatch for terrain
    public static boolean IS_DEBUG_MINIMAL_TEXTURE_LOAD = false;
    /**
     * Result of getBestUiUnitMultiTiled: the chosen image-part set, the visual it came from and
     * which visual type won. usedUiVisualType stays DEFAULT when only the fallback first visual is
     * returned, and that is how updateUiUnitImage tells an attack or die animation apart from an
     * ordinary image.
     */
    public static class GetBestUiUnitMultiTiledResult {
        public UiUnit.UiUnitMultiTiled uiUnitMultiTiled;
        public UiUnit.UiDefinition.UiVisual uiVisual;
        public UiUnit.UiDefinition.EUiVisualType usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.DEFAULT;
    }

    public static Map<Integer, UiUnit> sampleBuildables = new HashMap<Integer, UiUnit>();
    /**
     * Looked up by unit type in getUnitDefinitionDefault and isUnitDefinitionExists. While it is
     * null, getBestUiUnitMultiTiled skips the visual search and falls back to getImgData, which
     * then returns null because isUnitDefinitionExists is false.
     */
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

    /**
     * Searched by getTooltipPointToHudButton for the button whose definition matches a tooltip's
     * button name.
     */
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
    /**
     * Set by createWorldMap and left null for TMX-free maps, which is why showHideLayers and
     * refreshVisibilityOfEntities check Maps.isTMXFreeMapID before reading its first layer.
     */
    public TMXTiledMap mTMXTiledMap;

    /**
     * Replaced on each showSelection and set to null by hideSelection, so at most one selection
     * mark exists at a time.
     */
    public AnimatedSprite spriteSelection;
    public AnimatedSprite spriteArrow;
    public AnimatedSprite spriteArrowSword;
    public AnimatedSprite spriteArrowHeal;
    public AnimatedSprite spriteArrowBurn;
    public AnimatedSprite spriteWayPoint;
    public HighLight highLight;
    public HighLightPath highLightPath;
    /**
     * Sized to the map on first use by getShapeVisiblityShape and indexed [row][col]; a tile's
     * rectangle is only created when asked for.
     */
    Shape[][] shapesVisiblity;
	/** TERRAIN TILE */ // all Terrain tiles are created as animated sprites (though they can be static as well)

    Sprite[][] terrainTiles;
    /**
     * Decor sprites keyed by Terrain.getMixedFromRowCol(row, col, mapSizeColumns), one int per
     * tile, so a tile holds at most one decor sprite. terrainTilePut appends under that key and
     * terrainTileDeletevisual removes it.
     */
    SparseArrayToGson<Sprite> terrainDecoration;
    /**
     * Units that got AI tasks in the last ai.generateTasks call. The AI loops walk it by index and
     * clear each unit's task once it is posted, so a resumed pass skips the units already handled.
     */
    Unit[] unitList;
    /**
     * Scene layers, created empty in the constructor. showHideLayers toggles most of them
     * together. Unit sprites go to layerUnits, layerCarriers or layerCarriersThatCanMove, and
     * image parts marked OVERLAPS go to layerOverlaps.
     */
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

    /**
     * One Text per player; onScoreChanged matches index i to getGame().players[i].
     */
    ArrayList<Text> scoreTexts;
    /**
     * Set by the first gameOverForObservingPlayer call, so repeated game-over calls show a single
     * dialog.
     */
    boolean isGameOverDialogAlreadyShown = false;
    /**
     * True between showAiIsPlaying and showAiIsNotPlaying. The game-over OK button reads it,
     * together with isShowingAIProgressOption, to decide whether the AI has to finish first.
     */
    boolean isShowingAIProgress = false;
    EShowAiIsPlayingOptions isShowingAIProgressOption = EShowAiIsPlayingOptions.NORMAL;
    /**
     * Set true by runnableAnimStart when a move modifier starts, and false again by both end
     * runnables.
     */
    public boolean isUnitAnimationRunning = false;
    /**
     * Counts AI task passes within one AI turn. It is compared with Defines.AI_RETRY_COUNT to
     * decide when to stop regenerating tasks and end the turn.
     */
    int restartedCountAfterFinish = 0;

    /**
     * The connection to main Application
     */
    private GameForm mf;

    /**
     * Read from the preferences once, at construction. setNeedProductionIndicator writes the field
     * and the preference together so they stay equal. The field is volatile so a change made on
     * one thread is seen by the others.
     */
    private volatile boolean needProductionIndicator = Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, true);
    public HighLight getHighLight() {
        return highLight;
    }
	/** Account data access */
    public AccountDataHandler adh;
    public WaypointManager waypointManager;

    /**
     * Builds only the empty layer entities and the helpers. Sprites come from initGlobalSprites
     * and the TMX map from createWorldMap, and the layers are not attached to any scene here.
     */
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
        // This handler is later replaced by setPlayerDefaultCosmeticOnUnit, which assigns a new
        // handler built without the form.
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
        Prefs.setBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, needProductionIndicator);
    }

    /**
     * Reaches the highlight objects through getMf().ui, the Ui held by the form, not through this
     * instance.
     */
    public void hideHightlightAndPath() {
        getMf().ui.highLight.hideHighlight();
        getMf().ui.highLightPath.hidePath();
    }

    /**
     * Ignored for units without a UiUnit or sprites, so a call made before the sprites exist has
     * no effect. Sprites.setZIndex then re-sorts whichever layers hold the unit's parts.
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
     * True in either map edit mode. labelRelevantStateChanged uses it to leave the HUD label
     * unchanged while editing.
     */
    public boolean isMapEditMode() {
        return GameForm.isModifyMode || GameForm.isModifyUnitsMode;
    }

    /**
     * The cast result is handed to the highlight without a null check, so the unit is expected to
     * already have a UiUnit.
     */
    @Override
    public void setUnitSelected(Unit unit) {
        UiUnit uiUnit = (UiUnit) unit.uiReference;

        highLight.showHighlightForUnitCarrierSafe(uiUnit, false, 0);
    }

    /**
     * getFacingDirection compares columns only, so a target straight above or below gives NOFLIP.
     * faceTo ignores NOFLIP, and the current facing stays.
     */
    @Override
    public void faceToDirection(Unit unit, WorldMap.TileLocation dir) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui != null) {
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

    /**
     * Refreshes the indicators and the dimming first. Then, under the engine lock, it registers
     * the touch areas and sets visibility from the observer's view. Visibility NO hides the
     * sprites, and the touch areas are registered in both cases.
     */
    @Override
    public void showUiUnit(Unit unit) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui == null) {
            Log.e("showUiUnit", "showUiUnit has no ui unit:" + unit.name() + " hp:" + unit.hp + " r:" + unit.getSafeRow() + " c:" + unit.getSafeCol());
            return;
        }
        Unit.EIsUnitVisibile visiblity = unit.isVisibleToObserver();
        boolean isVisible = !(visiblity == Unit.EIsUnitVisibile.NO);
        // Visibility is passed in explicitly, so updateUiUnitStatusIndicators does not query it a
        // second time.
        this.updateUiUnitStatusIndicators(unit, visiblity, false);
        this.updateUiUnitRemainingToDo(unit);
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
     * False only for EAnimSkip.NO_VISIBILITY, the mode in which showHideLayers hides the world
     * layers and the AI plays without drawing.
     */
    public boolean isUserNeedsAnimations() {
        return getMf().game.userAskedForSkippingAnimations != Game.EAnimSkip.NO_VISIBILITY;
    }

    /**
     * True when the user skipped animations but still watches the map, either through
     * EAnimSkip.NO_ANIM or because the animation preference is off. Task movements then run with a
     * duration of zero.
     */
    public boolean isUserNeedsNoAnimationsButNeedsVisibility() {
        return (getMf().game.userAskedForSkippingAnimations == Game.EAnimSkip.NO_ANIM || !Prefs.getBool(getMf(), SettingsFragment.PREF_KEY_ANIMS, true));
    }

    /**
     * Switching to NO_VISIBILITY hides the map layers and shows the AI-working item; any other
     * mode shows the layers again.
     */
    public void startStopUserNoNeedsAnimations(Game.EAnimSkip animSkip) {
        getGame().userAskedForSkippingAnimations = animSkip;
        if (!isUserNeedsAnimations()) {
            showHideLayers(true);
        } else {
            showHideLayers(false);
        }
    }

    /**
     * hide=true shows hudItemAIWorking and hides every world layer, and hide=false does the
     * reverse. The first TMX layer is toggled as well unless the map has no TMX data.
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

        if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName)) {
            TMXLayer tmx = mTMXTiledMap.getTMXLayers().get(0);
            tmx.setVisible(!hide);
        }
    }

    /**
     * Units with nothing left to do this turn are tinted 60% grey, and the others get full colour.
     * Returns early while the form or the engine is gone, because the engine lock is needed.
     */
    public void updateUiUnitRemainingToDo(Unit unit) {

        if (getMf() == null) return;
        if (getMf().getEngine() == null) return;
        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        try {
            UiUnit ui = (UiUnit) unit.uiReference;
            if (ui != null) {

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

    /**
     * Only the HP indicator draws effect icons, so units without one are left alone.
     */
    public void updateUiUnitEffectIndicator(Unit unit) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui != null) {
            if (ui.spriteHp != null)
                ui.spriteHp.updateIndicators(unit, ui);
        }
    }

    /**
     * Passes every argument unchanged to the form's buildConfirmationHandler and returns its
     * answer.
     */
    public boolean startFloating(int col, int row, final Const.EffectDef type,
                                 Unit ref, WorldMap.TileLocation loc, WorldMap.TileLocation destLoc,
                                 int range, final GameForm.OnBuildListener onBuildListener,boolean isTransferCashAfter) {
        return getMf().buildConfirmationHandler.startFloating(col, row, type, ref, loc, destLoc, range, onBuildListener,isTransferCashAfter);
    }

    /**
     * Moves the sprites to the unit's safe row and column, refreshes the HP indicator and
     * recolours by owner. A town center whose visibility is not YES is drawn in the neutral
     * player's colour at 65% alpha. For units that show occupancy, either the whole image is
     * chosen again through the OCCUPIED visual, or, for two-frame buildings, frame 1 marks an
     * occupied building and frame 0 an empty one.
     */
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
            // A null visibility means the caller did not compute it, as
            // refreshVisibilityOfEntities and addUnit do, so it is asked for here.
            if (visibile == null) {
                visibile = ui.unit.isVisibleToObserver();
            }
            // Sprite updates need the engine. Without it, only the owner-change flag bookkeeping
            // above takes place.
            if (getMf() != null && getMf().getEngine() != null) {
                if (ui.spriteHp != null) {
                    ui.spriteHp.update();
                }
                ui.sprites.setPosition(unit.getSafeRow(), unit.getSafeCol());
                // An owner change recolours any kind of unit, not only town centers and occupiable
                // units, and skips the occupancy refresh below.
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
                            ui.sprites.setAlpha(0.65f);
                        }
                    } else if (ui.unit.isOccupiable()) {
                        ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(),
                                ui.unit.getPlayer().getColor());
                        ui.sprites.setAlpha(1f);
                    }
                    if (ui.needOccupacyDisplay()) {
                        // When an OCCUPIED visual is defined, occupancy is shown by choosing the
                        // image again with reason ALL, and only while the observer can see the
                        // unit.
                        if (isUnitImageChangeReasonHasAppearanceDefinition(ui.unit, EUnitImageChangeReason.OCCUPACY_CHANGED)) {
                            if (visibile == Unit.EIsUnitVisibile.YES) {
                                updateUiUnitImage(ui.unit, EUnitImageChangeReason.ALL, false);
                            }
                        } else if (Defines.ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM) {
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
     * Collects the joined neighbours found while choosing the image and refreshes each one with
     * checkNeighbourSpriteRefresh false. The refresh therefore reaches only the direct ring of
     * neighbours and does not spread along a whole wall.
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
     * Tells whether any visual of the unit's skin reacts to the reason: CONSTRUCTION or DAMAGED
     * for HP gain or loss, JOIN or JOINX for OBJ_CREATED, and OCCUPIED for OCCUPACY_CHANGED.
     * Returns false for units without a UiUnit and while unitDefinitions is not loaded. No branch
     * matches ALL, so ALL gives false.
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
     * Appends the code and a comma when the tile at the offset holds a unit whose type the
     * definition treats as similar at join. Off-map tiles and empty tiles add nothing. When the
     * set is given, the neighbour is also recorded in modifiedNeigbours.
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
                if (unitDefinition.uiDefinition.isSimilarAtJoin(unit.type, neighbor.type)) {
                    neighborsBuilder.append(code).append(",");

                    if (modifiedNeigbours != null) modifiedNeigbours.add(neighbor);
                }
            }
        }
    }

    /**
     * Builds the same comma-wrapped direction string as the inline code in
     * getBestUiUnitMultiTiled. It starts with a comma, adds cardinal codes in the order DN, UP,
     * RT, LT, then adds DR, UL, UR, DL when diagonals are asked for. Example: similar units below
     * and to the right give ",DN,RT,".
     */
    private static String processNeighbors(Unit unit,
                                           UiUnit.UnitDefinition unitDefinition,
                                           Set<Unit> modifiedNeigbours,
                                           boolean processDiagonals) {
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

    /**
     * Row offsets grow downward, so (1, 1) is down-right. The array order fixes the order in which
     * the codes appear in the neighbour string.
     */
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

    /**
     * Chooses which visual of the unit's skin to draw for a change reason. Each reason turns on
     * some checks, and the visuals are scanned in array order. A later match of an enabled check
     * overwrites an earlier one, except joiner visuals, which apply only while nothing has been
     * chosen yet. Attack and die never fall back; other reasons that need an update fall back to
     * the skin's first visual when nothing matched. Neighbours that join with the unit are added
     * to surroundingUnitsForJoin when that set is not null.
     */
    public static GetBestUiUnitMultiTiledResult getBestUiUnitMultiTiled(Unit spriteOwnerUnit, EUnitImageChangeReason reason, Set<Unit> surroundingUnitsForJoin) {
        GetBestUiUnitMultiTiledResult retMulti = new GetBestUiUnitMultiTiledResult();
        // Example: a unit under construction with reason HP_GAIN turns on only the construction
        // check, and that makes an update needed. A finished unit with HP_LOSS turns on only the
        // damaged check, which does not make needUnitImageUpdate true, so nothing is searched and
        // the result stays empty.
        boolean checkConstructionSprite = (spriteOwnerUnit.isUnderConstruction && (reason == EUnitImageChangeReason.HP_GAIN || reason == EUnitImageChangeReason.HP_LOSS || reason == EUnitImageChangeReason.ALL));
        boolean checkCreatingAndHpLevels = (!spriteOwnerUnit.isUnderConstruction && (reason == EUnitImageChangeReason.HP_GAIN || reason == EUnitImageChangeReason.HP_LOSS || reason == EUnitImageChangeReason.ALL));
        boolean checkOtherStuffList = (reason == EUnitImageChangeReason.OBJ_CREATED || reason == EUnitImageChangeReason.ALL);
        boolean checkAttack = (reason == EUnitImageChangeReason.ATTACK);
        boolean checkDie = (reason == EUnitImageChangeReason.DIE);
        boolean checkOccupacy = (spriteOwnerUnit.needOccupacyDisplay() && (reason == EUnitImageChangeReason.OCCUPACY_CHANGED || reason == EUnitImageChangeReason.ALL));

        // damaged levels alone do not trigger an image update
        boolean needUnitImageUpdate = checkConstructionSprite || checkOtherStuffList || checkOccupacy || checkAttack || checkDie;


	if (Defines.isL())Defines.loge("AAA","getting best images: constr:"+checkConstructionSprite+" join:"+checkOtherStuffList);
        // Without definitions the loop is skipped, and only the fallback below can fill the
        // result.
        if (needUnitImageUpdate && unitDefinitions != null) {
            UiUnit.UnitDefinition unitDefinition1 = getUnitDefinitionWithCosmetics(spriteOwnerUnit);

            if (unitDefinition1 != null) {
                UiUnit.UiDefinition.UiVisual[] uiVisuals = unitDefinition1.uiDefinition.visuals;
                // neighbour setup for joining visuals, computed once for the first joiner visual
                String extraType = null;
                for (UiUnit.UiDefinition.UiVisual uiVisual : uiVisuals) {
		    if (Defines.isL())Defines.loge("AAA","uivisual:"+uiVisual.imgName);
                    // A construction visual applies once its threshold is below the construction
                    // percent. With thresholds 0 and 50 listed in that order and 60% built, both
                    // match, and the 50 visual wins because it is the last match.
                    if (checkConstructionSprite && uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION)) {
                        if (uiVisual.getTypeExtra(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION) < spriteOwnerUnit.getConstructionPercent()) {
                            retMulti.uiVisual = uiVisual;
                            retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                            retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION;
                        }
                    }
                    // Damaged visuals are also compared against getConstructionPercent. They are
                    // only reached for reason ALL on a finished unit, because HP reasons alone do
                    // not start the search.
                    if (checkCreatingAndHpLevels && uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.DAMAGED)) {
                        if (uiVisual.getTypeExtra(UiUnit.UiDefinition.EUiVisualType.DAMAGED) < spriteOwnerUnit.getConstructionPercent()) {
                            retMulti.uiVisual = uiVisual;
                            retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                            retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.DAMAGED;
                        }
                    }
                    // The occupied visual is used only while the unit carries something; otherwise
                    // the default fallback shows the empty building.
                    if (checkOccupacy && uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.OCCUPIED)){
                        if (spriteOwnerUnit.isCarryingCurrently()){
                            retMulti.uiVisual = uiVisual;
                            retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                            retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.OCCUPIED;
                        }
                    }
       if (checkAttack && uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.ATTACK)) {
                            retMulti.uiVisual = uiVisual;
                            retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                            retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.ATTACK;
                        }
                    
                    if (checkDie && uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.DIE)) {
                            retMulti.uiVisual = uiVisual;
                            retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                            retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.DIE;
                        }
                    boolean isJoinType = (uiVisual.isTypeJoinerType());
                    // extraType is built once per call, for the first joiner visual reached, so
                    // diagonal codes appear in it only when that visual is JOINX. The string
                    // starts with a comma, and each similar neighbour adds its code and a comma;
                    // similar units above and to the left give ,UP,LT,.
                    if (checkOtherStuffList && retMulti.uiUnitMultiTiled == null && isJoinType) {
			if (Defines.isL())Defines.loge("AAA","joiner");
                            if (extraType == null) {
                                Unit tempUnit;
                                int rowNew = spriteOwnerUnit.getSafeRow(), columnNew = spriteOwnerUnit.getSafeCol();
                                rowNew++;
                                extraType = ",";
                                if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                    tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                    if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                        extraType += UiUnit.UiDefinition.UiVisual.DN + ",";
                                        if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                    }
                                }
                                rowNew = spriteOwnerUnit.getSafeRow();
                                columnNew = spriteOwnerUnit.getSafeCol();
                                rowNew--;
                                if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                    tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                    if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                        extraType += UiUnit.UiDefinition.UiVisual.UP + ",";
                                        if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                    }
                                }
                                rowNew = spriteOwnerUnit.getSafeRow();
                                columnNew = spriteOwnerUnit.getSafeCol();
                                columnNew++;
                                if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                    tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                    if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                        extraType += UiUnit.UiDefinition.UiVisual.RT + ",";
                                        if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                    }
                                }
                                rowNew = spriteOwnerUnit.getSafeRow();
                                columnNew = spriteOwnerUnit.getSafeCol();
                                columnNew--;
                                if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                    tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                    if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                        extraType += UiUnit.UiDefinition.UiVisual.LT + ",";
                                        if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                    }
                                }
                                // Diagonal neighbours are looked up only for JOINX visuals.
                                if (uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.JOINX)) {
                                    rowNew = spriteOwnerUnit.getSafeRow();
                                    columnNew = spriteOwnerUnit.getSafeCol();
                                    rowNew++;
                                    columnNew++;

                                    if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                        tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                        if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                            extraType += UiUnit.UiDefinition.UiVisual.DR + ",";
                                            if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                        }
                                    }
                                    rowNew = spriteOwnerUnit.getSafeRow();
                                    columnNew = spriteOwnerUnit.getSafeCol();
                                    rowNew--;
                                    columnNew--;
                                    if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                        tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                        if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                            extraType += UiUnit.UiDefinition.UiVisual.UL + ",";
                                            if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                        }
                                    }
                                    rowNew = spriteOwnerUnit.getSafeRow();
                                    columnNew = spriteOwnerUnit.getSafeCol();
                                    rowNew--;
                                    columnNew++;
                                    if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                        tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                        if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                            extraType += UiUnit.UiDefinition.UiVisual.UR + ",";
                                            if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                        }
                                    }
                                    rowNew = spriteOwnerUnit.getSafeRow();
                                    columnNew = spriteOwnerUnit.getSafeCol();
                                    rowNew++;
                                    columnNew--;
                                    if (spriteOwnerUnit.map.isTileInMap(rowNew, columnNew)) {
                                        tempUnit = spriteOwnerUnit.map.getTileUnits()[rowNew][columnNew];
                                        if (tempUnit != null && unitDefinition1.uiDefinition.isSimilarAtJoin(spriteOwnerUnit.type, tempUnit.type)) {
                                            extraType += UiUnit.UiDefinition.UiVisual.DL + ",";
                                            if (surroundingUnitsForJoin != null) surroundingUnitsForJoin.add(tempUnit);
                                        }
                                    }
                                }
                            }
                            // The first joiner visual whose pattern fits the neighbour string is
                            // taken. retMulti is then set, so later joiners fail the null check
                            // above. The type is recorded as JOIN even when a JOINX visual
                            // matched.
                            if (uiVisual.isTypeExtraFitsWallSetup(extraType)) {
				if (Defines.isL())Defines.loge("AAA","isTypeExtraFitsWallSetup: ACTIVATING");
                                retMulti.uiVisual = uiVisual;
                                retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                                retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.JOIN;
                            }

                    }
                    
                }
            }

        }
	// Attack and die results stay empty when the skin has no such visual. updateUiUnitImage then
	// tries procedural die handling or returns false, and the caller runs its follow-up at once.
	if (retMulti.uiUnitMultiTiled == null && needUnitImageUpdate && !checkAttack && !checkDie){
		if (Defines.isL())Defines.loge("AAA","giving default");
		retMulti.uiUnitMultiTiled = getImgData(spriteOwnerUnit);
        }

        return retMulti;
    }
    /**
     * Overload without a follow-up runnable, so no attack or die animation handler is registered.
     */
    @Override
    public boolean updateUiUnitImage(Unit unit1, EUnitImageChangeReason reason, boolean checkNeighbourSpriteRefresh){
	return updateUiUnitImage(unit1,reason,checkNeighbourSpriteRefresh,null);
    }
    /**
     * Passes no causing-unit info, so a procedural die animation is never chosen on this path.
     */
    @Override
    public boolean updateUiUnitImage(Unit unit1, EUnitImageChangeReason reason, boolean checkNeighbourSpriteRefresh, Runnable runAfterFinish) {
	return updateUiUnitImage(unit1,reason,null,checkNeighbourSpriteRefresh,runAfterFinish);
    }

    /**
     * Returns true when an image was chosen or a procedural die animation was started. The image
     * is swapped in place when the new parts match the old sprites in frame count and size;
     * otherwise the sprites are destroyed and rebuilt, keeping ATTACK or DIE as the rebuild reason
     * so the same visual is picked again. With a runnable, attack and die visuals play once and
     * the runnable runs at their end, so a true result tells postBasicTask that its follow-up is
     * already scheduled.
     */
    @Override
    public boolean updateUiUnitImage(Unit unit1, EUnitImageChangeReason reason,WorldMap.CausingUnitInfoPack causingUnitInfoPack, boolean checkNeighbourSpriteRefresh, Runnable runAfterFinish) {
        UiUnit uiUnit = (UiUnit) unit1.uiReference;
        if (uiUnit == null) return false;
        GetBestUiUnitMultiTiledResult retUiUnitMultiTiled = null;
        if (checkNeighbourSpriteRefresh) {
            retUiUnitMultiTiled = getBestUiUnitMultiTiledWithNeighborRefresh(unit1, reason);
        } else {
            retUiUnitMultiTiled = getBestUiUnitMultiTiled(unit1, reason, null);
        }

        if (retUiUnitMultiTiled.uiUnitMultiTiled != null) {
            boolean recreate = !uiUnit.sprites.tryUpdateSprites(this, unit1.getPlayer().getColor(), retUiUnitMultiTiled.uiUnitMultiTiled.getImageParts(), retUiUnitMultiTiled.uiUnitMultiTiled.imagePartListID);
            if (recreate) {
                destroyUiUnitSprites(uiUnit);
                EUnitImageChangeReason reason1 = EUnitImageChangeReason.ALL;
                // Only ATTACK and DIE carry over into the rebuild reason; any other reason
                // rebuilds with ALL.
                if (reason == EUnitImageChangeReason.ATTACK) {
                    reason1 = EUnitImageChangeReason.ATTACK;
                }
		EUnitImageChangeReason reason2 = reason1;
                if (reason == EUnitImageChangeReason.DIE) {
                    reason2 = EUnitImageChangeReason.DIE;
                }
                createUiUnitSprites(uiUnit, reason2);

            }
            boolean doAnim = false, doAnimAttack = false, doAnimDie = false;

            if (retUiUnitMultiTiled.usedUiVisualType == UiUnit.UiDefinition.EUiVisualType.ATTACK) {
                doAnim = true;
		doAnimAttack = true;
            }

            if (retUiUnitMultiTiled.usedUiVisualType == UiUnit.UiDefinition.EUiVisualType.DIE) {
                doAnim = true;
               doAnimDie = true;
            }

            // Without a runnable no animation handler is registered, even for attack or die
            // visuals.
            if (runAfterFinish != null && (doAnim)) {

                if (doAnimAttack || doAnimDie){
                    // Rebuilt sprites are created unflipped, so the stored facing is applied again
                    // before the animation starts.
                    faceToDirection(unit1, unit1.facingDirection);

                }
                startNormalAnim(unit1, runAfterFinish, uiUnit, retUiUnitMultiTiled, doAnimAttack);
            }
        }

        boolean okay = (retUiUnitMultiTiled.uiUnitMultiTiled != null);
	if (!okay){
	    okay = doProceduralOnDieOptions( unit1,  reason,  causingUnitInfoPack,  runAfterFinish, okay);
	}

        return okay;
    }

    /**
     * Used when no die image exists. It acts only with causing-unit info and reason DIE. The
     * unit's die tags are matched against the causing unit's attack-type tags, or against the
     * default attack type when it has none, to pick an AnimAny, which is started on the unit's
     * sprites with runAfterFinish as its end. Returns true only when such an animation was found.
     */
    private boolean doProceduralOnDieOptions(Unit unit1, EUnitImageChangeReason reason, WorldMap.CausingUnitInfoPack causingUnitInfoPack, Runnable runAfterFinish, boolean okay) {
	if (causingUnitInfoPack != null){
	       UiUnit uiUnit = (UiUnit) unit1.uiReference;
	       String case1="";
	       if (reason == EUnitImageChangeReason.DIE) {
		   case1 = AnimationTagManager.CASE_DIE;
	       }

	       String tagsToProcess = "";
	       if (!Tools.isStrEmpty(case1)) {
		   tagsToProcess = getAnimationTagsForCaseIncludeCaseToo(unit1.type, case1);
	       }

	       if (!Tools.isStrEmpty(tagsToProcess)) {
		   
		   ArrayList<String> intags = new  ArrayList<String>();
		   intags.add(AnimationTagManager.C_DEFAULT_ATTACK_TYPE);
		   

		   // The causing unit's attack-type tags replace the default list entirely rather than
		   // being added to it.
		   String attackTypeTagForCausingUnit = getAnimationTagsForCaseIncludeCaseToo(causingUnitInfoPack.causingUnitType, AnimationTagManager.CASE_ATTACK_TYPE);
		   if (!Tools.isStrEmpty(attackTypeTagForCausingUnit)){
		       intags = Tools.commaDelimitedToArrayList(attackTypeTagForCausingUnit, AnimationTagManager.CASE_ATTACK_TYPE);
		   }
		  
		   AnimationTagManager.AnimationEntry filteredAnimationEntry = AnimationTagManager.getBestAnimationObject(intags, tagsToProcess);
		   AnimAny currentAnim = AnimationTagManager.getAnimationObjectFromEntry(filteredAnimationEntry);
		   Log.e("ANIM", "anim:"+currentAnim+" filter:"+attackTypeTagForCausingUnit+" intags:"+intags.toString()+"tagsToProcess:"+tagsToProcess);
		   if (currentAnim != null){
		       okay = true;
		       // Units facing RIGHT are passed as flipped. With several sprites, the second
		       // becomes the left sprite and the first the right one. With one sprite, that sprite
		       // is the left one and the right one is null.
		       boolean isFlip = false;
		       if (unit1.facingDirection == Unit.EFacingDirection.RIGHT) isFlip = true;
		       AnimatedSprite animSpriteLeft = uiUnit.sprites.spriteslist.get(0);
		       AnimatedSprite animSpriteRight = null;
		       if (uiUnit.sprites.spriteslist.size() > 1) {
			   animSpriteLeft = uiUnit.sprites.spriteslist.get(1);
			   animSpriteRight = uiUnit.sprites.spriteslist.get(0);
		       }
		       currentAnim.startAnim(this, unit1, animSpriteLeft, animSpriteRight, isFlip, filteredAnimationEntry,0, 0 , 0,runAfterFinish);

		   }
	       }

	   }
       return okay;
   }
    /**
     * Reads tags from the default definition of the type, so skins do not change which procedural
     * animations apply.
     */
    private String getAnimationTagsForCaseIncludeCaseToo(int unitType, String charType) {
	UiUnit.UnitDefinition unitDef = getUnitDefinitionDefault(unitType);
	String tagsToProcess =  unitDef.uiDefinition.getAnimTagsForCase(charType, false);
        
	return tagsToProcess;
    }


 /**
  * Watches the first sprite on every update. The follow-up runs once: when the animation stops,
  * when it reaches the visual's animBlocksTillFrameNr frame (-1 when unset), or when one update
  * comes more than 3 seconds after the previous one. With animBlocksTillFrameNr 3, for example,
  * the damage can follow at frame 3 while the swing plays on. The handler removes itself when the
  * animation stops or on such a gap. After an attack, the normal image and facing are restored.
  */
 private void startNormalAnim(Unit unit1, Runnable runAfterFinish, UiUnit uiUnit, GetBestUiUnitMultiTiledResult retUiUnitMultiTiled,final boolean doAnimAttack) {
	final Runnable runAfterFinish1 = runAfterFinish;
        final AnimatedSprite sprite1 = uiUnit.sprites.spriteslist.get(0);
        final GetBestUiUnitMultiTiledResult retUiUnitMultiTiled1 = retUiUnitMultiTiled;
        final Unit unit2 = unit1;
        sprite1.registerUpdateHandler(new IUpdateHandler() {
	    boolean onAnimationFinishedAlreadyExecuted = false;
            @Override
            public void reset() {


            }

            @Override
            public void onUpdate(float pSecondsElapsed) {
		int currentTileIndex = sprite1.getCurrentTileIndex();
		int stopOnFrame = retUiUnitMultiTiled1.uiVisual.getAnimBlocksTillFrameNr();

                if (!onAnimationFinishedAlreadyExecuted && (!sprite1.isAnimationRunning() || ((stopOnFrame >= 0) && currentTileIndex == stopOnFrame) || pSecondsElapsed > 3f)) {
		    runAfterFinish1.run();
		    onAnimationFinishedAlreadyExecuted = true;
                }
                if (!sprite1.isAnimationRunning() || pSecondsElapsed > 3f) {
                    sprite1.unregisterUpdateHandler(this);
                    if (doAnimAttack){
                        updateUiUnitImage(unit2, EUnitImageChangeReason.ALL, false);
                        faceToDirection(unit2, unit2.facingDirection);
                    }
                }
            }
        });
    }

    /**
     * Counterpart of showUiUnit: under the engine lock it unregisters the clickable touch areas
     * and hides the sprites. Does nothing without a form, an engine or sprites.
     */
    @Override
    public void hideUiUnit(Unit unit1) {
        UiUnit uiUnit = (UiUnit) unit1.uiReference;
        if (getMf() == null || getMf().getEngine() == null){
            return;
        }
        if (uiUnit == null || uiUnit.sprites == null){
            return;
        }
        final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                        engineLock.lock();
                        try {
            uiUnit.sprites.sceneRegisterTouchArea(getMf(), false);
            uiUnit.sprites.setVisible(false);
        } finally {
            engineLock.unlock();
        }
    }
    
    @Override
    public Unit getHighLightedUnit() {
        Unit highlitedUnit = null;
        if (getHighLight() != null) {
            highlitedUnit = getHighLight().getHighlightedOnlyUnit();
        }
        return highlitedUnit;
    }

    
    /**
     * The unit keeps its uiReference. refreshUnitUi follows this call with addUnit, which builds a
     * new UiUnit for the same unit.
     */
    @Override
    public void destroyUiUnit(Unit unit1) {
        UiUnit uiUnit = (UiUnit) unit1.uiReference;
        if (uiUnit != null && uiUnit.sprites != null) {
	    if (Defines.isL()) Defines.logv("SPY","destroyUiUnit go : "+unit1.name());
            destroyUiUnitSprites(uiUnit);
        }


    }

    /**
     * The production indicator, held by the HP indicator, is destroyed first. Then, under the
     * engine lock, each sprite's touch area is unregistered and the sprite is detached.
     */
    public void destroyUiUnitSprites(UiUnit uiUnit) {
        if (uiUnit.spriteHp != null) {
            ProductionIndicator productionIndicator = uiUnit.spriteHp.getProductionIndicator();
            if (productionIndicator != null) productionIndicator.destroy();
                }
        final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                engineLock.lock();
                try {
        uiUnit.sprites.removeShapesFrom(this, layerUnits);
            } finally {
                engineLock.unlock();

            }

        }

    /**
     * Recalculates visibility by default.
     */
    @Override
    public <T> Unit addUnitToGameCall(final int unitType, final Player player1, final Unit creatorBuilding, final WorldMap.TileLocation loc){
	return addUnitToGameCall(unitType,player1,creatorBuilding,loc,true);
    }

    /**
     * With a creator building, the new unit is created inside it as cargo (row and column -1) and
     * is shown only when the observing player owns it; otherwise it is placed on loc. Visibility
     * is recalculated only when the unit belongs to the current player.
     */
    public <T> Unit addUnitToGameCall(final int unitType, final Player player1, final Unit creatorBuilding, final WorldMap.TileLocation loc,boolean causeVisibilityRecalc) {

        UiUnit addedUnit;
        if (creatorBuilding != null) {
            addedUnit    = addUnit(unitType, player1, -1, -1, -1, null, creatorBuilding,false,false);
            if (getMf().game.turnHandler.currentObservingPlayer == addedUnit.unit.getPlayer()) {
                showUiUnit(addedUnit.unit);
            }
        } else {
	    addedUnit    = addUnit(unitType, player1, loc.row, loc.column,-1,null, null,false,false);
	}

	Unit retvalue = addedUnit.unit;

        if (retvalue == null){
           throw new RuntimeException(new StringBuilder().append("ERROR: Unit tried to be added to game but no uiClass found:").append(unitType).append(" into building?:").append((creatorBuilding == null) ? false : true).toString());
        }
        if (causeVisibilityRecalc && addedUnit.unit.getPlayer() == getGame().turnHandler.getCurrentPlayer()) {
            getGame().turnHandler.getCurrentPlayer().refreshVisibilityAddUnit(true,true,addedUnit.unit);
        }
        return retvalue;
    }
    /**
     * Returns null when no shape exists and createIfNoNExisting is false. New shapes are
     * tile-sized rectangles at the tile's scene position with every colour channel at zero, so
     * they start fully transparent.
     */
    public Shape getShapeVisiblityShape(int row,int col, boolean createIfNoNExisting) {
        if (shapesVisiblity == null) {
            shapesVisiblity = new Shape[getMf().game.mWorldMap.mapSizeRows ][getMf().game.mWorldMap.mapSizeColumns];
        }
        Shape retShape = shapesVisiblity[row][col];
        if (retShape == null) {
            if (createIfNoNExisting) {
                shapesVisiblity[row][col] = new Rectangle(Ui.toScene(col), Ui.toScene(row), getScreenTileWidth(), getScreenTileWidth(), getMf().getVertexBufferObjectManager());
                shapesVisiblity[row][col].setColor(0.0F, 0.0F, 0.0F, 0.0F);
                layerVisibility.attachChild(shapesVisiblity[row][col]);
                retShape = shapesVisiblity[row][col];
            }
        }
        return retShape;
    }

    /**
     * Acts only while animations are fully skipped. It switches back to ANIM, which shows the
     * layers again, and recomputes the current player's visibility so sprites changed in the
     * meantime match the game state.
     */
    @Override
    public void refreshAllUnitsPositionAndVisibility() {
        if (Defines.isL()) {
            Defines.loge("refreshAllVisibility", "needs?");
        }
        if (isUserNeedsAnimations()) return;
        startStopUserNoNeedsAnimations(Game.EAnimSkip.ANIM);
        getGame().turnHandler.currentPlayer.refreshVisibility(true, true);
    }

    /**
     * Applies one player's fog to the screen. A player other than the observer counts only with
     * allied line of sight, in which case the observer's own view is used, or in hotseat games;
     * otherwise the call returns. Hotseat games also gather the player's and the allies' units so
     * their stealth units stay shown.
     */
    @Override
    public void refreshVisibility(Player playerVisibilityTakenFrom) {
        if (GameForm.isModifyMode) return;   //we don't hide anything on the map when map modyfing
        Player currentObservingPlayer = getMf().game.turnHandler.currentObservingPlayer;
        boolean isTeamLOS = currentObservingPlayer.hasTechSeeAllyLOS() && currentObservingPlayer.isAlly(playerVisibilityTakenFrom);
        if (playerVisibilityTakenFrom != currentObservingPlayer && !isTeamLOS && !getGame().isHotseatGame()) {
            if (Defines.isL()) {
                Defines.logv("RefreshVisibilty", "Quitting:" + playerVisibilityTakenFrom.name);
            }
            return;  //non allied players shouldn't change the visisblity
        }
        if (isTeamLOS) { //allies share line of sight: use the observer's view
            playerVisibilityTakenFrom = currentObservingPlayer;
        }
        if (Defines.isL()) {
            Defines.loge("RefreshVisibilty", "Doing:" + playerVisibilityTakenFrom.name + "stack:" + Log.getStackTraceString(new RuntimeException("X: No error, just need stack")));
        }
        refreshVisibilityOfEntities(playerVisibilityTakenFrom);
        ArrayList<Unit> playerUnits = null;
        if (getGame().isHotseatGame()) {
            ArrayList<WorldMap.EGetUnitsExtras> extra = new ArrayList<>();
            extra.add(WorldMap.EGetUnitsExtras.WITH_ALL_ALLIES);
            playerUnits = getGame().mWorldMap.getAllPlayerUnits(playerVisibilityTakenFrom, WorldMap.LIST_ALL, WorldMap.EUnitListOrderBy.DEFAULT, extra);
        }
        refreshVisibilityStealthUnits(playerVisibilityTakenFrom, playerUnits);
    }

    /**
     * playerVisibilityTakenFrom : we get this user's stuff only
     * allUserUnits: units of the player and all allies, only used in hotseat games
     * */
    public void refreshVisibilityStealthUnits(Player playerVisibilityTakenFrom, ArrayList<Unit> allUserUnits) {
        // Runs under the engine lock. Living stealth units that are not carried, or are carried by
        // a bridge, are hidden and unclickable when the player does not see them, and shown and
        // clickable when it does. allUserUnits is read only in the hotseat branch, which is why
        // other callers may pass null.
        Engine.EngineLock el=getMf().getEngineCustom().getEngineLock();
        el.lock();
        try {
            if (playerVisibilityTakenFrom.getUnitsStealthOnFieldIDontSee() != null) {
                for (Unit unit : playerVisibilityTakenFrom.getUnitsStealthOnFieldIDontSee()) {
                    UiUnit uiUnit = (UiUnit) unit.uiReference;
                    if (uiUnit == null) continue;
                    if (unit.isAlive() && unit.isStealthUnit() && !unit.isCarriedCurrentlyByNonBridgeCarrier()) {
                        uiUnit.sprites.setVisible(false);
                        uiUnit.sprites.sceneRegisterTouchArea(getMf(), false);
                    }
                }
            }
            if (playerVisibilityTakenFrom.unitsStealthOnFieldISee != null) {
                for (Unit unit : playerVisibilityTakenFrom.unitsStealthOnFieldISee) {
                    UiUnit uiUnit = (UiUnit) unit.uiReference;
                    if (uiUnit == null) continue;
                    if (unit.isAlive() && unit.isStealthUnit() && !unit.isCarriedCurrentlyByNonBridgeCarrier()) {
                        setSpriteVisibleVisuallyStealthSafe(uiUnit);
                        uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
                    }
                }
            }
            if (getGame().isHotseatGame()) {//in hotseat games the own and allied stealth units are always shown
                for (Unit unit : allUserUnits) {
                    if (unit == null) continue;
                    if (unit.isStealthUnit()) {
                        UiUnit uiUnit = (UiUnit) unit.uiReference;
                        setSpriteVisibleVisuallyStealthSafe(uiUnit);
                        uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
                    }
                }
            }
        }
        finally{
            el.unlock();
        }
    }

    /***
     * Refresh visibility of all units (set the sprites on the map) + refreshes the black fog on the TMX map
     * Does not handle stealth units.
     * tileVisible: 0 = not visible, -1 = half visible, 1 = visible
     * */
    public void refreshVisibilityOfEntities(Player playerVisibilityTakenFrom) {
        if (getMf().game.mWorldMap.getMapVisiblity()==WorldMap.EMapVisibility.REVEALED) return; //everything on the map is visible for all players

        // For each tile, a unit's sprites follow tileVisible: 1 shows them, 0 hides them, and -1
        // hides them unless the unit is a town center, which stays visible. Units that show
        // occupancy get their status refreshed. Example: a half-visible tile (-1) holding a unit
        // that is not a town center gets TMX fog 50, its terrain and decor drawn at 0.3 alpha, and
        // the unit hidden.
        Engine.EngineLock el=getMf().getEngineCustom().getEngineLock();
        el.lock();
        try {
            TMXLayer layerR = null;
            if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName)) {
                layerR = mTMXTiledMap.getTMXLayers().get(0);
            }
            for (int rowM = 0; rowM < playerVisibilityTakenFrom.tileVisible.length; rowM++) {
                for (int colM = 0; colM < playerVisibilityTakenFrom.tileVisible[rowM].length; colM++) {
                    Unit unit = getMf().game.mWorldMap.getTileUnits()[rowM][colM];
                    if (unit != null) {
                        UiUnit uiUnit = (UiUnit) unit.uiReference;
                        if (uiUnit != null) {
                            // Any value other than 0 and -1 enters this branch, but only 1 changes
                            // visibility.
                            if (playerVisibilityTakenFrom.tileVisible[rowM][colM] != 0 && playerVisibilityTakenFrom.tileVisible[rowM][colM] != -1) {
                                if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 1) {
                                    refreshVisibilitySubSetVisibilityOfUnit(unit, uiUnit, true);
                                    if (Defines.isL()) Defines.logv("VVV", "VISR/C:" + rowM + "/" + colM);
                                }
                            } else if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0 || !unit.isTC()) {//tile not visible, or half visible without a tc
                                refreshVisibilitySubSetVisibilityOfUnit(unit, uiUnit, false);
                                if (Defines.isL()) Defines.logv("VVV", "HIDDENR/C:" + rowM + "/" + colM);
                            } else {
                                //half visible tile holding a tc: the tc is kept visible
                                uiUnit.sprites.setVisible(true);
                                if (Defines.isL()) Defines.logv("VVV", "OCCUPR/C:" + rowM + "/" + colM);
                            }
                            if (uiUnit.needOccupacyDisplay()) {
                                updateUiUnitStatusIndicators(unit, null, false);
                            }
                        }
                    }
                    int colorI = (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0 ? 0 : (playerVisibilityTakenFrom.tileVisible[rowM][colM] == -1 ? 50 : 100));
                    if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName)) {//free map has no tmx stuff
                        layerR.setFogMapTile(colorI, rowM, colM);//set the color on TMX map
                    }
                    if (terrainTiles != null && terrainTiles[rowM][colM] != null) {
                        if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0) {
                            terrainTiles[rowM][colM].setVisible(false);
                        } else if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == -1) {
                            terrainTiles[rowM][colM].setVisible(true);
                            terrainTiles[rowM][colM].setAlpha(.3f);
                        } else {
                            terrainTiles[rowM][colM].setVisible(true);
                            terrainTiles[rowM][colM].setAlpha(1f);
                        }
                    }

                    // Decor sprites are looked up only when the game has a modified map identity
                    // with terrain data, the case in which terrainDecoration was filled.
                    if (terrainDecoration != null && getGame().modifiedMapIdent != null && getGame().modifiedMapIdent.terrain != null) {
                        Sprite s = terrainDecoration.get(Terrain.getMixedFromRowCol(rowM, colM, getGame().mWorldMap.mapSizeColumns));
                        if (s != null) {
                            if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0) {
                                s.setVisible(false);
                            } else if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == -1) {
                                s.setVisible(true);
                                s.setAlpha(.3f);
                            } else {
                                s.setVisible(true);
                                s.setAlpha(1f);
                            }
                        }
                    }
                }
            }
        }
        finally{
            el.unlock();
        }
    }

    /**
     * Units carried by a bridge-like carrier take the carrier's visibility; the cargo of any other
     * carrier is left alone.
     */
    public void refreshVisibilitySubSetVisibilityOfUnit(Unit unit,UiUnit uiUnit,boolean val){
        if (uiUnit.sprites!=null) uiUnit.sprites.setVisible(val);
        if (unit.canCarry()&&unit.isCarryingCurrently()&&unit.isBridgeLike()){
            for (Unit uCarried:unit.getCarriedUnitsClone()){
                UiUnit uiCarried=(UiUnit)uCarried.uiReference;
                if (uiCarried!=null&&uiCarried.sprites!=null)
                    uiCarried.sprites.setVisible(val);
            }
        }
    }

    /**
     * Uses the animated AI loop through startAiTaskExecutions.
     */
    @Override
    public void startAiForCurrentPlayer() {
        startAiTaskExecutions();
    }

    /**
     * Resets the pass counter, shows the AI hourglass and, when AI_RETRY_COUNT is above zero, runs
     * one hidden pass through nextAITaskUltraHidden, which applies tasks without animation. The
     * counter ends at 1, and neither the progress display nor the turn is ended here.
     */
    @Override
    public void startAiForCurrentPlayerNG() {
        if (Defines.isL()) Defines.logv("AIR", "STARTING NG AI!");
        restartedCountAfterFinish=0;
        showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.NORMAL);
        if (Defines.isL()) Defines.logv("AIR", "NG First gen is done");
        if (restartedCountAfterFinish<Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAITaskUltraHidden();
        }
        if (Defines.isL()) Defines.logv("AIR", "NG nextAiTask ready");
    }

    /**
     * While a game is loading the task is only posted, otherwise it is executed waiting for its end
     * */
    @Override
    public void basicTaskExecutionNoSyncLock(final BasicTaskToPost bt){
        // While a saved game loads, the task is posted with partOfSelectedUnitsTaskAndWaitLockUp
        // false, so no notify is expected and the caller does not block.
        if (mf.gameManager.loadGameIsRunning) {
            postBasicTask(bt, /*continueAiSequence*/false, false);
        } else {
            basicTaskExecution(bt);
        }
    }

    /***
     * Posts the task and waits until it is released
     *  */
    @Override
    public void basicTaskExecution(final BasicTaskToPost bt) {
        // Holds this Ui's monitor while posting, then waits. wait releases the monitor, so the
        // synchronized postBasicTaskAminFinish can run, and the end runnable built with
        // releaseWaitLock true calls notifyAll on this Ui when the animation finishes. The wait
        // has no time limit.
        synchronized(this) {
            postBasicTask(bt, /*continueAiSequence*/false, false, true);
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isGameAreaLoaded() {
        return !mf.isLoadingGameArea;
    }

    /**
     * Shows the game-over dialog once per Ui. The layout, the local save and the dialog are built
     * on the form's handler. Readonly mode is cleared at once on the calling thread, before the
     * dialog appears.
     */
    @Override
    public void gameOverForObservingPlayer(boolean isDefeat,int elapsedTurns,int points,String messageExtra) {
        if (isGameOverDialogAlreadyShown) return;
        isGameOverDialogAlreadyShown=true;
        GameForm activity= getMf();
        Game game=getGame();
        activity.handler.post(new Runnable(){
            @Override
            public void run(){
                VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                VisualPack.ArtDialog finalArtDialog = artDialog;
                GameOverData god = gameOverForObservingPlayerGetLayout(messageExtra, game, isDefeat, elapsedTurns, points, activity, true, artDialog.txtTitle);

                View layout=god.layout;
                // The game is saved as soon as the dialog content is built, before the player
                // presses anything.
                LocalSaveManager.saveGameSyncedWithOptions(activity, LocalSaveManager.ESaveGameOptions.SAVE,null,game,null,false,0);
                finalArtDialog.llInject.addView(layout);
                finalArtDialog.txtMsg.setText("");
                if (!Tools.isStrEmpty(god.XPText)) {
                    artDialog.btNeutral.setVisibility(View.VISIBLE);
                    artDialog.btNeutral.setText("XP");
                    artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VisualPack.showArtDialogSimpleMessage(activity, Tools.tx("ZTS_Information"),god.XPText);
                        }
                    });
                }
                // Back and outside touches do not close the dialog, so its buttons are the only
                // way out.
                artDialog.setCancelable(false);
                artDialog.btCancel.setVisibility(View.GONE);
                // While the AI is still shown as playing, outside upload mode, the dialog stays
                // open and a wait message opens on top. In upload mode the activity finishes.
                // Otherwise the dialog is cancelled, which fires the cancel listener below and so
                // also finishes the activity.
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isShowingAIProgress && isShowingAIProgressOption != IMapUiConnector.EShowAiIsPlayingOptions.UPLOAD){
                            VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                            artDialog.txtTitle.setText(R.string.ZTS_Information);
                            artDialog.txtMsg.setText(R.string.game_game_over_please_wait_ai);
                            artDialog.btCancel.setVisibility(View.GONE);
                            VisualPack.ArtDialog finalArtDialog1 = artDialog;
                            artDialog.btOK.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    finalArtDialog1.cancel();
                                }
                            });
                            artDialog.show();
                        } else if (isShowingAIProgressOption == IMapUiConnector.EShowAiIsPlayingOptions.UPLOAD){
                            activity.finish();
                        } else{
                            finalArtDialog.cancel();
                        }
                    }
                });
                artDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        activity.finish();
                    }
                });
                artDialog.show();
            // Queued right after the game-over dialog, so a level-up notice caused by the XP just
            // collected appears after it.
            showXpLevelUpDialogIfNeeded(activity);
            }
        });
        activity.setReadonlyModePermanent(false);
    }

    /**
     * XPText holds the detailed XP breakdown shown by the XP button; layout is the inflated result
     * view.
     */
    public static class GameOverData{
        String XPText;
        View layout;
    }

    /**
     * Status 2 is treated as defeat, matching the lost label in onScoreChanged. Returns null when
     * no player is logged in.
     */
    public static GameOverData gameOverForObservingPlayerGetLayout(Game game, Activity activity, boolean isArtDialog,TextView externalTitleView){
        Player p=game.getLoggedPlayer();
        if (p!=null){
            return gameOverForObservingPlayerGetLayout(null,game,p.getStatus()== 2,game.getTurnNumber(),0,activity,isArtDialog,externalTitleView);
        }
        return null;
    }

    /**
     * Builds the result view and, along the way, records rewards. A single-player win computes
     * awards and gems through AccountDataHandler.onGameOver, XP is collected once per game, and a
     * bet game pays out. The title text, star row and gem row follow from those results.
     */
    public static GameOverData gameOverForObservingPlayerGetLayout(String extraMessage,Game game,boolean isDefeat,int elapsedTurns,int points,Activity activity, boolean isArtDialog,TextView externalTitleView){
        GameOverData ret=new GameOverData();
        String s=Lang.getString(R.string.game_game_over_you_lost);
        int stars = 1;
        Maps.EarnedAwards awards =new Maps.EarnedAwards();
        AccountDataHandler.gemEarningInfo gei = new AccountDataHandler.gemEarningInfo();
        gei.wasGemEarn=false;
        boolean isUserFixMap=false;
        String betMessage="";
        ret.XPText="";

        Player observingPlayer=game.turnHandler.currentObservingPlayer;
        if (observingPlayer==null){
            observingPlayer=game.getLoggedPlayer();
        }

        // Uses the observing player, or the logged player when no observer is set.
        Player playerForMaths=observingPlayer;
        if (playerForMaths!=null) {
            if (extraMessage==null){extraMessage="";}
            else{ extraMessage+="\n";}
            if (Xp.needsXpCollect(playerForMaths, game)){
                extraMessage = XpHandler.getXPText(extraMessage, playerForMaths, isDefeat, false, false);
                ret.XPText = XpHandler.getXPText("", playerForMaths, isDefeat, false, ToolsForAndroid.isDEVVersion(ZTSApplication.getContext()));
            }
        }
        // Only a win outside network games earns awards. Defeats and network wins keep stars at 1
        // with a freshly constructed EarnedAwards.
        if (!isDefeat){
            if (!game.isNetworkGame) {
                MapIdent mi = Maps.getMap(game.mWorldMap.mapName);
                isUserFixMap = !game.isMapDesignRunnedMap();//we are running a real fixmap from list
                // The game is marked pgSkirmish Y after this award, so a repeated call for the
                // same game computes awards with isUserFixMap false.
                if (isUserFixMap && Tools.cmpString(game.pgSkirmish,"Y")) isUserFixMap=false;
                AccountDataHandler.EGameTypes et = AccountDataHandler.EGameTypes.HIST;
                if (mi.mapType == Maps.EMapTypes.TUTO) {
                    et = AccountDataHandler.EGameTypes.TUTO;
                }
                if (mi.mapType == Maps.EMapTypes.FIX || mi.mapType == Maps.EMapTypes.MP_SCENARIO) {
                    et = AccountDataHandler.EGameTypes.FIX;
                }
                if (mi.mapType == Maps.EMapTypes.FIX || mi.mapType == Maps.EMapTypes.MP_SCENARIO) {
                    stars = 0;
                } //do not show stars for fix and mpscenario
                awards = Maps.getEarnedAwards(game, playerForMaths, et, mi.mapKey, elapsedTurns, points, game.difficulty, isUserFixMap);
                AccountDataHandler ad = new AccountDataHandler();
                gei = ad.onGameOver(et, mi.mapKey, /*userWinner*/true, elapsedTurns, points, awards.stars, awards.gems);
                game.pgSkirmish="Y";
                s=Lang.getString(R.string.game_game_over_you_won);
            }
            else{//network games
                stars = 1;
                s=Lang.getString(R.string.game_game_over_you_won);
            }
        }
        // XP is collected for wins and defeats alike.
        gameOverXpCalc(game,playerForMaths);
        LayoutInflater li = activity.getLayoutInflater();
        View layout;
        if (isArtDialog){
            layout = li.inflate(R.layout.dialog_you_win_for_art_dialog,null);
        }
        else{
            layout = li.inflate(R.layout.dialog_you_win,null);
        }
        TextView textMessage = ((TextView)layout.findViewById(R.id.textMessage));
        TextView textExtraMessage = (TextView)layout.findViewById(R.id.textExternalMessage);
        if (!ZTSPacket.isStrEmpty(extraMessage)) {
            textExtraMessage.setText(extraMessage);
            textExtraMessage.setVisibility(View.VISIBLE);
        }
        ((TextView)layout.findViewById(R.id.textTurns)).setText(ZTSPacket.repStr(Lang.getString(R.string.game_game_over_turns),elapsedTurns));
        ((TextView)layout.findViewById(R.id.textScore)).setText(ZTSPacket.repStr(Lang.getString(R.string.game_game_over_score),ZTSPacket.strFormat("%,d",points)));
        // With an art dialog, the title moves into the dialog's own title view and the title
        // inside the layout is hidden.
        if (externalTitleView==null) {
            textMessage.setText(s);
        }
        else{
            textMessage.setVisibility(View.GONE);
            externalTitleView.setText(s);
        }
        if (stars!=0) {
            VisualPack.setStarStates(null,layout, awards.stars);
        }
        else{
            VisualPack.hideStars(layout);
        }
        // A bet message replaces the extra message text and turns it red.
        betMessage=gameOverForObserverBet(game, gei);
        if (!ZTSPacket.isStrEmpty(betMessage)) {
            textExtraMessage.setText(betMessage);
            textExtraMessage.setTextColor(android.graphics.Color.RED);
        }
        if (Defines.isL()) Defines.logv("gameOverForPlayer","gems now:"+gei.gemsGivenNow+" earlier:"+gei.gemsWasGivenEarlier);
        VisualPack.setGemStates(null,layout, gei.gemsGivenNow, gei.gemsWasGivenEarlier,false);
        ret.layout=layout;
        return ret;
    }

    /**
     * Adds the player's final XP to the account once per globalGameID. Values of 4000 or more are
     * logged and dropped: 3999.6 rounds to 4000 and is dropped, while 3999.4 rounds to 3999 and is
     * added.
     */
    public static void gameOverXpCalc(Game game,Player playerForMaths) {
        if (playerForMaths!=null && Xp.needsXpCollect(playerForMaths, game)) {
            AccountDataHandler ad = new AccountDataHandler();
            if (!ad.getAccountData().getXp().isGameAlreadyCollected(game.globalGameID)) {
                long XPC=Math.round(playerForMaths.getXpPlayerMapData().getXpFinal());
                if (XPC<4000) {//to make some control, max accepted value is 4000
                    playerForMaths.getXpPlayerMapData().xpAlreadyCollected = true;
                    Log.e("XP", "Adding XP on map finished:" + Math.round(XPC));
                    ad.getAccountData().getXp().addXp(Math.round(XPC));
                    ad.getAccountData().getXp().registerGameAsCollected(game);
                    ad.saveAccountData();
                }
                else{
                    Log.e("XP","Too big XPcalculated:"+XPC);
                }
            }
        }
    }

    /**
     * Clears and saves the level-up flag before showing the dialog, so the notice appears once
     * even if the dialog is closed early.
     */
    public static void showXpLevelUpDialogIfNeeded(final Activity activity){
        AccountDataHandler ad = new AccountDataHandler();
        if (ad.getAccountData().getXp().levelUpNeedsNotify) {
            ad.getAccountData().getXp().levelUpNeedsNotify = false;
            ad.saveAccountData();
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
            artDialog.txtTitle.setText(R.string.ZTS_Information);
            artDialog.txtMsg.setText(Lang.getString(R.string.account_xp_level_up_msg)+" "+ad.getAccountData().getXp().getLevelAndLevelXpPerTotalXP());
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    artDialog.cancel();
                }
            });
            artDialog.show();
        }
    }

    /**
     * Acts only for finished bet games. A positive reward is checked with isBetGameValidText; an
     * error text cuts the payout to the stake and is returned for display, and the outcome is
     * appended to game.extraMessage. The gem counts in gei are set only when removePaidBet accepts
     * the payout, which also saves the account.
     */
    public static String gameOverForObserverBet(Game game,AccountDataHandler.gemEarningInfo gei){
        String betMessage="";
        if (game.isBetGame() && game.status== Game.EGameStatus.GAME_OVER){
            AccountDataHandler ad=new AccountDataHandler();
            String PCname= AccountDataHandler.getLoggedPlayerGlobalID();
            int gemsToPlayer = game.getBetReward(PCname);
            if (gemsToPlayer>0) {
                String errTxt=game.isBetGameValidText(PCname);
                if (errTxt!=null){
                    gemsToPlayer=game.bet; //on error only the bet is given back
                    game.extraMessage+="BET_ERR:"+errTxt;
                    betMessage=errTxt;
                } else{
                    game.extraMessage+="BET_OK:";
                }
            }
            if (ad.getAccountData().removePaidBet(game.globalGameID,gemsToPlayer)){
                ad.saveAccountData();
                gei.gemsGivenNow=gemsToPlayer;
                gei.gemsWasGivenEarlier=0;
            }
        }
        return betMessage;
    }

    @Override
    public Game getGame() {
        return getMf().game;
    }

    /**
     * A stolen tech is always announced; an own tech only when its town center belongs to the
     * observer. When stealing, relatedTC is never read, so it may be null.
     */
    @Override
    public void notifyNewTech(final int eu,final boolean isStealing,final Unit relatedTC) {
        if (!isStealing&&relatedTC.getPlayer()!=getGame().turnHandler.getCurrentObservingPlayerStealthsSafe()){
            return; //only the observing player is notified about own new techs
        }
        getMf().handler.post(new Runnable(){
            @Override
            public void run(){
                String s=Lang.getString(R.string.game_u_have_new_tech)+  UnitSamples.getSample(eu).name();
                if (isStealing) s=Lang.getString(R.string.game_u_have_stolen_new_tech)+  UnitSamples.getSample(eu).name();
                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(s);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isStealing) getMf().gameFormHud.cameraCenterOnUnit(relatedTC); //center on the tc that gained the tech
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });

    }

    /**
     * The camera moves to the tile only when the user presses OK.
     */
    @Override
    public void notifyUserAndCenterView(final WorldMap.TileLocation tlCenterTo, final String msgTitle, final String message) {
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {
                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(msgTitle);
                artDialog.txtMsg.setText(message);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMf().gameFormHud.cameraCenterOnTile(tlCenterTo.row, tlCenterTo.column);
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });
    }

    @Override
    public void notifyAgeReached(final Unit tech, final Player player) {

        getMf().handler.post(new Runnable() {
            @Override
            public void run() {

                String msg = Tools.stringFormat(Lang.getString(R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE),
                        player.name, tech.name());

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(msg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artDialog.cancel();
                    }
                });

                artDialog.show();

            }
        });


    }

    /**
     * HUD label texts refresh only while the observer is the active player and the map is not in
     * edit mode.
     */
    @Override
    public void labelRelevantStateChanged() {
        if (getGame().turnHandler.isCurrentObservingPlayerPlaying() && !Ui.this.isMapEditMode())
            hudImageLabel.updateTexts();
    }

    @Override
    public void setReadonlyEmulateOtherPalyer() {
        Log.e("ActionListManager", "setReadonlyEmulateOtherPalyer");
        mf.setReadonlyModePermanent(false);
    }


    @Override
    public void setPlayerEmulationToWaiting() {
        getMf().getActionListManager().setState(ActionListManager.EStates.WAIT_OTHERS);
    }

    /**
     * Works only on maps whose terrain is not TMX based; on other maps a short message is shown at
     * the tile. A positive decorType is placed with neighbour joining, and zero or less erases.
     * The unit standing on the tile then gets terrain effects applied again, so it picks up the
     * new decor.
     */
    @Override
    public void terrainDecorSet(int decorType, int row, int column) {

        if (isNotSupportedMapForDecorMAnipulation()) {
            getMf().spotTextManager.showTextForLocation(ETextType.MSG, Lang.getString(R.string.terrain_old_tmx_based), getGame().mWorldMap.getTileLocation(row, column), 7f);
            return;
        }

        if (decorType > 0) {
            terrainTilePutSafe(getGame().modifiedMapIdent.terrain, decorType, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, column, true, true);

        } else {
            terrainDecorTileEraseSafe(row, column);
        }

        //apply the terrain effect to the unit on the tile
        Unit unit = getGame().mWorldMap.getTileUnit(row, column);
        if (unit != null) {
            TerrainAffectHandlerMethods.applyToUnit(unit);
        }
    }

    /**
     * decor tiles can only be changed on maps whose terrain is not TMX based
     */
    public boolean isNotSupportedMapForDecorMAnipulation() {
        MapIdent getMap = getGame().modifiedMapIdent;
        boolean result = getMap == null || getMap.terrain == null
                || !getMap.terrain.isNonTMXBased();
        return result;
    }

    @Override
    public boolean isReadonlyModeEmulateOtherMultiPlayer() {
        boolean result = mf.isReadonlyModeEmulateOtherMultiPlayer();
        Log.e("ActionListManager", "isReadonlyModeEmulateOtherMultiPlayer, result:" + result);
        return result;
    }

    /**
     * Only the observing player's town centers trigger the dialog, and OK centres the camera on
     * that town center.
     */
    @Override
    public void notifyPopLimitReached(final Unit relatedTC, final int maxPop) {
        if (relatedTC.getPlayer() != getGame().turnHandler.getCurrentObservingPlayerStealthsSafe())
            return;//not this player business
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {

                String msg = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_reached_pop_limit),
                        maxPop);

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(msg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMf().gameFormHud.cameraCenterOnUnit(relatedTC);
                        artDialog.cancel();
                    }
                });

                artDialog.show();

            }
        });


    }

    /**
     * The legendary text is used when the blocked unit has IS_LEGENDARY, the unique text
     * otherwise.
     */
    @Override
    public void notifyUniqueOrLegendaryStoppedProduction(final Unit relatedTC, final Unit toBeBuilt) {
        if (relatedTC.getPlayer() != getGame().turnHandler.getCurrentObservingPlayerStealthsSafe())
            return;//not this player business
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {

                String msg = null;
                if (toBeBuilt.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LEGENDARY)) {
                    msg = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_legendary_already),
                            toBeBuilt.name());
                } else {
                    msg = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_unique_already),
                            toBeBuilt.name());

                }

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(msg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMf().gameFormHud.cameraCenterOnUnit(relatedTC);

                        artDialog.cancel();
                    }
                });

                artDialog.show();

            }
        });


    }

    @Override
    public boolean isUserHaveShopItem(int shopItemID) {
        return new AccountDataHandler(getMf()).hasShopItem(shopItemID);
    }

    /**
     * Rows stack below the map 16 scene pixels apart: y = 2 + i*16 + mapSizeRows*MAP_TILE_PIXELS.
     * Example: 20 rows of 64-pixel tiles put the second player's row at 2 + 16 + 1280 = 1298. Row
     * i shows players[i] as name: score(team), with a won or lost suffix, in that player's colour.
     */
    @Override
    public void onScoreChanged(Player p) {
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();

        try {
            if (scoreTexts != null) {
                int i = 0;
                for (Text text : scoreTexts) {
                    text.setPosition(0, 2 + i * 16 + getGame().mWorldMap.mapSizeRows * Defines.MAP_TILE_PIXELS);


                    Player tmp = getGame().players[i];
                    String s = tmp.name + ": " +
                            tmp.getScore() + "(" + tmp.getTeamNumber() + ")";
                    switch (tmp.getStatus()) {
                        case 1: // won
                            s += Lang.getString(R.string.game_player_won);
                            break;
                        case 2: // lost
                            s += Lang.getString(R.string.game_player_lost);
                            break;
                    }
                    text.setText(s);
                    text.setColor(Defines.getColor(tmp.getColor()));

                    i++;
                }//for
            } //if score texts
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void centerOnUnit(Unit unit) {
        getMf().gameFormHud.cameraCenterOnUnit(unit);
    }

    @Override
    public void centerOnTile(int row, int column) {
        getMf().gameFormHud.cameraCenterOnTile(row, column);
    }


    /**
     * Centres on something of p before the dialog, while the text names the turn handler's current
     * player.
     */
    @Override
    public void showMsgHotseatPlayer(final Player p) {
        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                getMf().gameUtils.centerOnPlayerSomething(p);

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(Tools.stringFormat(
                        Lang.getString(R.string.dialog_hotseat_player),
                        getMf().game.turnHandler.getCurrentPlayer().name));
                artDialog.btCancel.setVisibility(View.GONE);

                artDialog.btOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        artDialog.cancel();
                    }
                });

                artDialog.show();
            }

        });
    }

    @Override
    public void finishGame() {
        Tools.finishActivity(getMf());
    }

    /**
     * Loads a TMX map from assets. Through the tile properties listener it fills tileStarterUnits
     * with the units named in tile properties and tileTerrain with terrain types. Tileset
     * placeholders in the map text are replaced by the tileset bodies before parsing. Returns null
     * when the TMX loader rejects the map; any other failure becomes a RuntimeException carrying
     * the path.
     */
    public static TMXTiledMap createWorldMapLoadTMXMap(Context cx, Engine engine, String resourcePath,
                                                       final WorldMap.TileStarterUnit[][] tileStarterUnits,
                                                       final WorldMap.Tile[][] tileTerrain) {
        TMXTiledMap result = null;


        try {
            TMXLoader tmxLoader = new TMXLoader(cx.getAssets(), engine.getTextureManager(),
                    TextureOptions.BILINEAR_PREMULTIPLYALPHA,
                    engine.getVertexBufferObjectManager(),
                    new TMXLoader.ITMXTilePropertiesListener() {

                        /**
                         * puts a starter unit of the given type on the tile, owned by the player named in the tile properties
                         */
                        public void createWorldMapSubPutStarterUnit(TMXTile pTMXTile,
                                                                    TMXProperties<TMXTileProperty> pTMXTileProperties,
                                                                    int unitType) {
                            // Scans player numbers 0 to MAX_PLAYERS-1 and keeps the last one the
                            // player property equals. With no player property, the unit belongs to
                            // player 0.
                            int playerNr = 0;
                            for (int i = 0; i < Defines.MAX_PLAYERS; i++) {
                                if (pTMXTileProperties.containsTMXProperty("player", String.valueOf(i))) {
                                    playerNr = i;
                                }
                            }
                            tileStarterUnits[pTMXTile.getTileRow()][pTMXTile.getTileColumn()]
                                    = new WorldMap.TileStarterUnit(unitType, playerNr);
                        }

                        @Override
                        public void onTMXTileWithPropertiesCreated
                                (TMXTiledMap pTMXTiledMap, TMXLayer
                                        pTMXLayer, TMXTile pTMXTile, TMXProperties<TMXTileProperty> pTMXTileProperties) {
                            // Three passes in order: known TMX type strings, then unit type names
                            // with technologies left out, then the first property's name as a
                            // terrain type. A tile that matches several unit types is overwritten
                            // by each match, so the last one wins.
                            boolean assigned = false;

                            for (String propertyTypeValue : Game.units.getArrTMXPropertyUnitTypeRelation().keySet()) {
                                if (pTMXTileProperties.containsTMXProperty("type",
                                        propertyTypeValue)) {
                                    int unitType = Game.units.getArrTMXPropertyUnitTypeRelation().get(propertyTypeValue);
                                    createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, unitType);

                                    assigned = true;
                                }
                            }

                            if (!assigned) {
                                //check integer constants
                                for (Integer type : Unit.getAllUnitTypes()) {
                                    //exclude unit techs since they cannot be built on map
                                    if (FileHandling.isTechnology(type))
                                        continue;
                                    if (pTMXTileProperties.containsTMXProperty("type",
                                            FileHandling.translateUnitTypeIDToName(type))) {
                                        createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, type);
                                        assigned = true;
                                    }
                                }//for
                            }

                            if (!assigned) {
                                //may be it is terrain type already
                                TMXProperty firstProp = pTMXTileProperties.get(0);
                                if (firstProp != null) {
                                    Integer terrainID = Const.getTerrainIDByTypeName(firstProp.getName());
                                    if (terrainID != null) {
                                        Const.TerrainType terrainType = Const.terrainTypes.get(terrainID.intValue());
                                        tileTerrain[pTMXTile.getTileRow()][pTMXTile.getTileColumn()]
                                                = new WorldMap.Tile(
                                                terrainType.oldTileTypeForBackwardCompatibility,
                                                terrainType.id);
                                    }
                                } //if property

                            } //if assigned

                        }//M
                    });


            //load the map text, then put the tileset bodies in place of their search strings
            cx.getAssets();
            // Tileset bodies are spliced in as text; when a tileset file cannot be read, its
            // placeholder stays unchanged.
            String mapBodyTxt = ZTSPacket.Files.readAssetTextFile(cx, resourcePath);

            if (Defines.mapTilesetDefinitions != null) {
                String bodyTileset;

                for (Defines.MapTilesetDefinition mapTilesetDefinition : Defines.mapTilesetDefinitions) {
                    bodyTileset = ZTSPacket.Files.readAssetTextFile(cx, Defines.pathTmx + mapTilesetDefinition.tilesetBodyFileName);
                    if (Defines.isL())
                        Defines.logv("mapgen", "map:" + resourcePath + "tileset: " + Defines.pathTmx + mapTilesetDefinition.tilesetBodyFileName);
                    if (bodyTileset != null) {
                        if (Defines.isL())
                            Defines.logv("mapgen", "map:" + resourcePath + "tileset: " + Defines.pathTmx + mapTilesetDefinition.tilesetBodyFileName + " sslength:" + bodyTileset.length());
                        mapBodyTxt = mapBodyTxt.replace(mapTilesetDefinition.tilesetSearchString, bodyTileset);
                    }
                }
            }


            ByteArrayInputStream is = new ByteArrayInputStream(mapBodyTxt.getBytes());

            result = tmxLoader.load(is);


        } catch (TMXLoadException e) {
            //map could not be loaded, null is returned
        } catch (Exception e) {
            throw new RuntimeException(resourcePath + Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * load given map tmx and transform it into array-buildable units
     */
    public void createWorldMap(Engine mEngine, Scene mScene) {
        // TMX-free maps return at once and keep mTMXTiledMap null. The terrain array must already
        // be sized, because the starter unit array is sized from it and the loader writes terrain
        // into it. A tile still without terrain after loading aborts with an exception.
        String worldmapID = getMf().game.mWorldMap.mapName;
        if (Maps.isTMXFreeMapID(getMf().game.mWorldMap.mapName))
            return;

        getMf().game.mWorldMap.tileStarterUnits =
                new WorldMap.TileStarterUnit[getMf().game.mWorldMap.getTileTerrain().length]
                        [getMf().game.mWorldMap.getTileTerrain()[0].length];

        mTMXTiledMap = createWorldMapLoadTMXMap(getMf(), mEngine, worldmapID,
                getMf().game.mWorldMap.tileStarterUnits,
                getMf().game.mWorldMap.getTileTerrain());

        TMXLayer tmxLayer = mTMXTiledMap.getTMXLayers().get(0);
        mScene.attachChild(tmxLayer);

        for (int row = 0; row < getMf().game.mWorldMap.getTileTerrain().length; row++)
            for (int column = 0; column < getMf().game.mWorldMap.getTileTerrain()[row].length; column++) {
                if (getMf().game.mWorldMap.getTileTerrain()[row][column] == null) {
                    if (Defines.isL())
                        Defines.logv("LOAD_MAP", "NO MAPTERRAININFO PRESENT: "
                                + row + "/" + column);
                    throw new RuntimeException("No tile property present!: " +
                            "NO MAPTERRAININFO: " +
                            row + "/" + column);
                }

            }
        if (Defines.isL())
            Defines.loge("LOAD_MAP", "CHECK OVER");

        // Players are read as p1-name, p2-name and so on until the first gap, and p0 is never
        // read. A type other than HUMAN or AI leaves the controller type at its default.
        getMf().game.mWorldMap.starterPlayers = new ArrayList<>();
        for (int i = 1; i < Defines.MAX_PLAYERS; i++) {
            String plName = mTMXTiledMap.getTMXTiledMapProperties()
                    .getTMXPropertyValue("p" + i + "-name");

            if (plName == null)
                break;

            Maps.StarterPlayer tmp = new Maps.StarterPlayer();
            tmp.name = plName;
            tmp.playerNr = i;

            String plType =
                    mTMXTiledMap.getTMXTiledMapProperties()
                            .getTMXPropertyValue("p" + i + "-type");
            if (ZTSPacket.cmpString(plType, "HUMAN"))
                tmp.controllerType = Defines.EController.HUMAN;

            if (ZTSPacket.cmpString(plType, "AI"))
                tmp.controllerType = Defines.EController.AI1;

            getMf().game.mWorldMap.starterPlayers.add(tmp);

        }
    }

    public AnimatedSprite initArrowSprite(TiledTextureRegion textureRegion) {
        return initArrowSprite(textureRegion, layerHighlight);
    }

    /**
     * The two toScene(1) values are the x and y position, tile (1,1). The sprite is created hidden
     * with culling on and is reused by moving it.
     */
    public AnimatedSprite initArrowSprite(TiledTextureRegion
                                                  textureRegion, Entity layer) {
        //initialized with the size of one tile
        AnimatedSprite sprArrow = new AnimatedSprite(Ui.toScene(1), Ui.toScene(1),
                textureRegion, getMf().getVertexBufferObjectManager());
        sprArrow.setCullingEnabled(true);
        layer.attachChild(sprArrow);
        sprArrow.setVisible(false);

        return sprArrow;
    }

    /**
     * Floor rather than truncation keeps negative positions on the right tile: with 64-pixel
     * tiles, x=130 gives 2 and x=-10 gives -1.
     */
    public int screenToTile(float x) {
        x = x / getScreenTileWidth();
        x = (float) Math.floor(x);
        int result = (int) x;
        return result;
    }

    /**
     * Turns a tile index into scene pixels; with 64-pixel tiles, column 3 starts at 192.
     */
    public static int toScene(int x) {
        return x * getScreenTileWidth();
    }

    /**
     * Centre of a tile, with the half width taken by integer division; with 64-pixel tiles, column
     * 2 centres at 128 + 32 = 160.
     */
    public static int toSceneTileCenter(int x) {
        return toScene(x) + Math.round(getScreenTileWidth() / 2);
    }

    /**
     * Turns a scene point into device pixels. The camera first maps it to camera space, then each
     * axis is scaled by the real display size over the camera size. Example: camera x 100 with
     * CAMERA_WIDTH 800 on a 1600-pixel-wide display gives 200.
     */
    public static Point toPhoneCoordinates(GameForm gf, Point p) {
        float[] cameraCoords = gf.mCamera.getCameraSceneCoordinatesFromSceneCoordinates(p.x, p.y);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        //real size of the display
        gf.getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);

        int deviceX = Math.round((cameraCoords[0] * (float) displaymetrics.widthPixels / (float) GameForm.CAMERA_WIDTH));
        int deviceY = Math.round((cameraCoords[1] * (float) displaymetrics.heightPixels / (float) GameForm.CAMERA_HEIGHT));

        return new Point(deviceX, deviceY);
    }

    /**
     * converts HUD coordinates to device pixel coordinates
     */
    public static Point toPhoneCoordinatesHUD(GameForm gf, Point hudCoordinates) {
        // HUD points are already in camera space, so only the display scaling is applied.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        //real size of the display
        gf.getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        int deviceX = Math.round(hudCoordinates.x * displaymetrics.widthPixels / GameForm.CAMERA_WIDTH);
        int deviceY = Math.round(hudCoordinates.y * displaymetrics.heightPixels / GameForm.CAMERA_HEIGHT);

        return new Point(deviceX, deviceY);
    }

    public static int getScreenTileWidth() {
        return Defines.MAP_TILE_PIXELS;
    }

    public static boolean isUnitDefinitionExists(int unitType) {
        return unitDefinitions != null && unitDefinitions.get(unitType) != null;
    }

    public static class HpPercentIndicatorColoringAndSize {
        private Color color;
        private long size;

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }
    }


    /**
     * color and size of the hp indicator; a negative percent means the unit's own hp percent
     */
    public static HpPercentIndicatorColoringAndSize getHpPercentIndicatorColoringAndSize(Unit unit, int percentOptional) {
        // Colour bands: light grey while under construction, green above 70%, yellow above 30%,
        // red otherwise. Bar length is round(MAP_TILE_PIXELS / 2.7 * percent / 100), at least 1,
        // and 0 for uninjured units. Example: 64-pixel tiles at 50% give round(11.85) = 12.
        if (percentOptional < 0)
            percentOptional = unit.getHpPercentStatus();
        HpPercentIndicatorColoringAndSize result = new HpPercentIndicatorColoringAndSize();

        if (unit.isUnderConstruction) {
            result.setColor(new Color(0.8f, 0.8f, 0.8f, 0.9f));
        } else {
            if (percentOptional > 70) {
                result.setColor(new Color(0f, 1f, 0f, 0.9f));
            } else {
                if (percentOptional > 30) {
                    result.setColor(new Color(1f, 1f, 0f, 0.9f));
                } else {
                    result.setColor(new Color(1f, 0f, 0f, 0.9f));
                }
            }
        }
        result.setSize(Math.round((Defines.MAP_TILE_PIXELS / 2.7) * percentOptional / 100));
        if (result.getSize() < 1) {
            result.setSize(1);
        }
        if (!unit.isUnitInjured())
            result.setSize(0);
        return result;
    }


    /**
     * Reads from the type's sample unit; getImgName then applies the skin selected in the account,
     * as it does for every sample unit.
     */
    public <T extends UiUnit> Unit.ParamToBuildClassInfoGrabber getUiUnitAndUnitInfo(int unitType) {
        Unit sampleUnit = UnitSamples.getSample(unitType);
        Unit.ParamToBuildClassInfoGrabber result = new Unit.ParamToBuildClassInfoGrabber();

        result.uiUnitIsOnlyWaterUnit = sampleUnit.canSwimOnly();
        result.uiUnitImgTexture = getImgName(sampleUnit.type);

        result.costTurn = sampleUnit.costTurn;

        return result;
    }

    /**
     * Builds fresh Sprites for result. It picks the visual for the reason (refreshing joined
     * neighbours), creates one sprite per image part at row/col, tags each sprite with the UiUnit
     * as user data, attaches them by role, creates the HP indicator and then shows or hides the
     * unit. Carriers go to one of the carrier layers, split by whether they can move, and
     * everything else goes to layerUnits.
     */
    private void addUnitInternalJsonBased(UiUnit result, int row, int column, Defines.EColors player
            , boolean visible, IMapUiConnector.EUnitImageChangeReason
                                                  unitImageChangeReason) {

        result.sprites = result.new Sprites(result);

        GetBestUiUnitMultiTiledResult getBestUiUnitMultiTiledResult =
                getBestUiUnitMultiTiledWithNeighborRefresh(result.unit, unitImageChangeReason);
        UiUnit.UiUnitMultiTiled definition = getBestUiUnitMultiTiledResult.uiUnitMultiTiled;

        // A failure is rethrown with the unit type and a dump of its skin's visuals and crop
        // rectangles, to help find the broken definition.
        try {
            result.sprites.createSprites(row, column,
                    player, getMf(), definition.getImageParts(), definition.imagePartListID);
        } catch (Exception e) {
            String prs = Log.getStackTraceString(e);
            String vals = getVisualSkinChanges(result);
            throw new RuntimeException("unit type:" + result.unit.type + ":" +
                    result.unit.unitTypeName + " :" + prs + " unit struct:" + vals);
        }

        result.sprites.setUserData(result);

        if (result.unit.canCarryIfConstructionReady()) {
            if (result.unit.canMove())
                result.sprites.attachToLayer(this, layerCarriersThatCanMove);
            else
                result.sprites.attachToLayer(this, layerCarriers);

        } else //e.g. military unit
        {
            result.sprites.attachToLayer(this, layerUnits);
        }

        result.spriteHp = new HpIndicator(this, result,
                result.unit.getHpPercentStatus());


        // showUiUnit moves the sprites to the unit's safe location through
        // updateUiUnitStatusIndicators, so a row and column of -1 are corrected here. hideUiUnit
        // does not move them.
        if (visible) {
            showUiUnit(result.unit);
        } else {
            hideUiUnit(result.unit);
        }

    }
	/**
	 * One line per visual: image name, type and short definition, then every part's crop
	 * rectangle.
	 */
	private String getVisualSkinChanges(UiUnit unit) {
		UiUnit.UnitDefinition ud = Ui.getUnitDefinitionWithCosmetics(unit.unit);
		String ret2 = "";
		if(ud != null) {
			for (UiUnit.UiDefinition.UiVisual vs : ud.uiDefinition.visuals) {
				if(vs == null) continue;
				String ret = ret2 + " - " + vs.imgName + " " + vs.type + " " + vs.imageDefShort;
                if(vs.imageDefParts != null) {
                    for(UiUnit.UiDefinition.UiImageDefPart pt : vs.imageDefParts) {
                        ret+=" - top:"+pt.cropToRect.top+" left:"+pt.cropToRect.left+" bot:"+pt.cropToRect.bottom+" right:"+pt.cropToRect.right;
                    }
                }
                ret2 = ret+ "\n";
			}
		}
		return ret2;
	}
    
    /**
     * New unit on a map tile with default HP, not under construction.
     */
    public UiUnit addUnit(int id, Player player, final int row, final int col) {
		return addUnit(id, player, row, col, -1f, null, null, false, false);
    }
    
	/**
	 * Hides the line when the unit has no waypoint or b is false. Otherwise it draws from the unit
	 * to its waypoint and tells the indicator whether the unit is the highlighted one.
	 */
	@Override
	public void showHideWaypointLine(Unit unit, GameForm gf, boolean b) {
		UiUnit uu = (UiUnit) unit.uiReference; if(uu != null && uu.spriteHp != null) {
			if(unit.wayPoint == null || !b) { uu.spriteHp.getWaypointDirection().hide(); return; }
			Unit u = highLight.getHighlightedOnlyUnit(); boolean isThisSameUnitAsWaypoint = u != null && u == unit;
			uu.spriteHp.getWaypointDirection().show(unit.getSafeLocation(), unit.wayPoint, gf, isThisSameUnitAsWaypoint);
		}
	}

	/**
	 * Rebuilds the unit's sprites from scratch and, for the observer's own units, reloads the
	 * cosmetic chosen in the account. An unknown unit type closes the game form with a warning
	 * instead.
	 */
	@Override
	public void refreshUnitUi(Unit unit) {
		if(!UnitSamples.unitVersionCheck(unit.type, "On refreshing UI")) {
			mf.gameManager.closeGameFormWithWarning("Unknown unit type:"+unit.type+" (refreshUnitUi)"+GameManager.UNKNOWN_UNIT_TYPE_MSG);
			return;
		}
        destroyUiUnit(unit);
        addUnit(unit.type, null, -1, -1, -1f, unit, unit.carriedBy, false, true);
	}

    /**
     * Same rebuild, but the unit keeps its current cosmeticID.
     */
    @Override
    public void refreshUnitUiSkin(Unit unit) {
        if(!UnitSamples.unitVersionCheck(unit.type, "On refreshing UI")) {
			mf.gameManager.closeGameFormWithWarning("Unknown unit type:"+unit.type+"(refreshUnitUiSkin)"+GameManager.UNKNOWN_UNIT_TYPE_MSG);
			return;
		}
        destroyUiUnit(unit);
        addUnit(unit.type, null, -1, -1, -1f, unit, unit.carriedBy, false, false);
    }

    /** adds a unit ui to the map. If no unit is given, a new one is created and put into the carrier or onto the given tile */
    public UiUnit addUnit(int id, Player p, final int row, final int col, float overrideHP,
                          Unit u, Unit carrier, boolean temp, boolean resetCosmeticsFromDb) {
        // Two paths share this method. With u null, a new unit is created: it gets the next game
        // id, its owner, its cosmetic, an HP override (-1f keeps the default) and its construction
        // state, and is placed in the carrier or on the map before sprites are made; z-index,
        // terrain effects, spawn hooks and the unit-added event follow. With an existing u, a new
        // UiUnit and sprites are built, the carrier's indicators are refreshed and the stored
        // facing is applied again.
        UiUnit uu;
		uu = new UiUnit();
		boolean newUnit = u == null;
		if(newUnit) {
			Game.units.setContext(getMf());
			u = new Unit(getMf().game.mWorldMap, id);
			u.setId(getMf().game.idNextval());
			// Only town centers keep their default name; other new units get a null name.
			if(!u.isTC())
				u.name = null; // only TC keeps its name
		}
		uu.unit = u; uu.unit.uiReference = uu;
		if(newUnit) {
			uu.unit.setPlayer(p);
			addUnitSetCosmetics(p, uu);
			if(overrideHP != -1f)
				u.hp = overrideHP;
			// temp marks a construction site, and such units start with no movement left.
			u.isUnderConstruction = temp;
			if(u.isUnderConstruction)
				u.setRemainingMovement(0);
			if(carrier != null) {
				carrier.carryMe(uu.unit, true);
			} else {
				getMf().game.mWorldMap.putUnitToLoc(uu.unit, row, col);
			}
			u.facingDirection = getUnitDefaultFaceDirection(u);
			u.onCreateUnitBeforeAuras();
		} else {
			if(resetCosmeticsFromDb)
				addUnitSetCosmetics(u.getPlayer(), uu);
			if(uu.unit.carriedBy != null)
				updateUiUnitStatusIndicators(uu.unit.carriedBy, null, false);
		}

		// Sprites are built after the unit is placed, so neighbours refreshed for joining already
		// see it on the map.
		createUiUnitSprites(row, col, uu, EUnitImageChangeReason.ALL);

		if(newUnit) {
			u.setUnitZIndex();

			TerrainAffectHandlerMethods.applyToUnitIfNeeded(u);
			u.onCreateUnitOnSpawned();
			EventHandler.eventUnitAdded(getMf().game, uu.unit.getPlayer(), uu.unit, carrier);
		} else {
			uu.sprites.faceTo(u.facingDirection);
		}
		return uu;
	}
	/**
	 * Only the observing player's units take the skin selected in the account; other players'
	 * units keep their cosmeticID.
	 */
	public void addUnitSetCosmetics(Player p, UiUnit uu) {
		if(getGame().turnHandler.currentObservingPlayer == p) {
			setPlayerDefaultCosmeticOnUnit(uu); // apply the account's selected cosmetic to the unit
		}
	}

	private void setPlayerDefaultCosmeticOnUnit(UiUnit uu) {
		adh = new AccountDataHandler();
		if (adh.getAccountData().hasSelectedCosmeticForUnit(uu.unit.type)) {
			int cosmeticID = adh.getAccountData().getSelectedCosmeticForUnit(uu.unit.type);
			uu.unit.cosmeticID = cosmeticID;
		}
	}

	/**
	 * Sprites are hidden when the unit sits inside a building or is temporarily invisible, and
	 * shown otherwise.
	 */
	public void createUiUnitSprites(UiUnit uu, EUnitImageChangeReason reason) {
		Unit u = uu.unit;
		addUnitInternalJsonBased(uu, uu.unit.getSafeRow(), uu.unit.getSafeCol(), uu.unit.getPlayer().getColor(),
			!u.isUnitHiddenInBuildingOrTemporaryInvisible(), reason);
	}

	/**
	 * Same, with an explicit tile for placing the sprites.
	 */
	public void createUiUnitSprites(int row, int col, UiUnit uu, EUnitImageChangeReason reason) {
		Unit u = uu.unit;
		addUnitInternalJsonBased(uu, row, col, uu.unit.getPlayer().getColor(),
				!u.isUnitHiddenInBuildingOrTemporaryInvisible(), reason);
	}

	/**
	 * Writes the tile id into the terrain data, creates a culled sprite at the tile's scene
	 * position and attaches it to the terrain or decor layer, recording it in terrainTiles or
	 * terrainDecoration. A texture with more than one column is passed to animateSpriteOfTexture
	 * with the value 200. The world map's tile data is then updated from the definition. Any old
	 * sprite is not removed here; terrainTilePutSafe does that first. Throws when the definition's
	 * texture cannot be loaded.
	 */
	public void terrainTilePut(Terrain terrain, int tileNum, PreparedSprites.ETargetedLayers layer, int row, int col) {
		terrain.put(row, col, layer, tileNum);
		TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileNum);
		if(Defines.isL()) Defines.loge("TERRAIN PUT", "typeid:"+tileNum+" td"+(td == null));
		TiledTextureRegion terraintTilesTextureRegion;
		try {
			terraintTilesTextureRegion = PreparedTextures.get(getMf(), getMf().getTextureManager(),
				td.imgPrepTextureID);
		} catch(Exception e) {
			throw new RuntimeException("TERRAIN TILE NOt LOADED: "+tileNum+""+ Log.getStackTraceString(e));
		}
		AnimatedSprite sprite = new AnimatedSprite(toScene(col), toScene(row), terraintTilesTextureRegion, getMf().getVertexBufferObjectManager());
		sprite.setCullingEnabled(true);
		if(layer == PreparedSprites.ETargetedLayers.TERRAIN) {
			if(terrainTiles == null)
				terrainTiles = new Sprite[getMf().game.mWorldMap.mapSizeRows][getMf().game.mWorldMap.mapSizeColumns];
			terrainTiles[row][col] = sprite;
			layerTerrain.attachChild(sprite); // add this tile to terrain layer
		} else {
			if(terrainDecoration == null) terrainDecoration = new SparseArrayToGson<>();
			terrainDecoration.append(Terrain.getMixedFromRowCol(row, col, getGame().mWorldMap.mapSizeColumns), sprite);
			layerTerrainDecor.attachChild(sprite); // add this tile to terrain decor layer
		}

		PreparedTextures.PreparedTextureHolder pth = PreparedTextures.textures.get(td.imgPrepTextureID);
		if(pth != null && pth.imgColumns > 1) // this tile is animated
			PreparedSprites.animateSpriteOfTexture(sprite, td.imgPrepTextureID, 200);

		getMf().game.mWorldMap.alterTileTerrainTile(row, col, td);
	}
	/**
	 * A terrain sprite is found by scanning the terrain layer for the first child at the tile's
	 * exact scene position that is not a sprite batch, so a batch drawing many tiles is never
	 * detached. A decor sprite is found by key and also dropped from terrainDecoration. Only the
	 * visual is removed; the terrain data stays.
	 */
	public void terrainTileDeletevisual(PreparedSprites.ETargetedLayers layer, int row, int col) { // removes only the sprite of the tile
		if(layer == PreparedSprites.ETargetedLayers.TERRAIN) {
			Entity layerVisual = layerTerrain;
			float x = toScene(col), y = toScene(row);
			int sz = layerVisual.getChildCount();
			for (int i = 0; i < sz; i++) {
				IEntity element =  layerVisual.getChildByIndex(i);
				if (element != null && element.getX() == x && element.getY() == y &&
						element.getClass() != SpriteBatch.class &&
						element.getClass() != MapDrawSpriteBatch.class) { // don't remove mapbatch

					Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {
						getMf().detachAnything(element);
					} finally { engineLock.unlock(); }
					break;
				}
			}
		} else { // layer == TDECOR
			if(terrainDecoration != null) {
				Sprite spr = terrainDecoration.get(Terrain.getMixedFromRowCol(row, col, getGame().mWorldMap.mapSizeColumns));
				if(spr != null) {
					Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {
						getMf().detachAnything(spr);
					} finally {
						engineLock.unlock();
					}
					terrainDecoration.remove(Terrain.getMixedFromRowCol(row, col, getGame().mWorldMap.mapSizeColumns));
				}
			}
		}
	}
	/**
	 * Replaces a tile's sprite. When join rules are loaded, tileNum is first swapped for the
	 * variant that fits the eight neighbours, and decor tiles then go through getAlternative. With
	 * updateNeighbours, each of the eight neighbours is put again once with updateNeighbours
	 * false, so the refresh does not spread further, and their joining follows the form's
	 * autotiling flag. If the placed tile belongs to a block, the block's other tiles are put at
	 * their offsets.
	 */
	public void terrainTilePutSafe(Terrain terrain, int tileNum, PreparedSprites.ETargetedLayers layer, int row, int col, boolean updateNeighbours, boolean allowTilejoin) {
		terrainTileDeletevisual(layer, row, col);
		if(Defines.isL()) Defines.logv("tilejoin", "0");
		boolean tileNumChanged = false;
		if(allowTilejoin && LoadTerrain.isTerrainJoinFileLoaded() &&
				(layer == PreparedSprites.ETargetedLayers.TERRAIN || layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)) {
			if(Defines.isL()) Defines.logv("tilejoin", "1");
			WorldMap.TileLocation[] adj8 = getGame().mWorldMap.getValidAdjacentTiles8(row, col);
			MapIdent mapIdent = getGame().modifiedMapIdent;
			if(mapIdent.terrain != null && mapIdent.terrain.tileTerrainBase != null) {
			Integer tiles[] = getSurroundingTiles(adj8, mapIdent, layer);
			if(Defines.isL()) Defines.logv("tilejoin", "2");
			tileNum = LoadTerrain.getTerrainJoinFile().getReplacementTile(layer, tileNum, tiles);
			tileNumChanged = true;
			}
		}
		// The alternative lookup applies to decor only; terrain tiles are placed as chosen.
		int tileToPut = (layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR && LoadTerrain.isTerrainJoinFileLoaded()) ?
				LoadTerrain.getTerrainJoinFile().getAlternative(tileNum) :
				tileNum;
		// Off-map positions skip the put but still run the neighbour and block steps below.
		if(getGame().mWorldMap.isTileInMap(row, col))
			terrainTilePut(terrain, tileToPut, layer, row, col);
		if(allowTilejoin && updateNeighbours && tileNumChanged &&
				(layer == PreparedSprites.ETargetedLayers.TERRAIN || layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)) {
			// update surrounding tiles if they are any of the affected surrounding tiles
			WorldMap.TileLocation[] validTiles = getGame().mWorldMap.getValidAdjacentTiles8(row, col);
			MapIdent mapIdent = getGame().modifiedMapIdent;
			for(WorldMap.TileLocation loc : validTiles) {
				if(loc == null) continue;
				int neighb = mapIdent.terrain.getNotNull(loc.row, loc.column, layer);
				MasterTile replacementMt = LoadTerrain.getTerrainJoinFile().getMasterTileSmart(neighb);
				if(replacementMt != null) {
					terrainTilePutSafe(terrain, replacementMt.id, layer, loc.row, loc.column, false, getMf().modifyMapAutotileing);
				}
			}
		}
		Block block = LoadTerrain.getTerrainJoinFile().getBlock(tileToPut);
		if(block != null) { // this tile is part of a block: put the other tiles of the block too
			for(BlockItem item : block.blockItems) {
				int otherRow = row + item.getRowDelta();
				int otherCol = col + item.getColDelta();
				if(getGame().mWorldMap.isTileInMap(otherRow, otherCol)) {
					// only the decor layer is cleared before putting the block tile
					if(layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)
						terrainTileDeletevisual(layer, otherRow, otherCol);
					terrainTilePut(terrain, item.getTileId(), layer, otherRow, otherCol);
				}
			}
		}
	}
	/**
	 * Saves the open map draft first, then applies automatic decor again on every tile.
	 */
	public void terrainOverDecor(WorldMap worldMap, Terrain terrain) {
		MapEditActivity.saveCurrentlyOpenMapDraft(mf, getGame());
		for(int r=0;r < worldMap.mapSizeRows;r++) { for(int c=0;c< worldMap.mapSizeColumns;c++) {
			tileOverDecor(terrain, r, c);
		}}
	}
	/**
	 * Hand-placed decor is kept: only empty tiles and tiles holding automatic decor are updated. A
	 * decor id above zero is placed without joining. When no decor is chosen but the terrain is
	 * defined as decorated, the existing decor is erased.
	 */
	public void tileOverDecor(Terrain terrain, int row, int col) {
		Integer decorInPlace = terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
		boolean canUpdate = decorInPlace == null || LoadTerrainExtra.isThisDecorIsAutoDecor(decorInPlace);
		if(!canUpdate) return;
		LoadTerrainExtra.DecorResult updateDecorResult = LoadTerrainExtra.getDecorOnThis(row, col, getGame().mWorldMap, terrain);
		if(updateDecorResult.useThisDecor > 0) {
			terrainTilePutSafe(terrain, updateDecorResult.useThisDecor, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, col, false, false);
		}
		else if(decorInPlace != null && updateDecorResult.isTerrainTileIsDefinedToBeDecorated) {
			terrainDecorTileErase(terrain, row, col);
		}
	}

	/**
	 * Slots follow the order of locs; slots for missing neighbours or tiles with id 0 or less stay
	 * null. The array always has 8 slots.
	 */
	public Integer[] getSurroundingTiles(WorldMap.TileLocation[] locs, MapIdent mapIdent, PreparedSprites.ETargetedLayers layer) {
		Integer[] ret = new Integer[8];
		for(int i=0;i<locs.length;i++) {
			Integer ix = 0;
			if(locs[i] != null) ix = mapIdent.terrain.getNotNull(locs[i].row, locs[i].column, layer);
			if(ix > 0) ret[i] = ix;
		}
		return ret;
	}

	/**
	 * Removes both the decor sprite and the decor entry in the terrain data.
	 */
	@Override
	public void terrainDecorTileErase(Terrain eTerrain, int row, int col) {
		terrainTileDeletevisual(PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, col);
		eTerrain.del(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
	}
	/**
	 * After the decor is erased, the base terrain's definition is applied to the world map tile
	 * again.
	 */
	public void terrainDecorTileEraseSafe(int row, int col) {
		terrainDecorTileErase(getGame().modifiedMapIdent.terrain, row, col);
		Integer navY = getGame().modifiedMapIdent.terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN);
		if(navY != null) {
			TerrainTileDefinition td = Maps.terrainTileDefinitions.get((int) navY);
			getMf().game.mWorldMap.alterTileTerrainTile(row, col, td); // update automatically changed navtiles if needed
		}
	}


	@Override
	public void spotShowTextBottomRight(String e) {
		getMf().spotTextManager.showTextForPlayerEmulationStatus(e);
	}

	/** This avoids NullPointer if the unit is not ALSO visually placed on the map */
	public boolean isUnitSpriteVisibleSafe(Unit unit) {
		// Reads the visible flag kept by Sprites.setVisible, not the AndEngine sprites themselves.
		if(unit == null || unit.uiReference == null)
			return false;
		UiUnit uu = (UiUnit) unit.uiReference;
		if(uu.sprites == null)
		return false; else return uu.sprites.visible;
	}

	/**
	 * Nothing is shown when unitSpotNeedNoShow says the user would not see it.
	 */
	@Override
	public void unitSpot(ETextType eTextType, String e, Unit unit) {
		if(unitSpotNeedNoShow(unit)) return;

		if(unit == null || unit.uiReference == null) return;
		if(ETextType.DAMAGE_TARGET == eTextType && unit.getPlayer() != unit.map.turnHandler.currentObservingPlayer &&
				!isUnitSpriteVisibleSafe(unit))
			return; // don't show damage text on another player's unit if the unit is invisible.

		getMf().spotTextManager.showTextForUnits(eTextType, e, unit);
	}
	/**
	 * True, meaning suppress, when the observer cannot see the tile, when the unit rides another
	 * player's carrier that is not a bridge, or when animations are reduced or skipped.
	 */
	public boolean unitSpotNeedNoShow(Unit unit) {
		final Player cp = getMf().game.turnHandler.currentObservingPlayer;
		boolean isVisible = cp.isTileVisibleToPlayer(unit.getSafeRow(), unit.getSafeCol());
		if(isVisible) {
			if (cp != unit.getPlayer() &&
				unit.isCarriedCurrently() &&
				!unit.getBiggestCarrier().isBridgeLike())
				isVisible = false; // carried by another player's unit that is not a bridge
		}
		return !isVisible || isUserNeedsNoAnimationsButNeedsVisibility() || !isUserNeedsAnimations();
	}

	/**
	 * Shows the text for five seconds together with a line from the unit to the source tile.
	 */
	@Override
	public void unitSpotDebug(ETextType eTextType, String e, Unit unit, WorldMap.TileLocation sourceTile, int color) {
		if(unitSpotNeedNoShow(unit)) return;
		float timeSecondsVisible = 5.0f;
		getMf().spotTextManager.showTextForUnits(eTextType, e, unit, timeSecondsVisible);
		getMf().spotTextManager.showDebugLine(unit.getSafeLocation(), sourceTile, timeSecondsVisible, color);
	}

	@Override
	public void tileSpotDebug(ETextType eTextType, String e, WorldMap.TileLocation tile, int color) {
		if(!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(tile.row, tile.column)) return;

		getMf().spotTextManager.showTextForLocation(eTextType, e, tile, 5f);
	}

	// spots a box around the tile
	@Override
	public void tileSpotBoxDebug(ETextType eTextType, String e, WorldMap.TileLocation tl, int color, int boxSizeScene) {
		// Draws a square of half-size boxSizeScene around the tile centre. Example: column 2 with
		// 64-pixel tiles centres at 160, so a box size of 20 spans x 140 to 180.
		if(!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(tl.row, tl.column)) return;

		float timeSecondsVisible = 5.0f;
		if(!ZTSPacket.isStrEmpty(e))
			getMf().spotTextManager.showTextForLocation(eTextType, e, tl, timeSecondsVisible);
		int x1 = toSceneTileCenter(tl.column) - boxSizeScene;
		int x2 = toSceneTileCenter(tl.column) + boxSizeScene;
		int y1 = toSceneTileCenter(tl.row) - boxSizeScene;
		int y2 = toSceneTileCenter(tl.row) + boxSizeScene;
		getMf().spotTextManager.showDebugLine(x1,y1,x1,y2,3,timeSecondsVisible,color);
		getMf().spotTextManager.showDebugLine(x1,y2,x2,y2,3,timeSecondsVisible,color);
		getMf().spotTextManager.showDebugLine(x2,y2,x2,y1,3,timeSecondsVisible,color);
		getMf().spotTextManager.showDebugLine(x2,y1,x1,y1,3,timeSecondsVisible,color);
	}
	/**
	 * Visibility is checked at the upper row with the right column and at the lower row with the
	 * right column. The box runs from the top-left tile's corner to the far edge of the
	 * bottom-right tile: up-left (1,1) to down-right (2,3) with 64-pixel tiles gives x 64 to 256
	 * and y 64 to 192.
	 */
	@Override
	public void tileSpotGridBoxDebug(ETextType eTextType, String e, WorldMap.TileLocation tlUpLeft, WorldMap.TileLocation tlDownRight, int color, float durationSec) {
		Player p = getMf().game.turnHandler.currentObservingPlayer;
		if(!p.isTileVisibleToPlayer(tlUpLeft.row, tlDownRight.column) || !p.isTileVisibleToPlayer(tlDownRight.row, tlDownRight.column)) return;

		if(!ZTSPacket.isStrEmpty(e))
			getMf().spotTextManager.showTextForLocation(eTextType, e, tlUpLeft, durationSec);
		int colorSci = color;
		int x1 = toScene(tlUpLeft.column);
		int x2 = toScene(tlDownRight.column) + Ui.getScreenTileWidth();
		int y1 = toScene(tlUpLeft.row);
		int y2 = toScene(tlDownRight.row) + Ui.getScreenTileWidth();
		getMf().spotTextManager.showDebugLine(x1,y1,x1,y2,3,durationSec,colorSci);
		getMf().spotTextManager.showDebugLine(x1,y2,x2,y2,3,durationSec,colorSci);
		getMf().spotTextManager.showDebugLine(x1,y1,x2,y1,3,durationSec,colorSci);
		getMf().spotTextManager.showDebugLine(x2,y1,x2,y2,3,durationSec,colorSci);
	}


	/**
	 * Progress bar placement: CENTER while animations are fully skipped, BOTTOM otherwise.
	 */
	enum EPositioning {
		CENTER, BOTTOM
	}



    /**
     * Line from tile centre to tile centre, shown for five seconds; only the start tile is checked
     * for visibility.
     */
    @Override
	public void tileSpotLineDebug(IMapUiConnector.ETextType textType, String debugText,
                                  WorldMap.TileLocation from, WorldMap.TileLocation to, int color, int width) {
        // Check for PLAYER POV
        if (!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(from.row, from.column))
            return;

        if (!ZTSPacket.isStrEmpty(debugText)) {


            getMf().spotTextManager.showTextForLocation(textType, debugText, from, 5.0F);

        }

        int x1 = toSceneTileCenter(from.column);
        int y1 = toSceneTileCenter(from.row);
        int x2 = toSceneTileCenter(to.column);
        int y2 = toSceneTileCenter(to.row);

        getMf().spotTextManager.showDebugLine(x1, y1, x2, y2, width, 5.0F, color);


    }





    /**
     * Collects the types on the map plus the one selected in unit edit mode and frees the textures
     * of every other sample type. Only the parts of each type's first visual are released, through
     * cleanTextureIfLoaded. The buildable list's image cache is dropped first.
     */
    public void cleanupUnusedUnitTextures() {

        BuildableListArrayAdapter.imageCache = null; // drop the cached images of the previous Samples's sprites.

        WorldMap mWorldMap = getGame().mWorldMap;

        ArrayList<Unit> units = mWorldMap.getAllPlayerUnits(null, WorldMap.LIST_ALL);

        Set<Integer> usedUnitTypes = new HashSet<Integer>();

        // Add all units AND the modifyUnits mode unit type which is not yet created to mWorld:
        if (GameForm.modifyUnitsModeSelectedUnitType > 0) {

            usedUnitTypes.add(GameForm.modifyUnitsModeSelectedUnitType);
        }


        for(Unit unit: units) {

            usedUnitTypes.add(unit.type);
        }

        // Enumerate the unused Unit Samples and dispose their textures:
        for (int i = 0; i < UnitSamples.samples.size(); i++) {

            Unit u = UnitSamples.samples.valueAt(i);

            if (!usedUnitTypes.contains(u.type)) {


                UiUnit.UiUnitMultiTiled unused = getImgData(u);

                if (unused != null) {

                    // Unload all used parts of it:
                    for(UiUnit.UiUnitMultiTiled.ImagePart imgPartM: unused.getImageParts()) {

                        PreparedTextures.PreparedTextureHolder imagePart = PreparedTextures.getHolder(imgPartM.getPreparedTextureID());

                        imagePart.cleanTextureIfLoaded();
                    }
                }

            }

        } // END foreach unused Sample Unit

    }

    /**
     * Same for terrain: ids used on either layer and the one selected in terrain edit mode are
     * kept, and every other terrain definition's texture is cleaned. Nothing happens on maps
     * without terrain data.
     */
    public void cleanupUnusedTerrainTextures() {

        BuildableListArrayAdapter.imageCache = null; // drop the cached images of the previous Samples's sprites.

        Terrain terrain = getGame().modifiedMapIdent.terrain;

        if (terrain == null) return;

        Set<Integer> usedTerrains = new HashSet<Integer>();

        if (GameForm.modifyTerrainModeSelectedTerrainDefinition != null) {
            usedTerrains.add(GameForm.modifyTerrainModeSelectedTerrainDefinition.id);
        }

        for (int row = 0; row < getGame().mWorldMap.getTileUnits().length; row++) {
            for (int col = 0; col < getGame().mWorldMap.getTileUnits()[row].length; col++) {

                usedTerrains.add(terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN));

                Integer decorTerrainID = terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                if (decorTerrainID != null) usedTerrains.add(decorTerrainID);

            }
        }


        // Enumerate the unused terrain definitions and dispose their textures:
        for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {

            TerrainTileDefinition sample = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));

            if (!usedTerrains.contains(sample.id)) {

                PreparedTextures.PreparedTextureHolder imagePart = PreparedTextures.getHolder(sample.imgPrepTextureID);

                imagePart.cleanTextureIfLoaded();

            }

        } // END foreach unused Sample Terrain

    }


    /**
     * Places an under-construction building for the builder's owner. Types with IS_BUILD_IMMEDIATE
     * are set to 0 HP and mended by the builder at once. The builder spends an action only when
     * the build succeeded.
     */
    public <T extends UiUnit> boolean buildStructure(int unitType1, Unit structure, int row, int column) {
        Unit createdStructure = buildStructureCore(unitType1, structure.getPlayer(), row, column);

        boolean actionBuildSuccess = createdStructure != null;

        if (actionBuildSuccess) {

            // BUILD IMMEDIATE IF NEEDED
            if (createdStructure != null && createdStructure.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BUILD_IMMEDIATE)) {
                createdStructure.hp = 0;
                createdStructure.applyMend(structure);
            }

            // Action consume for builder:
            structure.remainingActionConsume(false);

        }

        return actionBuildSuccess;
    }


    /**
     * Checks that the building fits with its base point on the tile, then adds it with HP 1 and
     * temp true, which makes it a construction site with no movement.
     */
    @Override
    public Unit buildStructureCore(int unitType, Player pl, int row, int column) {


        Game game = getGame();


        WorldMap.TileLocation tile = game.mWorldMap.getTileLocation(row, column);
        boolean actionBuildSuccess = game.mWorldMap.getBuildIsPossibleWithBasepoint(unitType, tile);

        if (actionBuildSuccess ) {
            UiUnit unitUi = addUnit(unitType, pl, row,
                    column, 1, null, null, true, false);
            return unitUi.unit;
        }

        return null;
    }

    /**
     * Moves the unit on the world map. Only if the unit is still alive afterwards does it set the
     * remaining movement, charge action points for units whose moves cost actions, remove effects
     * that wear off after moving and fire ON_MOVED item triggers. Returns the map's move result
     * either way.
     */
    public boolean moveUnit(UiUnit uUnit, int newRow, int newCol, int remainingMovement) {
        Log.e("UNIT_DEL", "Move unit started");
        Unit unit = uUnit.unit;

        boolean actionMoveSuccess = getMf().game.mWorldMap.moveUnitToLoc(unit, newRow, newCol);

        if (unit == null || !unit.isAlive()) return actionMoveSuccess;

        unit.setRemainingMovement(remainingMovement, unit.getPlayer().isHumanControlled());

        // Consume action for the Action Points Unit:
        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_MOVEMENT_COSTS_ACTION)) {
            unit.remainingActionConsume(false);
        }
        // Consume all action for the All Action Points Unit
        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_MOVEMENT_COSTS_ALL_ACTION)) {
            unit.remainingActionConsume(true);
        }


        // Remove effects that wears off after move:
        EffectManager.wearingOffEffects(unit, Const.ESpec.WEARS_OFF_AFTER_MOVE);


        // ON MOVE trigger to the unit:
        InventoryHandler.runItemWearingOnTrigger(unit, Const.EEffectTriggers.ON_MOVED, 1);

        unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);

        return actionMoveSuccess;
    }


    public void attackUnit(UiUnit uUnitAttacker, UiUnit uUnitDefender, int attackerDmg, int defenderDmg) {

        DamageManager.actionDamage(uUnitDefender.unit, uUnitAttacker.unit, attackerDmg, defenderDmg);

    }


    /**
     * Compares columns only: a larger target column faces RIGHT, a smaller one LEFT, and an equal
     * one NOFLIP.
     */
    private Unit.EFacingDirection getFacingDirection(Unit unit, WorldMap.TileLocation loc) {
        int units_column = unit.getSafeLocation().column;
        if (units_column < loc.column) {
            return Unit.EFacingDirection.RIGHT;
        } else if (units_column > loc.column) {
            return Unit.EFacingDirection.LEFT;
        } else {
            return Unit.EFacingDirection.NOFLIP;
        }
    }





    /**
     * The heal goes to whatever getActionTarget returns for a HEAL from this healer.
     */
    public void HealUnit(UiUnit healer, UiUnit target) {

        target.unit.getActionTarget(Unit.EActionTarget.HEAL, healer.unit).actionHeal(healer.unit);

    }

    public void MendUnit(UiUnit healer, UiUnit target) {

        target.unit.getActionTarget(Unit.EActionTarget.MEND, healer.unit).actionMend(healer.unit);

    }



    // ===========================================================
    // UI Selection handling
    // ===========================================================


    /**
     * Shows a selection mark under Unit sprites.
     */
    public void showSelection(final Ui mapui, final UiUnit unitui) {

        hideSelection(mapui);  // Hide-reset the last animation if present.

        // A new sprite is built each time from the selection texture in the owner's colour, placed
        // with the offsets from getSelectionPositionX and getSelectionPositionY.
        spriteSelection = new AnimatedSprite(getSelectionPositionX(mapui, unitui.unit), getSelectionPositionY(mapui, unitui.unit),
                imgSelection.getTextureAndLoadIfNecessary(getMf().getTextureManager(), unitui.unit.getPlayer().getColor()), mapui
                .getMf().getVertexBufferObjectManager());

        spriteSelection.setCullingEnabled(true);


        final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        try {
            if (spriteSelection != null) {
                if (spriteSelection.hasParent()) spriteSelection.detachSelf();
                mapui.layerUnitSelection.attachChild(spriteSelection);
                // Six frame durations in milliseconds, one per animation frame.
                spriteSelection.animate(new long[]{60, 100, 100, 400, 100, 60});
                setSelectionSize(spriteSelection, unitui.unit);
                spriteSelection.setVisible(true);
            }
        } finally {
            engineLock.unlock();
        }

    }

    /**
     * The offset grows with the tile scale and shrinks for taller units: ((T/32)-1)*30 + 10 -
     * (unitSizeRow-1)*(T/3). With 64-pixel tiles, a one-row unit gets 40 and a two-row unit 40 -
     * 21 = 19.
     */
    public int getSelectionPositionY(Ui mapui, Unit unit) {
        final int offsetY = ((Defines.MAP_TILE_PIXELS / 32) - 1) * 30 + 10 - (unit.unitSizeRow - 1) * (Defines.MAP_TILE_PIXELS / 3);
        return toScene(unit.getSafeRowLATER()) + offsetY;
    }

    /**
     * With 64-pixel tiles, a one-column unit gets -10 and a two-column unit -20.
     */
    public int getSelectionPositionX(Ui mapui, Unit unit) {
        // Selection tip corners' offset to center:
        final int offsetX = ((Defines.MAP_TILE_PIXELS / 32) * -5) * unit.unitSizeCol;

        return toScene(unit.getSafeColLATER()) + offsetX;
    }

    /**
     * Relative selection size according to unit size.
     */
    public void setSelectionSize(AnimatedSprite selectionDisplay, Unit unit) {
        // Scale is 0.8 times the unit width in tiles times T/32, measured from the left edge:
        // 64-pixel tiles and a one-column unit give 1.6.
        int scaleFactor = (Defines.MAP_TILE_PIXELS / 32);
        float unitScale = 1.0f;
        unitScale = unitScale * 0.8f * (unit.unitSizeCol * scaleFactor);


        selectionDisplay.setScaleCenterX(0);
        selectionDisplay.setScale(unitScale);
    }

    /**
     * Stops on frame index 4, the product of the 1 by 4 grid size.
     */
    public void setSelectionMultiFrame(AnimatedSprite selectionDisplay) {
        int numberRows = 1;
        int numberCols = 4;

        selectionDisplay.stopAnimation(numberRows * numberCols);

    }

    /**
     * Hides the Selection mark on any unit.
     *
     */
    public void hideSelection(Ui mapui) {
        if (spriteSelection != null) {
            final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
            engineLock.lock();
            try {
                getMf().detachAnything(spriteSelection);
                spriteSelection = null;
            } finally {
                engineLock.unlock();
            }

        }
    }


    /**
     * Hides the shared waypoint sprite; showWayPoint moves it rather than making a new one.
     */
    public void hideWayPoint() {


        if (spriteWayPoint == null || getMf() == null) return;

        final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        try {
            spriteWayPoint.setVisible(false);
        } finally {
            engineLock.unlock();
        }
    }

    public void showWayPoint(Unit unit) {
        if (spriteWayPoint == null || unit.wayPoint == null) return;

        showWayPoint(unit.wayPoint);
    }

    public void showWayPoint(WorldMap.TileLocation loc) {
        if (spriteWayPoint == null || loc == null) return;

        final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        try {
            spriteWayPoint.setVisible(true);

            spriteWayPoint.setPosition(toScene(loc.column), toScene(loc.row));

        } finally {
            engineLock.unlock();
        }

    }



    public void removeShapeFrom(Entity from, Shape shape) {
        getMf().scene.unregisterTouchArea(shape);
        getMf().detachAnything(shape);
    }


    public boolean isUnitHighlightShowableToCurrentUser(UiUnit uiUnit) {
        if (!getGame().turnHandler.currentObservingPlayer.isTileVisibleToPlayer(uiUnit.unit)) return false;
        return true;
    }


    /**
     * Rectangle starting at (border, border) with side T - border. With 64-pixel tiles and a
     * border width of 2, it covers 2 to 64 on each axis.
     */
    public Shape getHighlightShape() {
        return new Rectangle(Defines.HIGHLIGHT_BORDERLINE_WIDTH, Defines.HIGHLIGHT_BORDERLINE_WIDTH, getScreenTileWidth()
                - Defines.HIGHLIGHT_BORDERLINE_WIDTH, getScreenTileWidth() - Defines.HIGHLIGHT_BORDERLINE_WIDTH, getMf()
                .getVertexBufferObjectManager());
    }

    /**
     * Builds the tooltip on the UI thread. Placement takes two steps: a point is first computed as
     * if the tip were above, its screen half picks the side, and the point is computed again for
     * that side. Without a tile or a button the tooltip sits at (100, 100). An unknown button name
     * is written into the tooltip text.
     */
    @Override
    public void showMessageTooltip(final WorldMap.TileLocation loc, final String hudButtonName, final String msgText,
                                   final Integer bgColor, final Integer textColor) {
        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View dialogView = getMf().getLayoutInflater().inflate(R.layout.tooltip_content, null);

                if (textColor != null) {
                    ((TextView) dialogView.findViewById(R.id.txMsg)).setTextColor(textColor);
                }

                final boolean isHudButtonTooltip = hudButtonName != null;
                ((TextView) dialogView.findViewById(R.id.txMsg)).setText(msgText);

                if (isHudButtonTooltip && getMf().layoutManager.getBtnDefSafe(hudButtonName) == null) {
                    ((TextView) dialogView.findViewById(R.id.txMsg)).setText("HUDBUTTON NOT_FOUND:>" + hudButtonName + "<" + msgText);
                }


                TooltipDialog tip = TooltipDialog.getToolTipCommon(getMf(), dialogView);

                Point location = new Point(100, 100); // LOCATION

                boolean showTipAtUp = true;


                if (loc != null) {
                    Point coord = getTooltipPointToUnit(getMf(), loc, true);
                    showTipAtUp = isToolTipGravityToTop(coord);

                    location = getTooltipPointToUnit(getMf(), loc, showTipAtUp);
                } else if (isHudButtonTooltip) {
                    Point coord = getTooltipPointToHudButton(true, location, hudButtonName);
                    showTipAtUp = isToolTipGravityToTop(coord);

                    location = getTooltipPointToHudButton(showTipAtUp, coord, hudButtonName);

                }

                tip.setGravity(showTipAtUp ? 0 : 1); // Bottom/Top ( change INVERTED )
                tip.setLocation(new int[]{location.x, location.y});

                if (bgColor != null) tip.setBackgroundColor(bgColor);

                tip.show();
            }
        });
    }

    /**
     * Provides tooltip screen coordinates
     *
     * @param showToolTipAtBesideUnitTop
     * @param unitLocations
     * @return {x,y}
     */
    public static Point getTooltipPointToUnit(GameForm mf, WorldMap.TileLocation unitLocations, boolean showToolTipAtBesideUnitTop) {

        // Starts at the tile centre and moves half a tile up or down before converting to device
        // pixels.
        int xUnitCol = toSceneTileCenter(unitLocations.column);
        int yUnitRow = toSceneTileCenter(unitLocations.row);

        // setting display toolTip at up or below
        if (showToolTipAtBesideUnitTop) {
            yUnitRow = yUnitRow - Math.round(Ui.getScreenTileWidth() / 2);
        } else {
            yUnitRow = yUnitRow + Math.round(Ui.getScreenTileWidth() / 2);
        }

        // converting points to display - phone screen points.
        return toPhoneCoordinates(mf, new Point(xUnitCol, yUnitRow));
    }

    /**
     * x is the button's horizontal centre; y is its top edge when the flag is true and its bottom
     * edge otherwise, converted from HUD space to device pixels. An unknown name, a missing button
     * or any failure returns location unchanged.
     */
    public Point getTooltipPointToHudButton(boolean showToolTipAtBelow, Point location, String hudButtonName) {
        try {
            ButtonDefinition bdef = getMf().layoutManager.getBtnDef(hudButtonName);

            // Get the hudButton
            HudButton hb = null;
            for (HudButton hblist : allHudButtons) {
                if (hblist.bd == bdef) hb = hblist;
            }
            if (hb != null) {

                final int x = Math.round(hb.getX() + hb.getWidthScaled() / 2);
                int y;

                if (showToolTipAtBelow) {
                    y = Math.round(hb.getY());
                } else {
                    y = Math.round(hb.getY() + hb.getHeightScaled());
                }


                // converting points to display - phone screen points.
                location = toPhoneCoordinatesHUD(getMf(), new Point(x, y));
            }
        } catch (Exception ex) {
            // Tooltip not necessarily has a button host based somewhere. Not vital.
        }

        return location;
    }

    /**
     * It provides, whether the provided resource location is in below or above
     * the screen at all (50%).
     *
     * @return true = in the lower half of the screen
     */
    public boolean isToolTipGravityToTop(Point location) {

        // Compares against half the real display height: on a 1920-pixel-tall display, a y of 960
        // or more counts as the lower half.
        DisplayMetrics metrics = new DisplayMetrics();

        getMf().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int height = metrics.heightPixels;

        return (height / 2) <= location.y;
    }


    @Override
    public void showMessageFadingFrontal(String txt) {
        getMf().spotTextManager.showTextForPlayerEmulationFrontMessage(txt);
    }

    @Override
    public void showMessageFadingStatus(String txt) {
        getMf().spotTextManager.showTextForPlayerEmulationStatus(txt);
    }

    /**
     * A null title id means the generic information title.
     */
    @Override
    public void showMessage(java.lang.Integer strTitleId, int strMsgId, final boolean useAsToastMesage) {
        String title = strTitleId != null ? Lang.getString(strTitleId) : null;
        showMessage(title, Lang.getString(strMsgId), useAsToastMesage);
    }

    /**
     * Runs on the UI thread and does nothing if the activity is no longer alive. A failing show is
     * rethrown with the message text.
     */
    @Override
    public void showMessage(String _title, final String msg, final boolean useAsToastMesage) {
        final String title = (_title == null) ? Lang.getString(R.string.ZTS_Information) : _title;

        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (Tools.isActivityAlive(getMf())) {

                    if (useAsToastMesage) {
                        Toast.makeText(getMf(), msg, Toast.LENGTH_LONG).show();
                    } else {
                        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                        dialog.txtTitle.setText(title);
                        dialog.txtMsg.setText(msg);
                        dialog.btCancel.setVisibility(View.GONE);
                        dialog.btOK.setOnClickListener(new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        try {
                            dialog.show();
                        } catch (Exception ex) {
                            throw new RuntimeException("Dialog msg: " + msg+" err:"+Log.getStackTraceString(ex));
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty negative text hides the cancel button. Button texts are applied only together with
     * a custom listener; with the default listeners the buttons keep their layout texts and just
     * close the dialog. Back and outside touches do not close it.
     */
    @Override
    public void showMessageExStr(final String title, final String msg, final String positiveButtTxt, final String negativeButtTxt,
                                 final android.view.View.OnClickListener oclPositive, final android.view.View.OnClickListener oclNegative) {

        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!Tools.isActivityAlive(getMf())) return;

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());

                dialog.txtTitle.setText(title);
                dialog.txtMsg.setText(msg);
                if (Tools.isStrEmpty(negativeButtTxt)) {
                    dialog.btCancel.setVisibility(View.GONE);
                } else {
                    dialog.btCancel.setVisibility(View.VISIBLE);
                    if (oclNegative == null) { // Default behavior
                        dialog.btCancel.setOnClickListener(new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                    } else {
                        dialog.btCancel.setOnClickListener(oclNegative);
                        if (negativeButtTxt != null) dialog.btCancel.setText(negativeButtTxt);
                    }
                }

                dialog.setCancelable(false);

                if (oclPositive == null) { // Default behavior
                    dialog.btOK.setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                } else {
                    dialog.btOK.setOnClickListener(oclPositive);
                    if (positiveButtTxt != null) dialog.btOK.setText(positiveButtTxt);
                }


                dialog.show();
            }
        });
    }


    /**
     * Same idea with string resource ids and a single OK button. title and msg must not be null,
     * since their int values are read.
     */
    @Override
    public void showMessageEx(final java.lang.Integer title, final java.lang.Integer msg, final java.lang.Integer buttTxt,
                              final android.view.View.OnClickListener ocl) {

        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!Tools.isActivityAlive(getMf())) return;

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                dialog.txtTitle.setText(title.intValue());
                dialog.txtMsg.setText(msg.intValue());
                dialog.btCancel.setVisibility(View.GONE);

                dialog.setCancelable(false);


                if (ocl == null) { // Default behavior
                    dialog.btOK.setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                } else {
                    dialog.btOK.setOnClickListener(ocl);
                    if (buttTxt != null) dialog.btOK.setText(buttTxt.intValue());
                }


                dialog.show();
            }
        });
    }

    /**
     * Static fields of GameMessagesFragment are set before show; the messages button is made
     * visible afterwards.
     */
    @Override
    public void showMessagesActivity() {
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.SHOW;
        GameMessagesFragment df = new GameMessagesFragment();
        df.setRetainInstance(true);
        df.show(getMf().getFragmentManager(), "tag");
        if (hudButtonMessages != null) {
            hudButtonMessages.setVisible(true);
        }

    }

    /**
     * Insert mode with a target tile, passed through the static signalToRow and signalToCol
     * fields.
     */
    public void showMessagesActivityWithXYData(int toRow, int toCol) {
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.INSERT_WITH_LOCATION;
        GameMessagesFragment df = new GameMessagesFragment();
        GameMessagesFragment.signalToRow = toRow;
        GameMessagesFragment.signalToCol = toCol;

        df.setRetainInstance(true);
        df.show(getMf().getFragmentManager(), "tag");

    }

    /**
     * Ignored unless the AI progress is showing. The bar is centred while animations are fully
     * skipped and placed at the bottom otherwise. A value of 0 becomes 2 so the bar is visibly
     * started.
     */
    public void showAiIsPlayingUpdateProgressBar(int progress_Percent_0_100) {
        if (isShowingAIProgress) {
            if (!isUserNeedsAnimations()) {
                progressBarManager.changePosition(EPositioning.CENTER);
            } else {
                progressBarManager.changePosition(EPositioning.BOTTOM);
            }

            if (progress_Percent_0_100 == 0) progress_Percent_0_100 = 2; // Make it noticeable that it was was initiated.

            progressBarManager.currentProgress = progress_Percent_0_100;
            progressBarManager.refresh();
        }
    }

    /**
     * Puts the form in temporary readonly mode and hides next-turn. With animations on it shows
     * the fast-forward buttons, the first only when full animations are wanted. It then starts the
     * hourglass at 200 ms per frame, tinted in the current player's colour.
     */
    @Override
    public void showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions mode) {
        if (getMf() == null) {
            return;
        }
        if (getMf().getEngine() == null) {
            return;
        }

        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();

        lock.lock();
        try {
            isShowingAIProgress = true;
            isShowingAIProgressOption = mode;
            getMf().setReadonlyModeTemporary(true);
            hudButtonNextTurn.setVisible(false);
            if (isUserNeedsAnimations()) {
                if (!isUserNeedsNoAnimationsButNeedsVisibility()) {
                    hudButtonFFW.setVisible(true);
                }
                hudButtonFFWWWWWW.setVisible(true);
            }
            PreparedTextures.PreparedTextureHolder h = hudHourGlass.bd.loadedTextureHolder;
            hudHourGlass.overTexture.setTextureRegion(h.getTextureAndLoadIfNecessary(getMf().getTextureManager(), getMf().game.turnHandler.currentPlayer.getColor()));
            hudHourGlass.setVisible(true);
            hudHourGlass.overTexture.animate(200L);

        } finally {
            lock.unlock();
        }

    }

    /**
     * Undoes showAiIsPlaying and releases the progress bar.
     */
    @Override
    public void showAiIsNotPlaying() {
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();

        try {
            lock.lock();

            isShowingAIProgress = false;
            hudButtonNextTurn.setVisible(true);
            hudButtonFFW.setVisible(false);
            hudButtonFFWWWWWW.setVisible(false);
            hudHourGlass.setVisible(false);
            progressBarManager.release();
            getMf().setReadonlyModeTemporary(false);
        } finally {
            lock.unlock();
        }
    }

    /**
     * True once the pass counter has reached the retry limit.
     */
    @Override
    public boolean isLastAIRun() {
        return restartedCountAfterFinish == Defines.AI_RETRY_COUNT;
    }

    /**
     * Animated AI turn: resets the pass counter, generates tasks and starts nextAiTaskExecution
     * without generating them again.
     */
    public void startAiTaskExecutions() {
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "STARTING AI!");
        }
        restartedCountAfterFinish = 0;
        showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.NORMAL);
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                getMf().game.mWorldMap);
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "First gen is done");
        }
        nextAiTaskExecution(false);
    }

    /**
     * Ends the AI display, and passes the turn only when the current player is AI controlled or
     * neutral.
     */
    public void finishAITaskExecutions() {
        if (Defines.isL()) {
            Defines.loge("postBasicTask", ("finishAITaskExecutions"));
        }
        showAiIsNotPlaying();
        if (getMf().game.turnHandler.currentPlayer.isAiControlled()
                || getMf().game.turnHandler.currentPlayer.isNeutral()) {
            if (Defines.isL()) {
                Defines.logv(
                        "AIR",
                        "ENDING AI NEW or OLD WAY: next turn");
            }
            getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
        }
    }

    /**
     * One hidden pass: fresh tasks are generated, and each is applied directly through
     * postBasicTaskEffectiveExecutions without animation or sounds, with attacks aimed by
     * accuracy. Each unit's task is cleared once it is converted.
     */
    public void nextAITaskUltraHidden() {
        if (Defines.isL()) {
            Defines.logv("AIR", "unit tasks gather");
        }
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                getMf().game.mWorldMap);
        if (unitList != null) {

            if (Defines.isL()) {
                Defines.logv("AIR", "unit tasks got:" + unitList.length);
            }

            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null) {

                    BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(),
                            unitList[i]);

                    unitList[i].clearAiTask();

                    if (bt != null) {
                        WorldMap.TileLocation tl = this.getGame().mWorldMap.getTileLocation(bt.getRow(), bt.getColumn());

                        // attack tasks (type 2) aim at a point based on the attacker's accuracy
                        if (bt.getTaskType() == BasicTaskToPost.BASIC_TASK_ATTACK) {
                            Unit attacked = getMf().game.mWorldMap.getTileUnits()[bt.getRow()][bt.getColumn()];

                            if (attacked != null) {
                                tl = attacked.getCenterOfAttackBasedOnAccuracy(bt.getUnitExecutor(), tl);
                            }
                        }

                        this.postBasicTaskEffectiveExecutions((UiUnit) bt.getUnitExecutor().uiReference, tl.row,
                                tl.column, bt, false);

                    }
                }
            }

            if (Defines.isL()) {
                Defines.logv("AIR", "unit tasks ready");
            }

        }
    }

    /**
     * Same loop as nextAiTaskExecution, without the hidden-mode shortcut, progress updates or
     * engine check, and it ends through finishAITaskExecutions.
     */
    public synchronized void nextAiTaskExecution_SPEEDUP_FUCKED(boolean isRestart) {
        if (Defines.isL()) {
            Defines.logv(
                    "AIR",
                    "BAD VERSION RESTARTING AI? next ai task exec");
        }
        if (isRestart) {
            if (Defines.isL()) {
                Defines.logv(
                        "AIR", "RESTARTING AI!");
            }
            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                    getMf().game.mWorldMap);
        }
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "BAD VERSION RESTARTING : unitlist start");
        }
        if (unitList != null) {

            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null) {

                    BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(),
                            unitList[i]);

                    unitList[i].clearAiTask();

                    if (bt != null) {

                        if (postBasicTask(bt, true, false, false)) {
                            return;
                        }
                    }
                }
            }
        }
        if (Defines.isL()) {
            Defines.logv("AIR",
                    "BAD VERSION RESTARTING : unitlist end");
        }
        if (getMf() == null) {
            return;
        }
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "BAD VERSION RESTARTING AI AT END OF CYCLE!");
        }
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            finishAITaskExecutions();
        }
    }

    /**
     * Drives the animated AI turn one task at a time. It walks unitList and posts the first task
     * it can; postBasicTask animates it, and the end runnable calls this method again on a new
     * thread, with isRestart set to whether postBasicTaskEffectiveExecutions returned true, which
     * regenerates tasks. When the list runs out, tasks are regenerated until the pass counter
     * reaches AI_RETRY_COUNT, and then the AI display and the turn end. Synchronized, so a resumed
     * call waits for a running one.
     */
    public synchronized void nextAiTaskExecution(boolean isRestart) {

        // With animations fully skipped, a restart switches to the hidden loop, which keeps the
        // current pass count.
        if (!isUserNeedsAnimations()) {
            if (isRestart) {
                startAiTaskExecutions2(false);
                return;
            }
        }

        if (Defines.isL()) {
            Defines.logv("AIR", "RESTARTING AI? next ai task exec, recalculate need?:" + isRestart);
        }

        if (isRestart) {
            if (Defines.isL()) {
                Defines.logv("AIR", "RESTARTING AI! recalculating...");
            }

            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                    getMf().game.mWorldMap);
        }
        if (unitList != null) {

            if (Defines.isL()) {
                Defines.logv("AIR", "RESTARTING : unitlist start, size:" + unitList.length);
            }

            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null) {

                    progressBarCheck(i);

                    BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(),
                            unitList[i]);

                    unitList[i].clearAiTask();

                    if (bt != null) {

                        // Returning here leaves the rest of unitList to the call made by the end
                        // runnable; units whose task was already cleared are skipped then.
                        if (postBasicTask(bt, true, false, false)) {
                            return;
                        }
                    }
                }
            }
        }
        if (Defines.isL()) {
            Defines.logv("AIR", "RESTARTING : unitlist end");
        }
        if (getMf() == null) {
            return;
        }
        if (getMf().getEngine() == null) {
            return;
        }
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            if (Defines.isL()) {
                Defines.logv("AIR",
                        "RESTARTING AI AT END OF CYCLE! restartedCountAfterFinish:" + restartedCountAfterFinish);
            }
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            if (Defines.isL()) {
                Defines.logv("AIR",
                        "RESTARTING AI AT END OF CYCLE? NOOOO more! restartedCountAfterFinish:"
                                + restartedCountAfterFinish);
            }
            showAiIsNotPlaying();
            if (getMf().game.turnHandler.currentPlayer.isAiControlled()
                    || getMf().game.turnHandler.currentPlayer.isNeutral()) {
                getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
            }
        }
    }

    /**
     * Acts only with animations on and an EXPLOSION feature sprite: it plays that sprite's sound,
     * centres the shared sprite on the unit's tile and hides it when the animation finishes.
     */
    @Override
    public void showSelfExplodeAnimationOnUnit(Unit u) {
        if (isUserNeedsAnimations()) {

            UiUnit theUiUnit = (UiUnit) u.uiReference;

            if (theUiUnit != null) {
                PreparedSprites.PreparedSpriteHolder bd = theUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.EXPLOSION);
                if (bd != null) {

                    if (bd.getSoundPack() != null) {
                        Sounds.playSoundFromList(getMf(), bd.getSoundPack(), true);
                    }

                    final AnimatedSprite animSpot = bd.getSprite(mf);

                    animSpot.setPosition(toSceneTileCenter(u.getSafeCol()) - animSpot.getWidth() / 2,
                            toSceneTileCenter(u.getSafeRow()) - animSpot.getWidth() / 2);
                    animSpot.setVisible(true);
                    bd.animate(mf, 50, 0, new AnimatedSprite.IAnimationListener() {

                        @Override
                        public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
                        }

                        @Override
                        public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
                                int pInitialLoopCount) {
                        }

                        @Override
                        public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
                                int pNewFrameIndex) {
                        }

                        @Override
                        public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {

                            animSpot.setVisible(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies a task's game effect after its animation: move, attack, heal, mend, spell cast or
     * build, chosen by task type. The return value tells the AI loop whether to regenerate tasks.
     * It is true after a successful move, after an attack on an occupiable target that now carries
     * nothing, and when the task tile is empty and the task is neither move, spell nor build; it
     * is false otherwise. Every task is added to the action list, and a manual move may end the
     * turn automatically.
     */
    public boolean postBasicTaskEffectiveExecutions(UiUnit unitThatDoes, int newRow, int newColumn, BasicTaskToPost bt,
                                                    boolean playSounds) {

        boolean returnBoolean = true;
        boolean isAutoNextTurn = false;
        int canSayManualEffect = 0;

        WorldMap wm = getMf().game.mWorldMap;

        // Off-map targets return false before anything is added to the action list.
        if (!wm.isTileInMap(newRow, newColumn)) {
            return false;
        }

        // Occupancy is read at the task's own tile, while the effect is applied at
        // newRow/newColumn, which the caller may have shifted by attack accuracy.
        boolean isNewTileOccupied = wm.getTileUnits()[bt.getRow()][bt.getColumn()] != null;

        Unit newTileUnit = isNewTileOccupied ? wm.getTileUnits()[bt.getRow()][bt.getColumn()] : null;
        WorldMap.Tile newTileTerrain = wm.getTileTerrain()[bt.getRow()][bt.getColumn()];
        WorldMap.TileLocation newTileCenter = wm.getTileLocation(newRow, newColumn);

        // task types 5 and 7 to 11 are build orders
        boolean isBuilding = bt.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_TOWER || bt.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_FACTORY
                || bt.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_WALL || bt.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_BRIDGE
                || bt.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_CASTLE || bt.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_TECH_CENTER;

        // Tasks on an empty tile enter only when they are moves, spell casts or builds; attack,
        // heal and mend need an occupant.
        if (isNewTileOccupied || bt.getTaskType() == BasicTaskToPost.BASIC_TASK_MOVE || bt.getTaskType() == BasicTaskToPost.BASIC_TASK_SPELLCAST
                || isBuilding) {

            UiUnit uiOpponent = null;

            // The opponent is set only for tasks that target the occupant, so heal and mend reach
            // their cases with a unit.
            if (bt.getTaskType() != BasicTaskToPost.BASIC_TASK_MOVE && !isBuilding && isNewTileOccupied) {
                uiOpponent = (UiUnit) newTileUnit.uiReference;
            }

            switch (bt.getTaskType()) {
                case 1: {
                    // Movement left over from the path is given back through
                    // bt.movementToGiveBack.
                    if (moveUnit(unitThatDoes, newRow, newColumn, bt.movementToGiveBack)) {
                        if (playSounds) {
                            Sounds.playGlobalSound(getMf(), UiUnit.ESoundEvents.GLOBAL_TC_OCCUPY);
                        }
                    } else {
                        returnBoolean = false;
                    }

                    isAutoNextTurn = isAutoNextTurnPossible(unitThatDoes, bt);
                }
                break;

                case 2: {
                    if (uiOpponent != null) {

                        // the damage sound belongs to the carried unit that takes the hit
                        UiUnit soundTarget = uiOpponent.unit.isCarriedDamagable(null)
                                && uiOpponent.unit.isCarryingCurrently()
                                ? (UiUnit) uiOpponent.unit.getFirstCarriedUnitToDamage().uiReference : uiOpponent;

                        if (playSounds) {
                            Sounds.playSoundFor(getMf(), soundTarget, UiUnit.ESoundEvents.UNIT_DAMAGE);
                        }

                        attackUnit(unitThatDoes, uiOpponent, newRow, newColumn);

                        // True remains only when the target can be occupied and now carries
                        // nothing, a change that makes the AI loop regenerate its tasks.
                        if (newTileUnit == null || !newTileUnit.isOccupiable() || newTileUnit.isCarryingCurrently()) {
                            returnBoolean = false;
                        }
                    } else {
                        returnBoolean = false;
                    }
                }
                break;
                case 3: {
                    returnBoolean = false;
                    HealUnit(unitThatDoes, uiOpponent);
                }
                break;
                case 4: {
                    returnBoolean = false;
                    MendUnit(unitThatDoes, uiOpponent);
                }
                break;
                // Spell cast: weapon slot -3 is chosen or filled first. An effect aimed at its
                // caster switches the target to the caster. Environmental effects fire the ability
                // trigger and act on the target tile; otherwise the target unit's action target
                // receives the cast. The effect id is kept in canSayManualEffect for the highlight
                // shown afterwards, unless the caster has lost that ability, in which case slot -3
                // is cleared.
                case 6: {

                    postBasicTaskEffectiveExecutionsSelectWeapon(unitThatDoes, bt, uiOpponent);

                    Const.EffectDef selectedDef = EffectManager.getEffectDefSafe(bt.effectDefID);

                    if (bt.effectDefID != null && selectedDef != null) {

                        if (selectedDef.effectTargets == Const.EeffectTargets.HIMSELF) {
                            uiOpponent = unitThatDoes;
                        }

                        if (selectedDef.isEnvironmental()) {

                            EffectManager.runEffectAffectsOnTrigger(unitThatDoes.unit,
                                    Const.EEffectTriggers.ON_ABILITY_USE, 0);
                            EffectManager.runEffectAffectEnvironmental(newTileCenter, selectedDef, unitThatDoes.unit);

                        } else if (uiOpponent != null) {
                            bt.wasActionSuccessful = uiOpponent.unit
                                    .getActionTarget(Unit.EActionTarget.CAST, selectedDef, unitThatDoes.unit)
                                    .actionSpellCast(unitThatDoes.unit, bt.wasActionSuccessful);
                        } else {
                            bt.wasActionSuccessful = false;
                        }

                        canSayManualEffect = selectedDef.effectDefID;

                        if (unitThatDoes.unit != null && unitThatDoes.unit.isAlive()) {
                            // drop the weapon effect of slot -3 once the unit no longer has that ability
                            Const.EffectDef weaponEffectDef = EffectManager.getWeaponEffect(unitThatDoes.unit, -3);

                            if (weaponEffectDef != null && !EffectManager.isUnitHaveThisAbility(unitThatDoes.unit,
                                    weaponEffectDef.effectDefID)) {
                                EffectManager.clearWeaponEffect(unitThatDoes.unit, -3);
                                canSayManualEffect = 0;
                            }
                        }

                    } else {// uses normal casting

                        // Without a resolvable effect, the unit's plain spell cast is used, and
                        // only on an occupied tile.
                        if (uiOpponent != null) {
                            bt.wasActionSuccessful = uiOpponent.unit.actionSpellCast(unitThatDoes.unit,
                                    bt.wasActionSuccessful);
                        }
                    }

                    returnBoolean = false;

                }
                break;
                // Tower builds always compute the type from the terrain. The debug label is shown
                // when enabled, and -1 means no type fits.
                case 5: {
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build tower");
                    }
                    bt.unitToBuild = AiProduction.getTowerType(unitThatDoes.unit.getPlayer(), newTileTerrain,
                            unitThatDoes.unit);
                    aiDebugBuild(unitThatDoes, newRow, newColumn, bt);

                    if (bt.unitToBuild != -1) {
                        buildStructure(bt.unitToBuild, unitThatDoes.unit, newRow, newColumn);
                    }

                    returnBoolean = false;
                }
                break;
                case 7:
                case 8:
                case 10:
                case 11:

                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build factory");
                    }

                    // These build tasks keep a unitToBuild that was set in advance; only a missing
                    // one is computed.
                    if (bt.unitToBuild == null) {
                        bt.unitToBuild = AiProduction.getUnitTypeForBasicTask(unitThatDoes.unit, bt.getTaskType(),
                                newTileTerrain);
                    }
                    aiDebugBuild(unitThatDoes, newRow, newColumn, bt);

                    if (bt.unitToBuild != -1) {
                        buildStructure(bt.unitToBuild, unitThatDoes.unit, newRow, newColumn);
                    }

                    returnBoolean = false;
                    break;
                // Bridge builds, like towers, always compute the type again.
                case 9: {
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build BRIDGE");
                    }

                    bt.unitToBuild = AiProduction.getUnitTypeForBasicTask(unitThatDoes.unit, bt.getTaskType(),
                            newTileTerrain);
                    aiDebugBuild(unitThatDoes, newRow, newColumn, bt);

                    if (bt.unitToBuild != -1) {
                        buildStructure(bt.unitToBuild, unitThatDoes.unit, newRow, newColumn);
                    }

                    returnBoolean = false;
                }
                break;
                default:
                    returnBoolean = false;
                    break;
            }

            // After a manual action the highlight returns to the executor if it can still act,
            // passing the last spell id.
            if (bt.isManualAction() && bt.getUnitExecutor() != null && bt.getUnitExecutor().isAlive()
                    && bt.getUnitExecutor().hasRemainingToDo()) {
                highLight.showHighlightForUnitCarrierSafe(unitThatDoes, false, canSayManualEffect);
            }

        }

        // Recorded for every task that got past the map check, including tasks that did nothing.
        getMf().actionListManager.addAction(getGame(), bt);

        if (isAutoNextTurn) {
            AutoNextTurnExecute();
        }

        return returnBoolean;
    }

    /**
     * Ends the player's turn: clears the highlight, hides the unused-unit buttons, enables
     * next-turn, fires the next-turn event, shows every pending achievement message, then calls
     * playerSaidNextTurn on a new thread.
     */
    private void AutoNextTurnExecute() {
        highLight.hideHighlight();
        highLightPath.hidePath();
        showMessageFadingFrontal("Waiting next turn...");
        this.mf.gameFormHud.unusedUnitManager.setButtonsVisibile(false);
        hudButtonNextTurn.enablePress = true;
        EventHandler.eventPlayerPressesNextTurn(this.mf.adh, this.mf.game);
        // show every pending achievement message
        while (NotifMessageHandler.showNextMessage(this.mf, this.mf.adh, true,
                NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED)) {
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Ui.this.mf.game.turnHandler.playerSaidNextTurn(Ui.this.mf, true, false);
            }
        }).start();
    }

    /**
     * Applies only to manual actions by a living unit in games flagged isNoWinOnEnemyDeath, and
     * only in games where the player owns a unit with an inventory, which is decided once per
     * game. The turn then ends automatically when every own unit has moved and no enemy unit is
     * judged dangerous.
     */
    private boolean isAutoNextTurnPossible(UiUnit unitThatDoes, BasicTaskToPost bt) {
        if (!getGame().isNoWinOnEnemyDeath || !bt.isManualAction() || unitThatDoes == null
                || unitThatDoes.unit == null || !unitThatDoes.unit.isAlive()) {
            return false;
        }

        // decided once per game: only enabled if the player owns a unit with an inventory
        if (getGame().isAutoNextTurnEnabledGame == null) {
            getGame().isAutoNextTurnEnabledGame = false;
            for (Unit ownUnit : getGame().mWorldMap.getAllPlayerUnits(unitThatDoes.unit.getPlayer(), WorldMap.LIST_UNITS)) {
                if (ownUnit.hasInventory()) {
                    getGame().isAutoNextTurnEnabledGame = true;
                    break;
                }
            }
        }

        boolean haveNotMovedOwnUnit = false;
        boolean isEnemyDangerous = false;
        if (getGame().isAutoNextTurnEnabledGame) {
            Player player = unitThatDoes.unit.getPlayer();
            ArrayList<Unit> ownUnits = getGame().mWorldMap.getAllPlayerUnits(player, WorldMap.LIST_UNITS);
            haveNotMovedOwnUnit = getIfHaveNotMovedOwnUnit(ownUnits, false);
            if (!haveNotMovedOwnUnit) {
                for (Player otherPlayer : getGame().players) {
                    if (otherPlayer != unitThatDoes.unit.getPlayer()
                            && !otherPlayer.isAlly(unitThatDoes.unit.getPlayer())) {
                        for (Unit enemyUnit : getGame().mWorldMap.getAllPlayerUnits(otherPlayer, WorldMap.LIST_UNITS)) {
                            if (isDangorousUnit(unitThatDoes, enemyUnit, ownUnits)) {
                                isEnemyDangerous = true;
                                break;
                            }
                        }
                        if (isEnemyDangerous) {
                            break;
                        }
                    }
                }
            }
        }

        return getGame().isAutoNextTurnEnabledGame && !isEnemyDangerous && !haveNotMovedOwnUnit;
    }

	/**
	 * A decor sprite attached over a unit for the length of a task, kept with its texture holder
	 * for the fade-out duration.
	 */
	public class Decor {
		AnimatedSprite sprite;
		PreparedTextures.PreparedTextureHolder textureHolder;
		public Decor(AnimatedSprite spriteNew, PreparedTextures.PreparedTextureHolder textureHolder) {
			sprite = spriteNew;
			this.textureHolder = textureHolder;
		}
	}

	/**
	 * An enemy is dangerous when it belongs to a non-neutral player, or is a neutral hostile
	 * animal (or one hostile when wounded, and wounded), and it can move, attack or cast on the
	 * main unit, is not disabled, and is within the sight of every listed own unit. An enemy that
	 * fails this test still counts when it is within the main unit's attack range and can be
	 * attacked. Example: an enemy 6 tiles from an own unit with sight 5 is not dangerous unless it
	 * is within the main unit's attack range.
	 */
	private boolean isDangorousUnit(UiUnit theMainUiUnit, Unit enemy, ArrayList<Unit> listOfSelected) {
		boolean res = false;
		if(enemy.getPlayer().isNeutral() && (enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE) || (enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED)
				&& enemy.isUnitInjured())) || !enemy.getPlayer().isNeutral()) {
			// is dangerous enemy then, since he could move around, unless disabled. he could attack (im range or not long distance):
			if(enemy.canMove()) {
				Log.e("AUTO", "possible dangerous enemy:" + enemy.logMe());
				res = true;
			} else if(enemy.canAttack() || enemy.canCastAnythingOnUnit(theMainUiUnit.unit, false)) {
				// can not move but attack or cast spell in range:
				Log.e("AUTO", "possible dangerous enemy:" + enemy.logMe());
				res = true;
			}
			if(res && enemy.isDisabled()) {
				Log.e("AUTO", "enemy disabled: dangerous?:false, enemy:" + enemy.logMe());
				res = false;
			}
			if(res) {
				for(Unit u : listOfSelected) {
					int dist = WorldMap.getUnitDistance(u, enemy);
					if(dist > u.sight) {
						Log.e("AUTO", "enemy far: dangerous?:false, enemy:" + enemy.logMe() + " my sight:" + u.sight);
						res = false;
					}
				}
			}
		}

		if(!res) {
			// enemy has to be reactivated too (if long distance weapon for example):
			int dist = WorldMap.getUnitDistance(enemy, theMainUiUnit.unit);
			if(dist <= theMainUiUnit.unit.rangeAttack && !enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE) && !enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INDESTRUCTABLE)) {
				res = true;
				Log.e("AUTO", "enemy re activated: reachable by your weapon: dangerous?:" + res + ", enemy:" + enemy.logMe() + "  distance:" + dist);
			}
		}
		return res;
	}


	/**
	 * True as soon as one own unit has movement left; a carried unit is skipped when one of its
	 * movable carriers has none left. When no unit qualifies, the incoming flag is returned
	 * unchanged.
	 */
	private boolean getIfHaveNotMovedOwnUnit(ArrayList<Unit> listOfSelected, boolean haveNotMovedOwnUnit) {
		units: for(Unit unit : listOfSelected) {
			if(unit.getRemainingMovement() > 0) {
				if(unit.isCarriedCurrently()) {
					// a carried unit does not count if one of its movable carriers has already used up its movement:
					for(Unit carrier : unit.getCarriers()) {
						if(carrier != unit && carrier.canMove() && carrier.getRemainingMovement() == 0) {
							continue units;
						}
					}
				}
				haveNotMovedOwnUnit = true;
				break;
			}
		}
		return haveNotMovedOwnUnit;
	}

	/**
	 * Stores the task's effect in weapon slot -3. When the task has no effect id, it takes the id
	 * from slot -3 and returns without storing. If the slot is empty and there is a target, the
	 * caster's best spell on it is stored; otherwise it returns. The slot is therefore written
	 * only for an id set in advance or a newly chosen best spell.
	 */
	public void postBasicTaskEffectiveExecutionsSelectWeapon(UiUnit theMainUiUnit, BasicTaskToPost bt, UiUnit ui_unit) {
		// selection of weapon / spell for attack / spell
		if(bt.effectDefID == null) {
			// set default spell (for UI) execution:
			bt.effectDefID = EffectManager.getWeaponEffectID(theMainUiUnit.unit, -3);
			if(bt.effectDefID == null && ui_unit != null) {
				bt.effectDefID = theMainUiUnit.unit.getBestSpellOnUnit(ui_unit.unit, true, true);
				if(bt.effectDefID == null) {
					return;
				}
			} else {
				return;
			}
		}

		EffectManager.setWeaponEffect(theMainUiUnit.unit, -3, bt.effectDefID);
	}

	/**
	 * Called when the animation of a task has stopped: refreshes the status indicators of the executing unit
	 * and runs the effective executions of the task.
	 */
	public synchronized boolean postBasicTaskAminFinish(AnimatedSprite sprite, UiUnit.Sprites spriteList, boolean bEffectOrSomethingWithNullSprite, UiUnit theMainUiUnit, int nwRow, int nwCol, BasicTaskToPost bt, boolean bSetStance) {
		// Indicators are refreshed only when the finished sprite is the unit's own first sprite,
		// as in moves, melee and spells that fly the unit image.
		if(sprite == theMainUiUnit.sprites.getFirstSprite()) {
			Ui.this.updateUiUnitStatusIndicators(theMainUiUnit.unit, null, false);
		}
		if(Defines.isL()) Defines.logv("ANIM", "stopped");

		return postBasicTaskEffectiveExecutions(theMainUiUnit, nwRow, nwCol, bt, bSetStance);
	}

	/**
	 * With AI debug level 1 on, shows the chosen building's name at the builder, or Fail: with the
	 * task type when no type was found.
	 */
	public void aiDebugBuild(UiUnit theMainUiUnit, int nwRow, int nwCol, BasicTaskToPost bt) {
		if(AccountFragment.isUserAskedAiDebugLv1()) {
			String ui_text = "??? task:" + bt.getTaskType();
			String prefix;
			if(bt.unitToBuild == null || bt.unitToBuild == -1) {
				prefix = "Fail:";
			} else {
				ui_text = UnitSamples.getSample(bt.unitToBuild).name();
				prefix = "B:";
			}
			unitSpotDebug(IMapUiConnector.ETextType.MSG, prefix + ui_text, theMainUiUnit.unit, getGame().mWorldMap.getTileLocation(nwRow, nwCol), -1);
		}
	}

	public void postBasicTask(BasicTaskToPost bt, boolean aiUseShortAnimationIfPartOfVisibleCourse, boolean bSetStance) {
		postBasicTask(bt, aiUseShortAnimationIfPartOfVisibleCourse, bSetStance, false);
	}

	/**
	 * Posts a task of a unit (move, attack, heal, mend, build, cast) and starts its animation.
	 *
	 * @param bt
	 */
	public boolean postBasicTask(final BasicTaskToPost bt, boolean continueAiSequence, boolean bSetStance, final boolean partOfSelectedUnitsTaskAndWaitLockUp) {
		// Starts a task's animation; the game effect is applied later from the end runnable. It
		// picks what travels: the unit's own sprites for moves, melee and some spells, otherwise a
		// projectile or the heal arrow. Sounds play when the action is observed. Under the engine
		// lock the movement is registered with zero duration when the action is not observed or
		// animations are reduced, so it completes at once. Returns false without a UiUnit or an
		// engine, and then nothing is animated or applied.
		final UiUnit theMainUiUnit = (UiUnit) bt.getUnitExecutor().uiReference;
		if(theMainUiUnit == null || theMainUiUnit.unit == null) {
			return false;
		}

		if (bSetStance) {
			bt.getUnitExecutor().stanceToNormal();
		}

		final WorldMap.TileLocation locationTarget;
		{
			// For attacks, the location returned by getCenterOfAttackBasedOnAccuracy replaces the
			// task tile as the animation target.
			WorldMap.TileLocation locationPre = new WorldMap.TileLocation(bt.getRow(), bt.getColumn());
			if(bt.getTaskType() == BasicTaskToPost.BASIC_TASK_ATTACK) {
				Unit unitTarget = getMf().game.mWorldMap.getTileUnits()[bt.getRow()][bt.getColumn()];
				if(unitTarget != null) {
					locationPre = unitTarget.getCenterOfAttackBasedOnAccuracy(bt.getUnitExecutor(), locationPre);
					Log.e("STEALTHAI", "postbasic task attacker: " + Unit.logMeSafe(bt.getUnitExecutor()) + " target: " + Unit.logMeSafe(unitTarget));
				}
			}
			locationTarget = locationPre;
		}

		final int nwRow = locationTarget.row;
		final int nwCol = locationTarget.column;
		// The start tile uses getSafeRowLATER and getSafeColLATER, the values the unit's sprites
		// move from.
		final int nwUnitRow = theMainUiUnit.unit.getSafeRowLATER();
		final int nwUnitCol = theMainUiUnit.unit.getSafeColLATER();

		// An AI sequence keeps the highlight; a player's own task hides it and the path.
		if(!continueAiSequence) {
			highLight.hideHighlight();
			Ui.this.highLightPath.hidePath();
		}

		Ui.this.faceToDirection(theMainUiUnit.unit, locationTarget);

		final boolean isObservedInThisRound = getIsObserved(nwRow, nwCol, nwUnitRow, nwUnitCol);

		if (getMf() != null && getMf().getEngine() != null) {
			Engine.EngineLock pLock = getMf().getEngineCustom().getEngineLock();
			pLock.lock();
			try {
				AnimatedSprite arrow = spriteArrow;
				float rotation = 0;
				UiUnit.Sprites spriteList = null;
				boolean bCopyNewFirstUnitSpriteAndHide = false;
				Const.EffectDef attackEffect = null;
				PreparedSprites.PreparedSpriteHolder spriteHolderUsedAsProjectile = null;
				PreparedSprites.PreparedSpriteHolder spriteHolderOfEffectSpot = null;
				switch (bt.getTaskType()) {
					case 1:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK MOVE");
						arrow = theMainUiUnit.sprites.getFirstSprite();
						spriteList = theMainUiUnit.sprites;
						// The unit sprites' visibility is remembered and restored after the move,
						// so a hidden unit moves visibly and is hidden again.
						bCopyNewFirstUnitSpriteAndHide = theMainUiUnit.sprites.visible;
						break;
					case 2:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK ATTACK");
						// Burning ranged attacks prefer the unit's ATTACK_FIREBURN sprite and fall
						// back to the shared burn arrow with the default rotation.
						if (bt.getUnitExecutor().attackTypeBurningRock && bt.getUnitExecutor().isAttackRanged()) {
							spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);
							if (spriteHolderUsedAsProjectile == null) {
								arrow = spriteArrowBurn;
								rotation = getProjectileRotationDefault(theMainUiUnit, nwRow, nwCol);
								spriteArrowBurn.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "BURN rotation:" + rotation);
							} else {
								rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
								arrow = spriteHolderUsedAsProjectile.getSprite(mf);
								arrow.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
							}
						} else if (!bt.getUnitExecutor().isAttackRanged()) {
							arrow = theMainUiUnit.sprites.getFirstSprite();
							spriteList = theMainUiUnit.sprites;
							bCopyNewFirstUnitSpriteAndHide = theMainUiUnit.sprites.visible;
						} else {
							spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);
							if(spriteHolderUsedAsProjectile != null) {
								rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
								arrow = spriteHolderUsedAsProjectile.getSprite(mf);
								arrow.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
							} else {
								rotation = getProjectileRotationOLD(theMainUiUnit, nwRow, nwCol);
								spriteArrow.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "ARROW rotation:" + rotation);
							}
						}

						// a weapon modifier effect may replace the default projectile:
						mustCopy: if(bt.getUnitExecutor().isAttackRanged()) {
							// The first weapon-modifier effect with a projectile sprite and
							// GFX_ALTER_DEFAULT_ATTACK_VISUALS replaces whatever was chosen above,
							// including the burning arrow.
							for(Unit.EffectAffect effect : bt.getUnitExecutor().getAttachedEffectsThatAreWeaponModifiers()) {
								if(effect.getEffectDef().projectileSpriteID != 0 && effect.getEffectDef().hasSpec(Const.ESpec.GFX_ALTER_DEFAULT_ATTACK_VISUALS)) {
									spriteHolderUsedAsProjectile = PreparedSprites.getHolder(effect.getEffectDef().projectileSpriteID);
									if(spriteHolderUsedAsProjectile != null) {
										rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
										arrow = spriteHolderUsedAsProjectile.getSprite(mf);
										arrow.setRotation(rotation);
										if (Defines.isL())
											Defines.loge("ROTATE", "ARROW-Effect override type rotation:" + rotation);
										break mustCopy;
									}
								}
							}
						}
						break;
					case 3:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK HEAL");
						if (isObservedInThisRound) {
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_HEAL);
						}
						spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.HEAL);
						if (spriteHolderUsedAsProjectile != null) {
							arrow = spriteHolderUsedAsProjectile.getSprite(mf);
						} else {
							arrow = spriteArrowHeal;
						}
						break;
					case 4:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK MEND");
						if(isObservedInThisRound) {
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
						}
						spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
						if (spriteHolderUsedAsProjectile != null) {
							arrow = spriteHolderUsedAsProjectile.getSprite(mf);
							if(spriteHolderUsedAsProjectile.needsRotationAlterWithDirection()) {
								rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
								arrow.setRotation(rotation);
							}
						} else {
							arrow = spriteArrowHeal;
						}
						break;
					case 5:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK BUILD_SMTH");
						if(isObservedInThisRound) {
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
						}
						spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
						if (spriteHolderUsedAsProjectile != null) {
							arrow = spriteHolderUsedAsProjectile.getSprite(mf);
						} else {
							arrow = spriteArrowHeal;
						}
						break;
					case 6:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK COONVERT/spellcast");
						// The task's own effect takes precedence over the one stored in weapon
						// slot -3.
						if(bt.hasEffectDefIDSet()) {
							attackEffect = EffectManager.getEffectDef(bt.effectDefID);
						} else {
							attackEffect = EffectManager.getWeaponEffect(bt.getUnitExecutor(), -3);
						}
						if(attackEffect != null && attackEffect.spotAnimationSpriteID != 0) {
							spriteHolderOfEffectSpot = PreparedSprites.getHolder(attackEffect.spotAnimationSpriteID);
						} else {
							spriteHolderOfEffectSpot = null;
						}
						Const.SpriteAndHolder spriteAndHolder = null;
						mustCopy2: if(attackEffect != null) {
							// With GFX_USE_UNIT_IMAGE_AS_PROJECTILE the caster's sprites fly as in
							// a melee attack; otherwise the effect chooses its projectile and
							// rotation, with the heal arrow passed as the default.
							if(attackEffect.hasSpec(Const.ESpec.GFX_USE_UNIT_IMAGE_AS_PROJECTILE)) {
								arrow =theMainUiUnit.sprites.getFirstSprite();
								spriteList = theMainUiUnit.sprites;
								bCopyNewFirstUnitSpriteAndHide = theMainUiUnit.sprites.visible;
								break mustCopy2;
							} else {
								spriteAndHolder = attackEffect.getSmartProjectileSprite(mf, theMainUiUnit, nwRow, nwCol, spriteArrowHeal);
								rotation = spriteAndHolder.usedFinalRotation;
								spriteHolderUsedAsProjectile = spriteAndHolder.spriteHolder;
								arrow = spriteAndHolder.sprite;
								break mustCopy2;
							}
						} else {
							arrow = spriteArrowHeal;
							spriteHolderUsedAsProjectile = null;
						}
						if(isObservedInThisRound) {
							if(spriteHolderUsedAsProjectile != null && spriteHolderUsedAsProjectile.getSoundPack() != null) {
								Sounds.playSoundFromList(getMf(), spriteHolderUsedAsProjectile.getSoundPack(),
										true);
							} else {
								Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_CONVERT);
							}
						}
						break;
					default:
						break;
				}
				// Spot animations and decor appear only when visuals are shown. The projectile's
				// own follow-up animation becomes the spot when the effect defines none.
				final boolean bVisualsShown = isObservedInThisRound && !isUserNeedsNoAnimationsButNeedsVisibility();
				final PreparedSprites.PreparedSpriteHolder spriteHolderSpotAnimation = bVisualsShown
						? getSpotAnimSpriteIfAny(spriteHolderOfEffectSpot, spriteHolderUsedAsProjectile) : null;
				final boolean addSpotAnimAfterEndOfProjectile = spriteHolderSpotAnimation != null;
				final boolean isArrowOtherThan0 = arrow != null;
				final float defaultMoveSpeed = Defines.MOVE_SPEED;
				// Zero duration when unobserved or when animations are reduced or skipped, so the
				// modifiers finish at once and the effects apply without visible travel.
				final float moveSpeed = isObservedInThisRound && !isUserNeedsNoAnimationsButNeedsVisibility() && isUserNeedsAnimations() ? defaultMoveSpeed : 0;

				final Decor decorOverUnit = bVisualsShown ? postBasicTaskDecorOverUnitInit(theMainUiUnit, bt.getTaskType(), attackEffect, moveSpeed, nwRow, nwCol) : null;
				final boolean bCopyNewFirstUnitSpriteAndHideCaptured = bCopyNewFirstUnitSpriteAndHide;

				final AnimatedSprite spriteCaptured = arrow;
				final PreparedSprites.PreparedSpriteHolder spriteHolderUsedAsProjectileCaptured = spriteHolderUsedAsProjectile;
				final UiUnit.Sprites spriteListCaptured = spriteList;
				final float thisRotation = rotation;

				// play the animation:
				final Runnable theMainPart = new Runnable() {
					@Override
					public void run() {
						// Runs either right away or after the attack image animation. The
						// runnables built here chain the start, the optional spot animation and
						// the end.
						if(isObservedInThisRound && bt.getTaskType() == BasicTaskToPost.BASIC_TASK_ATTACK) {
							Log.e("ANIM", "Sound: attack");
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_ATTACK);
						}
						final Runnable runnableHolderStart = runnableAnimStart();
						final Runnable runnableHolderEnd = runnableAnimEnd(bt, continueAiSequence, partOfSelectedUnitsTaskAndWaitLockUp, theMainUiUnit, nwRow, nwCol, isObservedInThisRound, bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured);
						final Runnable runnableHolderSpotAdder = runnableAnimSpotStarter(nwRow, nwCol, spriteHolderSpotAnimation, addSpotAnimAfterEndOfProjectile, isArrowOtherThan0, runnableHolderStart, runnableHolderEnd);
						final IEntityModifier.IEntityModifierListener modListener = runnableEntityModifier(bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured, decorOverUnit, addSpotAnimAfterEndOfProjectile, runnableHolderStart, runnableHolderEnd, runnableHolderSpotAdder);
						if(Defines.isL()) Defines.loge("postBasicTask","bef reg speed:" + moveSpeed);

						// Unit sprites move with a tile-based modifier in threadWithUnit; any
						// other sprite is flown by threadWithSprite, possibly along a procedural
						// trajectory.
						boolean bUnitModifierNeeded = spriteListCaptured != null;

						if (bUnitModifierNeeded) {
							threadWithUnit(bt, theMainUiUnit, nwRow, nwCol, nwUnitRow, nwUnitCol, isObservedInThisRound, bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured, modListener, moveSpeed, true);
						} else {
							threadWithSprite(bt, theMainUiUnit, nwRow, nwCol, nwUnitRow, nwUnitCol, isObservedInThisRound, spriteHolderUsedAsProjectileCaptured, bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured, modListener, moveSpeed, thisRotation, true);
						}
					}
				};

				// an attack first changes the unit image and then runs the animation; otherwise it runs right away
				boolean bImageUpdateStarted = false;
				// A true result means the attack image's update handler will run theMainPart;
				// false means the skin has no attack visual.
				if(bVisualsShown && bt.getTaskType() == BasicTaskToPost.BASIC_TASK_ATTACK) {
					bImageUpdateStarted = updateUiUnitImage(theMainUiUnit.unit, IMapUiConnector.EUnitImageChangeReason.ATTACK, false, new Runnable() {
						@Override
						public void run() {
							theMainPart.run();
						}
					});
				}
				if(!bImageUpdateStarted) {
					theMainPart.run();
				}
			} finally {
				pLock.unlock();
			}
			return true;
		}
		return false;
	}

	/**
	 * Angle in degrees where 0 points toward a smaller row (up) and 90 toward a larger column
	 * (right). Example: from row 5, column 5 to row 5, column 8 gives atan2(3, 0) = 90.
	 */
	public static float getProjectileRotationOLD(UiUnit theMainUiUnit, int nwRow, int nwCol) {
		float rotation = (float) Math.toDegrees(Math.atan2(-(theMainUiUnit.unit.getSafeColLATER() - nwCol), theMainUiUnit.unit.getSafeRowLATER() - nwRow));
		return rotation;
	}
	/**
	 * Same angle between the unit's location and the target, plus the sprite's addRotation.
	 */
	public static float getProjectileRotation(UiUnit theMainUiUnit, int nwRow, int nwCol, PreparedSprites.PreparedSpriteHolder spriteHolderUsedAsProjectile) {
		return getProjectileRotation(theMainUiUnit.unit.getSafeLocation(), new WorldMap.TileLocation(nwRow, nwCol), spriteHolderUsedAsProjectile.addRotation);
	}
	/**
	 * addAdd is in radians and is added before conversion, so a target directly above gives addAdd
	 * alone, in degrees.
	 */
	public static float getProjectileRotation(WorldMap.TileLocation start, WorldMap.TileLocation target, float addAdd) {
		float rotation = (float) Math.toDegrees(addAdd + Math.atan2(-(start.column - target.column), start.row - target.row));
		return rotation;
	}
	/**
	 * Only the sprite's own offset, for sprites that must not turn toward the target.
	 */
	public static float getProjectileOnlyDefaultRotation(float addAdd) {
		float rotation = (float) Math.toDegrees(addAdd);
		return rotation;
	}

	/**
	 * The angle of getProjectileRotationOLD plus 135 degrees, for the shared burn arrow texture.
	 * Example: a target to the right gives 90 + 135 = 225.
	 */
	public static float getProjectileRotationDefault(UiUnit uiUnitExecutor, int toRow, int toColumn) {
		int x1 = uiUnitExecutor.unit.getSafeColLATER();
		int x2 = toColumn;
		int y1 = uiUnitExecutor.unit.getSafeRowLATER();
		int y2 = toRow;
		final float rotation = (float) Math.toDegrees(Math.atan2((x1 - x2) * -1, (y1 - y2)) + Math.PI * 3 / 4);
		return rotation;
	}

	public static enum TrajectoryType {
		STRAIGHT, BALLISTIC
	}

	/**
	 * Flies a projectile sprite from the centre of the source tile to the centre of the target
	 * tile. When the sprite's definition has a trajectory tag, the matching AnimAny drives the
	 * motion and receives the finish listener; otherwise a straight MoveModifier does. A
	 * projectile tag also starts an AnimAny on the sprite itself. Returns tileTaskKillsUnit
	 * unchanged.
	 */
	public boolean threadWithSprite(final BasicTaskToPost bt, final UiUnit uiUnitExecutor, final int toRow,
	                                final int toColumn, final int fromRow, final int fromColumn,
	                                final boolean isObserved, final PreparedSpriteHolder psh, final boolean hasSpotAnim,
	                                AnimatedSprite actSprite, UiUnit.Sprites actSpriteUnit,
	                                IEntityModifierListener onAnimFinishedListener, float duration, float animValue,
	                                boolean tileTaskKillsUnit) {
		// Both axes subtract half the width, so the sprite is centred as if it were square.
		float sx = Ui.toSceneTileCenter(fromColumn) - actSprite.getWidth() / 2;
		float sy = Ui.toSceneTileCenter(fromRow) - actSprite.getWidth() / 2;
		float dx = Ui.toSceneTileCenter(toColumn) - actSprite.getWidth() / 2;
		float dy = Ui.toSceneTileCenter(toRow) - actSprite.getWidth() / 2;
		actSprite.setPosition(sx, sy);
		actSprite.setVisible(true);
		// Multi-frame sprites animate at 50 ms per frame, through the holder when there is one.
		if (actSprite.getTileCount() > 1) {
			if (psh != null)
				psh.animate(mf, 50, false);
			else
				actSprite.animate(50L);
		}
		float addRotation = psh != null ? psh.addRotation : 0f;
		boolean trajectoryApplied = false;
		if (psh != null) {
			Runnable onProjectileAnimEnd = new Runnable() {

				@Override
				public void run() {
				}
			};
			float distance = (float) Math.hypot(dx - sx, dy - sy);
			LoadGraphics.SpriteLoad spriteLoad = LoadGraphics.graphicsContentSprites.get(psh.idString);
			if (spriteLoad != null && spriteLoad.animationDefs != null && spriteLoad.animationDefs.size() > 0) {
				// procedural trajectory defined for the projectile
				String trajectoryTags = AnimAny.getAnimTagsOfCase(AnimationTagManager.CASE_TRAJECTORY, false, spriteLoad.animationDefs);
				Log.e("ANIM", "trajectory?:" + trajectoryTags);
				if (!Tools.isStrEmpty(trajectoryTags)) {
					AnimationTagManager.AnimationEntry trajectoryEntry = AnimationTagManager.getBestAnimationObject(null, trajectoryTags);
					AnimAny trajectoryAnim = AnimationTagManager.getAnimationObjectFromEntry(trajectoryEntry);
					if (trajectoryAnim != null) {
						trajectoryApplied = true;
						trajectoryAnim.applyTrajectoryModifier(this, uiUnitExecutor.unit, trajectoryEntry, actSprite, duration,
								sx, sy, dx, dy, addRotation, onAnimFinishedListener);
					} else {
						Log.e("ANIM", "PROCEDURAL MISSILES - found NO animation!");
					}
				}

				// procedural animation of the projectile itself
				String projectileTags = AnimAny.getAnimTagsOfCase(AnimationTagManager.CASE_PROJECTILE, false, spriteLoad.animationDefs);
				Log.e("ANIM", "proj?:" + projectileTags);
				if (!Tools.isStrEmpty(projectileTags)) {
					AnimationTagManager.AnimationEntry projectileEntry = AnimationTagManager.getBestAnimationObject(null, projectileTags);
					AnimAny projectileAnim = AnimationTagManager.getAnimationObjectFromEntry(projectileEntry);
					if (projectileAnim != null) {
						Log.e("ANIM", "PROCEDURAL MISSILES - found animation!");
						projectileAnim.startAnim(this, uiUnitExecutor.unit, actSprite, null, false, projectileEntry, duration,
								distance, animValue, onProjectileAnimEnd);
					} else {
						Log.e("ANIM", "PROCEDURAL MISSILES - found NO animation!");
					}
				}
			}
		}
		// One motion is registered, either the trajectory animation or this straight move, and the
		// finish listener goes to that one.
		if (!trajectoryApplied)
			actSprite.registerEntityModifier(new MoveModifier(duration, sx, dx, sy, dy, onAnimFinishedListener));

		return tileTaskKillsUnit;
	}

	/**
	 * Rotation follows screen axes: 0 degrees points right and 90 points down, since scene y grows
	 * downward. Example: a target directly below gives atan2(positive, 0) = 90.
	 */
	private void applyStraightTrajectory(Sprite sprite, float duration, float sx, float sy, float dx, float dy,
	                                     IEntityModifier.IEntityModifierListener listener) {

		double angleRad = Math.atan2(dy - sy, dx - sx);
		float angleDeg = (float) Math.toDegrees(angleRad);

		sprite.setRotation(angleDeg + 0);

		MoveModifier mod = new MoveModifier(
				duration,
				sx, dx,
				sy, dy,
				listener
		);

		sprite.registerEntityModifier(mod);
	}

	/**
	 * Moves every sprite of the unit from the from tile, each with its part's shift. With a
	 * highlighted path the unit walks it step by step, otherwise in a straight line. The unit is
	 * made visible for the move.
	 */
	public boolean threadWithUnit(final BasicTaskToPost bt, final UiUnit uiUnitExecutor, final int toRow,
	                              final int toColumn, final int fromRow, final int fromColumn,
	                              final boolean isObserved, final boolean hasSpotAnim, AnimatedSprite actSprite,
	                              UiUnit.Sprites actSpriteUnit, IEntityModifierListener onAnimFinishedListener, float duration, boolean tileTaskKillsUnit) {
		actSpriteUnit.setPosition(fromColumn, fromRow);
		setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, actSpriteUnit);

		if (Defines.isL())
			Defines.loge("postBasicTask", "reg: fromColumn" + fromColumn + "toColumn" + toColumn + "fromRow" + fromRow + "toRow" + toRow);
		if (bt.gethLightPath() != null)
			actSpriteUnit.registerEntityMoveModifier(duration, fromColumn, fromRow, bt.gethLightPath(), onAnimFinishedListener);
		else
			actSpriteUnit.registerEntityMoveModifier(duration, fromColumn, toColumn, fromRow, toRow, onAnimFinishedListener);

		return tileTaskKillsUnit;
	}

	/**
	 * sets up sprite, modifiers and listeners
	 */
	public void applyTrajectoryOG(Sprite sprite, TrajectoryType t, float duration, int fromColumn, int fromRow, int toColumn, int toRow, float spriteRotationOffset, IEntityModifierListener onAnimFinishedListener) {
		// Centres the sprite on the tile centres using its own width and height, then dispatches;
		// any type other than BALLISTIC takes the straight path.
		float sw = sprite.getWidth() / 2;
		float sh = sprite.getHeight() / 2;
		float sx = Ui.toSceneTileCenter(fromColumn) - sw;
		float sy = Ui.toSceneTileCenter(fromRow) - sh;
		float dx = Ui.toSceneTileCenter(toColumn) - sw;
		float dy = Ui.toSceneTileCenter(toRow) - sh;
		switch (t) {
			case BALLISTIC:
				applyBallisticTrajectoryOG(sprite, duration, sx, sy, dx, dy, spriteRotationOffset, onAnimFinishedListener);
				break;
			case STRAIGHT:
			default:
				applyStraightTrajectory(sprite, duration, sx, sy, dx, dy, onAnimFinishedListener);
				break;
		}
	}

	/**
	 * Applies a ballistic (parabolic) trajectory to the sprite,
	 * with automatic rotation to follow movement direction.
	 *
	 * @param actSprite            The sprite to animate.
	 * @param duration             Total animation time (in seconds).
	 * @param sx                   Start X.
	 * @param sy                   Start Y.
	 * @param dx                   End X.
	 * @param dy                   End Y.
	 * @param spriteRotationOffset Offset applied to the rotation.
	 * @param originalListener     Optional modifier listener.
	 */
	private void applyBallisticTrajectoryOG(
			final Sprite actSprite,
			float duration,
			float sx, float sy,
			float dx, float dy,
			final float spriteRotationOffset,
			final IEntityModifierListener originalListener
	) {
		// Quadratic Bezier sampled at 13 points, steps plus the end point. The control point sits
		// 2*arcHeight above the midpoint, so the apex rises arcHeight above it. For 400 pixels of
		// travel arcHeight is 140, and the cap of 250 applies from about 714 pixels on.
		final int steps = 12;
		float ddx = dx - sx;
		float ddy = dy - sy;
		float distance = (float) Math.sqrt(ddx * ddx + ddy * ddy);

		// Arc height scaled by distance
		float arcHeight = Math.min(distance * 0.35f, 250f);
		float cx = (sx + dx) / 2f;
		float cy = (sy + dy) / 2f - arcHeight * 2;

		Path path = new Path(steps + 1);
		for (int i = 0; i <= steps; i++) {
			float t = i / (float) steps;
			float inv = 1 - t;
			float x = inv * inv * sx + 2 * inv * t * cx + t * t * dx;
			float y = inv * inv * sy + 2 * inv * t * cy + t * t * dy;
			path.to(x, y);
		}

		// Rotation handler for proper screen-based rotation
		IUpdateHandler rotationUpdater = new IUpdateHandler() {
			private float lastX = actSprite.getX();
			private float lastY = actSprite.getY();

			// Rotation follows the motion between updates: atan2(vx, -vy) gives 0 for upward and
			// 90 for rightward travel, plus the sprite's offset. Updates without motion keep the
			// last angle.
			@Override
			public void onUpdate(float pSecondsElapsed) {
				float nx = actSprite.getX();
				float ny = actSprite.getY();

				float vx = nx - lastX;
				float vy = ny - lastY;

				if (vx != 0 || vy != 0) {
					// Angle using atan2(vx, -vy)
					// because Y decreases upward.
					double angleRad = spriteRotationOffset + Math.atan2(vx, -vy);
					float angleDeg = (float) Math.toDegrees(angleRad);

					actSprite.setRotation(angleDeg);
				}

				lastX = nx;
				lastY = ny;
			}

			@Override
			public void reset() {}
		};

		actSprite.registerUpdateHandler(rotationUpdater);

		// Removes the rotation handler when the path ends, then forwards to the caller's listener.
		IEntityModifierListener combinedListener = new IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
				if (originalListener != null)
					originalListener.onModifierStarted(modifier, item);
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
				actSprite.unregisterUpdateHandler(rotationUpdater);
				if (originalListener != null)
					originalListener.onModifierFinished(modifier, item);
			}
		};

		// The first angle aims straight at the target before the arc's own motion takes over.
		double angleRad = spriteRotationOffset + Math.atan2(ddx, -ddy);
		float angleDeg = (float) Math.toDegrees(angleRad);

		actSprite.setRotation(angleDeg);

		PathModifier mod = new PathModifier(
				duration,
				path,
				combinedListener,
				EaseLinear.getInstance()
		);

		actSprite.registerEntityModifier(mod);
	}


	/**
	 * Listener shared by the unit and projectile movers. On finish it restores the visibility
	 * captured before the move; projectiles are passed false, so they are hidden after flight. It
	 * then fades out the decor and either starts the spot animation, which runs the end runnable
	 * itself, or runs the end runnable directly.
	 */
	public IEntityModifierListener runnableEntityModifier(final boolean oldVisibility, final AnimatedSprite actSprite, final UiUnit.Sprites actSpriteUnit, final Decor decorOverUnit,
			final boolean hasSpotAnim, final Runnable animStart, final Runnable animEnd, final Runnable animSpotStarter) {
		return new IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				animStart.run();
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// keep old visibility
				EngineLock engineLock = null;
				if ((actSpriteUnit != null && actSpriteUnit.visible != oldVisibility) || (actSprite != null && actSprite.isVisible() != oldVisibility)) {
					engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {

						if (actSpriteUnit != null)
							actSpriteUnit.setVisible(oldVisibility);
						else
							actSprite.setVisible(oldVisibility);
					} finally {
						engineLock.unlock();

					}
				}

				postBasicTaskDecorOverUnitDisable(decorOverUnit);
				if (hasSpotAnim) {
					animSpotStarter.run();
				} else
					animEnd.run();
			}

		};
	}

	/**
	 * Plays the spot animation centred on the target tile. When nothing travelled
	 * (hasNormalDistanceAnimation false), the start runnable runs as the spot begins, so the unit
	 * counts as animating during the spot. The end runnable runs when the spot finishes.
	 */
	public Runnable runnableAnimSpotStarter(final int toRow, final int toColumn, final PreparedSpriteHolder animSpot, final boolean hasSpotAnim,
			final boolean hasNormalDistanceAnimation, final Runnable animStart, final Runnable animEnd) {
		return new Runnable() {

			@Override
			public void run() {
				if (hasSpotAnim) {
					final float sx = Ui.toSceneTileCenter(toColumn) - animSpot.getSprite(mf).getWidth() / 2;
					final float sy = Ui.toSceneTileCenter(toRow) - animSpot.getSprite(mf).getWidth() / 2;
					animSpot.getSprite(mf).setPosition(sx, sy);
					animSpot.getSprite(mf).setVisible(true);
					animSpot.animate(mf, 50, 0, new AnimatedSprite.IAnimationListener() {
						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
							Sounds.playSoundFromList(getMf(), animSpot.getSoundPack(), true);
							// if no distance anim, instantly play anim of
							// damage or heal
							if (!hasNormalDistanceAnimation)
								animStart.run();
						}

						@Override
						public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

						}

						@Override
						public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

						}

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							pAnimatedSprite.setVisible(false);
							animEnd.run();
						}
					});
				}
			}
		};
	}

	/**
	 * Applies the task's effect through postBasicTaskAminFinish and clears isUnitAnimationRunning.
	 * It wakes a waiting basicTaskExecution when releaseWaitLock is set. For AI sequences it
	 * starts the next AI step on a new thread, passing whether the effect asks for fresh tasks.
	 */
	public Runnable runnableAnimEnd(final BasicTaskToPost bt, final boolean continueAiSequence, final boolean releaseWaitLock, final UiUnit uiUnitExecutor,
			final int toRow, final int toColumn, final boolean isObserved, final boolean oldVisibility, final AnimatedSprite actSprite,
			final UiUnit.Sprites actSpriteUnit) {
		return new Runnable() {

			@Override
			public void run() {
				boolean ourTargetStateChanged = postBasicTaskAminFinish(actSprite, actSpriteUnit, oldVisibility, uiUnitExecutor, toRow, toColumn, bt, isObserved);
				isUnitAnimationRunning = false;
				if (releaseWaitLock) {
					synchronized (Ui.this) {
						Ui.this.notifyAll();
					}
				}
				if (continueAiSequence)
					new Thread(new Runnable() {

						@Override
						public void run() {
							nextAiTaskExecution(ourTargetStateChanged);

						}
					}).start();

			}
		};
	}

	public Runnable runnableAnimStart() {
		return new Runnable() {

			@Override
			public void run() {
				if (Defines.isL())
					Defines.logv("ANIM", "started");
				isUnitAnimationRunning = true;
			}
		};

	}

	/**
	 * Fades the decor out over the texture's fade duration, then, under the engine lock, resets
	 * its alpha to 1 and detaches it, so the shared sprite starts opaque the next time it is used.
	 */
	public void postBasicTaskDecorOverUnitDisable(final Decor decorOverUnit) {
		if (decorOverUnit != null) {
			decorOverUnit.sprite.registerEntityModifier(new FadeOutModifier(decorOverUnit.textureHolder.getFadeOutDurationSec(), new IEntityModifierListener() {

				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {
						decorOverUnit.sprite.setAlpha(1.0f);
						decorOverUnit.sprite.setVisible(false);
						if (decorOverUnit.sprite.hasParent()) {
							decorOverUnit.sprite.detachSelf();
						}
					} finally {
						engineLock.unlock();
					}

				}

			}));
		}
	}

	/**
	 * Attaches a decor animation to the unit's bottom sprite for the task: move, attack, mend or
	 * spell decor from the skin, with a spell effect's own decor taking precedence. Returns null
	 * when the type has none. The sprite is shared, so earlier modifiers and its parent are
	 * cleared first.
	 */
	public Decor postBasicTaskDecorOverUnitInit(final UiUnit uiUnitExecutor, int effectType, EffectDef ef, float durationSec, int fromRow, int fromColumn) {
		int decorSpriteId = 0;
		final UiUnit.Sprites unitSpriteSet = uiUnitExecutor.sprites;
		final AnimatedSprite decorSprite;

		UiUnit.UnitDefinition unitDef = getUnitDefinitionWithCosmetics(uiUnitExecutor.unit);
		if (unitDef == null)
			return null;
		switch (effectType) {
			case 1:
				decorSpriteId = unitDef.uiDefinition.decorMoveSpriteID;
				break;
			case 2:
				decorSpriteId = unitDef.uiDefinition.decorAttackSpriteID;
				break;
			case 4:
				decorSpriteId = unitDef.uiDefinition.decorMendSpriteID;
				break;
			case 6:
				if (ef != null && ef.decorSpellcastSpriteID != 0)
					decorSpriteId = ef.decorSpellcastSpriteID;
				else
					decorSpriteId = unitDef.uiDefinition.decorSpellcastSpriteID;
				break;
		}
		if (decorSpriteId == 0)
			return null;
		decorSprite = PreparedSprites.get(mf, decorSpriteId);
		final PreparedSpriteHolder decorHolder = PreparedSprites.getHolder(decorSpriteId);
		final PreparedTextureHolder ph = PreparedTextures.getHolder(decorHolder.textureID);
		decorSprite.clearEntityModifiers();
		if (decorSprite.hasParent())
			decorSprite.detachSelf();
		decorSprite.setAlpha(1.0f);
		unitSpriteSet.getBottomSprite().attachChild(decorSprite);
		decorSprite.setZIndex(100);
		unitSpriteSet.getBottomSprite().sortChildren(true);

		Point translateXY = new Point(0, 0);
		if (ph.hasTranslateXY()) {
			translateXY = ph.getTranslateXY();
			// Facing left mirrors the offset inside the tile: x becomes T - x - width, so with
			// 64-pixel tiles an x of 10 and a width of 20 give 34.
			if (uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT)
				translateXY.x = Defines.MAP_TILE_PIXELS
						- translateXY.x - Math.round(decorSprite.getWidth());

			decorSprite.setPosition(translateXY.x, translateXY.y);
		}
		// A rotating decor turns toward the given row and column, or keeps only its offset for
		// NO_ROTATE_360 textures, around the tile centre expressed relative to the decor's corner,
		// so it swings around the unit.
		if (decorHolder.needsRotationByDefault()) {
			float rotation = 0;
			if (!ph.hasSpec(LoadGraphics.ESpecTx.NO_ROTATE_360)) {
				rotation = getProjectileRotation(uiUnitExecutor, fromRow, fromColumn, decorHolder);
			} else {
				rotation = getProjectileOnlyDefaultRotation(decorHolder.addRotation);
			}
			// setRotationCenter uses coordinates relative to topLeftCorner of
			// textureRegion
			decorSprite.setRotationCenter(translateXY.x * -1 + Defines.MAP_TILE_PIXELS / 2, translateXY.y * -1 + Defines.MAP_TILE_PIXELS / 2);
			decorSprite.setRotation(rotation);

		}

		if (!decorHolder.needsRotationAlterWithDirection()) {
			decorSprite.setFlippedHorizontal(uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT);
		}

		decorSprite.stopAnimation();
		decorSprite.setCurrentTileIndex(0);
		// Without a configured frame duration, the frames are spread over the task's duration: 0.5
		// seconds and 5 columns give 100 ms per frame.
		Integer animDurationToThisSprite = ph.getAnimFrameDuration(0);
		if (animDurationToThisSprite == 0)
			animDurationToThisSprite = Math.round(1000 * durationSec / ph.imgColumns);
		decorSprite.animate(animDurationToThisSprite, ph.getAnimLoopCount(-1), new IAnimationListener() {

			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

			}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				decorSprite.setVisible(false);
			}
		});
		decorSprite.setVisible(true);
		return new Decor(decorSprite, ph);

	}

	/**
	 * Gets end decor spot animation sprite holder..
	 */
	public PreparedSpriteHolder getSpotAnimSpriteIfAny(PreparedSpriteHolder animSpot, PreparedSpriteHolder decorHolder) {
		// The effect's spot takes precedence; otherwise the projectile's postAnimIdString names
		// the spot, and an id that resolves to no holder throws.
		if (animSpot == null && decorHolder != null && !ZTSPacket.isStrEmpty(decorHolder.postAnimIdString)) {
			animSpot = PreparedSprites.getHolder(PreparedSprites.translateSpriteIDString(decorHolder.postAnimIdString));
			if (animSpot == null)
				throw new RuntimeException("Sprite not loaded or wrong id:" + decorHolder.postAnimIdString);
		}
		return animSpot;
	}

	/**
	 * Hidden AI loop: runs passes until the counter reaches AI_RETRY_COUNT, always at least one,
	 * then ends the AI turn. Starting at 0 with a limit of 3 gives three passes. When entered from
	 * nextAiTaskExecution with restart false, the current count is kept, so fewer passes remain.
	 */
	public void startAiTaskExecutions2(boolean restart) {
		if (Defines.isL())
			Defines.logv("AIR", "STARTING AI NEW HIDDEN WAY 2!");
		if (restart)
			restartedCountAfterFinish = 0;
		showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
		highLight.hideHighlight();
		highLightPath.hidePath();
		do {
			restartedCountAfterFinish++;
			nextAITaskUltraHidden2();
		} while (restartedCountAfterFinish < Defines.AI_RETRY_COUNT);
		if (Defines.isL())
			Defines.logv("AIR", "ENDING AI NEW HIDDEN WAY2!");
		finishAITaskExecutions();

	}


	/**
	 * One pass with fresh tasks. With animations on, each task is animated by postBasicTask2,
	 * which blocks for up to 3 seconds per task; otherwise the effects are applied directly. The
	 * progress bar updates on every fifth unit.
	 */
	public void nextAITaskUltraHidden2() {
		unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);

		if (unitList != null)
			for (int i = 0; i < unitList.length; i++) {
				if (Defines.isL())
					Defines.logv("AIR", "run: " + i);

				if (unitList[i].getAiTask() != null) {
					progressBarCheck(i);
					BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
					unitList[i].clearAiTask();
					if (bt != null) {
						WorldMap.TileLocation pTarget = getGame().mWorldMap.getTileLocation(bt.getRow(), bt.getColumn());
						// attack task: aim based on accuracy
						if (bt.getTaskType() == BasicTaskToPost.BASIC_TASK_ATTACK) {
							Unit attackTarget = getMf().game.mWorldMap.getTileUnits()[bt.getRow()][bt.getColumn()];
							if (attackTarget != null)
								pTarget = attackTarget.getCenterOfAttackBasedOnAccuracy(bt.getUnitExecutor(), pTarget);
						}

						if (isUserNeedsAnimations())
							postBasicTask2(bt, pTarget, true, false, true, false);
						else
							postBasicTaskEffectiveExecutions(((UiUnit) bt.getUnitExecutor().uiReference), pTarget.row, pTarget.column, bt, false);

					}
				}
			}

	}

    /**
     * What postBasicTask2 animates: a projectile or the unit's first sprite, the unit's sprite set
     * when the unit itself moves, the unit's visibility before the move, and an optional spot
     * animation.
     */
    class AnimDataPack {
        AnimatedSprite actSprite;
        UiUnit.Sprites actSpriteUnit;
        boolean oldVisibility;
        PreparedSprites.PreparedSpriteHolder animSpot;
    }

    /**
     * Updates on indexes divisible by 5, with percent round(i / length * 100): index 10 of 40
     * units shows 25.
     */
    private void progressBarCheck(int i) {
        // update on every 5th unit
        if (unitList.length > 0
                && ((float) i / 5f == Math.floor((float) i / 5f))) {
            if (Defines.isL()
                ) {
                Defines.logv("PERCENT", "w:"
                        + Math.round((float) i / unitList.length * 100)
                        + " ul:" + unitList.length + " i:" + i);
            }

            showAiIsPlayingUpdateProgressBar(Math
                    .round((float) i / unitList.length * 100));
        }
    }

    /**
     * realise basic task visually - wait for animation end
     *
     * @param taskDestination for RANGED attack realise - target tile - null if not
     *                        used
     */
    public float postBasicTask2(BasicTaskToPost t,
                                final WorldMap.TileLocation taskDestination,
                                final boolean reAnimateUnitAtTheEnd, boolean resetStance,
                                final boolean releaseWaitLock,
                                boolean doOnlyAnimations) {
        // Blocking variant used by the hidden AI loop. It animates a task and, unless
        // doOnlyAnimations, waits on this Ui until the end runnable notifies (when releaseWaitLock
        // is set) or 3 seconds pass. Returns the movement duration used, 0 when nothing is
        // visible, and 0 early without a UiUnit or an engine.
        final UiUnit u = (UiUnit) t.getUnitExecutor().uiReference;
        if (u == null)
            return 0;
        if (u.unit == null)
            return 0;

        if (resetStance)
            t.getUnitExecutor().stanceToNormal();

        WorldMap.TileLocation taskDest;
        if (taskDestination == null) {
            taskDest = getGame().mWorldMap.getTileLocation(t.getRow(), t.getColumn());
            // attack: aim at the target's center of attack, based on accuracy
            if (t.getTaskType() == 2) {
                Unit target = getMf().game.mWorldMap.getTileUnits()[t.getRow()][t.getColumn()];
                if (target != null)
                    taskDest = target.getCenterOfAttackBasedOnAccuracy(t.getUnitExecutor(), taskDest);
            }
        } else
            taskDest = taskDestination;

        int fromColumn = u.unit.getSafeColLATER();
        int fromRow = u.unit.getSafeRowLATER();
        boolean canDoVisuals = getIsObserved(taskDest.row, taskDest.column,
                fromRow, fromColumn);
        // TODO
        // need to check before doing animations if all final destination
        // sprites exist

        if (getMf() == null)
            return 0;
        if (getMf().getEngine() == null)
            return 0;

        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "v2 before locking");
        }

        // Taken before any sprite is created, moved or given a modifier, and released before
        // the wait. Every return above this point leaves without locking, so it never needs an
        // unlock.
        EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        // Hold count right after locking. The finally block unlocks only if the count is
        // unchanged, that is when the wait path has not already unlocked. Example: a count of 1
        // drops to 0 on the wait path, so the finally skips its unlock.
        final int holds = lock.getHoldCount();
        try {

        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "v2 after locking");
        }

        AnimDataPack animDataPack = postBasikTaskGetProjectile(t, true, u,
                taskDest.row, taskDest.column, canDoVisuals);

        IEntityModifierListener listener = postBasicTaskGetUnitAnimListener(t, reAnimateUnitAtTheEnd,
                releaseWaitLock, true, u, taskDest.row,
                taskDest.column, canDoVisuals, animDataPack,
                doOnlyAnimations);

        float f = Defines.MOVE_SPEED;
        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "visible anim? need anim?:"
                    + isUserNeedsAnimations()
                    + " needs visible?:"
                    + isUserNeedsNoAnimationsButNeedsVisibility()
                    + " canDoVisuals:"
                    + "true" + "isObserved:"
                    + canDoVisuals);
        }

        if (!canDoVisuals || !isUserNeedsAnimations()
                || isUserNeedsNoAnimationsButNeedsVisibility()) {
            // no visible animation: let the engine realise it as soon as possible
            f = 0;
        }

        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "bef reg speed:" + f);
        }

        if (animDataPack.actSpriteUnit != null) {
            animDataPack.actSpriteUnit.setPosition(
                    fromColumn,
                    fromRow);
            setSpriteVisibleVisuallyStealthSafe(u, animDataPack.actSpriteUnit);

            if (Defines.isL()
                ) {
                Defines.loge("postBasicTask", "reg: fromColumn" + fromColumn
                        + "toColumn" + taskDest.column + "fromRow" + fromRow
                        + "toRow" + taskDest.row);
            }

            // The move modifier is registered and the wait entered while holding this monitor, so
            // the end runnable's notifyAll, which needs the same monitor, cannot fire between the
            // two steps.
            synchronized (this) {
                animDataPack.actSpriteUnit.registerEntityMoveModifier(f,
                        fromColumn, taskDest.column, fromRow, taskDest.row,
                        listener);
                if (!doOnlyAnimations) {
                    try {
                        if (Defines.isL()
                            ) {
                            Defines.loge("postBasicTask", "START WAIT LOCK1");
                        }
                        // The wait ends on notifyAll from the end runnable when releaseWaitLock is
                        // true, otherwise only after the 3000 ms limit. The engine lock taken
                        // above is released first, so the update thread can finish the modifier.
                        lock.unlock();
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL()
                            )
                            Defines.loge("postBasicTask",
                                    "AFTER WAIT LOCK1 interrupt: " + Log.getStackTraceString(e)
                            );
                    }

                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "AFTER WAIT LOCK1");
                    }
                } else {
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "no wAIT LOCK: task: doOnlyAnimations");
                }
            }
        } else {
            // Projectiles here start at the tile's top-left corner, not its centre.
            float fromSceneX = toScene(fromColumn), fromSceneY = toScene(fromRow), toSceneX = toScene(taskDest.column), toSceneY = toScene(taskDest.row);
            animDataPack.actSprite.setPosition(fromSceneX, fromSceneY);
            animDataPack.actSprite.setVisible(true);
            synchronized (this) {
                MoveModifier m = new MoveModifier(
                        f,
                        fromSceneX,
                        toSceneX,
                        fromSceneY,
                        toSceneY,
                        listener);
                animDataPack.actSprite.registerEntityModifier(m);
                if (!doOnlyAnimations) {
                    try {
                        if (Defines.isL()
                            ) {
                            Defines.loge("postBasicTask", "START WAIT LOCK2");
                        }
                        lock.unlock();
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL()
                            )
                            Defines.loge("postBasicTask",
                                    "AFTER WAIT LOCK2 interrupt: " + Log.getStackTraceString(e)
                            );
                    }
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "AFTER WAIT LOCK2");
                    }
                } else {
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "no wAIT LOCK2: task: doOnlyAnimations");
                    }
                }
            }
        }

        return f;
        } finally {
            if (lock.getHoldCount() == holds) lock.unlock();
        }

    }

    /**
     * Makes every sprite of the set visible and records the flag.
     */
    public void setSpriteVisibleVisuallyStealthSafe(UiUnit u,
                                                    UiUnit.Sprites s) {
        s.setVisible(true);
    }

    public void setSpriteVisibleVisuallyStealthSafe(UiUnit u) {
        setSpriteVisibleVisuallyStealthSafe(u, u.sprites);
    }

    /**
     * True when the observer may see the action (it is their turn, the map is revealed, or
     * isTilesVisibleToPlayer accepts both tiles) and the start or the target tile is inside the
     * camera view.
     */
    public boolean getIsObserved(int taskDestI, int taskDestJ, int fromI,
                                 int fromJ) {
        return (getMf().game.turnHandler.isCurrentObservingPlayerPlaying()
                || getMf().game.mWorldMap.isRevealedMap() || getMf().game.turnHandler.currentObservingPlayer
                .isTilesVisibleToPlayer(taskDestI, taskDestJ, fromI, fromJ))
                && (getMf().mCamera.isRectangularShapeVisible(toScene(fromJ),
                toScene(fromI), getScreenTileWidth(), getScreenTileWidth(),
                new Transformation()) || getMf().mCamera
                .isRectangularShapeVisible(toScene(taskDestJ),
                        toScene(taskDestI), getScreenTileWidth(),
                        getScreenTileWidth(), new Transformation()));
    }

    /**
     * creates the listener for the move modifier of the unit or projectile
     */
    public IEntityModifierListener postBasicTaskGetUnitAnimListener(
            final BasicTaskToPost bt, final boolean reAnimateUnitAtTheEnd,
            final boolean releaseWaitLock,
            final boolean canDoVisuals, final UiUnit u2, final int taskDestI,
            final int taskDestJ, final boolean isObserved,
            final AnimDataPack animDataPack, final boolean doOnlyAnimations) {
        // Composes the same start, spot and end chain as postBasicTask, with the v2 runnables;
        // animStart tells whether a travelling sprite exists.
        final boolean animSpot = animDataPack.animSpot != null;
        final boolean animStart = animDataPack.actSprite != null;
        final Runnable runnableAnimStart = runnableAnimStart();
        final Runnable runnableAnimEnd = runnableAnimEnd2(bt,
                releaseWaitLock, u2, taskDestI,
                taskDestJ, isObserved, animDataPack, doOnlyAnimations);
        Runnable runnableAnimSpotStarter = runnableAnimSpotStarter2(
                canDoVisuals, taskDestI, taskDestJ, animDataPack, animSpot,
                animStart, runnableAnimStart, runnableAnimEnd);

        IEntityModifierListener ret = runnableEntitlyModifier2(canDoVisuals, animDataPack,
                animSpot, runnableAnimStart, runnableAnimEnd,
                runnableAnimSpotStarter);
        return ret;
    }

    /**
     * The restore condition groups as (canDoVisuals and the unit sprites changed) or (the
     * projectile's visibility changed), since && binds tighter than ||; so a projectile's
     * visibility is restored even when visuals are off.
     */
    public IEntityModifierListener runnableEntitlyModifier2(
            final boolean canDoVisuals, final AnimDataPack p,
            final boolean animSpot, final Runnable runnableAnimStart,
            final Runnable runnableAnimEnd, final Runnable runnableAnimSpotStarter) {
        return new IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier,
                                          IEntity pItem) {
                runnableAnimStart.run();
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier,
                                           IEntity pItem) {
                // restore the visibility the sprite had before the animation
                if (canDoVisuals && p.actSpriteUnit != null && p.actSpriteUnit.visible != p.oldVisibility
                        || p.actSprite != null && p.actSprite.isVisible() != p.oldVisibility) {
                    EngineLock lock = getMf().getEngineCustom().getEngineLock();
                    lock.lock();
                    try {
                        if (p.actSpriteUnit != null) {
                            p.actSpriteUnit.setVisible(p.oldVisibility);
                        } else
                            p.actSprite.setVisible(p.oldVisibility);
                    } finally {
                        lock.unlock();
                    }
                }
                // Without visuals or a spot, the end runs right away.
                if (!canDoVisuals || !animSpot)
                    runnableAnimEnd.run();
                else
                    runnableAnimSpotStarter.run();
            }
        };

    }

    /**
     * v2 spot: centred on the target tile; the start runnable runs at the spot's start only when
     * nothing travelled.
     */
    public Runnable runnableAnimSpotStarter2(
            final boolean canDoVisuals, final int taskDestI,
            final int taskDestJ, final AnimDataPack p, final boolean animSpot,
            final boolean animStart, final Runnable runnableAnimStart,
            final Runnable runnableAnimEnd) {
        return new Runnable() {
            public void run() {
                if (!canDoVisuals
                        || !animSpot
                ) {
                    runnableAnimEnd.run();
                } else {
                    float _x = toSceneTileCenter(taskDestJ)
                            - p.animSpot.getSprite(mf).getWidth() / 2f, _y;
                    _y = toSceneTileCenter(taskDestI) - p.animSpot.getSprite(mf).getWidth() / 2; // a
                    // quadratic
                    // so
                    // just
                    // a.getWidth()
                    p.animSpot.getSprite(mf).setPosition(_x, _y);
                    p.animSpot.getSprite(mf).setVisible(true);
                    p.animSpot.animate(mf, 50, 0,
                            new IAnimationListener() {
                                public void onAnimationStarted(
                                        AnimatedSprite pAnimatedSprite,
                                        int pInitialLoopCount) {
                                    Sounds.playSoundFromList(getMf(),
                                            p.animSpot.getSoundPack(), true);
                                    if (!animStart)
                                        runnableAnimStart.run();
                                }

                                public void onAnimationFrameChanged(
                                        AnimatedSprite pAnimatedSprite,
                                        int pOldFrameIndex, int pNewFrameIndex) {
                                }

                                public void onAnimationLoopFinished(
                                        AnimatedSprite pAnimatedSprite,
                                        int pRemainingLoopCount,
                                        int pInitialLoopCount) {
                                }

                                public void onAnimationFinished(
                                        AnimatedSprite pAnimatedSprite) {
                                    pAnimatedSprite.setVisible(false);
                                    runnableAnimEnd.run();
                                }
                            });

                }
            }
        };

    }

    /**
     * With doOnlyAnimations the effect is not applied here; otherwise postBasicTaskAminFinish
     * applies it. Unlike runnableAnimEnd, no next AI step is started, because
     * nextAITaskUltraHidden2 loops on its own.
     */
    public Runnable runnableAnimEnd2(final BasicTaskToPost bt,
                                     final boolean releaseWaitLock,
                                     final UiUnit u2, final int taskDestI,
                                     final int taskDestJ, final boolean isObserved, final AnimDataPack p,
                                     final boolean doOnlyAnimations) {
        return new Runnable() {
            public void run() {
                if (!doOnlyAnimations) {
                    postBasicTaskAminFinish(p.actSprite,
                            p.actSpriteUnit, p.oldVisibility, u2,
                            taskDestI, taskDestJ, bt, isObserved);
                }

                isUnitAnimationRunning = false;

                if (releaseWaitLock) {
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "RELEASE WAIT LOCK2");
                    }
                    synchronized (Ui.this) {
                        Ui.this.notifyAll();
                    }
                }
            }
        };
    }

    /**
     * Chooses what postBasicTask2 moves, following postBasicTask. The shared arrow is the default
     * and is kept when reAnimateUnitAtTheEnd is false. Moves and melee use the unit's sprites;
     * ranged, heal, mend and build use feature sprites or the shared arrows; spells use the
     * effect's projectile. oldVisibility stays false for projectiles, which hides them after
     * flight. Attack, heal, mend, build and spell sounds play here when visuals are possible.
     */
    public AnimDataPack postBasikTaskGetProjectile(BasicTaskToPost t,
                                                   boolean reAnimateUnitAtTheEnd, final UiUnit u, int taskDestI,
                                                   int taskDestJ, boolean canDoVisuals) {
        AnimDataPack p = new AnimDataPack();
        p.actSprite = spriteArrow;
        p.actSpriteUnit = null;
        p.oldVisibility = false;
        p.animSpot = null;

        if (reAnimateUnitAtTheEnd) {
            switch (t.getTaskType()) {
                case 1: // move
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK MOVE");
                    p.actSprite = u.sprites.getFirstSprite();
                    p.actSpriteUnit = u.sprites;
                    p.oldVisibility = p.actSpriteUnit.visible;

                    break;
                case 2: // attack
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK ATTACK");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_ATTACK);

                    if (t.getUnitExecutor().attackTypeBurningRock
                            && t.getUnitExecutor().isAttackRanged()) {

                        PreparedSprites.PreparedSpriteHolder attackSprite2 = u
                                .getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);


                        if (attackSprite2 != null) {
                            float rotation = getProjectileRotation(u, taskDestI, taskDestJ, attackSprite2);
                            p.actSprite = attackSprite2.getSprite(mf);
                            p.actSprite.setRotation(rotation);
                            if (Defines.isL()
                                )
                                Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
                            break;
                        }


                        p.actSprite = spriteArrowBurn;
                        // DEFAULT ARROW (for sprites
                        // which aren't
                        // rotating)
                        float a = getProjectileRotationDefault(u, taskDestI, taskDestJ);

                        spriteArrowBurn.setRotation(a);
                        if (Defines.isL()
                            )
                            Defines.loge("ROTATE", "BURN rotation:" + a);
                    } else {
                        if (t.getUnitExecutor().isAttackRanged()) {

                            PreparedSprites.PreparedSpriteHolder attackSprite2 = u
                                    .getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);


                            if (attackSprite2 != null) {
                                float rotation = getProjectileRotation(u, taskDestI, taskDestJ, attackSprite2);
                                p.actSprite = attackSprite2.getSprite(mf);
                                p.actSprite.setRotation(rotation);
                                if (Defines.isL()
                                    )
                                    Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
                                break;
                            }
                            else {
                                // OLD DEFAULT ARROW (for sprites which aren't
                                // rotating)
                                float a = getProjectileRotationOLD(u, taskDestI, taskDestJ);
                                spriteArrow.setRotation(a);
                                if (Defines.isL()
                                    )
                                    Defines.loge("ROTATE", "ARROW rotation:" + a);
                                break;
                            }

                        } else {
                            // melee attack: the unit itself moves

                            p.actSprite = u.sprites.getFirstSprite();

                            p.actSpriteUnit = u.sprites;

                            p.oldVisibility = p.actSpriteUnit.visible;
                            break;
                        }
                    }
                    break;
                case 3: // heal
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK HEAL");
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_HEAL);
                    }

                    PreparedSprites.PreparedSpriteHolder healPrepared = u.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.HEAL);
                    if (healPrepared != null) {
                        p.actSprite = healPrepared.getSprite(mf);


                        break;
                    } else
                        p.actSprite = spriteArrowHeal;

                    break;
                case 4: // mend
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK MEND");
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                    }


                    PreparedSprites.PreparedSpriteHolder mendSprites = u.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (mendSprites != null) {
                        p.actSprite = mendSprites.getSprite(mf);

                        if (mendSprites.needsRotationAlterWithDirection()) {
                            float rotation = getProjectileRotation(u, taskDestI, taskDestJ, mendSprites);
                            p.actSprite.setRotation(rotation);

                        }

                    } else
                        p.actSprite = spriteArrowHeal;

                    break;
                case 5: // build tasks
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK BUILD_SMTH");
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                    }


                    PreparedSprites.PreparedSpriteHolder attackSpriteBuild = u.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (attackSpriteBuild != null) {
                        p.actSprite = attackSpriteBuild.getSprite(mf);


                    } else
                        p.actSprite = spriteArrowHeal;

                    break;
                case 6: // convert / spellcast
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "TASK COONVERT/spellcast");
                    }
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_CONVERT);
                    }

                    Const.EffectDef def = t.hasEffectDefIDSet() ? EffectManager.getEffectDef(t.effectDefID.intValue()) : EffectManager.getWeaponEffect(t.getUnitExecutor(), -3);

                    if (def != null) {
                        if (def.spotAnimationSpriteID != 0)
                            p.animSpot = PreparedSprites.getHolder(def.spotAnimationSpriteID);
                    }

                    if (def != null) {
                        p.actSprite = def.getSmartProjectileSprite(mf, u, taskDestI, taskDestJ, spriteArrowHeal).sprite;
                    } else
                        p.actSprite = spriteArrowHeal;
                    break;
                default:
                    break;
            }
        }
        return p;
    }


    /**
     * Creates the shared arrow sprites in the highlight layer and the waypoint sprite in the
     * waypoint layer, all hidden.
     */
    void initGlobalSprites(GameForm mf) {

        spriteArrow = initArrowSprite(imgArrow);
        spriteArrowHeal = initArrowSprite(imgArrowHeal);
        spriteArrowBurn = initArrowSprite(imgArrowBurn);
        spriteArrowSword = initArrowSprite(imgArrowSword);

        spriteWayPoint = initArrowSprite(imgWayPoint, layerWayPoint);
    }

    public GameForm getMf() {
        return mf;
    }

    public void setMf(GameForm mf) {
        this.mf = mf;
    }

    public static String getImgName(int unitType) {

        return getImgName(UnitSamples.getSample(unitType));
    }

    /**
     * Name of the first visual of the unit's definition, skin applied, or null for types without a
     * definition.
     */
    public static String getImgName(Unit u) {
        if (isUnitDefinitionExists(u.type)) {

            UiUnit.UnitDefinition unitDefinitionWithCosmetics = getUnitDefinitionWithCosmetics(u);
            String imgNameFirst = unitDefinitionWithCosmetics.getImgNameFirst();
            if (imgNameFirst != null)
                return imgNameFirst;
        }

        return null;
    }

    /**
     * Live units with a cosmeticID use that skin, and live units without one use the default.
     * Sample units use the skin selected in the account. A skin that cannot be found falls back to
     * the default.
     */
    public static UiUnit.UnitDefinition getUnitDefinitionWithCosmetics(Unit u) {
        UiUnit.UnitDefinition uiUnitDef = getUnitDefinitionDefault(u);

        if (u.cosmeticID > 0 && !u.isSampleUnit()) {
            UiUnit.UnitDefinition localDef = CosmUnitHandler.getSkin(u.type, u.cosmeticID);
            if (localDef != null)
                uiUnitDef = localDef;
        } else {

            if (!u.isSampleUnit())
                return uiUnitDef;

            // sample units show the skin selected in the account
            int cosmetic = new AccountDataHandler().getAccountData().getSelectedCosmeticForUnit(u.type);
            if (cosmetic > 0) {
                UiUnit.UnitDefinition localDef = CosmUnitHandler.getSkin(u.type, cosmetic);
                if (localDef != null)
                    uiUnitDef = localDef;
            }

        }

        return uiUnitDef;
    }

    public static UiUnit.UnitDefinition getUnitDefinitionDefault(Unit u) {
        return getUnitDefinitionDefault(u.type);
    }

    /**
     * Null for types without a definition; needs unitDefinitions to be loaded.
     */
    public static UiUnit.UnitDefinition getUnitDefinitionDefault(int unitType) {
        return unitDefinitions
                .get(unitType);
    }

    /**
     * The skin's declared image facing, or else RIGHT or LEFT according to
     * Defines.GRAPHICS_MOSTLY_RIGHT.
     */
    public static Unit.EFacingDirection getUnitDefaultFaceDirection(Unit u) {
        UiUnit.UnitDefinition def = getUnitDefinitionWithCosmetics(u);
        if (def != null && def.uiDefinition != null && def.uiDefinition.imageFacingDirection != null)
            return def.uiDefinition.imageFacingDirection;
        else
            return Defines.GRAPHICS_MOSTLY_RIGHT ? Unit.EFacingDirection.RIGHT : Unit.EFacingDirection.LEFT;
    }

    /**
     * The first visual's image parts, which serve as the default image when no special visual
     * applies.
     */
    public static UiUnit.UiUnitMultiTiled getImgData(Unit u) {

        if (isUnitDefinitionExists(u.type)) {
            UiUnit.UnitDefinition unitDefinitionWithCosmetics = getUnitDefinitionWithCosmetics(u);
            UiUnit.UiUnitMultiTiled imgDataFirst = unitDefinitionWithCosmetics.getImgDataFirst();
            if (imgDataFirst != null)
                return imgDataFirst;
        }
        return null;
    }
    /**
     * The first call creates the box for the unit, and later calls reuse it.
     */
    public void showUnitInfoBox(Unit currentUnit) {
        if (hudUnitInfoBox == null) {
            hudUnitInfoBox = new UiHudInfoBoxEntity(currentUnit, getMf());
        } else hudUnitInfoBox.showUnitInfo(currentUnit);
    }

    @Override
    public void showUiUnitWhichIsAttackedInATownCenter(Unit defender) {
    }

    @Override
    public void fireFromTo(Unit attacker, Unit target) {
    }
    /**
     * Screen side of a Unit: links the unit, its sprite set and its HP indicator, and answers skin
     * lookups for sounds, feature sprites and facing. Unit.uiReference points back to it.
     */
    public static class UiUnit implements Unit.IUiUnitReference {
        public static class UnitStatSheet {
            public Unit unit;

            public UnitStatSheet build() {
                return this;
            }
        }

        public HpIndicator spriteHp;
        public Unit unit;
        public Sprites sprites;
        public EBuildingHackType isBuildingHackNeeded = null;
        /**
         * Skins without their own arrow set borrow the default definition's.
         */
        public ArrowSpriteDefinition getUnitDefinitionArrow() {
            UnitDefinition unitDefinitionWithCosmetics = Ui.getUnitDefinitionWithCosmetics(unit);
            if (unitDefinitionWithCosmetics.arrowSpriteDefinition == null) {
                unitDefinitionWithCosmetics = Ui.getUnitDefinitionDefault(unit);
            }
            return unitDefinitionWithCosmetics.arrowSpriteDefinition;
        }

        /**
         * Skins without their own sounds borrow the default definition's.
         */
        public SoundDefinition getUnitDefinitionSound() {
            UnitDefinition unitDefinitionWithCosmetics = Ui.getUnitDefinitionWithCosmetics(unit);
            if (unitDefinitionWithCosmetics.soundDefinition == null) {
                unitDefinitionWithCosmetics = Ui.getUnitDefinitionDefault(unit);
            }
            return unitDefinitionWithCosmetics.soundDefinition;

        }

        /**
         * Images declared NOFLIP never flip. Otherwise a flip is needed whenever the wanted
         * direction differs from the image's native one; a right-drawn image facing LEFT flips.
         */
        public boolean needFlipToFaceThisWay(Unit.EFacingDirection faceDirection) {
            Unit.EFacingDirection defPackFacingDirection = getUnitDefaultFaceDirection(unit);
            if (defPackFacingDirection == Unit.EFacingDirection.NOFLIP)
                return false;
            else return faceDirection != defPackFacingDirection;
        }

        /**
         * First pack registered for the event, or null.
         */
        public Integer getSoundPack(ESoundEvents seEvent) {
            if (isUnitDefinitionExists(unit.type)
            ) {
                SoundDefinition sd = getUnitDefinitionSound(); //null checked
                if (sd != null) {
                    for (SoundPacks pack :
                            sd.soundPacks) {
                        if (pack.soundEvent == seEvent) {
                            return pack.soundPackId;
                        }
                    }
                }
            }
            return null;
        }

        public boolean needOccupacyDisplay() {
            return unit.needOccupacyDisplay();
        }

        /**
         * First sprite of that feature kind, or 0 when there is none; getFeatureSprite turns 0
         * into null.
         */
        public int getFeatureSpriteID(EUnitSpriteFeatureTypes feature) {
            if (isUnitDefinitionExists(unit.type)
            ) {
                ArrowSpriteDefinition asd = getUnitDefinitionArrow(); //null checked
                if (asd != null) {
                    for (ArrowSprite spr :
                            asd.arrowSprites) {
                        if (spr.arrowType == feature) {
                            return spr.spriteId;
                        }
                    }
                }
            }
            return 0;
        }

        public PreparedSprites.PreparedSpriteHolder getFeatureSprite(EUnitSpriteFeatureTypes feature) {
            int spriteID = getFeatureSpriteID(feature);
            if (spriteID > 0)
                return PreparedSprites.getHolder(spriteID);
            else return null;
        }

        public Unit getNewUnitInstance(WorldMap map) {
            return null;
        }
        /**
         * Skin-level definition of a unit type: names, cosmetic metadata, and the arrow, sound and
         * visual definitions.
         */
        public static class UnitDefinition {
            public int unitType;
            public String unitTypeName;
            public String unitTypePutAfter;
            public String unitTypeCopiedFrom;
            public String stringsName;
            public String stringsDesc;
            public int cosmeticID = 0;
            public int skinSeq = 0;
            /**
             * Sorts by cosmeticRarity ordinal, highest first; both definitions need a rarity that
             * is not null.
             */
            public static Comparator<UnitDefinition> ComparatorRarityDesc = new Comparator<UnitDefinition>() {
                @Override
                public int compare(UnitDefinition o1, UnitDefinition o2) {
                    Integer rarity1 = o1.cosmeticRarity.ordinal();
                    Integer rarity2 = o2.cosmeticRarity.ordinal();
                    return rarity2.compareTo(rarity1);
                }
            };
            public CosmCommon.ECosmeticRarity cosmeticRarity = null;
            public String requiresUE;
            public int cosmeticPrice = 0;
            public String skinPackID; // Skin pack id
            public String cosmeticImageName; // image name
            public ArrowSpriteDefinition arrowSpriteDefinition;
            public SoundDefinition soundDefinition;
            public UiDefinition uiDefinition;
            public UnitStatSheet unitStatSheet;
            public UnitDefinition build() {
                return this;
            }
            /**
             * A skin looks for a string named unitTypeName + __S + skinSeq, then for the skin
             * pack's name string. The plain type name is the fallback and is always used when
             * cosmeticID is 0.
             */
            public String getSkinName() {
                String name = unitTypeName;
                if (this.cosmeticID > 0) {
                    String skinNameChk = Tools.getTextFromStringID(unitTypeName + "__S" + this.skinSeq, null);
                    if (skinNameChk == null) {
                        String s = CosmUnitHandler.getPackNameInStringsFile(this.skinPackID);
                        skinNameChk = Tools.getTextFromStringID(s, null);
                    }
                    if (skinNameChk != null) name = skinNameChk;
                }
                return name;

            }

            public String getImgNameFirst() {
                UiDefinition.UiVisual[] part = this.uiDefinition.visuals;
                if (part.length > 0) {
                    return part[0].imgName;
                }
                return null;
            }

            public UiUnitMultiTiled getImgDataFirst() {
                UiDefinition.UiVisual[] part = this.uiDefinition.visuals;
                if (part.length > 0) {
                    return part[0].uiUnitMultiTiled;
                }
                return null;
            }

            public Bitmap getUnitBitmapFirst(Defines.EColors color) {
                Context context = ZTSApplication.getContext();
                AssetManager assets = context.getAssets();
                return getUnitBitmapFirst(color, assets, true, getImgNameFirst(), getImgDataFirst());
            }

            /**
             * When image data is given, the first part's prepared texture supplies the image name
             * and is passed on, and a missing texture throws. Failures while building the bitmap
             * are rethrown with the unit type.
             */
            public Bitmap getUnitBitmapFirst(Defines.EColors color, AssetManager assets, boolean useCache, String imgName, UiUnitMultiTiled imgData) {
                PreparedTextures.PreparedTextureHolder pth = null;
                if (imgData != null) {
                    pth = PreparedTextures.getHolder(imgData.getImageParts().get(0).getPreparedTextureID());
                    if (pth != null) imgName = pth.imgName;
                    else throw new RuntimeException("Prepared texture not found:" + imgName + " unit type:" + this.unitTypeName + "/" + unitType);
                }
                Bitmap result = null;
                try {
                    result = BitmapHandler.getUiUnitBitmapInternal(imgName, color, assets, useCache, pth);
                } catch (Exception ex) {
                    throw new RuntimeException("getUiUnitBitmap2:" + unitType + "/" + this.unitTypeName + " " + Log.getStackTraceString(ex));
                }
                return result;
            }

        }
        public static class SoundDefinition {
            public SoundDefinition build() {
                return this;
            }
            public SoundPacks[] soundPacks;
        }
        /**
         * packName is part of the definition data; soundPackId is resolved at runtime and is
         * transient, so it is not serialised.
         */
        public static class SoundPacks {
            public SoundPacks build() {
                return this;
            }
            public ESoundEvents soundEvent;
            public String packName;
            transient int soundPackId;
        }
        public enum ESoundEvents {
            UNIT_SELECTED,
            UNIT_AFFIRM_MOVE,
            UNIT_ATTACK,
            UNIT_MEND_BUILD,
            UNIT_HEAL,
            UNIT_CONVERT,
            UNIT_DAMAGE,
            GLOBAL_TC_OCCUPY,
            GLOBAL_HUD_BUTTON_PRESS,
            GLOBAL_HUD_BUTTON_SHOP_PRESS,
            GLOBAL_WAYPOINT_SET
        }
        public static class ArrowSpriteDefinition {
            public ArrowSprite[] arrowSprites;
            public ArrowSpriteDefinition build() {
                return this;
            }
        }
        public static class ArrowSprite {
            public ArrowSprite build() {
                return this;
            }
            public EUnitSpriteFeatureTypes arrowType;
            public String spriteName;
            transient int spriteId;
        }
        public enum EUnitSpriteFeatureTypes {
            ATTACK_ARROW,
            ATTACK_FIREBURN,
            CONVERT,
            MEND,
            HEAL,
            EXPLOSION
        }

        public enum EBuildingHackType {
            Carrier1x1,
            NoCarry1x1,
            Carrier3x3;
        }

        /**
         * The ordered image parts that make up one unit image, plus an id that tryUpdateSprites
         * compares to detect a change of part set. The last part is the bottom one.
         */
        public static class UiUnitMultiTiled {
            private ArrayList<ImagePart> imageParts;
            int imagePartListID;

            public UiUnitMultiTiled(ArrayList<ImagePart> imageParts, int imagePartListID) {
                this.setImageParts(imageParts);
                this.imagePartListID = imagePartListID;
            }

            public UiUnitMultiTiled(ArrayList<ImagePart> imageParts) {
                this.setImageParts(imageParts);
                imagePartListID = 0;
            }

            /**
             * The widest extent over all parts, counting each part's column shift: a 64-pixel part
             * shifted one column reaches 128 with 64-pixel tiles.
             */
            public float getImageWidth(Context ctx, TextureManager tm) {
                float width = 0;
                for (ImagePart part : this.getImageParts()) {
                    TiledTextureRegion tr = PreparedTextures.get(ctx, tm, part.getPreparedTextureID());
                    float partWidth = tr.getWidth() + part.shiftCol * Defines.MAP_TILE_PIXELS;
                    if (partWidth > width) {
                        width = partWidth;
                    }
                }
                return width;
            }

            public ArrayList<ImagePart> getImageParts() {
                return imageParts;
            }

            public ImagePart getBottomImagePart() {
                return getImageParts().get(getImageParts().size() - 1);
            }

            public void setImageParts(ArrayList<ImagePart> imageParts) {
                this.imageParts = imageParts;
            }
            /**
             * One texture of a unit image, offset by whole tiles from the unit's tile, with its
             * target layer, whether it takes touches and how many pixels the unit's indicators
             * shift down.
             */
            public static class ImagePart {
                public int id;
                private int preparedTextureID;
                public PreparedSprites.ETargetedLayers layer;
                public int shiftRow = 0;
                public int shiftCol = 0;
                public boolean clickable = true;
                public int shiftIndicatorsDown = 0;

                public ImagePart(int id, int prepSpriteID, PreparedSprites.ETargetedLayers layer, int shiftRow, int shiftCol, boolean clickable, int shiftIndicatorsDown) {
                    super();
                    this.id = id;
                    this.setPreparedTextureID(prepSpriteID);
                    this.layer = layer;
                    this.shiftRow = shiftRow;
                    this.shiftCol = shiftCol;
                    this.clickable = clickable;
                    this.shiftIndicatorsDown = shiftIndicatorsDown;
                }

                /**
                 * Example: shiftRow -1 draws the part one tile above the unit's row.
                 */
                public int absRow(int row) {
                    return row + this.shiftRow;
                }
                public int absCol(int col) {
                    return col + this.shiftCol;
                }

                public int getPreparedTextureID() {
                    return preparedTextureID;
                }

                public void setPreparedTextureID(int preparedTextureID) {
                    this.preparedTextureID = preparedTextureID;
                }
            }
        }

        /**
         * Sprite set of one UiUnit, index-aligned with imagePartList: sprite i uses part i's
         * texture, shift, layer and clickability. visible mirrors the last setVisible call and is
         * what the rest of Ui reads.
         */
        public class Sprites {
            boolean wasOwnerChange = false;
            boolean visible = true;
            ArrayList<UiUnitMultiTiled.ImagePart> imagePartList;
            int imagePartListID;
            /**
             * Also gives the unit the skin's default facing when it has none.
             */
            public Sprites(UiUnit uiUnit) {
                this.uiUnit = uiUnit;
                if (unit.facingDirection == null) {
                    unit.facingDirection = getUnitDefaultFaceDirection(unit);
                }
            }

            ArrayList<AnimatedSprite> spriteslist;

            public AnimatedSprite getFirstSprite() {
                return spriteslist.get(0);
            }

            /**
             * The last part's sprite; decor is attached to it.
             */
            public AnimatedSprite getBottomSprite() {
                return spriteslist.get(spriteslist.size() - 1);
            }

            public void setColor(float r, float g, float b) {
                for (AnimatedSprite anim : spriteslist) {
                    anim.setColor(r, g, b);
                }
            }

            /**
             * NOFLIP as the unit's stored facing or as the request leaves everything unchanged.
             * Otherwise the flip is computed against the image's native direction and applied to
             * every part.
             */
            public void faceTo(Unit.EFacingDirection unitDirection) {
                if (unit.facingDirection == null) {
                    unit.facingDirection = getUnitDefaultFaceDirection(unit);
                }

                if (unit.facingDirection != Unit.EFacingDirection.NOFLIP && unitDirection != Unit.EFacingDirection.NOFLIP) {
                    final boolean fliph = needFlipToFaceThisWay(unitDirection);
                    unit.facingDirection = unitDirection;

                    for (AnimatedSprite anim : spriteslist) {
                        anim.setFlippedHorizontal(fliph);
                    }
                }
            }

            public void setVisible(boolean visible) {
                this.visible = visible;
                for (Entity anim : spriteslist) {
                    anim.setVisible(visible);
                }
            }

            public void removeShapesFrom(Ui ui, Entity entityScene) {
                for (AnimatedSprite anim : spriteslist) {
                    ui.removeShapeFrom(entityScene, anim);
                }
            }

            /**
             * Swaps each sprite to its part's texture in the given player colour.
             */
            public void setTextureRegionByColor(Context ctx, TextureManager tm, Defines.EColors color) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    final UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    TiledTextureRegion texture = PreparedTextures.get(ctx, tm, spritePart.getPreparedTextureID(), color);
                    updateTexture(anim, texture);
                    imageNbr++;
                }
            }

            /**
             * Places each part at the unit's tile plus the part's shift, then moves the production
             * indicator along.
             */
            public void setPosition(int row, int col) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    anim.setPosition(toScene(spritePart.absCol(col)), toScene(spritePart.absRow(row)));
                    imageNbr++;
                }
                if (uiUnit.spriteHp != null && uiUnit.spriteHp.getProductionIndicator() != null)
                    uiUnit.spriteHp.getProductionIndicator().setPosition();
            }

            public void setAlpha(float alpha) {
                for (AnimatedSprite anim : spriteslist) {
                    anim.setAlpha(alpha);
                }
            }

            /**
             * Every part stops on startTile; having too few frames is only logged, and AndEngine's
             * stopAnimation is still called.
             */
            public void stopAnimation(int startTile) {
                for (AnimatedSprite anim : spriteslist) {
                    if (anim.getTileCount() < startTile + 1) {
                        if (uiUnit == null || uiUnit.unit == null) {
                            Log.e("WARNING", "No enough tiles to set the sprite to this tile!  unknown object ");
                        } else if (Defines.isL())
                            Log.e("WARNING", "No enough tiles to set the sprite to this tile! unit: " + Unit.logMeSafe(uiUnit.unit));
                    }
                    anim.stopAnimation(startTile);
                }
            }

            public void setUserData(Object data) {
                for (AnimatedSprite anim : spriteslist) {
                    anim.setUserData(data);
                }
            }

            /**
             * Only parts marked clickable are registered or unregistered.
             */
            public void sceneRegisterTouchArea(GameForm scene, boolean doRegister) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    final UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    if (spritePart.clickable == true) {
                        if (doRegister) {
                            scene.sceneRegisterTouchArea(anim);
                        } else {
                            scene.scene.unregisterTouchArea(anim);
                        }
                    }
                    imageNbr++;
                }
            }

            /**
             * Sets the indicator one z step below the first sprite's current first child, so it
             * draws beneath indicators attached earlier.
             */
            public void attachIndicatorZorderedToBottom(Shape indicator) {
                IEntity firstChild = spriteslist.get(0).getFirstChild();
                if (firstChild != null) {
                    indicator.setZIndex(firstChild.getZIndex() - 1);
                }
                attachIndicator(indicator);
                spriteslist.get(0).sortChildren(true);
            }

            /**
             * Indicators live on the first sprite and move with it; the first part's
             * shiftIndicatorsDown pushes them down in pixels.
             */
            public void attachIndicator(Shape indicator) {
                spriteslist.get(0).attachChild(indicator);
                final UiUnitMultiTiled.ImagePart part = imagePartList.get(0);
                if (part.shiftIndicatorsDown > 0)
                    indicator.setPosition(indicator.getX(), indicator.getY() + part.shiftIndicatorsDown);
            }

            public void detachIndicator(GameForm mf, Shape indicator) {
                mf.detachAnything(indicator);
            }

            /**
             * OVERLAPS parts go to the overlap layer whatever layer is passed. Textures with more
             * than two frames start animating with zIterruptedValue; two-frame textures stay
             * still, which lets updateUiUnitStatusIndicators pick frame 0 or 1 for occupancy.
             * Failures while loading the texture here are ignored.
             */
            public void attachToLayer(Ui ui, Entity layerUnits) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    if (spritePart.layer == PreparedSprites.ETargetedLayers.OVERLAPS) {
                        ui.layerOverlaps.attachChild(anim);
                    } else {
                        layerUnits.attachChild(anim);
                    }
                    imageNbr++;
                    try {
                        TiledTextureRegion ttr = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), spritePart.getPreparedTextureID());
                        if (ttr != null)
                            if (ttr.getTileCount() > 2) {
                                PreparedSprites.animateSpriteOfTexture(anim, spritePart.getPreparedTextureID(), zIterruptedValue);
                            }
                    } catch (Exception ex) {
                    }
                }
            }

            static final int zIterruptedValue = 200;

            /**
             * Builds one culled sprite per part in the given colour at the part's shifted tile;
             * the sprites are not attached to any layer here.
             */
            public void createSprites(int row, int col, Defines.EColors color, GameForm scene, ArrayList<UiUnitMultiTiled.ImagePart> imagePartList, int imagePartListID) {
                this.imagePartList = imagePartList;
                this.imagePartListID = imagePartListID;
                spriteslist = new ArrayList<AnimatedSprite>();
                for (UiUnitMultiTiled.ImagePart spritePart : imagePartList) {
                    TiledTextureRegion texture = PreparedTextures.get(scene, scene.getTextureManager(), spritePart.getPreparedTextureID(), color);
                    AnimatedSprite anim = new AnimatedSprite(Ui.toScene(spritePart.absCol(col)), Ui.toScene(spritePart.absRow(row)), texture,
                            scene.getVertexBufferObjectManager());
                    anim.setCullingEnabled(true);
                    spriteslist.add(anim);
                }
            }

            /**
             * Returns true when no rebuild is needed: there are no sprites yet, the part-set id is
             * unchanged, or every new texture matches its sprite's frame count, width and height,
             * in which case the textures are swapped in place. Returns false at the first
             * mismatch, possibly after earlier sprites were already swapped, and the caller then
             * rebuilds.
             */
            public boolean tryUpdateSprites(Ui ui, Defines.EColors color, ArrayList<UiUnitMultiTiled.ImagePart> imagePartList, int imagePartListID) {
                if (spriteslist == null || spriteslist.size() == 0) {
                    //should be previously called createSprite
                    return true;
                }
                this.imagePartList = imagePartList;
                if (this.imagePartListID != imagePartListID) {
                    int imageNbr = 0;
                    this.imagePartListID = imagePartListID;
                    for (UiUnitMultiTiled.ImagePart spritePart : imagePartList) {
                        TiledTextureRegion newTr = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), spritePart.getPreparedTextureID(), color);
                        if (spriteslist.size() <= imageNbr)
                            //unexpected state
                            return false;
                        AnimatedSprite sprite = spriteslist.get(imageNbr);
                        if (newTr.getTileCount() != sprite.getTileCount()
                                || newTr.getWidth() != sprite.getWidth()
                                || newTr.getHeight() != sprite.getHeight()
                        ) {
                            //unexpected state
                            return false;

                        }
                        updateTexture(sprite, newTr);
                        imageNbr++;
                    }
                }
                return true;

            }

            public void updateTexture(AnimatedSprite anim, TiledTextureRegion newTr) {
                anim.setTextureRegion(newTr);
            }

            /**
             * Moves each part by the same tile delta. Only the first sprite carries the listener,
             * so the finish callback runs once per move.
             */
            public void registerEntityMoveModifier(float durationIn, int columnFrom, int columnTo, int rowFrom, int rowTo, IEntityModifier.IEntityModifierListener listener) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {

                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);

                    final float xFrom = Ui.toScene(spritePart.absCol(columnFrom));
                    final float yFrom = Ui.toScene(spritePart.absRow(rowFrom));
                    final float xTo = Ui.toScene(spritePart.absCol(columnTo));
                    final float yTo = Ui.toScene(spritePart.absRow(rowTo));
                    if (imageNbr == 0)
                        anim.registerEntityModifier(new MoveModifier(durationIn, xFrom, xTo, yFrom, yTo, listener));
                    else
                        anim.registerEntityModifier(new MoveModifier(durationIn, xFrom, xTo, yFrom, yTo));

                    imageNbr++;
                }
            }

            /**
             * The duration is split evenly over the steps: 0.6 seconds over a three-step path
             * gives 0.2 each. Each part gets its own sequence, and only the first part's sequence
             * carries the listener.
             */
            public void registerEntityMoveModifier(float moveDuration, int columnFrom, int rowFrom, WorldMap.TileLocation[] movePath, IEntityModifier.IEntityModifierListener listener) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {

                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);


                    int columnFromTmp = columnFrom;
                    int rowFromTmp = rowFrom;
                    ArrayList<MoveModifier> lstEmdings = new ArrayList<MoveModifier>();
                    float durationIn = moveDuration / (movePath.length);

                    for (WorldMap.TileLocation d : movePath) {
                        final float xFrom = Ui.toScene(spritePart.absCol(columnFromTmp));
                        final float yFrom = Ui.toScene(spritePart.absRow(rowFromTmp));
                        final float xTo = Ui.toScene(spritePart.absCol(d.column));
                        final float yTo = Ui.toScene(spritePart.absRow(d.row));
                        lstEmdings.add(new MoveModifier(durationIn, xFrom, xTo, yFrom, yTo));
                        columnFromTmp = d.column;
                        rowFromTmp = d.row;
                    }
                    if (imageNbr == 0) {
                        anim.registerEntityModifier(new SequenceEntityModifier(listener, lstEmdings.toArray(new MoveModifier[0])));
                    } else
                        anim.registerEntityModifier(new SequenceEntityModifier(lstEmdings.toArray(new MoveModifier[0])));
                    imageNbr++;
                }

            }

            /**
             * Sets the z-index on every part and re-sorts only the layers that hold parts; sorting
             * errors are ignored.
             */
            public void setZIndex(Ui ui, int z) {
                boolean hasOverlaps = false;
                boolean hasLayerUnits = false;
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    anim.setZIndex(z);
                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    if (spritePart.layer == PreparedSprites.ETargetedLayers.OVERLAPS) hasOverlaps = true;
                    else
                        hasLayerUnits = true;
                    imageNbr++;
                }
                try {
                    if (hasOverlaps) ui.layerOverlaps.sortChildren();
                    if (hasLayerUnits) ui.layerUnits.sortChildren();
                } catch (Exception ex) {
                    //unexpected state

                }
            }
            private UiUnit uiUnit;
        }

		/**
		 * Visual and animation data for a unit skin: the visuals to choose from, animation tag
		 * lists, join similarity and decor sprite ids.
		 */
		public static class UiDefinition {
			public UiVisual[] visuals;
			/**
			 * Keeps one entry per case in animationDefs. The value is trimmed and prefixed with
			 * the case tag when it lacks it: tag die with value fall stores die,fall. An empty
			 * value, or one equal to the tag, removes the case's entry. The first entry containing
			 * the tag is replaced or removed; otherwise a new entry is appended.
			 */
			public void setAnimTagsForCase(String animTag, String animTagName) {
				if (animTagName == null) animTagName = "";
				else animTagName = animTagName.trim();
				if ((!animTagName.isEmpty()) && (!animTagName.contains(animTag))) animTagName = animTag + "," + animTagName;
				boolean removeSuggested = (animTagName.isEmpty())
						|| (animTagName.equals(animTag));
				if (animationDefs == null) animationDefs = new ArrayList<>();
				for (int k2 = 0; k2 < animationDefs.size(); k2++) {
					String animTagNames = animationDefs.get(k2);
					if (animTagNames.contains(animTag)) {
						if (removeSuggested) {
							animationDefs.remove(k2);
						} else {
							animationDefs.set(k2, animTagName);
						}
						return;
					}
				}
				if (!removeSuggested) animationDefs.add(animTagName);
			}
			public String getAnimTagsForCase(String animTag, boolean allowEmpty) {
				return AnimAny.getAnimTagsOfCase(animTag, allowEmpty, animationDefs);
			}
			public ArrayList<String> animationDefs;

			public boolean hasAutoJoinWallLikeSetting() {
				if (visuals != null && visuals.length > 0)
					for (UiVisual visual : visuals) {
						if (visual.isTypeJoinerType()) return true;
					}
				return false;
			}
			/**
			 * A type always joins with itself; other types join when listed in similarAtJoinID.
			 */
			public boolean isSimilarAtJoin(int ownID, int otherID) {
				if (ownID == otherID) return true;
				if (similarAtJoinID != null)
					for (int similarID : similarAtJoinID) {
						if (similarID == otherID) return true;
					}
				return false;
			}
			/**
			 * First visual whose single type field is DEFAULT; visuals that use the types array
			 * are not checked. Throws with the given message when none exists.
			 */
			public UiVisual getDefaultVisual(String calculationErrorMessage) {
				for (UiVisual viz: visuals) {
					if (viz.type == EUiVisualType.DEFAULT) return viz;
				}
				throw new RuntimeException("No default visual defined!:"+calculationErrorMessage);
			}
			public Unit.EFacingDirection imageFacingDirection;

			public String[] similarAtJoin;
			public int[] similarAtJoinID;

			public String trnMoveDecorSpriteID = "";
			public String trnDecorMoveSpriteID = "";
			public String trnDecorAttackSpriteID = "";
			public String trnDecorMendSpriteID = "";
			public String trnDecorSpellcastSpriteID = "";
			public int decorMoveSpriteID = 0;
			public int decorAttackSpriteID = 0;
			public int decorMendSpriteID = 0;
			public int decorSpellcastSpriteID = 0;

			public UiDefinition build() {
				return this;
			}

			/**
			 * One drawable variant of a unit and the rule for when it applies: a single type, or a
			 * types list with per-type thresholds or join patterns, plus image crop parts and
			 * animation timing. The direction constants are the codes used in neighbour strings.
			 */
			public static class UiVisual {

				public static String LT="LT";
				public static String UP="UP";
				public static String RT="RT";
				public static String DN="DN";
				public static String DL="DL";
				public static String DR="DR";
				public static String UR="UR";
				public static String UL="UL";

				public String comment;

				public String imgURI;
				public transient UiUnitMultiTiled uiUnitMultiTiled;

				public EImageDefShort imageDefShort;
				public UiImageDefPart[] imageDefParts;

				public String imgName;
				public int imgColumns;

				public int autoSpriteShift = 0;

				public int shiftIndicatorsDown = 0;

				public long[] animFrameDurations;
				public int[] animFramePreDelayRandom = null;
				public Integer animFrameDuration;
				public Integer animBlocksTillFrameNr;
				public int getAnimBlocksTillFrameNr() {
					return animBlocksTillFrameNr != null ? animBlocksTillFrameNr : -1;
				}

				public Integer animLoopCount;

				public boolean isAnimation() {
					return imgColumns > 1;
				}

				/**
				 * Spans from the first part's top-left corner to the last part's bottom-right
				 * corner.
				 */
				public Rect getImageRectFull() {
					return new Rect(imageDefParts[0].cropToRect.left, imageDefParts[0].cropToRect.top, imageDefParts[imageDefParts.length - 1].cropToRect.right, imageDefParts[imageDefParts.length - 1].cropToRect.bottom);
				}
				/**
				 * For animations the right edge is divided by the column count: a right edge of
				 * 256 with 4 columns gives 64. The left edge is kept as it is.
				 */
				public Rect getImageRectFirstFrame() {
					Rect result = getImageRectFull();
					if (isAnimation()) {
						result = new Rect(result.left, result.top, Math.round((float)result.right / imgColumns), result.bottom);
					}
					Log.e("IMAGESIZE","image:"+imgName+" cols:"+imgColumns+" rect:top:"+result.top+" left:"+result.left+" right:"+result.right+" bottom:"+result.bottom);

					return result;
				}
				public int getImageBaseWidth() {
					return getImageRectFirstFrame().right;
				}

				public EUiVisualType type;
				public UiVisualType[] types;
				public String typeExtraString;
				public float typeExtra;
				/**
				 * When a types list exists, only it is searched and the single type field is
				 * ignored; returns null when the type is absent.
				 */
				public Float getTypeExtra(EUiVisualType searchType) {
					if (types != null) for (UiVisualType That: types) {
						if (That.type==searchType) return That.typeExtra;
					} else if (type==searchType) return typeExtra;
					return null;
				}
				public String getTypeExtraString(EUiVisualType searchType) {
					if (types != null) for (UiVisualType That: types) {
						if (That.type==searchType) return That.typeExtraString;
					} else if (type==searchType) return typeExtraString;
					return null;

				}
				public boolean isType(EUiVisualType searchType) {
					if (types != null) for (UiVisualType That: types) {
						if (That.type==searchType) return true;
					} else if (type==searchType) return true;
					return false;
				}
				public boolean isTypeJoinerType() {
					return isType(EUiVisualType.JOIN)|| isType(EUiVisualType.JOINX);
				}
				// a direction fits if marked with "*" in the definition, or if definition and wall set agree on it
				public boolean isTypeExtraFitsWallSetupSub(String definition, String wallSet, String direction) {
					boolean isDef = definition.contains(direction+"*");
					    isDef |= (definition.contains(direction))&&(wallSet.contains(direction));
					    isDef |= !definition.contains(direction)&&!wallSet.contains(direction);
					return isDef;
				}
				/**
				 * All four cardinal directions must fit, and JOINX also needs the four diagonals.
				 * Example: with definition UP,DN* and neighbour string ,UP,RT, the UP direction
				 * fits because both have it, DN fits through the wildcard, LT fits because neither
				 * has it, and RT fails because only the wall has it.
				 */
				public boolean isTypeExtraFitsWallSetupSub2(String definition,String wallSet, EUiVisualType type){
					boolean resultTrue =(isTypeExtraFitsWallSetupSub(definition, wallSet, UP)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, DN)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, LT)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, RT));
					if (resultTrue) {
						if (type==EUiVisualType.JOINX) resultTrue = resultTrue&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, UL)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, UR)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, DL)&&                         isTypeExtraFitsWallSetupSub(definition, wallSet, DR);
					}
					return resultTrue;
				}
				/**
				 * With a types list, any JOIN or JOINX entry whose pattern fits is enough;
				 * otherwise the single type must be JOIN or JOINX with a fitting pattern.
				 */
				public boolean isTypeExtraFitsWallSetup(String wallSetup) {
					boolean result=false;
					if (types!=null) {
						for (UiVisualType That: types) {
							if ((That.type==EUiVisualType.JOIN)||(That.type==EUiVisualType.JOINX)) {
								if ((That.typeExtraString!=null)&&isTypeExtraFitsWallSetupSub2(That.typeExtraString,wallSetup,That.type)) {
									Log.e("AAA", "-----------------> isTypeExtraFitsWallSetup: SUCCESS on this definition:"+That.typeExtraString+" wall:"+wallSetup+" type:"+That.type.name());
									return true;
								}
							}
						}
					} else if ((type==EUiVisualType.JOIN)||(type==EUiVisualType.JOINX)) {
						result = (typeExtraString!=null)&&isTypeExtraFitsWallSetupSub2(typeExtraString,wallSetup,type);
					}
					return result;
				}

				public UiVisual build() {
					return this;
				}

				public enum EImageDefShort {
					NORMAL_1x1, OVERLAP_1x2, NORMAL_COL2_2x1, OVERLAP_COL2_2x2
				}

			}

			/**
			 * Crop rectangle and placement of one part in the source image. clone copies the
			 * rectangle, so edits do not reach the original, and leaves imgPartPrepTextureID at 0.
			 */
			public static class UiImageDefPart {
				public PreparedSprites.ETargetedLayers layer;
				public int shiftRow;
				public int shiftCol;
				public Rect cropToRect;
				public boolean clickable;
				transient int imgPartPrepTextureID;

				@Override
				public UiImageDefPart clone() {
					UiImageDefPart result = new UiImageDefPart();
					result.layer = layer;
					result.shiftRow = shiftRow;
					result.shiftCol = shiftCol;
					result.clickable = clickable;
					result.cropToRect = new Rect(cropToRect.left, cropToRect.top, cropToRect.right, cropToRect.bottom);
					return result;
				}

				public UiImageDefPart build() {
					return this;
				}
			}

			public enum EUiVisualType {
				DEFAULT,
				CONSTRUCTION,
				JOIN,
				JOINX,
				OCCUPIED,
				DAMAGED,
				ATTACK,
				DIE
			}
			public static class UiVisualType {
				public EUiVisualType type;
				public float typeExtra;
				public String typeExtraString;
			}
		}
    }

	/**
	 * Loads one image from assets and keeps a recoloured texture region per player colour. With
	 * IS_DEBUG_MINIMAL_TEXTURE_LOAD the map stays empty, and get returns null.
	 */
	public static class TextureHolder {
		String imgName;
		Map<Defines.EColors, TiledTextureRegion> txMap;

		public TextureHolder(AssetManager assetManager, TextureManager textureManager, String imageName, int uiColums) {
			imgName = imageName;
			txMap = new HashMap<>();
			if (IS_DEBUG_MINIMAL_TEXTURE_LOAD) return;
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeStream(new BufferedInputStream(assetManager.open(Defines.basePath + imgName)));
			} catch (IOException e) {
				throw new RuntimeException("Image resource not found:" + Defines.basePath + imgName);
			}
			for (Defines.EColors color : Defines.getPlayerColors(true)) {
				Bitmap dynamic = Defines.toColoredBitmap(bmp, color);
				// A column count of 0 is derived once, from the first coloured bitmap's width over
				// its height with integer division: 256 by 64 gives 4.
				if (uiColums == 0) uiColums = Math.round(dynamic.getWidth() / dynamic.getHeight());
				TiledTextureRegion tx = PreparedTextures.getTiledTextureRegion(null, textureManager, imageName, uiColums, dynamic, null, "UNITS_" + color, null);
				txMap.put(color, tx);
			}
		}

		public TiledTextureRegion get(Defines.EColors color) {
			return txMap.get(color);
		}

		public TiledTextureRegionX getX(Defines.EColors color) {
			return new TiledTextureRegionX(get(color));
		}

	}


	class SpriteInfo {
		AnimatedSprite actSprite = null;
		PreparedSprites.PreparedSpriteHolder actSpriteHolder;
		UiUnit.Sprites actSpriteUnit = null;
		boolean oldVisibility = false;
		PreparedSprites.PreparedSpriteHolder anySpriteHolder = null;
		PreparedSprites.PreparedSpriteHolder animSpot = null;
	}

	public static class CreateWorldMapResult {
		TMXTiledMap mTMXTiledMap;
		WorldMap.Tile[][] tileTerrain;
	}

}
