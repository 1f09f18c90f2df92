package com.tellevan.strategylibrary;
import android.util.Log;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.gui.animations.AnimAny;
import com.tellevan.strategylibrary.gui.animations.AnimationTagManager;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import java.util.ArrayList;
import java.util.Set;
import org.andengine.engine.Engine;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;

public class Ui implements IMapUiConnector , TurnHandler.ITurnUiConnector{

    public static SparseArrayToGsonUnitDefinition unitDefinitions;
    Shape[][] shapesVisiblity;

    public Entity layerUnits;
    public Entity layerVisibility;

    public static GetBestUiUnitMultiTiledResult getBestUiUnitMultiTiled(Unit spriteOwnerUnit, EUnitImageChangeReason reason, Set<Unit> surroundingUnitsForJoin) {
        GetBestUiUnitMultiTiledResult retMulti = new GetBestUiUnitMultiTiledResult();
        boolean checkConstructionSprite = (spriteOwnerUnit.isUnderConstruction && (reason == EUnitImageChangeReason.HP_GAIN || reason == EUnitImageChangeReason.HP_LOSS || reason == EUnitImageChangeReason.ALL));
        boolean checkCreatingAndHpLevels = (!spriteOwnerUnit.isUnderConstruction && (reason == EUnitImageChangeReason.HP_GAIN || reason == EUnitImageChangeReason.HP_LOSS || reason == EUnitImageChangeReason.ALL));
        boolean checkOtherStuffList = (reason == EUnitImageChangeReason.OBJ_CREATED || reason == EUnitImageChangeReason.ALL);
        boolean checkAttack = (reason == EUnitImageChangeReason.ATTACK);
        boolean checkDie = (reason == EUnitImageChangeReason.DIE);
        boolean checkOccupacy = (spriteOwnerUnit.needOccupacyDisplay() && (reason == EUnitImageChangeReason.OCCUPACY_CHANGED || reason == EUnitImageChangeReason.ALL));

        // damaged levels alone do not trigger an image update
        boolean needUnitImageUpdate = checkConstructionSprite || checkOtherStuffList || checkOccupacy || checkAttack || checkDie;


	if (Defines.isL())Defines.loge("AAA","getting best images: constr:"+checkConstructionSprite+" join:"+checkOtherStuffList);
        // With no definitions loaded, only the default image below can be returned.
        if (needUnitImageUpdate && unitDefinitions != null) {
            UiUnit.UnitDefinition unitDefinition1 = getUnitDefinitionWithCosmetics(spriteOwnerUnit);

            if (unitDefinition1 != null) {
                UiUnit.UiDefinition.UiVisual[] uiVisuals = unitDefinition1.uiDefinition.visuals;
                // neighbour setup for joining visuals, computed once for the first joiner visual
                String extraType = null;
                // Every qualifying visual overwrites the result, so among construction, damaged,
                // occupied, attack and die visuals the last match in array order wins. For
                // example, with construction thresholds 30 and 60 and 75 percent built, the 60
                // visual is used only if it comes after the 30 one.
                for (UiUnit.UiDefinition.UiVisual uiVisual : uiVisuals) {
		    if (Defines.isL())Defines.loge("AAA","uivisual:"+uiVisual.imgName);
                    if (checkConstructionSprite && uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION)) {
                        if (uiVisual.getTypeExtra(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION) < spriteOwnerUnit.getConstructionPercent()) {
                            retMulti.uiVisual = uiVisual;
                            retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                            retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION;
                        }
                    }
                    if (checkCreatingAndHpLevels && uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.DAMAGED)) {
                        // Damaged levels are chosen here by the same construction percent that the
                        // construction visuals use. Only ALL reaches this branch with an image
                        // update.
                        if (uiVisual.getTypeExtra(UiUnit.UiDefinition.EUiVisualType.DAMAGED) < spriteOwnerUnit.getConstructionPercent()) {
                            retMulti.uiVisual = uiVisual;
                            retMulti.uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
                            retMulti.usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.DAMAGED;
                        }
                    }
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
                    // A join visual is considered only while nothing is chosen yet. The first
                    // fitting join visual therefore stops further join checks, but a later
                    // non-join match can still replace it.
                    if (checkOtherStuffList && retMulti.uiUnitMultiTiled == null && isJoinType) {
			if (Defines.isL())Defines.loge("AAA","joiner");
                            // The neighbour string is built once, for the first join visual, and
                            // reused for the rest. Diagonals are added only if that first visual
                            // is JOINX. Format: a leading comma, then each similar neighbour
                            // followed by a comma. A similar unit below and to the right gives ","
                            // + DN + "," + RT + ",".
                            if (extraType == null) {
                                Unit tempUnit;
                                int rowNew = spriteOwnerUnit.getSafeRow(), columnNew = spriteOwnerUnit.getSafeCol();
                                rowNew++;
                                extraType = ",";
                                // isTileInMap guards the array index on map edges. Neighbours go
                                // into the set, so a unit already there is not added twice.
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
	// Attack and die get no default image. When their visual is missing the result stays null, and
	// the caller falls back to the procedural die animation.
	if (retMulti.uiUnitMultiTiled == null && needUnitImageUpdate && !checkAttack && !checkDie){
		if (Defines.isL())Defines.loge("AAA","giving default");
		retMulti.uiUnitMultiTiled = getImgData(spriteOwnerUnit);
        }

        return retMulti;
    }
    @Override
    public boolean updateUiUnitImage(Unit unit1, EUnitImageChangeReason reason, boolean checkNeighbourSpriteRefresh){
	return updateUiUnitImage(unit1,reason,checkNeighbourSpriteRefresh,null);
    }
    @Override
    public boolean updateUiUnitImage(Unit unit1, EUnitImageChangeReason reason, boolean checkNeighbourSpriteRefresh, Runnable runAfterFinish) {
	return updateUiUnitImage(unit1,reason,null,checkNeighbourSpriteRefresh,runAfterFinish);
    }

    @Override
    public boolean updateUiUnitImage(Unit unit1, EUnitImageChangeReason reason,WorldMap.CausingUnitInfoPack causingUnitInfoPack, boolean checkNeighbourSpriteRefresh, Runnable runAfterFinish) {
        UiUnit uiUnit = (UiUnit) unit1.uiReference;
        // Units without a UI object report false and change nothing.
        if (uiUnit == null) return false;
        GetBestUiUnitMultiTiledResult retUiUnitMultiTiled = null;
        if (checkNeighbourSpriteRefresh) {
            retUiUnitMultiTiled = getBestUiUnitMultiTiledWithNeighborRefresh(unit1, reason);
        } else {
            retUiUnitMultiTiled = getBestUiUnitMultiTiled(unit1, reason, null);
        }

        if (retUiUnitMultiTiled.uiUnitMultiTiled != null) {
            // A false result from tryUpdateSprites means the sprites cannot be reused in place.
            // They are rebuilt, keeping ATTACK or DIE as the reason so the new sprites match that
            // visual, and ALL otherwise.
            boolean recreate = !uiUnit.sprites.tryUpdateSprites(this, unit1.getPlayer().getColor(), retUiUnitMultiTiled.uiUnitMultiTiled.getImageParts(), retUiUnitMultiTiled.uiUnitMultiTiled.imagePartListID);
            if (recreate) {
                destroyUiUnitSprites(uiUnit);
                EUnitImageChangeReason reason1 = EUnitImageChangeReason.ALL;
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

            // Animation starts only when a callback is given. Without one, the attack or die image
            // is set but never played.
            if (runAfterFinish != null && (doAnim)) {

                if (doAnimAttack || doAnimDie){
                    // Facing is applied before the animation starts so the attack or die frames
                    // point the right way.
                    faceToDirection(unit1, unit1.facingDirection);

                }
                startNormalAnim(unit1, runAfterFinish, uiUnit, retUiUnitMultiTiled, doAnimAttack);
            }
        }

        // No image means false, unless a procedural die animation can be started instead.
        boolean okay = (retUiUnitMultiTiled.uiUnitMultiTiled != null);
	if (!okay){
	    okay = doProceduralOnDieOptions( unit1,  reason,  causingUnitInfoPack,  runAfterFinish, okay);
	}

        return okay;
    }

    private boolean doProceduralOnDieOptions(Unit unit1, EUnitImageChangeReason reason, WorldMap.CausingUnitInfoPack causingUnitInfoPack, Runnable runAfterFinish, boolean okay) {
	// Works only for DIE with a known causing unit; any other reason leaves the tags empty and
	// returns okay unchanged. runAfterFinish is passed to the animation. If no animation is found,
	// it is not run here.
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
		   

		   // Starts from the default attack-type tag and replaces it with the causing unit's
		   // attack-type tags when it has any. These select which death animation fits.
		   String attackTypeTagForCausingUnit = getAnimationTagsForCaseIncludeCaseToo(causingUnitInfoPack.causingUnitType, AnimationTagManager.CASE_ATTACK_TYPE);
		   if (!Tools.isStrEmpty(attackTypeTagForCausingUnit)){
		       intags = Tools.commaDelimitedToArrayList(attackTypeTagForCausingUnit, AnimationTagManager.CASE_ATTACK_TYPE);
		   }
		  
		   AnimationTagManager.AnimationEntry filteredAnimationEntry = AnimationTagManager.getBestAnimationObject(intags, tagsToProcess);
		   AnimAny currentAnim = AnimationTagManager.getAnimationObjectFromEntry(filteredAnimationEntry);
		   Log.e("ANIM", "anim:"+currentAnim+" filter:"+attackTypeTagForCausingUnit+" intags:"+intags.toString()+"tagsToProcess:"+tagsToProcess);
		   if (currentAnim != null){
		       okay = true;
		       boolean isFlip = false;
		       if (unit1.facingDirection == Unit.EFacingDirection.RIGHT) isFlip = true;
		       // Needs at least one sprite. With one sprite it serves as the left sprite and the
		       // right one is null. With two or more, index 1 is left and index 0 is right. The
		       // animation is mirrored when the unit faces right.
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
    private String getAnimationTagsForCaseIncludeCaseToo(int unitType, String charType) {
	// Uses the unit type's default definition, not the cosmetic one. The definition must exist for
	// this type.
	UiUnit.UnitDefinition unitDef = getUnitDefinitionDefault(unitType);
	String tagsToProcess =  unitDef.uiDefinition.getAnimTagsForCase(charType, false);
        
	return tagsToProcess;
    }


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

                // Fires the callback at most once: when the animation stops, when it reaches
                // stopOnFrame (a negative value turns that check off), or when a single frame gap
                // exceeds 3 s. In AndEngine pSecondsElapsed is the time since the previous update,
                // so this is not a total timeout. With stopOnFrame the callback runs while the
                // animation is still playing.
                if (!onAnimationFinishedAlreadyExecuted && (!sprite1.isAnimationRunning() || ((stopOnFrame >= 0) && currentTileIndex == stopOnFrame) || pSecondsElapsed > 3f)) {
		    runAfterFinish1.run();
		    onAnimationFinishedAlreadyExecuted = true;
                }
                // The handler removes itself only when the animation has stopped or a frame
                // stalled. Reaching stopOnFrame alone keeps it registered, and the flag above
                // blocks a second callback.
                if (!sprite1.isAnimationRunning() || pSecondsElapsed > 3f) {
                    sprite1.unregisterUpdateHandler(this);
                    // After an attack the normal image is restored without a neighbour refresh,
                    // then the facing is applied again.
                    if (doAnimAttack){
                        updateUiUnitImage(unit2, EUnitImageChangeReason.ALL, false);
                        faceToDirection(unit2, unit2.facingDirection);
                    }
                }
            }
        });
    }

    @Override
    public void hideUiUnit(Unit unit1) {
        UiUnit uiUnit = (UiUnit) unit1.uiReference;
        // Returns silently when the engine is not available yet, or when the unit has no sprites.
        if (getMf() == null || getMf().getEngine() == null){
            return;
        }
        if (uiUnit == null || uiUnit.sprites == null){
            return;
        }
        // The engine lock keeps these scene changes from running at the same time as the engine's
        // update thread. Removing the touch area stops a hidden unit from being tapped.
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

    
    @Override
    public void destroyUiUnit(Unit unit1) {
        UiUnit uiUnit = (UiUnit) unit1.uiReference;
        if (uiUnit != null && uiUnit.sprites != null) {
	    if (Defines.isL()) Defines.logv("SPY","destroyUiUnit go : "+unit1.name());
            destroyUiUnitSprites(uiUnit);
        }


    }

    public void destroyUiUnitSprites(UiUnit uiUnit) {
        // The production indicator is destroyed before the shapes are removed. uiUnit.sprites must
        // be non-null here.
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

    @Override
    public <T> Unit addUnitToGameCall(final int unitType, final Player player1, final Unit creatorBuilding, final WorldMap.TileLocation loc){
	// Defaults to recalculating visibility.
	return addUnitToGameCall(unitType,player1,creatorBuilding,loc,true);
    }

    public <T> Unit addUnitToGameCall(final int unitType, final Player player1, final Unit creatorBuilding, final WorldMap.TileLocation loc,boolean causeVisibilityRecalc) {

        UiUnit addedUnit;
        // A unit made by a building gets -1 coordinates and is shown only to the observing player
        // who owns it. Otherwise loc must be non-null and gives the tile.
        if (creatorBuilding != null) {
            addedUnit    = addUnit(unitType, player1, -1, -1, -1, null, creatorBuilding,false,false);
            if (getMf().game.turnHandler.currentObservingPlayer == addedUnit.unit.getPlayer()) {
                showUiUnit(addedUnit.unit);
            }
        } else {
	    addedUnit    = addUnit(unitType, player1, loc.row, loc.column,-1,null, null,false,false);
	}

	Unit retvalue = addedUnit.unit;

        // Fails loudly when no UI class could create the unit for this type.
        if (retvalue == null){
           throw new RuntimeException(new StringBuilder().append("ERROR: Unit tried to be added to game but no uiClass found:").append(unitType).append(" into building?:").append((creatorBuilding == null) ? false : true).toString());
        }
        // Only units of the current player change visibility, so recalculation is skipped for
        // others.
        if (causeVisibilityRecalc && addedUnit.unit.getPlayer() == getGame().turnHandler.getCurrentPlayer()) {
            getGame().turnHandler.getCurrentPlayer().refreshVisibilityAddUnit(true,true,addedUnit.unit);
        }
        return retvalue;
    }
    public Shape getShapeVisiblityShape(int row,int col, boolean createIfNoNExisting) {
        // The grid is allocated lazily from the map size on first use.
        if (shapesVisiblity == null) {
            shapesVisiblity = new Shape[getMf().game.mWorldMap.mapSizeRows ][getMf().game.mWorldMap.mapSizeColumns];
        }
        Shape retShape = shapesVisiblity[row][col];
        // With createIfNoNExisting false, an untouched tile returns null.
        if (retShape == null) {
            if (createIfNoNExisting) {
                // Square of one tile width, with x taken from the column and y from the row.
                // Transparent black (alpha 0), so it stays invisible until its colour is changed.
                shapesVisiblity[row][col] = new Rectangle(Ui.toScene(col), Ui.toScene(row), getScreenTileWidth(), getScreenTileWidth(), getMf().getVertexBufferObjectManager());
                shapesVisiblity[row][col].setColor(0.0F, 0.0F, 0.0F, 0.0F);
                layerVisibility.attachChild(shapesVisiblity[row][col]);
                retShape = shapesVisiblity[row][col];
            }
        }
        return retShape;
    }    
    /**
     * A null uiUnitMultiTiled means no image change. usedUiVisualType stays DEFAULT unless a typed
     * visual was picked.
     */
    public static class GetBestUiUnitMultiTiledResult {
        public UiUnit.UiUnitMultiTiled uiUnitMultiTiled;
        public UiUnit.UiDefinition.UiVisual uiVisual;
        public UiUnit.UiDefinition.EUiVisualType usedUiVisualType = UiUnit.UiDefinition.EUiVisualType.DEFAULT;
    }

}
