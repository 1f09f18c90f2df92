/*
 * Tracks which units are selected and draws what the selected unit can do on the map. It keeps a
 * single or multi selection of units, each paired with a selection sprite. It paints per-tile
 * option shapes (steps, crosshairs, heal, mend, build, spell) and rings for shooting, spell and
 * aura range. It also sets which HUD buttons are visible. showHighlightForUnit is the entry point:
 * it selects the unit, then runs a chain of secondary actions (carrier dialog, map-edit menu,
 * inventory), any of which can cancel the highlight. Otherwise it calls showHighlight, which draws
 * everything. hideHighlight undoes it all. Scene-graph changes are made while holding the engine
 * lock.
 */
package com.tellevan.strategylibrary.gui.highlight;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.UnitEditFragment;
import com.tellevan.strategylibrary.unit.inventory.InventoryFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.andengine.engine.Engine;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.util.color.Color;

/**
 * Used for showing {@link Unit} options for example shottable {@link WorldMap} tiles
 *
 */
public class HighLight {

    // -1 extra move, 0 no highlight, 1 for normal highlight (crosshairs), above 1 simple step
    public static final int HT_EXTRA = -1;
    public static final int HT_NONE = 0;
    /**
     * Negating this value in showHighLightForUnitSecondaryAbility gives HT_EXTRA, and negating
     * HT_EXTRA gives it back, so repeated taps on the same unit switch between the two modes.
     */
    public static final int HT_NORMAL = 1;

    /**
     * The key set is the current selection and each value is the sprite drawn for that unit. A
     * single selection maps to the shared ui.spriteSelection, while multiselect entries get their
     * own AnimatedSprite. The map's size decides whether a selection counts as single or multi.
     */
    private HashMap<Unit, Shape> highlightedUnits;
    /**
     * Pool of hidden multiselect sprites that stay attached to layerUnitSelection.
     * multiSelectRemoveUnit appends to it and multiSelectAddUnit takes from the front, so new
     * sprites are created only when the pool is empty.
     */
    ArrayList<Shape> shapeBufferForMultiselect;
    // -1 on extra times, 0 no highlight, 1 for normal highlight
    int isHighlightNow = HT_NONE;
    /**
     * Last target grid handed to setShapes, indexed [row][column]. It holds HT_* values, step
     * counts above 1, or Unit/WorldMap action codes.
     */
    int[][] hLight;
    /**
     * Tile shapes currently placed by setShapes, at the same [row][column] as hLight.
     * hideHighlight detaches every non-null entry and sets it back to null.
     */
    Shape[][] hShapes;
    private Ui ui;

    /**
     * Changed only through setHasFactoryInHighlight, so that production highlights are refreshed
     * whenever the value actually flips.
     */
    private boolean hasFactoryInHighlight = false;
    /**
     * Set by the generateMulti* methods after they add units. It keeps isHighlightedMultiUnit true
     * even if removals bring the map down to one entry, until clearHighLightedUnits resets it.
     */
    boolean highlightedUnitsInMulti = false;//for showing multiUi when highlighted
    /**
     * Set by showHighlightForUnit for units hidden in a building or temporarily invisible.
     * hideHighlight hides that UiUnit again and sets the field back to null.
     */
    Ui.UiUnit highlightedFromCarrier = null;//used for keeping units from carriers around for interactions;
    /**
     * Receives ring tiles in showShootRange between start() and finish(), always while the engine
     * lock is held.
     */
    ShootRangeManager shootRangeManager;

    /**
     * Only allocates the empty collections and the range manager; hShapes stays null until the
     * first setShapes call.
     */
    public HighLight(Ui ui) {
        this.ui = ui;
        highlightedUnits = new HashMap<>();
        shapeBufferForMultiselect = new ArrayList<>();
        shootRangeManager = new ShootRangeManager(ui);
    }

    /**
     * Returns the one key only when exactly one unit is selected, and null for zero or several.
     * highlightedUnitsInMulti is not considered here.
     */
    public Unit getHighlightedOnlyUnit() {
        if (isHighlightedSingleUnit()) {
            return highlightedUnits.keySet().toArray(new Unit[0])[0];
        }
        return null;
    }

    /**
     * Returns a new list, so callers may remove units while iterating, as clearHighLightedUnits
     * does through multiSelectRemoveUnit.
     */
    public ArrayList<Unit> getHighlightedUnits() {
        ArrayList<Unit> ret = new ArrayList<>();
        for (Unit unit : highlightedUnits.keySet()) {
            ret.add(unit);
        }
        return ret;
    }

    public boolean isHighlightedSingleUnit() {
        return highlightedUnits.size() == 1;
    }

    /**
     * Also true after a box or double-click selection even with a single entry left, because of
     * highlightedUnitsInMulti.
     */
    public boolean isHighlightedMultiUnit() {
        return highlightedUnits.size() > 1 || highlightedUnitsInMulti;
    }

    public boolean isHighlightedAnyUnit() {
        return highlightedUnits.size() > 0 ? true : false;
    }
    /**
     * Unhighlights and hides selection shape too
     */
    public void clearHighLightedUnits() {
        // In multi mode every sprite goes back to the pool, hidden. In single mode the unit's
        // waypoint line is hidden and the shared selection sprite is hidden through
        // ui.hideSelection.
        if (isHighlightedMultiUnit()) {
            if (Defines.isL()) Defines.logv("MULTI_HIGHLIGHT", "Cleared");

            // getHighlightedUnits returns a copy, which is needed because multiSelectRemoveUnit
            // removes entries from highlightedUnits during the loop.
            for (Unit unit : getHighlightedUnits()) {
                multiSelectRemoveUnit(unit);
            }
            highlightedUnits.clear();
        } else {
            Unit unit = getHighlightedOnlyUnit();
            if (unit != null) {
                unit.map.mapUiConnector.showHideWaypointLine(unit, ui.getMf(), false);
            }
            highlightedUnits.clear();
            ui.hideSelection(ui.getMf().ui);
        }
        highlightedUnitsInMulti = false;
        // Clearing the selection always drops the factory flag; the setter refreshes production
        // highlights only if it was true before.
        setHasFactoryInHighlight(false);
    }

    /**
     * Returns how many units remain selected. The removed sprite is hidden but stays attached, so
     * it can be reused without attaching again. If the unit was not selected no sprite is pooled,
     * but its waypoint line is still hidden.
     */
    public int multiSelectRemoveUnit(Unit unit) {
        unit.map.mapUiConnector.showHideWaypointLine(unit, ui.getMf(), false);

        Shape shape = highlightedUnits.remove(unit);
        if (shape != null) {
            shapeBufferForMultiselect.add(shape);
            shape.setVisible(false);
        }
        return highlightedUnits.size();
    }

    public void multiSelectAddUnit(Unit unit) {
        // Repeats are ignored, so a unit never gets a second sprite; this also lets callers pass
        // the same unit more than once.
        if (highlightedUnits.containsKey(unit)) return;

        unit.map.mapUiConnector.showHideWaypointLine(unit, ui.getMf(), true);

        int x = ui.getSelectionPositionX(ui, unit);
        int y = ui.getSelectionPositionY(ui, unit);
        AnimatedSprite spr;
        // A pooled sprite is already attached to layerUnitSelection and only needs to be moved to
        // the unit's selection position.
        if (!shapeBufferForMultiselect.isEmpty()) {
            spr = (AnimatedSprite) shapeBufferForMultiselect.remove(0);
            spr.setPosition(x, y);
            if (Defines.isL()) Defines.logv("MULTI_HIGHLIGHT", "Existing shape");
        } else {
            // A new sprite uses the selection texture in the owning player's color and must be
            // attached under the engine lock, because the engine thread walks the scene graph.
            spr = new AnimatedSprite(x, y, Ui.imgSelection.getTextureAndLoadIfNecessary(ui.getMf().getTextureManager(), unit.getPlayer().getColor()), ui.getMf().getVertexBufferObjectManager());
            spr.setCullingEnabled(true);
            Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
            lock.lock();
            try {
                ui.layerUnitSelection.attachChild(spr);
            } finally {
                lock.unlock();
            }
            if (Defines.isL()) Defines.logv("MULTI_HIGHLIGHT", "New shape: " + x + "/" + y);
        }
        // Size and multi frame are set on both paths, because a pooled sprite may last have framed
        // a unit of a different size.
        ui.setSelectionSize(spr, unit);
        ui.setSelectionMultiFrame(spr);
        addUnitToHighlightList(unit, spr);
        spr.setVisible(true);
    }

    /**
     * Replaces any selection, single or multi, with this one unit. It stores the shared
     * ui.spriteSelection but does not position it; showHighlight calls ui.showSelection for that.
     */
    public void setHighLightedUnit(Unit unit) {
        clearHighLightedUnits();
        addUnitToHighlightList(unit, ui.spriteSelection);
        EventHandler.eventUnitSelected(ui.getGame(), unit);
    }

    /**
     * The factory flag is only ever raised here. Removing a factory with multiSelectRemoveUnit
     * leaves it set until clearHighLightedUnits.
     */
    private void addUnitToHighlightList(Unit unit, Shape pointer) {
        highlightedUnits.put(unit, pointer);
        if (unit.isFactory()) {
            setHasFactoryInHighlight(true);
        }
    }

    /**
     * Only answers for multi mode; the unit in a single selection gives false.
     */
    public boolean isUnitSelected(Unit unit) {
        return isHighlightedMultiUnit() && highlightedUnits.get(unit) != null;
    }

    /**
     * The unit must belong to the observing player and be either non-stationary or, when
     * IS_TC_CLICKABLE, a factory; && binds tighter than ||, so the factory test is the alternative
     * to mobility.
     */
    public boolean isUnitMultiselectCapable(Unit i) {
        return (i != null && i.getPlayer() == ui.getGame().turnHandler.currentObservingPlayer && (!i.isStationary() || Ui.IS_TC_CLICKABLE && i.isFactory()));
    }
    /**
     * Collects capable units in the inclusive rectangle between the unit's tile and (row, col),
     * with corners put in order by min/max. Example: unit at (5,8) and target (2,10) give rows
     * 2..5 and cols 8..10, which is 12 tiles.
     */
    public boolean generateMultiHighlight(Unit unit, int row, int col) {//TODO Retweak
        if (unit == null) {
            return false;
        }

        int startRow = Math.min(unit.getSafeRowLATER(), row);
        int endRow = Math.max(unit.getSafeRowLATER(), row);

        int startCol = Math.min(unit.getSafeColLATER(), col);
        int endCol = Math.max(unit.getSafeColLATER(), col);
        ArrayList<Unit> units = new ArrayList<>();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                if (ui.getGame().mWorldMap.isTileInMapNoTileCheck(i, j)) {
                    Unit otherUnit = ui.getGame().mWorldMap.getTileUnits()[i][j];
                    if (isUnitMultiselectCapable(otherUnit)) {
                        units.add(otherUnit);
                    }
                }
            }
        }

        // At least two capable units are needed. With fewer, the method returns false and leaves
        // the current highlight untouched.
        if (units.size() > 1) {
            // Clears the existing single selection and tile shapes before the multiselect sprites
            // are added.
            hideHighlight();
            for (Unit i : units) {
                multiSelectAddUnit(i);
                if (Defines.isL()) Log.v("MULTI_HIGHLIGHT", "Added:" + Game.units.getTypeText(i.type));
            }
            if (!GameForm.isModifyMode) {
                ui.getMf().gameFormHud.setButtonsForMutilselectMode(true);
            }
            highlightedUnitsInMulti = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Selects every capable unit of the same type within a 13x13 square centred on the unit (±6
     * rows and columns). Unlike generateMultiHighlight there is no null check, so the unit must be
     * non-null.
     */
    public boolean generateMultiHighlightDoubleClick(Unit unit) {
        int startRow = unit.getSafeRowLATER() - 6;
        int endRow = unit.getSafeRowLATER() + 6;

        int startCol = unit.getSafeColLATER() - 6;
        int endCol = unit.getSafeColLATER() + 6;
        ArrayList<Unit> units = new ArrayList<>();
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                if (ui.getGame().mWorldMap.isTileInMap(i, j)) {
                    Unit otherUnit = ui.getGame().mWorldMap.getTileUnits()[i][j];
                    if (isUnitMultiselectCapable(otherUnit) &&
                        otherUnit.type == unit.type) {
                        // The contains check keeps each unit in the list once, even if it is found
                        // on several tiles of the square.
                        if (!units.contains(otherUnit)) units.add(otherUnit);
                    }
                }
            }
        }

        if (units.size() > 1) {
            hideHighlight();
            for (Unit i : units) {
                multiSelectAddUnit(i);
                if (Defines.isL()) Log.v("MULTI_HIGHLIGHT DOUBLE", "Added:" + Game.units.getTypeText(i.type));
            }
            if (!GameForm.isModifyMode) {
                ui.getMf().gameFormHud.setButtonsForMutilselectMode(true);
            }
            highlightedUnitsInMulti = true;
            return true;
        } else {
            return false;
        }
    }

    /** hides unit selection, highlight, path, etc. also multiHighlighted!
     *
     */
    public void hideHighlight() {
        // HUD buttons are handled only outside modify mode; the objectives button comes back once
        // unit buttons are hidden.
        if (!GameForm.isModifyMode) {
            ui.hudButtonSetWaypoint.setVisible(false);
            ui.hudButtonUnitInfo.setVisible(false);
            ui.hudButtonStandGround.setVisible(false);
            ui.hudButtonKillUnit.setVisible(false);
            ui.hudButtonControlUnit.setVisible(false);
            ui.hudButtonNextHighlight.setVisible(false);
            //(GAME_SHOP)
            ui.hudButtonShopCure.setVisible(false);
            ui.hudButtonShopStrengthen.setVisible(false);
            ui.hudButtonShopIncinerate.setVisible(false);
            ui.hudButtonShopStuffy.setVisible(false);
            ui.hudButtonShopClone.setVisible(false);
            ui.hudButtonShopConvert.setVisible(false);
            ui.hudButtonObjectives.setVisible(true);
        }
        ui.getMf().waypointToConfirm.hideWayPointToConfirm();
        // Goes through clearHighLightedUnits, so a multi selection is released into the sprite
        // pool too.
        clearHighLightedUnits();
        ui.getMf().gameFormHud.hideWeaponOptions();
        ui.getMf().adh.hideUnitInfoBox(ui.getMf());
        ui.hideWayPoint();
        if (highlightedFromCarrier != null) {
            ui.getMf().ui.hideUiUnit(highlightedFromCarrier.unit);
            highlightedFromCarrier = null;
        }
        // Everything above runs on every call; the tile shapes below exist only after
        // showHighlight has run, which sets a non-NONE mode.
        if (isHighlightNow == HT_NONE) {
            return;
        }

        // Shapes are detached under the engine lock so the engine thread never draws a
        // half-removed scene.
        Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
        lock.lock();
        try {
            for (int i = 0; i < hShapes.length; i++) {
                for (int j = 0; j < hShapes[i].length; j++) {
                    Shape s = hShapes[i][j];
                    if (s != null) {
                        ui.removeShapeFrom(ui.layerHighlight, s);
                        hShapes[i][j] = null;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        // Resetting to HT_NONE lets the next showHighlight or showHighlightForUnitCarrierSafe skip
        // this teardown.
        isHighlightNow = HT_NONE;
        ui.layerHighlightShootRange.setVisible(false);
    }

    /**
     * Order matters: the old highlight is reset first, then buttons, selection, waypoint, shoot
     * range and finally tile shapes. isHighlightNow is not changed here; showHighlightForUnit sets
     * it after this returns.
     */
    public void showHighlight(int[][] targets, Ui.UiUnit unit, boolean showInVisibleTiles) {
        if (isHighlightNow != HT_NONE) {
            hideHighlight(); //reset
        }

        //********************************************* B/t BUTTONS *************************************************//
        if (!GameForm.isModifyUnitsMode && ui.getMf().game.turnHandler.isUnitTurn(unit.unit, false)) {
            // With IS_TC_CLICKABLE the kill button also needs isUnitDeletableManually(true);
            // otherwise it shows on any unit whose turn it is, outside modify-units mode.
            if (!Ui.IS_TC_CLICKABLE || unit.unit.isUnitDeletableManually(true)) {
                ui.hudButtonKillUnit.setVisible(true);
            }
        }
        setButtonsOnShow(unit);

        // UNIT SELECTION
        ui.highLight.setHighLightedUnit(unit.unit);
        // setHighLightedUnit has already cleared any earlier selection, so showSelection can move
        // the shared sprite onto this unit.
        ui.showSelection(ui.getMf().ui, unit);

        // WAYPOINT
        if (ui.getMf().game.turnHandler.isUnitTurn(unit.unit)) {
            ui.showWayPoint(unit.unit);
        }

        // Offers taking control in network games only when it is not this unit's turn, the
        // observer is playing, the unit's owner is allied with the current player and all of the
        // observer's allies are AI.
        if (ui.getMf().game.isNetworkGame && !ui.getMf().game.turnHandler.isUnitTurn(unit.unit) && ui.getMf().game.turnHandler.isCurrentObservingPlayerPlaying()
        && unit.unit.getPlayer().isAlly(ui.getMf().game.turnHandler.currentPlayer) && ui.getMf().game.turnHandler.currentObservingPlayer.isAllAllyAI()) {
            ui.hudButtonControlUnit.setVisible(true);
        }

        ui.highLightPath.hidePath();

        // A null location measures the rings from the unit's own tile, or from its biggest
        // carrier's tile.
        showShootRange(unit, null);
        setShapes(targets, unit, showInVisibleTiles);
    }

    /**
     * @param targets           targets to show on map
     * @param unit              unit info for highlight
     * @param showInVisibleTile not enemy maybe (black fog)
     */
    public void setShapes(int[][] targets, Ui.UiUnit unit, boolean showInVisibleTile) {
        // Allocated once at the world map's row and column counts and then reused. hLight is read
        // with its own bounds, so targets must fit inside it.
        if (hShapes == null) {
            hShapes = new Shape[ui.getMf().game.mWorldMap.mapSizeRows][ui.getMf().game.mWorldMap.mapSizeColumns];
        }
        this.hLight = targets;
        // Light blue at 40% alpha, used to tint step tiles.
        Color br = new Color(0.8f, 0.8f, 1f, 0.4f);
        Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
        lock.lock();
        try {
            for (int i = 0; i < hLight.length; i++) {
                for (int j = 0; j < hLight[i].length; j++) {
                    // No shape is made for HT_NONE, HT_EXTRA or Unit.CAN_GO_TRU, nor for tiles
                    // hidden from the observer when visibility filtering is on.
                    if (!(hLight[i][j] == HT_NONE || hLight[i][j] == HT_EXTRA ||
                            hLight[i][j] == Unit.CAN_GO_TRU || !(isTileHighlightShowable(showInVisibleTile, i, j)))) {

                        // Only the step branch and the final fallback use this shape; the other
                        // branches replace it with a sprite they build and attach themselves.
                        Shape s = ui.getHighlightShape();
                        // Values above 1 are step counts, while HT_NORMAL (1) marks an attack
                        // target.
                        if (hLight[i][j] > 1) {
                            setShapeStep(unit, br, i, j, s);
                        } else if (hLight[i][j] == HT_NORMAL) {
                            s = setShapeAim(unit, i, j);
                        } else if (hLight[i][j] == Unit.NO_STEP_BUT_HEAL) {
                            s = setShapeHeal(unit, i, j);
                        } else if (hLight[i][j] == Unit.NO_STEP_BUT_MEND) {
                            s = setShapeMend(unit, i, j);
                        } else if (hLight[i][j] == WorldMap.HL_CAN_BUILD) {
                            s = setShapeBuild(unit, i, j);
                        } else if (hLight[i][j] == WorldMap.HL_CAN_CASTSPELL) {
                            s = setShapeSpell(unit, i, j);
                        } else {
                            // Any other code gets the plain shape on the scene root, with no user
                            // data and no touch registration.
                            ui.getMf().scene.attachChild(s);
                        }

                        // Column maps to scene x and row to scene y; this also positions the step
                        // and fallback shapes, which were not placed when created.
                        s.setPosition(Ui.toScene(j), Ui.toScene(i));
                        // Recorded so hideHighlight can find and detach it later.
                        hShapes[i][j] = s;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A tile is showable unless visibility is requested and the tile is hidden from the observing player
     */
    public boolean isTileHighlightShowable(boolean fromcarrier, int i, int j) {
        // The parameter carries showInVisibleTile. When it is false every tile is showable; when
        // it is true only tiles visible to the current observing player are.
        if (!fromcarrier || ui.getGame().mWorldMap.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(i, j)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the spell effect's smart action texture when the unit has a spellcast effect and the
     * texture id is non-zero, and Ui.imgConvert otherwise. The HighLightConvert user data carries
     * the tile and unit for the touch handler.
     */
    public Shape setShapeSpell(Ui.UiUnit unit, int i, int j) {
        Shape s = null;
        if (EffectManager.hasWeaponEffect(unit.unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST)) {
            Const.EffectDef def = EffectManager.getWeaponEffect(unit.unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
            int actionTexture = def.getSmartActionTextureID();
            if (actionTexture != 0) {
                s = new AnimatedSprite(Ui.toScene(j), Ui.toScene(i),
                        PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), actionTexture), ui.getMf().getVertexBufferObjectManager());
                s.setCullingEnabled(true);
            }
        }
        if (s == null) {
            s = new AnimatedSprite(Ui.toScene(j), Ui.toScene(i), Ui.imgConvert, ui.getMf().getVertexBufferObjectManager());
            s.setCullingEnabled(true);
        }
        s.setUserData(new HighLightConvert(i, j, unit));
        ui.layerHighlight.attachChild(s);
        ui.getMf().sceneRegisterTouchArea(s);
        return s;
    }

    /**
     * Build target: a fixed texture, HighLightBuild user data, attached to layerHighlight and
     * registered for touch.
     */
    public Shape setShapeBuild(Ui.UiUnit unit, int i, int j) {
        Shape s = new AnimatedSprite(Ui.toScene(j), Ui.toScene(i), Ui.imgBuild, ui.getMf().getVertexBufferObjectManager());
        s.setCullingEnabled(true);
        s.setUserData(new HighLightBuild(i, j, unit));
        ui.layerHighlight.attachChild(s);
        ui.getMf().sceneRegisterTouchArea(s);
        return s;
    }

    /**
     * Mend target: same pattern as build, with HighLightMend user data.
     */
    public Shape setShapeMend(Ui.UiUnit unit, int i, int j) {
        Shape s = new AnimatedSprite(Ui.toScene(j), Ui.toScene(i), Ui.imgMend, ui.getMf().getVertexBufferObjectManager());
        s.setCullingEnabled(true);
        s.setUserData(new HighLightMend(i, j, unit));
        ui.layerHighlight.attachChild(s);
        ui.getMf().sceneRegisterTouchArea(s);
        return s;
    }

    /**
     * Like setShapeSpell, but reads def.actionTextureID directly and falls back to Ui.imgHeal.
     */
    public Shape setShapeHeal(Ui.UiUnit unit, int i, int j) {
        Shape s = null;
        if (EffectManager.hasWeaponEffect(unit.unit, Unit.WEAPON_EFFECT_SLOT_HEAL)) {
            Const.EffectDef def = EffectManager.getWeaponEffect(unit.unit, Unit.WEAPON_EFFECT_SLOT_HEAL);
            if (def.actionTextureID != 0) {
                s = new AnimatedSprite(Ui.toScene(j), Ui.toScene(i),
                        PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), def.actionTextureID), ui.getMf().getVertexBufferObjectManager());
                s.setCullingEnabled(true);
            }
        }
        if (s == null) {
            s = new AnimatedSprite(Ui.toScene(j), Ui.toScene(i), Ui.imgHeal, ui.getMf().getVertexBufferObjectManager());
            s.setCullingEnabled(true);
        }
        s.setUserData(new HighLightHeal(i, j, unit));
        ui.layerHighlight.attachChild(s);
        ui.getMf().sceneRegisterTouchArea(s);
        return s;
    }

    /**
     * Reuses the shape passed in instead of creating one. It is tinted with br, tagged with
     * HighLightCellDataPack and attached to the scene root, not layerHighlight.
     */
    public void setShapeStep(Ui.UiUnit unit, Color br, int i, int j, Shape shape) {
        Shape s = shape;
        s.setColor(br);
        s.setUserData(new HighLightCellDataPack(i, j, unit));
        ui.getMf().sceneRegisterTouchArea(s);
        ui.getMf().scene.attachChild(s);
    }

    /**
     * Crosshair at 70% alpha; its HighLightAttack user data carries the target tile and the
     * attacker.
     */
    public Shape setShapeAim(Ui.UiUnit unit, int i, int j) {
        Shape s = new AnimatedSprite(Ui.toScene(j), Ui.toScene(i), Ui.imgCrossHairs, ui.getMf().getVertexBufferObjectManager());
        s.setCullingEnabled(true);
        s.setAlpha(0.7f);
        s.setUserData(new HighLightAttack(i, j, unit));
        ui.layerHighlight.attachChild(s);
        ui.getMf().sceneRegisterTouchArea(s);
        return s;
    }


    /**
     * Only turns buttons on; they are turned off again in hideHighlight.
     */
    public void setButtonsOnShow(Ui.UiUnit unit) {
        if (!GameForm.isModifyMode) {

            // UNIT TO HUD
            if (ui.getMf().game.turnHandler.isUnitTurn(unit.unit) &&
                (unit.unit.canMove() || Ui.IS_TC_CLICKABLE && unit.unit.isFactory() || unit.unit.isFactoryBuildingNoTC())
               ) {
                // The waypoint button needs the unit's turn plus mobility, or a factory under
                // IS_TC_CLICKABLE, or isFactoryBuildingNoTC.
                ui.hudButtonSetWaypoint.setVisible(true);
            }

            if (ui.getMf().game.turnHandler.isUnitTurn(unit.unit)) {
                ui.hudButtonStandGround.setVisible(true);
            }
            ui.hudButtonUnitInfo.setVisible(true);
            ui.hudButtonObjectives.setVisible(false);


            if (unit.unit.isMultipleActionUnit()) {
                ui.hudButtonNextHighlight.setVisible(true);// NO NEED!!!
            }

            ui.hudButtonNextHighlight.setVisible(true);

            // Shop buttons need the observer to be able to use upgrade consumables and to own the
            // matching shop item. Allied units get cure, strengthen and clone; other units get
            // incinerate (if deletable), stuffy doll and convert (if convertible).
            if (ui.getGame().turnHandler.currentObservingPlayer.canUseUpgradeConsumable()) {
                if (ui.getGame().turnHandler.currentObservingPlayer.isAlly(unit.unit.getPlayer())) {

                    if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CURE))) {
                        ui.hudButtonShopCure.setVisible(true);
                    }

                    if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_STRENGTH))) {
                        ui.hudButtonShopStrengthen.setVisible(true);
                    }

                    if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CLONE))) {
                        ui.hudButtonShopClone.setVisible(true);
                    }
                } else {

                    if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_INCINERATE)) && unit.unit.isUnitDeletableManually(false)) {
                        ui.hudButtonShopIncinerate.setVisible(true);
                    }

                    if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_STUFFY_DOLL))) {
                        ui.hudButtonShopStuffy.setVisible(true);
                    }

                    if (ui.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_CONVERT)) && unit.unit.canBeConverted()) {
                        ui.hudButtonShopConvert.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Draws outline rings at exactly the attack, spell-cast and aura distances. A rangeAttack of 1
     * or less counts as no ranged attack, so melee units get no attack ring.
     */
    public void showShootRange(Ui.UiUnit unit, WorldMap.TileLocation location) {
        int attack = unit.unit.rangeAttack > 1 ? unit.unit.rangeAttack : 0;

        int ability = 0;
        Const.EffectDef effect = EffectManager.getWeaponEffect(unit.unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
        if (effect!= null && effect.isRangedSpell()) {
            ability = unit.unit.getCastRange(effect);
        }

        int auraRadius = 0;
        Const.EffectDef aura = EffectManager.hasEffectAura(unit.unit);
        if (aura!= null) {
            auraRadius = aura.auraRadius;
        }

        // Rings appear only if some radius exceeds 1. A radius of exactly 1 is still drawn when
        // another radius passes this test, because the loop checks each radius with > 0. Example:
        // attack 3 and aura 1 draw both rings.
        if (auraRadius > 1 || ability > 1 || attack > 1) {
            Unit rangeUnit = unit.unit;
            int row, col; //target row,col
            if (location != null) {
                row = location.row;
                col = location.column;
            } else {
                row = unit.unit.getSafeRow();
                col = unit.unit.getSafeCol();
                // Measured from the biggest carrier, so a carried unit's range starts at the
                // footprint it is actually sitting in.
                rangeUnit = getMyBiggestCarrier(rangeUnit);
            }

            Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
            lock.lock();
            try {
                shootRangeManager.start();
                // The scan box reaches longestRange around the anchor, extended upward by
                // unitSizeRow-1 and rightward by unitSizeCol-1. Example: range 3 with a 2x2
                // carrier scans rows -4..3 and cols -3..4.
                int longestRange = Math.max(Math.max(attack, ability), auraRadius);
                int startRow = longestRange * -1 - (rangeUnit.unitSizeRow - 1);
                int endRow = longestRange;
                int startCol = longestRange * -1;
                int endCol = longestRange + (rangeUnit.unitSizeCol - 1);

                for (int i = startRow; i <= endRow; i++) {
                    for (int j = startCol; j <= endCol; j++) {
                        WorldMap map = ui.getMf().game.mWorldMap;
                        int r = row+i, c=col+j;
                        if (map.isTileInMap(r, c)) {
                            // Each range type is tested separately, so one tile can receive
                            // attack, ability and aura marks together.
                            if (attack > 0 && isExactRange(rangeUnit, i, j, attack, row, col)) {
                                shootRangeManager.setNext(r, c, false, ShootRangeManager.HlType.ATTACK);
                            }
                            if (ability > 0 && isExactRange(rangeUnit, i, j, ability, row, col)) {
                                shootRangeManager.setNext(r, c, false, ShootRangeManager.HlType.ABILITY);
                            }
                            if (auraRadius > 0 && isExactRange(rangeUnit, i, j, auraRadius, row, col)) {
                                shootRangeManager.setNext(r, c, false, ShootRangeManager.HlType.AURA);
                            }
                        }
                    }
                }
                shootRangeManager.finish();
            } finally {
                lock.unlock();
            }
            ui.layerHighlightShootRange.setVisible(true);
        } else {
            ui.layerHighlightShootRange.setVisible(false);
        }
    }

    /**
     * @param i relative row
     * @param j relative col
     * @param wantedDistance we look for this row/col specific
     * @param row target row
     * @param col target col
     */
    private boolean isExactRange(Unit carrier, int i, int j, int wantedDistance, int row, int col) {
        return (carrier.isSingleTiled() && Math.abs(i) + Math.abs(j) == wantedDistance) ||
                (!carrier.isSingleTiled() && WorldMap.getTileDistance(carrier, row + i,col + j) == wantedDistance);
    }

    /**
     * Walks the carriedBy chain and returns the multi-tile carrier with the largest row*column
     * area. Ties keep the nearer one because the comparison is strict. The unit itself is returned
     * if it is not carried or every carrier is single-tiled.
     */
    public Unit getMyBiggestCarrier(Unit u) {
        Unit lowest = u;
        while (u.isCarriedCurrently()) {
            u = u.carriedBy;
            if (!u.isSingleTiled() &&
                    u.unitSizeCol * u.unitSizeRow > lowest.unitSizeCol * lowest.unitSizeRow) {
                lowest = u;
            }
        }
        return lowest;
    }

    /**
     * Resets any highlight and then always highlights as a first tap (reshow false).
     */
    public void showHighlightForUnitCarrierSafe(Ui.UiUnit unit, boolean centerOnUnit, int HT) {
        if (isHighlightNow != HT_NONE) {
            hideHighlight(); //reset
        }
        if (unit.unit.isCarriedCurrently()) {
            // A carried unit takes its carrier's row and column so it can be drawn and highlighted
            // on the map.
            unit.unit.setRowColumn(unit.unit.carriedBy.getSafeRow(), unit.unit.carriedBy.getSafeCol());
            ui.showUiUnit(unit.unit);
        }
        if (centerOnUnit) {
            ui.centerOnUnit(unit.unit);
        }
        showHighlightForUnit(unit, false, HT);
    }

    /**
     * @param unit     actually must be supplied as {@link com.tellevan.strategylibrary.Ui.UiUnit}
     * @param reshow   if highlight already in process then secondary behaviour make it hidden
     * @param mapEdHT     this mapedit parameter must be used!
     */
    public void showHighlightForUnit(Ui.UiUnit unit, boolean reshow, int mapEdHT) {
        // Units that are null or not placed (row or column -1) are ignored silently.
        if (unit == null || unit.unit == null || unit.unit.getSafeRow() == -1 || unit.unit.getSafeCol() == -1) return;
        // A dead unit is reported with a toast on the UI thread and deleted from the map instead
        // of being highlighted.
        if (!unit.unit.isAlive()) {
            //#DATA ERR
            ui.getMf().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ZTSApplication.getContext(), "Already dead unit - removed", Toast.LENGTH_LONG).show();
                }
            });
            ui.getMf().game.mWorldMap.deleteUnit(unit.unit, null);
            return;
        }
        // False when this unit is already the only selected unit, meaning this is a second tap.
        // The secondary actions below (carrier dialog, map-edit menu, inventory, extra mode)
        // depend on this.
        boolean highlightNeeded = !(ui.highLight != null && ui.highLight.getHighlightedOnlyUnit() == unit.unit);
        if (Defines.isL()) Defines.logv("showHighlightForUnit", "high:" + highlightNeeded);

        // highlight unit
        setHighLightedUnit(unit.unit);

        int HT;
        // With mapEdHT 0 the mode passes through a chain in which any step may return HT_NONE to
        // stop: secondary ability, carrier dialog, map-edit menu, then inventory. A non-zero
        // mapEdHT skips the chain and forces HT_NORMAL.
        if (mapEdHT == 0) {
            HT = showhighLightCarrierInside(unit, highlightNeeded, showHighLightForUnitSecondaryAbility(unit, reshow, highlightNeeded, HT_NORMAL));
            if (HT != HT_NONE) HT = showMapeditUnitPopupMenu(unit, highlightNeeded, HT);
            if (HT != HT_NONE) HT = showhighLightInventory(unit, highlightNeeded, HT);
        } else {
            HT = HT_NORMAL;
        }

        // Allied units have their highlight filtered by the observer's visibility, while enemy
        // units are highlighted with enemyReveal set.
        boolean ally = unit.unit.getPlayer().isAlly(unit.unit.map.turnHandler.currentObservingPlayer);
        boolean enemyReveal = !ally; // enemy temporary vision!;
        // In normal mode the tile grid comes from highlightForUnit. In HT_EXTRA mode,
        // multiple-action units use highlightForUnitExtra and other units use highlightForUnit
        // with an extra true argument.
        if (HT == HT_NORMAL) {
            if (unit.unit.hasSpecUnitAction(Unit.ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
                ui.unitSpot(IMapUiConnector.ETextType.MSG, Tools.tx("game_unit_hint_ai_controlled"), unit.unit);
            }
            showHighlight(ui.getMf().game.mWorldMap.highlightForUnit(unit.unit, mapEdHT, true, enemyReveal), unit, ally);

            // normal unit - SHOW NORMAL UNIT OPTIONS
            ui.getMf().gameFormHud.showWeaponOptions(-3);
            if (!enemyReveal) {
                if (unit.unit.wayPoint != null) {
                    ui.showHideWaypointLine(unit.unit, ui.getMf(), true);
                }
            }
            if (AccountFragment.isUserAskedAiDebugLv3() && unit.unit.isFactory() && unit.unit.debugProduction != null) {
                // Debug production text is split on "<br>" and only the first part is shown, for 8
                // seconds, together with a line to the production target when one is set.
                String[] data = unit.unit.debugProduction.split("<br>");
                if (data.length > 0) {
                    ui.getMf().spotTextManager.showTextForUnits(IMapUiConnector.ETextType.MSG, data[0], unit.unit, 8f);
                }
                if (unit.unit.debugProductionTargetLocation != null) {
                    ui.getMf().spotTextManager.showDebugLine(unit.unit.getSafeLocation(), unit.unit.debugProductionTargetLocation, 5f, -1);
                }
            }
        } else if (HT == HT_EXTRA && unit.unit.isMultipleActionUnit()) {

            // REMAINING UNIT
            showHighlight(ui.getMf().game.mWorldMap.highlightForUnitExtra(unit.unit, mapEdHT), unit, ally);
        } else if (HT == HT_EXTRA) {

            // SHOW ENEMY UNIT OPTIONS
            showHighlight(ui.getMf().game.mWorldMap.highlightForUnit(unit.unit, mapEdHT, true, enemyReveal, true), unit, ally);
        }
        // When the chain cancelled the highlight, any highlight still on screen is removed.
        if (HT == HT_NONE && isHighlightNow != HT_NONE) {
            hideHighlight();
        }
        // Stored here so the next tap on the same unit can find the mode in
        // showHighLightForUnitSecondaryAbility.
        isHighlightNow = HT;
        // Remembered so hideHighlight can hide this normally hidden unit again.
        if (unit.unit.isUnitHiddenInBuildingOrTemporaryInvisible()) {
            ui.highLight.highlightedFromCarrier = unit;
        }
        // The info box is shown only while a highlight remains.
        if (HT != HT_NONE) {
            ui.showUnitInfoBox(unit.unit);
        }
    }

    /**
     * Acts only on a second tap in map edit mode. The set-specs item is always added, so in that
     * case the menu always opens and HT_NONE is returned.
     */
    public int showMapeditUnitPopupMenu(final Ui.UiUnit unit, boolean highlightNeeded, int highlightType) {
        if (unit == null || unit.unit == null) return highlightType;

        if (highlightNeeded || !ui.isMapEditMode()) return highlightType;
        ArrayList<VisualPack.GeneralMenuItem> items = new ArrayList();

        // Inventory-related items appear only when RPG mode is on or this is a dev build.
        boolean showOnZTSServersToo = Defines.IS_RPG_ON || ToolsForAndroid.isDEVVersion();
        final Unit fUnit = unit.unit;
        if (unit.unit.canCarry()  && unit.unit.isCarryingCurrently()) {
            items.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("mapedit_unit_menu_carried_units"), new View.OnClickListener() {
                        public void onClick(View v) {
                            new UiDialogs(ui.getMf()).showDialogCarrier(fUnit, ui.getMf().adh, UiDialogs.ECarrierModes.NORMAL);
                        }
                    })
            );
        }

        if (unit.unit.canCarry() && unit.unit.isCarryingCurrently()) {
            items.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("mapedit_unit_menu_clear_carried_units"), new View.OnClickListener() {
                        public void onClick(View v) {
                            // Iterates over a copy of getCarriedUnits, so the loop does not walk
                            // the list that deletions may change.
                            ArrayList<Unit> mis = new ArrayList<>(fUnit.getCarriedUnits());
                            for (Unit carried : mis) {
                                fUnit.map.deleteUnit(carried, null);
                            }
                        }
                    })
            );
        }

        if (showOnZTSServersToo && isInventoryDialogCanBeOpened(unit, highlightNeeded)) {
            items.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("mapedit_unit_menu_open_inventory"), new View.OnClickListener() {
                        public void onClick(View v) {
                        showHightLightInventoryNow(unit);
                        }
                    })
            );
        }

        if (showOnZTSServersToo && !unit.unit.hasInventory()) {
            items.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("mapedit_unit_menu_create_inventory"), new View.OnClickListener() {
                        public void onClick(View v) {
                            ui.getMf().gameFormHud.showInventoryCreateOrUpdate(unit.unit);
                        }
                    })
            );
        }

        final Unit fUnit2 = unit.unit;
        items.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("mapedit_unit_menu_set_specs"), new View.OnClickListener() {
                    public void onClick(View v) {
                        ArrayList<String> tx = UnitEditFragment.getSpecUnitActionsTranslated();
                        // Existing spec actions are translated with the "SPEC_" prefix for the
                        // chip view; a null or empty list starts from nothing.
                        ArrayList<String> utx = fUnit2.trnSpecUnitActions != null && fUnit2.trnSpecUnitActions.size() > 0 ?
                                UnitEditFragment.addItemsTrnedAndNonTranslatedsToTheEnd(fUnit2.trnSpecUnitActions, "SPEC_")
                                : new ArrayList<String>();
                        VisualPack.ArtDialog dg = VisualPack.makeArtDialogChipView(ui.getMf(), tx, ", ", utx, new VisualPack.OnChipViewClosedListener() {
                            @Override
                            public void onChipViewClosed(ArrayList<String> selecteds, String others) {
                                // An empty choice removes the specs and their map-edit modified
                                // mark; otherwise the translated names are turned back into keys
                                // and the field is marked modified.
                                if (selecteds.size() == 0) {
                                    fUnit2.trnSpecUnitActions = null;
                                    fUnit2.removeMapeditStatsModified("trnSpecUnitActions");
                                } else {
                                    fUnit2.trnSpecUnitActions = UnitEditFragment.trnListToKeyList(selecteds, "SPEC_", false);
                                    fUnit2.addMapeditStatsModified("trnSpecUnitActions");
                                }
                            }
                        });
                        dg.txtTitle.setText(Tools.tx("mapedit_unit_menu_set_specs"));
                        dg.txtMsg.setText(Tools.tx("mapedit_unit_menu_set_specs_msg"));

                    }
                })
        );

        if (showOnZTSServersToo && unit.unit.hasInventory()) {
            items.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("mapedit_unit_menu_redefine_inventory"), new View.OnClickListener() {
                        public void onClick(View v) {
                            ui.getMf().gameFormHud.showInventoryCreateOrUpdate(unit.unit);
                        }
                    })
            );
        }
        if (items.size() > 0) {
            highlightType = HT_NONE; //clear highlight
            // The highlight is removed before the menu opens, and the menu itself is shown on the
            // UI thread.
            hideHighlight();
            ui.getMf().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VisualPack.showGeneralMenu(ui.getMf(), Tools.tx("mapedit_unit_menu_title"), null, items);
                }
            });
        }
        return highlightType;
    }

    /**
     * True for a multi selection or for the observer's own unit, and false when nothing is
     * selected or the single unit belongs to someone else.
     */
    public boolean isHighlightForObserver() {
        if (!isHighlightedAnyUnit()) {
            return false;
        } else {
            Unit unit = getHighlightedOnlyUnit();
            if (unit == null) { // Multiunit selected
                return true;
            } else if (unit.getPlayer() == ui.getGame().turnHandler.currentObservingPlayer) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Returns highlightType unchanged unless the observer is playing (or it is hotseat or debug)
     * and this is a second tap outside modify mode on a unit that is carrying or is a factory. In
     * that case it opens the carrier dialog and returns HT_NONE.
     */
    public int showhighLightCarrierInside(Ui.UiUnit unit, boolean highlightNeeded, int highlightType) {
        if (!(ui.getMf().game.turnHandler.isCurrentObservingPlayerPlaying() || ui.getMf().game.isHotseatGame() || Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3()) ||
                (highlightNeeded || !unit.unit.isCarryingCurrently() || GameForm.isModifyMode) &&
                        (highlightNeeded || !unit.unit.isFactory() || GameForm.isModifyMode)
                ) {
            return highlightType;
        } else {
            // Dialog mode: normal on the unit's turn; read-only assassin for a non-allied carrier
            // with a spy of the current player nearby; plain read-only in debug.
            if (ui.getMf().game.turnHandler.isUnitTurn(unit.unit)) {
                new UiDialogs(ui.getMf()).showDialogCarrier(unit.unit, ui.getMf().adh, UiDialogs.ECarrierModes.NORMAL);
            } else if (unit.unit.canCarry() && unit.unit.hasSpyNearby(ui.getMf().game.turnHandler.getCurrentPlayer()) != null && !unit.unit.getPlayer().isAlly(ui.getMf().game.turnHandler.getCurrentPlayer())) {
                new UiDialogs(ui.getMf()).showDialogCarrier(unit.unit, ui.getMf().adh, UiDialogs.ECarrierModes.READONLY_ASSASSIN);
            } else if (Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3()) {
                new UiDialogs(ui.getMf()).showDialogCarrier(unit.unit, ui.getMf().adh, UiDialogs.ECarrierModes.READONLY);
            } else {
                ui.highLight.hideHighlight();
                ui.highLightPath.hidePath();

                // Keeping highlightType here lets showhighLightInventory open the unit's inventory
                // later in the chain.
                if (unit.unit.hasInventory()) {
                    return highlightType;
                } else {
                    return HT_NONE;
                }
            }
            return HT_NONE;
        }
    }

    /**
     * On a second tap with a lootable inventory, or an inventory in map edit mode, it opens the
     * inventory and returns HT_NONE to end the highlight.
     */
    public int showhighLightInventory(final Ui.UiUnit unit, boolean highlightNeeded, int highlightType) {
        if ((ui.getMf().game.turnHandler.isCurrentObservingPlayerPlaying() || ui.getMf().game.isHotseatGame() || Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3())
                && isInventoryDialogCanBeOpened(unit, highlightNeeded)) {
            showHightLightInventoryNow(unit);
            return HT_NONE; //cancel inventory popup from here!
        }
        return highlightType;
    }

    private void showHightLightInventoryNow(Ui.UiUnit unit) {
        // Opening is allowed on the unit's turn, or for a neutral unit next to valid units of the
        // current player, or in map edit mode; otherwise the highlight and path are hidden.
        boolean canOpen = ui.getMf().game.turnHandler.isUnitTurn(unit.unit);
        if (!canOpen) {
            if (unit.unit.getPlayer().isNeutral()) {
                ArrayList<Unit> ret = unit.unit.map.getValidAdjacentUnits(unit.unit, ui.getMf().game.turnHandler.getCurrentPlayer());
                if (ret.size() > 0) {
                    canOpen = true;
                }
            }
        }
        canOpen = canOpen || (ui.isMapEditMode());
        if (canOpen) {
            InventoryFragment.showInventory(ui.getMf(), unit.unit);
        } else {
            ui.highLight.hideHighlight();
            ui.highLightPath.hidePath();
        }
    }

    /**
     * Never true on a first tap, because a first tap must show the normal highlight.
     */
    private boolean isInventoryDialogCanBeOpened(Ui.UiUnit unit, boolean highlightNeeded) {
        return !highlightNeeded && //highlight needed
                (unit.unit.hasInventoryToLootFrom() ||
                        unit.unit.hasInventory() && ui.isMapEditMode());
    }

    /**
     * reshow keeps the current mode. A first tap, or a tap while nothing is shown, uses the given
     * type. Otherwise the current mode is negated: a second tap on a normal highlight (1) gives
     * HT_EXTRA (-1), and one more tap gives 1 again.
     */
    public int showHighLightForUnitSecondaryAbility(final Ui.UiUnit unit, boolean reshow, boolean highlightNeeded, int highlightType) {
        if (reshow) {
            return isHighlightNow;
        } else if (highlightNeeded || isHighlightNow == HT_NONE) {
            return highlightType;
        } else {
            return isHighlightNow * -1;
        }
    }

    public boolean isHasFactoryInHighlight() {
        return hasFactoryInHighlight;
    }

    public void setHasFactoryInHighlight(boolean hasFactoryInHighlight) {
        // Production highlights are refreshed only on an actual change and only when the UI needs
        // a production indicator.
        boolean changed = this.hasFactoryInHighlight != hasFactoryInHighlight;
        this.hasFactoryInHighlight = hasFactoryInHighlight;
        if (changed && ui.isNeedProductionIndicator()) {
            ProductionIndicator.refreshProductionHighlights(ui.getMf());
        }
    }
}
