package com.tellevan.strategylibrary;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.TooltipDialog;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.messaging.GameMessagesFragment;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {


	public ArrayList<HudButton> allHudButtons;

	public HudButton hudButtonMessages;

	public ProgressBarManager progressBarManager;

	public AnimatedSprite spriteSelection;


	public AnimatedSprite spriteWayPoint;


	public static PreparedTextures.PreparedTextureHolder imgSelection;



	public Entity layerUnitSelection;


	enum EPositioning {
		CENTER, BOTTOM
	}

	boolean isShowingAIProgress = false;



    /**
     * Nothing is drawn unless the observing player sees the origin tile. Text is shown only when
     * non-empty; the line always runs between tile centers, with the same 5.0F duration.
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
     * Keeps textures for every unit type on the map plus the selected modify-mode type (only
     * values above 0 count). Sample types used by neither get their textures cleaned.
     */
    public void cleanupUnusedUnitTextures() {

        BuildableListArrayAdapter.imageCache = null; // drop the cached images of the previous Samples's sprites.

        WorldMap mWorldMap = getGame().mWorldMap;

        ArrayList<Unit> units = mWorldMap.getAllPlayerUnits(null, 0);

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

                // Samples without image data are skipped.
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
     * Returns early when the map has no terrain. The terrain grid is walked using the unit grid's
     * dimensions, so both must be the same size.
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

                // The base layer id is added even if null, which HashSet accepts; only the decor
                // layer is checked.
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


    public <T extends UiUnit> boolean buildStructure(int unitType1, Unit structure, int row, int column) {
        Unit createdStructure = buildStructureCore(unitType1, structure.getPlayer(), row, column);

        boolean actionBuildSuccess = createdStructure != null;

        if (actionBuildSuccess) {

            // BUILD IMMEDIATE IF NEEDED
            if (createdStructure != null && createdStructure.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BUILD_IMMEDIATE)) {
                // hp is zeroed before the builder mends it, so applyMend starts from an empty
                // structure.
                createdStructure.hp = 0;
                createdStructure.applyMend(structure);
            }

            // Action consume for builder:
            structure.remainingActionConsume(false);

        }

        return actionBuildSuccess;
    }


    /**
     * Returns null when the unit type can't be built with its basepoint on this tile.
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
     * The map move runs before the null and alive check, so the unit may already be gone
     * afterwards. The move result is still returned then, and no costs, effects or triggers apply.
     */
    public boolean moveUnit(UiUnit uUnit, int newRow, int newCol, int remainingMovement) {
        Log.e("UNIT_DEL", "Move unit started");
        Unit unit = uUnit.unit;

        boolean actionMoveSuccess = getMf().game.mWorldMap.moveUnitToLoc(unit, newRow, newCol);

        if (unit == null || !unit.isAlive()) return actionMoveSuccess;

        // Costs are applied in this order: movement, then actions, then effects wearing off, then
        // the ON_MOVED trigger. The effect indicator is refreshed last so it shows the result of
        // all of them.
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

        // The defender is passed before the attacker.
        DamageManager.actionDamage(uUnitDefender.unit, uUnitAttacker.unit, attackerDmg, defenderDmg);

    }


    /**
     * Compares columns only; a target in the same column gives NOFLIP whatever its row.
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

        spriteSelection = new AnimatedSprite(getSelectionPositionX(mapui, unitui.unit), getSelectionPositionY(mapui, unitui.unit),
                imgSelection.getTextureAndLoadIfNecessary(getMf().getTextureManager(), unitui.unit.getPlayer().getColor()), mapui
                .getMf().getVertexBufferObjectManager());

        spriteSelection.setCullingEnabled(true);


        // The sprite is built outside the lock but attached under the engine lock, so the update
        // thread never sees it half-attached.
        final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        try {
            if (spriteSelection != null) {
                if (spriteSelection.hasParent()) spriteSelection.detachSelf();
                mapui.layerUnitSelection.attachChild(spriteSelection);
                // One duration in milliseconds per frame, so the selection texture must have
                // exactly six frames.
                spriteSelection.animate(new long[]{60, 100, 100, 400, 100, 60});
                setSelectionSize(spriteSelection, unitui.unit);
                spriteSelection.setVisible(true);
            }
        } finally {
            engineLock.unlock();
        }

    }

    public int getSelectionPositionY(Ui mapui, Unit unit) {
        // Integer math. With 64-pixel tiles a 1-row unit gets 1*30+10 = 40 and a 2-row unit gets
        // 40-21 = 19. With 32-pixel tiles a 1-row unit gets 10.
        final int offsetY = ((Defines.MAP_TILE_PIXELS / 32) - 1) * 30 + 10 - (unit.unitSizeRow - 1) * (Defines.MAP_TILE_PIXELS / 3);
        return toScene(unit.getSafeRowLATER()) + offsetY;
    }

    public int getSelectionPositionX(Ui mapui, Unit unit) {
        // Selection tip corners' offset to center:
        final int offsetX = ((Defines.MAP_TILE_PIXELS / 32) * -5) * unit.unitSizeCol;

        return toScene(unit.getSafeColLATER()) + offsetX;
    }

    /**
     * Relative selection size according to unit size.
     */
    public void setSelectionSize(AnimatedSprite selectionDisplay, Unit unit) {
        int scaleFactor = (Defines.MAP_TILE_PIXELS / 32);
        float unitScale = 1.0f;
        // Grows with both tile size and unit width: 64-pixel tiles with 1 column give 0.8*2 = 1.6.
        // The scale center X of 0 keeps the left edge fixed.
        unitScale = unitScale * 0.8f * (unit.unitSizeCol * scaleFactor);


        selectionDisplay.setScaleCenterX(0);
        selectionDisplay.setScale(unitScale);
    }

    public void setSelectionMultiFrame(AnimatedSprite selectionDisplay) {
        int numberRows = 1;
        int numberCols = 4;

        // Stops on frame index 1*4 = 4.
        selectionDisplay.stopAnimation(numberRows * numberCols);

    }

    /**
     * Hides the Selection mark on any unit.
     *
     */
    public void hideSelection(Ui mapui) {
        // Clearing the field after detaching makes a second call a no-op. showSelection relies on
        // this before it creates a new sprite.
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


    public void hideWayPoint() {


        // Only hides the sprite; it stays attached so showWayPoint can reuse it.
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

            // Placed at the tile's top-left scene point, not its center.
            spriteWayPoint.setPosition(toScene(loc.column), toScene(loc.row));

        } finally {
            engineLock.unlock();
        }

    }



    public void removeShapeFrom(Entity from, Shape shape) {
        // Unregistered from touch before detaching, so a removed shape can't still receive
        // touches.
        getMf().scene.unregisterTouchArea(shape);
        getMf().detachAnything(shape);
    }


    public boolean isUnitHighlightShowableToCurrentUser(UiUnit magnet) {
        if (!getGame().turnHandler.currentObservingPlayer.isTileVisibleToPlayer(magnet.unit)) return false;
        return true;
    }


    public Shape getHighlightShape() {
        // Inset by the border width on both axes. Assuming a 64-pixel tile and a border of 2, that
        // is a 62-pixel square at (2,2), ending at 64.
        return new Rectangle(Defines.HIGHLIGHT_BORDERLINE_WIDTH, Defines.HIGHLIGHT_BORDERLINE_WIDTH, getScreenTileWidth()
                - Defines.HIGHLIGHT_BORDERLINE_WIDTH, getScreenTileWidth() - Defines.HIGHLIGHT_BORDERLINE_WIDTH, getMf()
                .getVertexBufferObjectManager());
    }

    /**
     * Runs on the UI thread. The tooltip falls back to (100,100) when neither a tile nor a HUD
     * button is given. Otherwise its point is found in two passes: first as if shown above, then
     * again once the screen half it lands in has picked the gravity.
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

                // An unknown button name replaces the text with a marker showing the name, and the
                // tooltip is still shown.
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
                    // The first pass falls back to (100,100) if the button is missing; the second
                    // pass falls back to the first pass's point.
                    Point coord = getTooltipPointToHudButton(true, location, hudButtonName);
                    showTipAtUp = isToolTipGravityToTop(coord);

                    location = getTooltipPointToHudButton(showTipAtUp, coord, hudButtonName);

                }

                // The gravity value is inverted against the flag: showTipAtUp gives 0, below gives
                // 1.
                tip.setGravity(showTipAtUp ? 0 : 1); // Bottom/Top ( change INVERTED )
                tip.setLocation(new int[]{(int) location.x, (int) location.y});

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

        int xUnitCol = toSceneTileCenter(unitLocations.column);
        int yUnitRow = toSceneTileCenter(unitLocations.row);

        // setting display toolTip at up or below
        if (showToolTipAtBesideUnitTop) {
            // Shifts half a tile up or down from the tile center, so the tip points at the unit's
            // top or bottom edge.
            yUnitRow = yUnitRow - (int) Math.round(Ui.getScreenTileWidth() / 2);
        } else {
            yUnitRow = yUnitRow + (int) Math.round(Ui.getScreenTileWidth() / 2);
        }

        // converting points to display - phone screen points.
        return toPhoneCoordinates(mf, new Point(xUnitCol, yUnitRow));
    }

    /**
     * A true flag takes the button's top edge and false its bottom edge, both at the horizontal
     * center. If several buttons share the definition, the last one wins. Any exception, or no
     * match, returns the given location unchanged.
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

    @Override
    public void showMessage(java.lang.Integer strTitleId, int strMsgId, final boolean useAsToastMesage) {
        String title = strTitleId != null ? Lang.getString(strTitleId) : null;
        showMessage(title, Lang.getString(strMsgId), useAsToastMesage);
    }

    @Override
    public void showMessage(String _title, final String msg, final boolean useAsToastMesage) {
        final String title = (_title == null) ? Lang.getString(R.string.ZTS_Information) : _title;

        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Checked inside the runnable because the activity can finish before the UI thread
                // runs it.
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
                            // Rethrown with the message text so a failed show can be traced to its
                            // dialog.
                            throw new RuntimeException("Dialog msg: " + msg+" err:"+Log.getStackTraceString(ex));
                        }
                    }
                }
            }
        });
    }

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
                // An empty negative text hides Cancel. Custom button texts are applied only
                // together with a custom listener; the default listener keeps the default text.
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

                // Not cancelable, so only the buttons close it.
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


    @Override
    public void showMessageEx(final java.lang.Integer title, final java.lang.Integer msg, final java.lang.Integer buttTxt,
                              final android.view.View.OnClickListener ocl) {

        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!Tools.isActivityAlive(getMf())) return;

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                // title and msg are unboxed, so both must be non-null or this throws.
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

    @Override
    public void showMessagesActivity() {
        // The fragment's activity and mode are static fields, so they are set before show().
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.SHOW;
        GameMessagesFragment df = new GameMessagesFragment();
        df.setRetainInstance(true);
        df.show(getMf().getFragmentManager(), "tag");
        if (hudButtonMessages != null) {
            hudButtonMessages.setVisible(true);
        }

    }

    public void showMessagesActivityWithXYData(int toRow, int toCol) {
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.INSERT_WITH_LOCATION;
        GameMessagesFragment df = new GameMessagesFragment();
        // Set before show() so the insert view opens with this location.
        GameMessagesFragment.signalToRow = toRow;
        GameMessagesFragment.signalToCol = toCol;

        df.setRetainInstance(true);
        df.show(getMf().getFragmentManager(), "tag");

    }

    public void showAiIsPlayingUpdateProgressBar(int progress_Percent_0_100) {
        // Does nothing unless AI progress display is on. The bar sits in the center when the user
        // needs no animations and at the bottom otherwise.
        if (isShowingAIProgress) {
            if (!isUserNeedsAnimations()) {
                progressBarManager.changePosition(EPositioning.CENTER);
            } else {
                progressBarManager.changePosition(EPositioning.BOTTOM);
            }

            // A 0 is shown as 2 so a just-started run is visible.
            if (progress_Percent_0_100 == 0) progress_Percent_0_100 = 2; // Make it noticeable that it was was initiated.

            progressBarManager.currentProgress = progress_Percent_0_100;
            progressBarManager.refresh();
        }
    }
}
