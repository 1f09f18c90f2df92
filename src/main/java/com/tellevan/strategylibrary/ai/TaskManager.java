/*
 * Turns a unit's high-level AI task into at most one concrete action for the current turn, a
 * BasicTaskToPost, or null when nothing fits. getBasicTaskToPost picks, per task type, between
 * acting on the target now and moving toward it. The moves come from the
 * evaluateGetCloserToBeInRange methods: they build a reachability grid with highlightForUnit, ask
 * the path finder for a route and walk it back to the farthest reachable tile. If that yields
 * nothing, a nearest-tile scan over the whole grid is the fallback. Along the way these methods
 * also change unit state: they register or drop carrier calls, clear waypoints and zero remaining
 * movement.
 */
package com.tellevan.strategylibrary.ai;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.Arrays;

public class TaskManager {
	
    /**
     * FOR_RANGED stops at a tile from which the target can be shot, FOR_WAYPOINT limits the path
     * search to the remaining movement and clears a reached waypoint, and FOR_NORMAL just gets as
     * close as possible.
     */
    public enum EGetCloser {FOR_RANGED, FOR_WAYPOINT, FOR_NORMAL};

	public TaskManager() {}

	
	/**
	 * Tries the tile itself first when checkTarget is set, then, when checkAdjacent is set, its
	 * four neighbours in the order row+1, row-1, col+1, col-1, stopping at the first that
	 * canMoveToTile accepts. row and column are only meaningful when can is true; otherwise they
	 * hold the last candidate tried, or are never set if both flags are false.
	 */
	public CanMoveAdjacentOrToTileExtraResult canMoveAdjacentOrToTileExtra(int tileRow, int tileCol, boolean checkAdjacent, boolean checkTarget, boolean carrierOnly, Unit me) {
	    // Eval if I can move onto the tile or next to it
	    CanMoveAdjacentOrToTileExtraResult ret = new CanMoveAdjacentOrToTileExtraResult();
	    
	    // The reachability grid is computed once and shared by every candidate check below.
	    int[][] highlight = me.map.highlightForUnit(me, 0, carrierOnly, false);
	    ret.can = false;
	    
	    if(checkTarget) {
	        ret.can = me.canMoveToTile(me.map, tileRow, tileCol, highlight, carrierOnly);
	        ret.row = tileRow;
	        ret.column = tileCol;
	    }

	    if(!ret.can && checkAdjacent) {
	        ret.can = me.canMoveToTile(me.map, tileRow+1, tileCol, highlight, carrierOnly);
	        ret.row = tileRow+1;
	        ret.column = tileCol;
	    }

	    if(!ret.can && checkAdjacent) {
	        ret.can = me.canMoveToTile(me.map, tileRow-1, tileCol, highlight, carrierOnly);
	        ret.row = tileRow-1;
	        ret.column = tileCol;
	    }

	    if(!ret.can && checkAdjacent) {
	        ret.can = me.canMoveToTile(me.map, tileRow, tileCol+1, highlight, carrierOnly);
	        ret.row = tileRow;
	        ret.column = tileCol+1;
	    }

	    if(!ret.can && checkAdjacent) {
	        ret.can = me.canMoveToTile(me.map, tileRow, tileCol-1, highlight, carrierOnly);
	        ret.row = tileRow;
	        ret.column = tileCol-1;
	    }

	    return ret;	    
	}
	
	
	/**
	 * Returns null for a dead unit or when no action fits. Each case tries to act on the target
	 * first and otherwise falls back to a move, so a unit with neither action nor movement left
	 * gets null.
	 */
	public BasicTaskToPost getBasicTaskToPost(Ai.AiTask task, Unit me) {
	    BasicTaskToPost toPost = null;

	    if(!me.isAlive()) return null;
	    
	    switch(task.getTaskType()) {
            case Ai.TASK_DO_WATER_CARRY:
                if(!task.getTarget().isAlive()) break;
                
                // Only the carrier assigned to the target's carrier call heads for that call's
                // rendezvous tile; other units get no task from this case.
                if(me.getRemainingMovement() > 0 && task.getTarget().getAiCallCarrier() != null && task.getTarget().getAiCallCarrier().getAssignedCarrier() == me) {
                    int rowc = task.getTarget().getAiCallCarrier().getTileRendezvous().row;
                    int colc = task.getTarget().getAiCallCarrier().getTileRendezvous().column;
                    toPost = me.getTaskManager().evaluateGetCloserToBeInRange(rowc, colc, false, EGetCloser.FOR_NORMAL, me);
                }
                break;
	            
                
                
	        case Ai.TASK_TC_GO_DEFEND:
	        case Ai.TASK_TC_OCCUPY_ENEMY:
	        case Ai.TASK_TC_OCCUPY_NEUTRAL:
    	        // Already standing on the target: movement is set to 0 so the unit stays put this
    	        // turn, and no task is posted.
    	        if(WorldMap.getUnitDistance(me, task.getTarget()) == 0) {
    	            me.setRemainingMovement(0, true);
    	            break;
    	        }

    	        // Moves straight onto the target when it is reachable now, otherwise only
    	        // approaches it.
    	        if(me.getRemainingMovement() > 0 && me.canMoveToTile(me.map, task.getTarget(), null, false)) {
    	            toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER());
    	        } else if(me.getRemainingMovement() > 0) {
    	            toPost = me.getTaskManager().evaluateGetCloserToBeInRange(task.getTarget(), false, me);
    	        }
	            break;
	            
	            
	        case Ai.TASK_MEND_UNIT:
	            if(!task.getTarget().isAlive()) break;
                
                if(task.getTarget().canBeMended(me)) {
    	            if(me.isRemainingAction() && me.canMendToTile(me.map, task.getTarget())) {
                        toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MEND, me, task.getTarget().getSafeRow(), task.getTarget().getSafeCol());
                    } else if(me.getRemainingMovement() > 0 && !me.canMendToTile(me.map, task.getTarget())) {
                        toPost = me.getTaskManager().evaluateGetCloserToBeInRangeForMending(task.getTarget(), me);
                    }
                }
                break;
                
            case Ai.TASK_HEAL_UNIT:
                if(!task.getTarget().isAlive()) break;
                
                if(task.getTarget().canBeHealed(me)) {
                    if(me.isRemainingAction() && me.canHealToTile(me.map, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER())) {
                        toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_HEAL, me, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER());
                    } else if(me.getRemainingMovement() > 0) {
                        toPost = me.getTaskManager().evaluateGetCloserToBeInRange(task.getTarget(), false, me);
                    }
                }
                break;
                
            case Ai.TASK_SPELL_ON_FRIENDLY_UNIT:
                if(!task.getTarget().isAlive()) break;
                
                if(me.isRemainingAction() && EffectManager.canCastSelectedEffectToUnit(me, task.getTarget())) {
                    toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_SPELLCAST, me, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER());
                }
                break;
                
            case Ai.TASK_BUILD_BRIDGE: {
                TileLocation tlt = task.getTargetLocation();
                if(tlt != null) {
    	            // Eval if I can be in range of the target
                    CanMoveAdjacentOrToTileExtraResult ir = me.getTaskManager().canMoveAdjacentOrToTileExtra(tlt.row, tlt.column, true, false, false, me);

                    // Building needs an adjacent tile (distance 1) and an unused action; otherwise
                    // the unit moves to a reachable neighbour of the site, or failing that
                    // approaches it over several turns.
                    if(me.isRemainingAction() && WorldMap.getTileDistance(me, tlt.row, tlt.column) == 1) {
                        toPost = new BasicTaskToPost(me.getTaskManager().convertAiTaskToBasicTask(task.getTaskType()), me, tlt.row, tlt.column);
                        
                    } else if(me.getRemainingMovement() > 0 && ir.can == true) {
                        toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, ir.row, ir.column);
                        
                    } else if(me.getRemainingMovement() > 0) {
                        toPost = me.getTaskManager().evaluateGetCloserToBeInRangeForMending(tlt, me);
                    }
                }
                break;
            }
                
                
	        
	        case Ai.TASK_TC_BUILD_DEFENSE:
	        case Ai.TASK_BUILD_FACTORY:
	        case Ai.TASK_TC_BUILD_DEFENSE_WALL:
	        case Ai.TASK_BUILD_CASTLE:
	        case Ai.TASK_BUILD_TECH_CENTER: {
	        	TileLocation place = null;
	        	// Only a factory may be placed on an occupied tile.
	        	boolean allowOccupied = (task.getTaskType() == Ai.TASK_BUILD_FACTORY ? true : false);
	        	
	        	// First looks for a site around the target while taking this unit into account; if
	        	// none is found, it retries with a null unit.
	        	place = task.getTarget().findBuildablePlaceAroundMe(me, allowOccupied);
	        	if(place==null) place = task.getTarget().findBuildablePlaceAroundMe(null, allowOccupied);
	        	
	        	if(place != null) {
	        		// Eval if I can be in range of the site
	        	    CanMoveAdjacentOrToTileExtraResult ir = me.getTaskManager().canMoveAdjacentOrToTileExtra(place.row, place.column, true, false, false, me);

	        		// Same order as the bridge case: build when adjacent, else step to a reachable
	        		// neighbour, else approach the target over several turns.
	        		if(me.isRemainingAction() && WorldMap.getTileDistance(me, place.row, place.column) == 1) {
	                    toPost = new BasicTaskToPost(me.getTaskManager().convertAiTaskToBasicTask(task.getTaskType()), me, place.row, place.column);
	        		} else if(me.getRemainingMovement() > 0 && ir.can == true) {
	                    toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, ir.row, ir.column);
	        		} else if(me.getRemainingMovement() > 0) {
		        	    toPost = me.getTaskManager().evaluateGetCloserToBeInRange(task.getTarget(), false, me);
		        	}
	        	}
	        	
	        	break;
	        }
	        	
	        case Ai.TASK_TC_ATTACK:
	        case Ai.TASK_ATTACK_ENEMY_UNIT:
	        case Ai.TASK_ATTACK_ENEMY_BUILDING:
                if(!task.getTarget().isAlive()) break;
                
                // A ranged unit on the shore steps to a non-shore adjacent tile first
                if(me.getRemainingMovement() > 0 && !me.isCarriedCurrently() && me.rangeAttack > 1 && (me.map.isTileLandShore(me.getSafeRowLATER(), me.getSafeColLATER()) || me.map.isTileWaterShore(me.getSafeRowLATER(), me.getSafeColLATER())) 
                                && me.canShootToTile(me.map, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER(), 1)) {
                    for(WorldMap.TileLocation tl : me.map.getValidAdjacentTiles(me)) {
                        if(me.canStepOnTileReally(me.map, tl.row, tl.column, false, false) && !me.map.isTileLandShore(tl.row, tl.column) && !me.map.isTileWaterShore(tl.row, tl.column)) {
                            return new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, tl.row, tl.column);
                        }
                    }
                }
                Log.e("STEALTHAI", "get task to post START: "+Unit.logMeSafe(me)+" target: "+Unit.logMeSafe(task.getTarget())+" raminingaction:"+me.isRemainingAction()+" can shoot:"+me.canShootToTile(me.map, task.getTarget()));
                // Attack when in shooting range with an action left; otherwise approach in
                // FOR_RANGED mode so the move stops at the first tile in range.
                if(me.isRemainingAction() && me.canShootToTile(me.map, task.getTarget())) {
                    toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_ATTACK, me, task.getTarget().getSafeRow(), task.getTarget().getSafeCol());
                    Log.e("STEALTHAI", "CAN SHOOT!: "+Unit.logMeSafe(me)+" target: "+Unit.logMeSafe(task.getTarget()));

                } else if(me.getRemainingMovement() > 0) {
                    Log.e("STEALTHAI", "CAN NOT SHOOT, move!: "+Unit.logMeSafe(me)+" target: "+Unit.logMeSafe(task.getTarget()));
                    toPost = me.getTaskManager().evaluateGetCloserToBeInRange(task.getTarget(), true, me);
                }
                break;
                
                
	        case Ai.TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT: {
                if(!task.getTarget().isAlive()) break;
                
                // A casting unit on the shore steps to a non-shore adjacent tile first
                if(me.getRemainingMovement() > 0 && !me.isCarriedCurrently() && me.getCastRangePLAIN(null) > 1 && (me.map.isTileLandShore(me.getSafeRowLATER(), me.getSafeColLATER()) || me.map.isTileWaterShore(me.getSafeRowLATER(), me.getSafeColLATER())) 
                                && me.canConvertToTile(me.map, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER(), 1, null)) {
                    for(WorldMap.TileLocation tl : me.map.getValidAdjacentTiles(me)) {
                        if(me.canStepOnTileReally(me.map, tl.row, tl.column, false, false) && !me.map.isTileLandShore(tl.row, tl.column) && !me.map.isTileWaterShore(tl.row, tl.column)) {
                            return new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, tl.row, tl.column);
                        }
                    }
                }
                Const.EffectDef skill = EffectManager.getWeaponEffect(me, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);

                // Like case TASK_SPELL_ON_FRIENDLY_UNIT, there is no approach move when the effect cannot be applied.
                if(me.isRemainingAction() && (EffectManager.canCastSelectedEffectToUnit(me, task.getTarget()) || me.canConvertToTile(me.map, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER(), 0, skill))) {
                    toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_SPELLCAST, me, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER());
                }
                break;
	        }

                
            case Ai.TASK_SUMMON_NEW_UNIT:
                if(me.isRemainingAction() && me.canSummon(false)) {
                    // The target's tile is used as the spellcast location for the summon.
                    toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_SPELLCAST, me, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER());
                } 
                break;
                
            case Ai.TASK_SAVE_OWN_ASS:
                toPost = me.getTaskManager().findClosestHealerToMe(me); 
                break;
	            
	        case Ai.TASK_WANDERING_AROUND: {
                // Moves to a steppable tile found around this unit, only while movement remains.
                TileLocation attachPlace = me.findSteppablePlaceAroundMe(me, false);
                if(attachPlace != null) {
                    if(me.getRemainingMovement() > 0) {
                        toPost = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, attachPlace.row, attachPlace.column);
                    }
                }
	            break;
	        }
	    }
	    
	    return toPost;
	}
	
	
	
    /**
     * The first argument is the unit to approach and the second is the mover. Picks the tile of
     * the first unit closest to the mover, then uses the TileLocation overload with the mover.
     */
    public BasicTaskToPost evaluateGetCloserToBeInRangeForMending(Unit me, Unit target) {
		return evaluateGetCloserToBeInRangeForMending(target.map.getTileClosestUnitTile(me, target.getSafeRow(), target.getSafeCol()), target);
	}	

	
	public BasicTaskToPost evaluateGetCloserToBeInRangeForMending(TileLocation target, Unit me) {
		BasicTaskToPost bttp, result = null;
		
        // Collects the valid tiles within 1 of the target.
        ArrayList<TileLocation> tiles = me.map.getValidAdjacentTiles(new TileLocation[] {target}, 1, false, true);
		
        // Scans those neighbours ordered from the mover's position. The move is still evaluated
        // toward the target tile itself, so the scan only requires some neighbour to be really
        // steppable, and it stops at the first non-null result.
        for(TileLocation tl : me.map.getOrderedTileLocations(me.getSafeRow(), me.getSafeCol(), tiles)) {
            if(me.canStepOnTileReally(me.map, tl.row, tl.column, false, false)) {
				bttp = me.getTaskManager().evaluateGetCloserToBeInRange(target.row, target.column, true, EGetCloser.FOR_NORMAL, me);
	        
    	        if(bttp != null) {
    	            result = bttp;
    	            break;
    	        }
	        }
        }
        
		return result;
	}	
	

	/**
	 * The first argument is the unit to approach and the third is the unit that moves, whose task
	 * manager does the evaluation. followCarrier here only selects FOR_RANGED; the final call
	 * always passes true for carrier following.
	 */
	public BasicTaskToPost evaluateGetCloserToBeInRange(Unit me, boolean followCarrier, Unit target) {
		// For a multi-tile unit, the tile of it closest to the mover becomes the destination.
		TileLocation targetPlace, tp = target.map.getTileClosestUnitTile(me, target.getSafeRow(), target.getSafeCol()); 
		targetPlace = tp;
		EGetCloser getCloserType = EGetCloser.FOR_NORMAL;

		if(followCarrier)
			getCloserType = EGetCloser.FOR_RANGED;

        // A mover flagged AI_USE_AS_OCCUPIER aims instead at a tile near the approached unit's
        // tiles. The tile must lie within the walking range of the sample unit of its occupier
        // type, pass that sample's terrain check and be really steppable by the mover. The tile
        // closest to the mover wins, and the mode is reset to FOR_NORMAL.
        if(target.hasSpecUnitAction(ESpecUnitAction.AI_USE_AS_OCCUPIER)) {
            int utu = target.getUnitTypeToUseAsOccupier();
            
            if(utu > 0) {
                Unit dummy = UnitSamples.getSample(utu);
                int walklen = dummy.rangeWalk;
                TileLocation olap = null;
                int mindist = Integer.MAX_VALUE;
                
                for(TileLocation o : target.map.getValidAdjacentTiles(me.getUnitTiles(), walklen, false, false)) {
                    int dist = WorldMap.getTileDistance(target, o);
                    if(mindist > dist && Unit.canStepOnTileTerrainCheckWaterFree(dummy, target.map, o) && target.canStepOnTileReally(target.map, o.row, o.column, true, false)) {
                        mindist = dist;
                        olap = o;
                    }
                }

                if(olap != null) {
                    targetPlace = olap;
                	getCloserType = EGetCloser.FOR_NORMAL;
                }
            }
        }
        
        return target.getTaskManager().evaluateGetCloserToBeInRange(targetPlace.row, targetPlace.column, true, getCloserType, target); 
	} 
	
    
    /**
     * Steps are: settle the mode, find a path, handle carrier calls or ship unloading, then walk
     * the path back. The whole-grid scan is the final fallback. Returns null when a ranged unit is
     * already in range, or when a waypoint is within movement range.
     */
    public BasicTaskToPost evaluateGetCloserToBeInRange(int rowc, int colc, boolean followCarrier, EGetCloser getCloserType, Unit me) {
        Unit followUnit = me; 

        // A melee unit (rangeAttack at most 1) cannot use ranged stopping, so it approaches like a
        // normal unit.
        if(me.rangeAttack <= 1 && getCloserType == EGetCloser.FOR_RANGED) {
            getCloserType = EGetCloser.FOR_NORMAL;
        }
        
        if(getCloserType == EGetCloser.FOR_RANGED) {
            // Already able to shoot the destination from the current tile, so no move is needed.
            if(me.canShootFromToRangeCheck(null, me.getSafeRow(), me.getSafeCol(), rowc, colc, 0)) {
                return null;
            }
        }
        
        // A destination whose tileLands value is 0 never triggers a carrier call.
        if(followCarrier && me.map.tileLands[rowc][colc] == 0) {
            followCarrier = false;
        }
        boolean unloadHereToo = false;
        
        // A unit aboard a water transport cannot call a carrier. When the destination land cannot
        // take an unload from this carrier, the carrier itself becomes the unit whose path and
        // move are computed. That case sets unloadHereToo and takes it to the closest unloadable
        // tile instead.
        if(me.isCarriedCurrently() && me.carriedBy.isTransportWater()) {
            int landType = Math.abs(me.map.tileLands[rowc][colc]);
            
            if(landType == 0 || !me.map.isTileUnloadableToLand(me.carriedBy, landType, me, false)) { // Unload here is not possible, follow the carrier to the closest possible unload place
                followUnit = me.carriedBy;
                unloadHereToo = true;
            }
            
            followCarrier = false;
        }
        
        // The grid is built for the unit that actually moves, which may be the carrier.
        int[][] highlight = me.map.highlightForUnit(followUnit, 0, false, false);
        // Boarding an assigned carrier that is already reachable takes priority over any path.
        BasicTaskToPost carCarrier = carrierGetIntoCarrier(me, unloadHereToo, highlight);
        if(carCarrier != null)
            return carCarrier;
        
        TileLocation[] path = null; 
        // Waypoint mode caps the search at the remaining movement; the other modes pass -1.
        if(getCloserType != EGetCloser.FOR_WAYPOINT) 
            path = me.map.pathFindingManager.pathFinding.findPath(followUnit, rowc, colc, 2, -1, false);
        else
            path = me.map.pathFindingManager.pathFinding.findPath(followUnit, rowc, colc, 2, me.getRemainingMovement(), false);

        if(!unloadHereToo) {
	        if(followCarrier && me.canBeCarried) {
	        	if(path == null) {
	        		// No path found: look for one crossing water and call a carrier to its first water tile
	        		path = me.map.pathFindingManager.pathFinding.findPath(me, rowc, colc, 3, -1, false);
	        		
	        		// A carrier is requested for the first water tile on the water-crossing path,
	        		// with the destination kept as the final goal. When the normal path exists,
	        		// any earlier call is dropped.
	        		if(path != null) {
		        		for(int i = 0; i <= path.length-1; i++) {
		        			TileLocation t = path[i];
		        			if(me.map.getTileTerrain()[t.row][t.column].isWater()) {
				        		me.registerCallCarrier(1, rowc, colc, t.row, t.column);
								break;
		        			}
		        		}
	        		}
	        	} else {
	        		me.unRegisterCallCarrier();
	        	}
	        }
        }

        // Replaces the path with one for the carrier to the closest tile from which this unit can
        // unload onto the destination's land type; if there is none, the earlier path stays.
        if(unloadHereToo) {
			int landType = Math.abs(me.map.tileLands[rowc][colc]);
			
			TileLocation closestUnloadablePlace = me.map.getClosestTileUnloadableToLand(landType, me, false);

			if(closestUnloadablePlace != null) {
                if(Defines.isL()) Defines.logv("SHIP", "Relocated to unload here:"+closestUnloadablePlace.row+"/"+closestUnloadablePlace.column);

                path = me.map.pathFindingManager.pathFinding.findPath(followUnit, closestUnloadablePlace.row, closestUnloadablePlace.column, 2, -1, false);
			}
        }
        
        BasicTaskToPost move = null;
        
        if(path != null) {
	        for(int i = path.length-1; i >= 0; i--) { // Walk back from target and find the closest tile available
    			TileLocation p = path[i];
    			
    			// Only CAN_STEP_INTO and CAN_STEP tiles are reachable this turn.
    			int stepability = highlight[p.row][p.column];
    			if(stepability == Unit.CAN_STEP_INTO || stepability == Unit.CAN_STEP) {
    			    // Ranged: the target cannot be shot from this tile, so keep the previous in-range tile
    			    if(getCloserType == EGetCloser.FOR_RANGED && move != null && !me.canShootFromToRangeCheck(null, p.row, p.column, rowc, colc, 0)) {
    			        return move;
    			    }
    			    // The path is cut to end at this tile. Since i only decreases, later
    			    // iterations still index inside the shortened array.
    			    path = Arrays.copyOf(path, i+1);
                    move = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, followUnit, p.row, p.column, path, false);
                    // Ranged: keep walking back while the target can still be shot from this tile
                    if(getCloserType != EGetCloser.FOR_RANGED || !me.canShootFromToRangeCheck(null, p.row, p.column, rowc, colc, 0)) {
                        return move;
                    }
    			}
	        }
        }

        // Every reachable tile back to the start was still in range, so the last one kept, nearest
        // the start, is used.
        if(move != null && getCloserType == EGetCloser.FOR_RANGED) {
            return move;
        }
        
        // We can reach it, so clear the wp
        if(getCloserType == EGetCloser.FOR_WAYPOINT && me.getMovementRange() >= WorldMap.getTileDistance(me, rowc, colc)) {
        	me.setWayPoint(null);
        	return null;
        }
        
        // No usable path tile: fall back to the nearest reachable tile by straight distance, for
        // the unit that actually moves.
        return me.getTaskManager().evaluateGetCloserToBeInRangeOldVersion(followUnit, rowc, colc, highlight, me);  
    }
	
	
    /**
     * Skipped while unloading. The carrier call is dropped as soon as the boarding move is
     * produced, so the same carrier is not requested again.
     */
    public BasicTaskToPost carrierGetIntoCarrier(Unit me, boolean unloadHereToo, int[][] highlight) {
        // Move into the assigned carrier if it is reachable
        if(!unloadHereToo) {
            if(me.getAiCallCarrier() != null && me.getAiCallCarrier().getAssignedCarrier() != null) {
                int reachability = highlight[me.getAiCallCarrier().getAssignedCarrier().getSafeRowLATER()][me.getAiCallCarrier().getAssignedCarrier().getSafeColLATER()];
                if(reachability == Unit.CAN_STEP_INTO || reachability == Unit.CAN_STEP) {
                    BasicTaskToPost move = new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, me.getAiCallCarrier().getAssignedCarrier().getSafeRowLATER(), me.getAiCallCarrier().getAssignedCarrier().getSafeColLATER());
                    me.unRegisterCallCarrier();
                    return move;
                }
            }
        }
        
        return null;
    }
    
    
	/**
	 * target is the unit that moves; a null grid is rebuilt for it. Scans every reachable tile not
	 * blocked by a unit there and returns the one nearest to (rowc, colc); ties go to the first in
	 * row-major order because the comparison is strict. Returns null when no tile qualifies.
	 */
	public BasicTaskToPost evaluateGetCloserToBeInRangeOldVersion(Unit target ,int rowc, int colc, int[][] highlight, Unit me) {
		if(highlight == null) {
			highlight = me.map.highlightForUnit(target, 0, false, false);  
		}
		
		int minDist = Integer.MAX_VALUE;
		int minRow = -1, minCol = -1;
		
		boolean stealthFound = false;
		for(int row = 0; row < highlight.length; row++) {
			for(int col = 0; col < highlight[row].length; col++) {
			    int reachability = highlight[row][col];

			    // Mark that there IS stealth around
			    if(!stealthFound && reachability > 1) {
			        Unit unit = me.map.getTileUnits()[row][col];
			        
			        if(unit != null && unit.hasSpecUnitAction(ESpecUnitAction.STEALTH_FORCES_STEP_ON, ESpecUnitAction.STEALTH_FORCES_STEP_BLOCKED)) 
		                stealthFound = true;
			    }
			    
				if(reachability == Unit.CAN_STEP_INTO || reachability == Unit.CAN_STEP) {
					if(!target.isUnitBlocksMovement(me.map.getTileUnits()[row][col], true)) {
						int dist = WorldMap.getTileDistance(rowc, colc, row, col);
						
						if(minDist > dist) {
							minDist = dist;
							minRow = row;
							minCol = col;
						}
					}
				}
			}
		}
 
        if(minRow > -1) {  
			return new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, target, minRow, minCol);
		}
	
		return null;
	}
    

	/**
	 * Two passes. The first looks for a unit that can heal or mend this unit on a tile marked
	 * CAN_STEP_INTO, and moves onto the nearest one. Failing that, the second looks over the whole
	 * map for an allied carrier that can heal or mend it and whose tile this unit's type can step
	 * on. It then approaches the nearest such carrier.
	 */
	public BasicTaskToPost findClosestHealerToMe(Unit me) {
		int minDist = Integer.MAX_VALUE;
		int minTileDist = Integer.MAX_VALUE;
		int minTileDistRow = -1;
		int minTileDistCol = -1;
		int minRow = -1;
		Unit minUnit = null;
		
		int[][] highlight = me.map.highlightForUnit(me, 0, false,false);
		
		for(int row = 0; row < highlight.length; row++) {
			for(int col = 0; col < highlight[row].length; col++) {
				int reachability = highlight[row][col];
				
				// Plain CAN_STEP tiles are skipped, since only a tile holding a unit to enter is
				// of use here.
				if(reachability == Unit.CAN_STEP_INTO) { 
					Unit tu = me.map.getTileUnits()[row][col];
					
					if(tu != null && ((tu.canHeal() && me.canBeHealed(tu)) || (tu.canMend() && me.canBeMended(tu)))) {
						int dist = WorldMap.getUnitDistance(me, tu);
						
						if(minTileDist > dist) {
							minTileDist = dist;
							minTileDistRow = row;
							minTileDistCol = col;
						}
					}
				}
			}
		}

		if(minTileDistRow > -1) {  
			return new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE, me, minTileDistRow, minTileDistCol);
		}

		// Then check every allied carrier on the map
		for(int row = 0; row < me.map.getTileUnits().length; row++) {
			for(int col = 0; col < me.map.getTileUnits()[row].length; col++) {
				Unit tu = me.map.getTileUnits()[row][col];

				if(tu == null) continue;

				if(me.getPlayer().isAlly(tu.getPlayer()) && tu.canCarry()) {
					// We try to get into a healer
					if(((tu.canHeal() && me.canBeHealed(tu)) || (tu.canMend() && me.canBeMended(tu))) && tu.map.isTileSteppableByBuildableNoOccupacyCheck(tu.getSafeLocation(), me.type)) {
						int dist = WorldMap.getUnitDistance(me, tu);
						
						if(minDist > dist) {
							minDist = dist;
							minRow = row;
							minUnit = tu;
						}
					}
				}
			}
		}
		
		if(minRow > -1 && minUnit != null) {
            // The carrier is passed as the unit to approach and this unit as the mover.
            return evaluateGetCloserToBeInRange(minUnit, false, me);
		}
		
		return null;
	}




	/**
	 * Maps each build task to its basic build task; any other task type yields 0.
	 */
	public int convertAiTaskToBasicTask(int aiTaskType) {
	    switch(aiTaskType) {
	        case Ai.TASK_TC_BUILD_DEFENSE:
	            return BasicTaskToPost.BASIC_TASK_BUILD_TOWER;
	        case Ai.TASK_BUILD_FACTORY:
	            return BasicTaskToPost.BASIC_TASK_BUILD_FACTORY;
	        case Ai.TASK_TC_BUILD_DEFENSE_WALL:
	            return BasicTaskToPost.BASIC_TASK_BUILD_WALL;
	        case Ai.TASK_BUILD_BRIDGE:
	            return BasicTaskToPost.BASIC_TASK_BUILD_BRIDGE;
	        case Ai.TASK_BUILD_CASTLE:
	            return BasicTaskToPost.BASIC_TASK_BUILD_CASTLE;
	        case Ai.TASK_BUILD_TECH_CENTER:
	            return BasicTaskToPost.BASIC_TASK_BUILD_TECH_CENTER;
		}
		
	    return 0;
	}
}
