package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.Serializable;

public class Unit extends Buildable implements Serializable {
	/**
	 * Transient fields are not serialized and read as null or default after deserialization.
	 */
	public transient int[] canCarryThese;
	public int[] canNotCarryMe;
	public transient int[] canNotCarryThese;
	private int column;
	public transient WorldMap map;
	private transient Player player;
	private int row;
	public int sight;
	public UnitList trnCanCarryThese;
	public UnitList trnCanNotCarryMe;
	public UnitList trnCanNotCarryThese;
	public int rangeAttack = 1;
	public int rangeAttackMin = 0;
	@Deprecated
	public int rangeFly = 0;
	@Deprecated
	public int rangeFlySpace = 0;
	public int mendRate = 0;
	public int healRate = 0;
	public int rangeHeal = 0;
	public boolean canWalkWater = false;
	public boolean canWalkGround = true;
	public boolean canWalkHill = false;
	public boolean canWalkForest = false;
	public boolean canWalkSpace = false;
	public boolean canFlyAsteroid = false;
	public boolean canOccupyBuilding = false;
	public int carryCapacity = 0;
	@Deprecated
	public boolean isWalkableThrough = true;
	public boolean isFactory = false;
	public boolean isCarrierRemovesTerrainDrawbacks = false;
	public float convertPossibility = 0.0F;
	public transient Unit carriedBy = null;
	public boolean isStealthUnit = false;
	public boolean canSeeStealthUnits = false;
	public boolean isUnderConstruction = false;

	/**
	 * Here `type` is the unit to be carried and `this.type` is the carrier. Both rule lists are
	 * read from the carried type's sample. When neither list exists, only the carrier's
	 * canNotCarryMe list can refuse.
	 */
	public boolean canCarryMeCheck(int type) {
		Unit victomUnit = UnitSamples.getSample(type);
		if (	victomUnit.canNotCarryTheseGet() == null 
				&&
				victomUnit.canCarryTheseGet() == null	) {
			//group is free
			Unit carrier = UnitSamples.getSample(this.type);
			if (	carrier.canNotCarryMeGet() == null
					||
					ZTSPacket.arrayFind(carrier.canNotCarryMeGet(), type) == -1	) {
				return true;
			}
		} else {
			// notForbidden is true only if a canNotCarryThese list exists and lacks the carrier.
			// If a canCarryThese list exists, only membership in it allows carrying, and
			// notForbidden is ignored.
			boolean notForbidden =	victomUnit.canNotCarryTheseGet() != null
					&&
					ZTSPacket.arrayFind(victomUnit.canNotCarryTheseGet(), this.type) == -1;
			if (	victomUnit.canCarryTheseGet() == null	) {
				return notForbidden;
			}
			if (	ZTSPacket.arrayFind(victomUnit.canCarryTheseGet(), this.type) != -1	) {
				return true;
			}
		}
		return false;
	}

	public boolean canCarryOneMore(boolean fSkipFactoryOption) {
		// A factory keeps one slot free unless fSkipFactoryOption is set. For example,
		// carryCapacity 3 on a factory allows at most 2 carried units.
		final int buildingOpt 
			= (	fSkipFactoryOption 
					||
					!isFactory()		)
				?
					0
				:
					1
		;

		return canCarry() && getCarriedUnits().size() < carryCapacity - buildingOpt;
	}

	public int[] canCarryTheseGet() {
		return
				LoadUnitDefinitions.translateUnitlistRuntimeArray(
					this
					,
					canCarryThese
					,
					trnCanCarryThese
					,
					"trnCanCarryThese"
					,
					unitTypeName
				)
		;
	}

	public boolean canCastAnythingOnUnit(Unit unit, boolean bFriendly) {
		return getBestSpellOnUnit(unit, false, bFriendly) != null;
	}

	public boolean canConvert() {
		// Any possibility above zero enables converting.
		return convertPossibility > 0;
	}

	@Deprecated
	public boolean canConvertToRangeCheck(int targetRow, int targetColumn, int moveRange) {
		// Example: distance 2 plus moveRange 1 fits a cast range of 3.
		int distanceFromMe = WorldMap.getTileDistance(this, targetRow, targetColumn);

		return 	distanceFromMe
				+
				moveRange
				<=
				getCastRangePLAIN(null)
			;
	}

	@Deprecated
	public boolean canConvertToTile(WorldMap map, int targetRow, int targetColumn, int movementRange, Const.EffectDef cast) {
		return  canShootOrConvertToTile(map, targetRow, targetColumn, movementRange, false, true, false, cast);
	}

	public boolean canCounterAttack(Unit enemy) {
		if (	isUnderConstruction		)
			return false;
		// Counterattacks happen only at distance exactly 1, and only against valid target types.
		if (	WorldMap.getUnitDistance(this, enemy) != 1	) {
			return false;
		} else if (	isDisabled()	) {
			return false;
		} else if (	hasSpecUnitAction(ESpecUnitAction.CAN_NOT_COUNTERATTACK)	) {
			return false;
		} else if (	enemy.hasSpecUnitAction
				(ESpecUnitAction.IS_INATTACKABLE)) {
			return false;
		} else if (	isValidTarget(enemy.type)	) {
			return true;
		}
		return false;
	}

	public boolean canFly() {
		// The deprecated rangeFly still grants flying.
		return	(	rangeFly > 0
				||
				hasSpecUnitAction(ESpecUnitAction.CAN_FLY)
				||
				hasSpecUnitAction(ESpecUnitAction.CAN_FLY_HIGH)
			)
				?
					true
					:
					false
			;
	}

	public boolean canFlySpace() {
		return rangeFlySpace > 0;
	}

	public boolean canHeal() {
		if (	isUnderConstruction		)
			return false;
		if (	healRate != 0	)
			return true;
		else
			return false;
	}

	public boolean canHealCarriedUnits() {
		if (	isUnderConstruction		)
			return false;
		return canHeal();
	}

	public boolean canHealToTile(WorldMap map, int tileRow, int tileColumn) {
		if (map.isTileInMap(tileRow, tileColumn)==false) {
			return false;
		}
		if (map.getTileTerrain()[tileRow][tileColumn] == null) {
			return false;
		}
		if (	!isRemainingAction()	)
			return false;
		Unit targetUnit = map.getTileUnits()[tileRow][tileColumn];
		if (	targetUnit == null	)
			return false;
		if (	!canHeal()	)
			return false;
		// A unit healing through a weapon-like effect skips the injured and healable checks.
		if (	EffectManager.hasWeaponEffect(this, -1)	) {
			//no need to prove healability if this unit healing thru a weapon like spell
		}else if (	canHealUnit(targetUnit)	) {
			//try the main selected tile
		} else if (	targetUnit.canCarry()	) {
			//if the heal fails on the carrier, look for a carried unit
			boolean foundOne = false;
			// The carrier fallback applies only to a bridge-like carrier currently carrying units.
			// The ally check below then uses that carried unit.
			if (	targetUnit.isCarryingCurrently() && targetUnit.isBridgeLike()	) {
				targetUnit = targetUnit.getFirstCarriedUnitToDamage();
				if (	canHealUnit(targetUnit)	)
					foundOne = true;
			}
			if (	!foundOne	)
				return false;
		} else {
			return false;
		}

		// Range is measured to the requested tile, not to the carried unit.
		if (	WorldMap.getTileDistance(getSafeRow(), getSafeCol(), tileRow, tileColumn)
				>
				rangeHeal	) {
			return false;
		}

		boolean canHealToTile = true;
		if (	targetUnit.player != player	) {
			if (	player.isAlly(targetUnit.player)	)
				canHealToTile = true;
			else
				canHealToTile = false;
		}

		return canHealToTile;
	}

	public boolean canHealUnit(Unit u) {
		if (	!u.isUnitInjured()	) {
			return false;
		} else if (	!u.canBeHealed(this)	){
			return false;
		}
		return true;
	}

	public boolean canLoadUnload() {
		// CAN_LOAD_UNLOAD overrides CAN_NOT_LOAD_UNLOAD. With neither flag set, loading is
		// allowed.
		if (	hasSpecUnitAction(ESpecUnitAction.CAN_LOAD_UNLOAD)	)
			return true;
		else if (	hasSpecUnitAction(ESpecUnitAction.CAN_NOT_LOAD_UNLOAD)	)
			return false;
		else
			return true;
	}

	public boolean canMend() {
		if (	isUnderConstruction		)
			return false;
		if (	mendRate != 0	)
			return true;
		else
			return false;
	}

	public boolean canMendCarriedUnits() {
		if (	isUnderConstruction		)
			return false;
		// Only menders with zero mend range mend the units they carry.
		return canMend() && getSafeMendRange() == 0/*only menders without range mend the units they carry*/;
	}

	public boolean canMendCurrently() {
		if (	!isCarriedCurrently()	)
			return true;
		// A carried unit can mend only if its carrier allows it.
		return carriedBy.canCarriedUnitsMendFromMe();
	}

	public boolean canMendToTile(WorldMap map, int tileRow, int tileColumn) {
		if (map.isTileInMap(tileRow, tileColumn)==false) {
			return false;
		}
		if (map.getTileTerrain()[tileRow][tileColumn] == null) {
			return false;
		}
		if (	!isRemainingAction()	)
			return false;
		if (	!canMendCurrently()	)
			return false;
		Unit targetUnit = map.getTileUnits()[tileRow][tileColumn];
		if (	targetUnit == null	)
			return false;
		if (	!canMend()	)
			return false;
		if (	!targetUnit.isUnitInjured()	)
			return false;
		if (	!targetUnit.canBeMended(this)	)
			return false;
		if (	WorldMap.getTileDistance(this, tileRow, tileColumn)
					>
					getSafeMendRange()	) {
			return false;
		}
		boolean canMendToTile = true;
		if (	targetUnit.player != player	) {
			if (	player.isAlly(targetUnit.player)	)
				canMendToTile = true;
			else
				canMendToTile = false;
		}

		return canMendToTile;
	}

	public boolean canMendToTile(WorldMap map, Unit u) {
		// Uses the tile of u closest to this unit, so multi-tile units are reached at their
		// nearest edge.
		WorldMap.TileLocation closestTile = map.getTileClosestUnitTile(u, getSafeRow(), getSafeCol());
		return canMendToTile(map, closestTile.row, closestTile.column);
	}

	public boolean canMove() {
		return getMovementRange() > 0;
	}

	public boolean canMoveAdjacentOrToTile(
			int tileRow, int tileColumn, boolean includeIntersects, boolean includeThisTile, boolean isFinishTile
	) {
		boolean canMove =false;
		// The highlight is computed once and shared by all five checks. Neighbours outside the map
		// are rejected by canMoveToTile.
		int[][] highLight = this.map.highlightForUnit(this, 0, isFinishTile, false);

		if (includeThisTile	)
			canMove
				=
				!canMove
					&&
					canMoveToTile(this.map, tileRow, tileColumn, highLight, isFinishTile)
			;
		if (	!canMove &&	includeIntersects	) {
			canMove =		canMove
							||
							(
								canMoveToTile(
										this.map, tileRow + 1, tileColumn, highLight, isFinishTile
								)
								||
								canMoveToTile(
									this.map, tileRow - 1, tileColumn, highLight, isFinishTile
								)
								||
								canMoveToTile(
										this.map, tileRow, tileColumn - 1, highLight, isFinishTile
								)
								||
								canMoveToTile(
										this.map, tileRow, tileColumn + 1, highLight, isFinishTile
								)
							)
					;
		}
		return canMove;
	}

	public boolean canMoveAdjacentOrToTile(
			Unit u, boolean includeIntersects, boolean includeThisTile, boolean isFinishTile
	) {
		return canMoveAdjacentOrToTile(
				u.getSafeRowLATER()
				,
				u.getSafeColLATER()
				,
				includeIntersects
				,
				includeThisTile
				,
				isFinishTile
		);
	}

	public boolean canMoveSomeWhere(WorldMap map, int[][] highLight, boolean isFinishTile) {
		if (highLight == null) {
			highLight = map.highlightForUnit(this, 0, isFinishTile, false);
		}
		for (int tileRow=0; tileRow<highLight.length; tileRow++) {
			for (int tileColumn=0; tileColumn<highLight[tileRow].length; tileColumn++) {
				int tileHighLightType = highLight[tileRow][tileColumn];
				// This unit's own tile never counts, even when highlighted. Highlight values 2 and
				// 3 mark reachable tiles.
				if (		tileRow != getSafeRow()
						||
						tileColumn != getSafeCol()	) {
					if (		tileHighLightType == 3
							||
							tileHighLightType == 2	) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean canMoveToTile(WorldMap map, int tileRow, int tileColumn, int[][] highLight, boolean isFinishTile) {
		boolean canMove = false;
		if (!map.isTileInMap(tileRow, tileColumn)) {
			return canMove;
		}
		if (highLight == null) {
			highLight = map.highlightForUnit(this, 0, isFinishTile, false);
		}
		int tileHighLightType = highLight[tileRow][tileColumn];
		if (		tileHighLightType == 3
				||
				tileHighLightType == 2
				) {
			canMove = true;
		}

		return canMove;
	}
	
	public boolean canMoveToTile(WorldMap map, Unit u, int[][] highlight, boolean isFinishTile) {
		if (	!u.isSingleTiled()	) {
			return canMoveToTile(map, u.getSafeRow(), u.getSafeCol(), highlight, isFinishTile);
		} else {
			boolean is = false;
			if (	highlight == null	)
				highlight = map.highlightForUnit(this, 0, isFinishTile, false);
			for (WorldMap.TileLocation tl: u.getUnitTiles()) {
				int tt = highlight[tl.row][tl.column];
				if (	tt == 3
						||	
						tt == 2) {
					is = true;
					break;
				}
			}
			return is;
		}
	}

	public int[] canNotCarryMeGet() {
		return	LoadUnitDefinitions.translateUnitlistRuntimeArray(
				this, canNotCarryMe, trnCanNotCarryMe, "trnCanNotCarryMe", unitTypeName
		);
	}

	public int[] canNotCarryTheseGet() {
		return	LoadUnitDefinitions.translateUnitlistRuntimeArray(
				this, canNotCarryThese, trnCanNotCarryThese, "trnCanNotCarryThese", unitTypeName
		);
	}

	public boolean canOccupyBuildingOrCanTransformToOne() {
		return	(	canOccupyBuilding
				||
				hasSpecUnitAction(ESpecUnitAction.AI_USE_AS_OCCUPIER));
	}

	public Unit canSeeStealthUnit(Unit enemy) {
		boolean thisItSampleUnit = isSampleUnit();
		boolean otherUnitIsEnemy = false;
		// A sample unit never treats the other unit as an enemy, so it always gets the unit back.
		// Alliance overrides the plain player comparison when both players exist.
		if (	!thisItSampleUnit	) {
			otherUnitIsEnemy = enemy != null && enemy.getPlayer() != getPlayer();
			if (	enemy != null
					&&
					enemy.getPlayer() != null
					&&
					getPlayer() != null	) {
				otherUnitIsEnemy = !enemy.getPlayer().isAlly(getPlayer());
			}
		}
		int[] defineDetectedStealthedUnitTypes = UnitSamples.getSample(this.type).detectedStealthUnitsGet();
		boolean canSeeStealthUnits = canSeeStealthUnits();

		// A null detection list on the sample means every stealth type is detected.
		boolean visible = (enemy != null)
				?
				(	canSeeStealthUnits
						&&
					(	defineDetectedStealthedUnitTypes == null
							||
							ZTSPacket.arrayFind(defineDetectedStealthedUnitTypes, enemy.type) > -1
					)	)
				:
					canSeeStealthUnits
		;

		// Hidden only when all hold: an enemy, not seen through detection, a stealth unit, and
		// more than one tile away. Adjacent stealth units are always seen.
		return
				enemy != null
				&&
				otherUnitIsEnemy
				&&
				!visible
				&&
				enemy.isStealthUnit()
				&&
				WorldMap.getUnitDistance(this, enemy) > 1
						?
								null
								:
								enemy
				;
	}

	public boolean canSeeStealthUnits() {
		return	canSeeStealthUnits
				||
				hasSpecUnitAction(ESpecUnitAction.STEALTH_CAN_SEE_STEALTH);
	}

	public Unit canSeeUnit(Unit enemy) {
		// Units of this unit's own player are always returned. A null enemy returns null.
		return	enemy != null
				&&
				enemy.getPlayer() != getPlayer()
				&&
				WorldMap.getUnitDistance(this, enemy) > sight
						?
								null
								:
								enemy
				;
	}

	public boolean canShootFromToRangeCheck(Unit enemyUnit, int fromTileRow, int fromTileColumn, int targetRow, int targetColumn, int movementRange) {
		if (enemyUnit != null) {
			// When enemyUnit is given, the from-tile arguments are replaced. Max range is measured
			// from this unit's closest tile to the target, min range from its farthest tile.
			WorldMap.TileLocation enemyClosestTile = getTileClosestUnitTileHandleMegaBuilding(targetRow, targetColumn);
			fromTileRow = enemyClosestTile.row;
			fromTileColumn = enemyClosestTile.column;
		}

		// Example: rangeAttack 3 and rangeAttackMin 2 at distance 1 with movementRange 0 gives 1
		// <= 3 but 1 < 2, so the target is too close. rangeAttackMin 0 disables the minimum.
		boolean inMaxRange = 	WorldMap.getTileDistance(fromTileRow, fromTileColumn, targetRow, targetColumn)
								+
								movementRange
								<=
								rangeAttack;
		boolean inMinRange = true;
		if (inMaxRange) {
			if (rangeAttackMin > 0) {
				if (enemyUnit != null) {
					WorldMap.TileLocation enemyFarestTile = getTileFarestUnitTileHandleMegaBuilding(targetRow, targetColumn);
					fromTileRow = enemyFarestTile.row;
					fromTileColumn = enemyFarestTile.column;
				}
				inMinRange =	WorldMap.getTileDistance(fromTileRow, fromTileColumn, targetRow, targetColumn)
								+
								movementRange
								>=
								rangeAttackMin;
			}
		}
		return	inMaxRange
				&&
				inMinRange;
	}

	public boolean canShootOrConvertToTile(WorldMap map, int targetRow, int targetColumn, int movementRange, boolean shoot, boolean fhandleStealth, boolean skipRangeCheck, Const.EffectDef cast) {
		if (map.isTileInMap(targetRow, targetColumn)==false) {
			return false;
		}
		if (	!hasRemainingAction()	)
			return false;
		if (	!canAttackOrCastByStatus() ) {
			return	false;
		}
		// Passing this with 0,0 makes the range check measure from this unit's own closest tile.
		if (shoot && !skipRangeCheck && !canShootFromToRangeCheck(this, 0, 0, targetRow, targetColumn, movementRange))
			return false;
		else if (!shoot && !skipRangeCheck && !canConvertToRangeCheck(targetRow, targetColumn, movementRange))
			return false;

		if (isCarriedCurrently() && !carriedBy.isCarrierLetsShoot(this, null)
				)
			return false;	

		Unit targetUnit, carriedTarget;
		targetUnit = map.getTileUnits()[targetRow][targetColumn];
		// A damageable carried unit is targeted instead of its carrier. On a non-bridge carrier a
		// stealth passenger is never exposed. On a bridge it is exposed only if this player can
		// see it.
		if (	targetUnit != null && targetUnit.isCarryingCurrently() && targetUnit.isCarriedDamagable(cast)
				) {
			carriedTarget = targetUnit.getFirstCarriedUnitToDamage();
			if (!targetUnit.isBridgeLike()) {
				if (	!carriedTarget.isStealthUnit()	)
					targetUnit = carriedTarget;
			} else if (	!carriedTarget.isStealthUnit() || getPlayer().isStealthUnitVisibleToMe(carriedTarget)	) {
				//on a bridge a visible stealth unit can be targeted too
				targetUnit = carriedTarget;
			}
		}

		// The stealth check runs after the carried-unit swap, so it applies to the unit actually
		// targeted.
		if (fhandleStealth) {
			targetUnit = canShootOrConvertToUnitStealthCheck(targetUnit);
		}
		if (	targetUnit == null	) {
			return false;	//nothing there or hidden by stealth
		} else if (	targetUnit.isInattackableNow(cast)
				) {
			return false;
		} else if (	!isValidTarget(targetUnit.type)	) {
			return false;
		} else if (	targetUnit.isCarriedDamagable(cast)
				&&
				!targetUnit.isCarryingCurrently()
				&&
				targetUnit.isInattackable()	) {
			return false;
		} else if (	targetUnit.canCarry()
				&&
				!shoot	) {
			return false;
		}
		// Targets of this unit's own player fall through to false. Allies are refused, and the
		// line-of-fire block is tested last, only for enemies.
		if ( targetUnit.player != player	) {
			if ( player.isAlly(targetUnit.player)	)
				return false;
			else if (	!shoot
					&&
					!targetUnit.canBeConverted()	) {
				return false;
			}
			if (	isTargetingBlocked(this.map, getSafeLocation(), this.map.getTileLocation(targetRow, targetColumn))	)
				return false;
			return true;
		}
		return false;
	}

	public Unit canShootOrConvertToUnitStealthCheck(Unit enemy) {
		return	enemy != null
				&&
				enemy.isStealthUnit()
				&&
				!getPlayer().isStealthUnitVisibleToMe(enemy)
						?
								null
								:
								enemy
				;
	}

	public boolean canShootToTile(WorldMap map, int targetRow, int targetColumn, int movementRange) {
		return  canShootOrConvertToTile(map, targetRow, targetColumn, movementRange, true, true, false, null);
	}

	public boolean canShootToTile(WorldMap map, Unit unitHoveredOnTile) {
		WorldMap.TileLocation closestTile = map.getTileClosestUnitTile(unitHoveredOnTile, getSafeRow(), getSafeCol());
		return  canShootOrConvertToTile(map, closestTile.row, closestTile.column, 0, true, true, false, null);
	}

	public boolean canSpyCarrier() {
		return (hasSpecUnitAction(ESpecUnitAction.CAN_SPY_ENEMY_CARRIER)?true:false);
	}

	public boolean canSteal() {
		return (hasSpecUnitAction(ESpecUnitAction.CAN_STEAL_TECH_FROM_TC)?true:false);
	}

	/**
	 * Returns -1 when the tile is forbidden, 2 when it is free to enter, 3 when this unit moves
	 * into the unit on the tile, and 4 when it passes through that unit. A non-null
	 * direclyTargeted replaces targetRow and targetColumn.
	 */
	public int canStepOnTile(WorldMap map, int targetRow, int targetColumn, int moveMode, WorldMap.TileLocation direclyTargeted, boolean fStopEnemy, boolean fInitMove, boolean fAIAct) {
		if ( direclyTargeted != null ) {
			targetRow = direclyTargeted.row;
			targetColumn = direclyTargeted.column;
		}

		if (map.isTileInMap(targetRow, targetColumn)==false) {
			return -1;
		}
		WorldMap.Tile terrainTile = map.getTileTerrain()[targetRow][targetColumn];
		if (terrainTile == null) {
			return -1;
		} else if (fAIAct && !map.isRevealedMap() && !map.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(targetRow, targetColumn)) {
			return 2;
		}

		Unit unitEffectedByTerrain = null;
		if ( fStopEnemy ) {
			Unit tileObstacles = map.getTileUnits()[targetRow][targetColumn];
			if ( tileObstacles == this ) {
				tileObstacles = null;	//myself doesn't stop me...
			}
			// An enemy stealth unit that this player cannot see, or that is steppable, is treated
			// as an empty tile rather than a blocker.
			if ( !isSampleUnit() && tileObstacles != null && tileObstacles.isStealthUnit() && !tileObstacles.getPlayer().isAlly(getPlayer())	) {
				if ( !getPlayer().isStealthUnitVisibleToMe(tileObstacles) || tileObstacles.isSteppable() ) {
					tileObstacles = null;
				}
			}
			if ( tileObstacles != null && tileObstacles.hasSpecUnitAction(ESpecUnitAction.IS_STEPPABLE) ) {
				tileObstacles = null;
			}
			// For AI moves, a stealth obstacle that the current player cannot see does not
			// influence the result.
			if ( !fAIAct || tileObstacles == null || !tileObstacles.isStealthUnit() || map.turnHandler.getCurrentPlayer().isStealthUnitVisibleToMe(tileObstacles)	) {
				unitEffectedByTerrain = tileObstacles;
			}
		}

		// -1: forbidden, 2: allowed, 3: moves into the unit on the tile, 4: passes through the unit on the tile
		int stepStatus = 2;
		boolean bCarrierIgnoresTerrainDrawbacks = false;
		if ( unitEffectedByTerrain != null ) {
			if ( !isSampleUnit() ) {
				// tile drawbacks
				bCarrierIgnoresTerrainDrawbacks = unitEffectedByTerrain.isCarrierRemovesTerrainDrawbacks;
				if ( unitEffectedByTerrain.player == player || ( unitEffectedByTerrain.getPlayer().isAlly(getPlayer()) && unitEffectedByTerrain.isBridgeLike() ) ) {
					// For own units, and for allied bridge-like units, modes 0 and 1 prefer
					// boarding (3) over passing through (4). Other modes only care whether the
					// unit is walkable-through.
					if ( moveMode == 0 || moveMode == 1 ) {
						if ( unitEffectedByTerrain.canCarryMeAfterMovingIn(this, fInitMove) != null )	{
							stepStatus = 3;
						} else if ( unitEffectedByTerrain.isWalkableThrough() || unitEffectedByTerrain.canThisGoTruMe(this) ) {
							stepStatus = 4;
						} else {
							stepStatus = -1;
						}
					} else {
						if ( !unitEffectedByTerrain.isWalkableThrough() ) {
							stepStatus = -1;
						}
					}
				} else if ( moveMode == 0 && !hasSpecUnitAction(ESpecUnitAction.CAN_GO_TRU_ENEMY_OBJECTS) ) {
					if ( player.isAlly(unitEffectedByTerrain.player) ) {
						stepStatus = 
								(	unitEffectedByTerrain.isWalkableThrough() || unitEffectedByTerrain.canThisGoTruMe(this)	)
								?
										4
										:
											-1
						;
					} else {
						// A non-allied unit can be entered (3) only when it is an empty,
						// occupiable, walkable-through carrier and this unit can occupy buildings.
						// Otherwise it can only be passed through, or it forbids the step.
						stepStatus =	(	
								(	unitEffectedByTerrain.isWalkableThrough()	)
									&& unitEffectedByTerrain.canCarry() && unitEffectedByTerrain.isOccupiable()
									&& !unitEffectedByTerrain.isCarryingCurrently()
									&&
									canOccupyBuilding
									&&
									unitEffectedByTerrain.canCarryMeAfterMovingIn(this, fInitMove) != null
							)
							?
									3
									:
										(
												unitEffectedByTerrain.canThisGoTruMe(this)
												?
														4
														:
															-1
										)
								;
					}
				} else {
					stepStatus =	(	
							(	unitEffectedByTerrain.isWalkableThrough()	)
								&& unitEffectedByTerrain.canCarry() && unitEffectedByTerrain.isOccupiable()
								&& !unitEffectedByTerrain.isCarryingCurrently()
								&&
								canOccupyBuilding
								&&
								unitEffectedByTerrain.canCarryMeAfterMovingIn(this, fInitMove) != null
						)
						?
								3
								:
									4
							;
				}
			} else {
				// A sample unit has no player, so any unit on the tile forbids the step.
				stepStatus = -1;
			}
		}
		boolean canEnterTilewithWater = terrainTile.hasTerrainTypeID()
				&&
				hasTerrainAffinity()
				&&
				terrainTile.isTerrainWater()
				&&
				moveMode == 3		
		;
		// Units with terrain affinity skip the generic terrain rules below. Water only counts for
		// them in move mode 3.
		if ( hasTerrainAffinity() ) {
			//terrain affinity
			return canStepOnTileTerrainCheck(stepStatus, terrainTile, unitEffectedByTerrain, canEnterTilewithWater);
		}
		//normal logic, for all kinds of terrain
		boolean canEnterTile = 
							(	!terrainTile.isWater()															//is not water
									||
									terrainTile.isLand()												//is land
									||
									canSwim()																//can swim
									||
									canFly()																//can fly
									||
									canWalkWater															//can walk water
									||
									moveMode == 3												//move mode 3 ignores water
							)
								&&
									(	!terrainTile.isHill()											//is not hill
											||
											canWalkHill																//can walk hill
											||
											canFly()															//can fly
									)
								&&
									(	!terrainTile.isWood()											//is not wood tile
											||
											canWalkForest()															//can walk forest
											||
											canFly()															//can fly
									)
								&&
									(	!terrainTile.isClearGround()											//is not ground tile
											||
											terrainTile.isWater()															//is water
											||
											canWalk()																//can walk
											||
											canFly()															//can fly
											||
											canWalkGround														//can walk ground
									)
								&&
									(	!terrainTile.isSpace()											//is not space tile
											||
											canFlySpace()															//can fly space
											||
											canWalkSpace																//can walk space
									)
								&&
									(	!terrainTile.isSpaceAsteroid()											//is not asteroid tile
											||
											canFlyAsteroid															//can fly asteroids
									)
		;
		// A unit on the tile that removes terrain drawbacks lets the step status stand even when
		// this unit could not enter the terrain on its own.
		return 
				(	canEnterTile
						||
						bCarrierIgnoresTerrainDrawbacks	)
						?
								stepStatus
								:
									-1
				;
	}

	public int canStepOnTile(WorldMap map, int targetRow, int targetColumn, int moveMode, boolean fStopEnemy, boolean fInitMove, boolean fAIAct) {
		if ( !isSingleTiled()
				&&
				fStopEnemy
				) {
			// Every footprint tile is checked. A single -1 forbids the move, otherwise the highest
			// status wins: {2, 4, 2} gives 4. An empty footprint gives 0.
			WorldMap.TileLocation[] tls = getUnitTilesWithStartTile(targetRow, targetColumn);
			int[] moveStatus = new int[tls.length];
			for (int index=0; index < tls.length; index++) {
				moveStatus[index] = canStepOnTile(map, targetRow, targetColumn, moveMode, tls[index], true, fInitMove, fAIAct);
			}
			int bestCheck = 0;
			for (int index=0; index < moveStatus.length; index++) {
				if (	moveStatus[index] == -1	) {
					return -1;
				}
			}
			for (int index=0; index < moveStatus.length; index++) {
				if (	moveStatus[index] > bestCheck	)		bestCheck = moveStatus[index];
			}
			return bestCheck;
		} else {
			// Otherwise only the given tile is checked, and units on it are always considered.
			return canStepOnTile( map,  targetRow,  targetColumn, moveMode, null,  true,  fInitMove, fAIAct);
		}
	}

	/**
	 * Can Step On Tile
	 * @param map mission map
	 * @param targetRow targeted row
	 * @param targetColumn targeted column
	 * @param fInitMove initial move
	 * @param fAIAct AI is acting
	 * @return -1 if the tile can not be stepped on, otherwise the step status
	 */
	public int canStepOnTile(WorldMap map, int targetRow, int targetColumn, boolean fInitMove, boolean fAIAct) {
		return canStepOnTile(map, targetRow, targetColumn, 0, true, fInitMove, fAIAct);
	}

}
