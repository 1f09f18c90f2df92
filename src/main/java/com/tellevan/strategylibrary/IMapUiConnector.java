/*
 * Declares the callbacks through which game logic drives the map user interface. These cover game
 * and mode queries, creating, showing, hiding and destroying unit visuals, attacks, effects and
 * facing, messages and dialogs, debug overlays on tiles, and starting AI turns. Implementations
 * receive Unit, Player and WorldMap.TileLocation objects from the game side. The nested enums
 * choose the kind of spot text, the cause of a unit image update and the variant of the AI-playing
 * indicator.
 */
package com.tellevan.strategylibrary;

import android.view.View;

import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.map.terrain.Terrain;

public interface IMapUiConnector {

	// Meta
	//**********************************************************

	Game getGame();

	boolean isMapEditMode();

	<T> Unit addUnitToGameCall(int baseTypeId, Player owner, Unit builder, WorldMap.TileLocation buildPosition);

	Unit buildStructureCore(int buildTypeId, Player builder, int relativeX, int relativeY);

	boolean isReadonlyModeEmulateOtherMultiPlayer();

	public void startAiForCurrentPlayerNG();

	void centerOnTile(int x, int y);

	void setUnitZIndex(Unit unit, int z);

	void basicTaskExecution(BasicTaskToPost newTask);
	
	void basicTaskExecutionNoSyncLock(BasicTaskToPost newTask);

	boolean isLastAIRun();

	//**********************************************************

	void destroyUiUnit(Unit targetUnit);

	void refreshUnitUi(Unit u);

	void notifyUniqueOrLegendaryStoppedProduction(Unit tc, Unit templateUnitToBuild);

	void fireFromTo(Unit attackingU, Unit defendingU);

	void updateUiUnitEffectIndicator(Unit unit);

	void hideUiUnit(Unit unit);

	void showUiUnit(Unit unit);

	void showUiUnitWhichIsAttackedInATownCenter(Unit unit);

	void setUnitSelected(Unit u);

	Unit getHighLightedUnit();

	// Minor
	//**********************************************************

	void refreshUnitUiSkin(Unit unit);

	void showHideLayers(boolean singlePlayerRun);

	void gameOverForObservingPlayer(boolean playerDidWin, int playerID, int evenID, String actionDetail);

	void showMessageFadingStatus(String msg);
	void showMessageFadingFrontal(String msg);
	
	void finishGame();

	void setPlayerEmulationToWaiting();

	// GFX
	// **********************************************************

	void unitSpot(ETextType textType, String str, Unit unit);

	/**
	 * The debug spot methods take an ETextType and a text plus a unit or one or two tiles, along
	 * with alpha, width, offset or step values.
	 */
	void unitSpotDebug(ETextType textType, String str, Unit sourceUnit, WorldMap.TileLocation targetTL, int targetAlpha);

	void tileSpotDebug(ETextType textType, String str, WorldMap.TileLocation tileLoc, int alpha);

	void tileSpotLineDebug(ETextType textType, String str, WorldMap.TileLocation s, WorldMap.TileLocation targetTL, int width,
			int targetAlpha);

	void tileSpotGridBoxDebug(ETextType textType, String str, WorldMap.TileLocation ttl, WorldMap.TileLocation ttl2, int offset, float step);

	void tileSpotBoxDebug(ETextType indicator, String str, WorldMap.TileLocation ttl, int i, int j);

	void refreshAllUnitsPositionAndVisibility();

	void showMsgHotseatPlayer(Player tpl);

	void refreshVisibility(Player playerToShow);

	void labelRelevantStateChanged();

	/**
	 * Kind of text passed to unitSpot and the debug spot methods.
	 */
	enum ETextType {
		MISS, DAMAGE_TARGET, DAMAGE_COUNTER, HEAL, MSG
	}

	void spotShowTextBottomRight(String str);

	void setReadonlyEmulateOtherPalyer();

	void notifyAgeReached(Unit unit, Player player);

	void notifyNewTech(int owningPlayerId, boolean lastVisibileInLoS, Unit templateUnitToBuild);

	void notifyPopLimitReached(Unit unit, int strLimit);

	/**
	 * Overloads turn a unit either toward a target tile or to an explicit Unit.EFacingDirection.
	 */
	void faceToDirection(Unit unit, WorldMap.TileLocation targetDirection);

	void faceToDirection(Unit unit, Unit.EFacingDirection faceDIR);

	/**
	 * Takes the effect definition, start and end tiles, an alpha, a build listener and a flag for
	 * whether the effect harms the target unit, and returns a boolean.
	 */
	boolean startFloating(int x, int y, Const.EffectDef effect, Unit unit, WorldMap.TileLocation fromTL, WorldMap.TileLocation toTL, int alpha,
			GameForm.OnBuildListener onBuildListener, boolean harmfullyAffectsTargetUnit);

	/**
	 * First of three updateUiUnitImage overloads. The later ones add a production-move flag and a
	 * completion Runnable, and the last also takes a WorldMap.CausingUnitInfoPack.
	 */
	boolean updateUiUnitImage(Unit unit, EUnitImageChangeReason imgChangeReason, boolean isFinallyDone);

	/**
	 * Cause passed to every updateUiUnitImage overload, ranging from HP loss or gain and creation
	 * to occupancy change, attack and death.
	 */
	enum EUnitImageChangeReason {

		HP_LOSS, HP_GAIN, OBJ_CREATED, OBJ_NEIGHBOR_CREATED, OCCUPACY_CHANGED, ATTACK, DIE, ALL
	}

	boolean updateUiUnitImage(Unit alteredUnit, EUnitImageChangeReason imgChangeReason, boolean unitIsBeingMovedToProduction, 
			Runnable runWhenFinished);

	void updateUiUnitRemainingToDo(Unit u);

	void onScoreChanged(Player pl);

	boolean updateUiUnitImage(Unit unit, EUnitImageChangeReason imgChangeReason, WorldMap.CausingUnitInfoPack causingUnitDetail,
			boolean unitIsCurrentlyBeingMovedToProduction, Runnable callback);

	void updateUiUnitStatusIndicators(Unit unit, Unit.EIsUnitVisibile unitIsInview, boolean isIsFadeAway);

	void showSelfExplodeAnimationOnUnit(Unit u);

	public void showMessage(final String msg, final String msg2, boolean forceUpdate);
	
	void showMessage(Integer msg, int showYouLive, boolean forceUpdate);

	/**
	 * showMessageEx takes Integer text ids and one listener, whereas showMessageExStr takes ready
	 * strings, two button texts and separate Y and N listeners.
	 */
	public void showMessageEx(Integer titleTextId, Integer msgTextId, Integer yesTextId,
			View.OnClickListener onClickListener);

	void centerOnUnit(Unit unit);

	void terrainDecorTileErase(Terrain t, int x, int y);

	void terrainDecorSet(int terrainType, int x, int y);

	public void showMessageExStr(final String titleText, final String msgText, final String buttonText2,
								 final String buttonText1, final View.OnClickListener onClickYClickListener, final View.OnClickListener onClickNClickListener);

	void startAiForCurrentPlayer();

	void showMessageTooltip(WorldMap.TileLocation unitUnderConstructionTL, String titleText, String msgText, Integer x, Integer y);

	void showAiIsPlaying(EShowAiIsPlayingOptions options);

	/**
	 * Variant passed to showAiIsPlaying.
	 */
	static enum EShowAiIsPlayingOptions {
		NORMAL, SAVE, UPLOAD
	}

	public void showAiIsNotPlaying();

	/**
	 * Single-method callback that receives one boolean value.
	 */
	interface BooleanCallback {
		void run(boolean value);
	}
	
	void showHideWaypointLine(Unit unit, GameForm form, boolean show);

	boolean isGameAreaLoaded();

	public boolean isUserNeedsAnimations();

	public boolean isUserNeedsNoAnimationsButNeedsVisibility();

	/**
	 * Takes a Game.EAnimSkip value, next to the two isUserNeeds queries above it.
	 */
	void startStopUserNoNeedsAnimations(Game.EAnimSkip skip);

	boolean isUserHaveShopItem(int itemShopID);

	void notifyUserAndCenterView(WorldMap.TileLocation targetCenteredView, String notifyPlayerMessageTitle,
			String notifyPlayerMessage);

	public void showMessagesActivity();
	
}
