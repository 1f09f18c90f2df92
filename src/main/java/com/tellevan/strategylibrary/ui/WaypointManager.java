/*
 * Turns a map tap into waypoints for either one unit or the highlighted group. The coordinate
 * overload resolves the tile and falls back to the highlight. The main setWaypoint drops units
 * that cannot act this turn and sends a single unit toward its waypoint. For a group it calls
 * setWaypointMultipleV2, which keeps each unit's offset from the group's average tile. It then
 * shows the waypoint and lines and stores the tile in Ui.lastSelectedWaypointLocation.
 */
package com.tellevan.strategylibrary.ui;

import android.util.Log;

import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;

import java.util.ArrayList;

public class WaypointManager {

	/**
	 * Shared Ui that supplies the game, world map, highlight, sounds and task posting.
	 */
	private Ui ui;

	public WaypointManager(Ui ui){
		this.ui = ui;
	}

	public  void setWaypoint(int x, int y, Unit unitTouched) {
		TileLocation tloc = ui.getGame().mWorldMap.getTileLocation(x, y);
		ArrayList<Unit> highlightedUnits = null;
		// A tapped unit takes priority; the highlighted group is used only when no unit was
		// tapped.
		if (unitTouched == null ){
			highlightedUnits = ui.highLight.getHighlightedUnits();
			unitTouched = null;
		}

		setWaypoint(  unitTouched,  highlightedUnits, tloc);
	}

	public  void setWaypoint(Unit unitTouched, ArrayList<Unit> highlightedUnits, TileLocation tloc) {

		Sounds.playGlobalSound(ui.getMf(), Ui.UiUnit.ESoundEvents.GLOBAL_WAYPOINT_SET);
        // A one-unit highlight is handled like a tapped unit, so it starts moving instead of
        // getting a formation offset.
        if (highlightedUnits != null && highlightedUnits.size() == 1) {
            unitTouched = highlightedUnits.get(0);
            highlightedUnits = null;
        }

		// the selection is only processed if the tapped unit (if any) may act this turn
		if (unitTouched != null && unitTouched.map.turnHandler.isUnitTurn(unitTouched) == false) {
			highlightedUnits = null;
		}


		if (highlightedUnits != null) {
		//now we need to clean up so that we do not set not applicable units
			ArrayList<Unit> toRemove = new ArrayList<Unit>();
			for (Unit u : highlightedUnits) {
				if (u.map.turnHandler.isUnitTurn(u) == false) {
					toRemove.add(u);
				}
			}
			for (Unit u : toRemove) {
				highlightedUnits.remove(u);
			}
		}


		if (unitTouched != null) {
			unitTouched.setWayPoint(tloc);

            // Only this single-unit path calls goToWayPoint and posts a task. Factory buildings
            // only store the waypoint.
            if (unitTouched.isFactoryBuildingNoTC() == false){
                BasicTaskToPost basicTaskToPost = unitTouched.goToWayPoint(false);
                if (basicTaskToPost != null){
                    ui.postBasicTask(basicTaskToPost, false, false);
                }
            }
		}

		boolean multipleUnitsToProcess = false;
		if (highlightedUnits != null && highlightedUnits.size() > 0) {
			multipleUnitsToProcess = true;
		}

		if (multipleUnitsToProcess) {
			// Group units only get setWayPoint here. The returned value is the last group unit,
			// but the lines below are still drawn for each group unit.
			unitTouched = setWaypointMultipleV2(unitTouched, highlightedUnits, tloc);
		}
		ui.showWayPoint(tloc);

		if (unitTouched != null && multipleUnitsToProcess == false) {
			ui.showHideWaypointLine(unitTouched, ui.getMf(), true);
		} else {
			if (multipleUnitsToProcess) {
				for (Unit u : highlightedUnits) {
					ui.showHideWaypointLine(u, ui.getMf(), true);
				}
			}
		}
		Ui.lastSelectedWaypointLocation = tloc;
	}

	/**
	 * Gives every unit the same tile. Returns the last unit, or unitTouched unchanged when the
	 * list is empty.
	 */
	public  Unit setWaypointMultipleV1(Unit unitTouched, ArrayList<Unit> highlightedUnits, TileLocation tloc) {
		for (Unit u : highlightedUnits) {
			unitTouched = u;
			u.setWayPoint(tloc);
		}
		return unitTouched;
	}

	public  Unit setWaypointMultipleV2(Unit unitTouched, ArrayList<Unit> highlightedUnits, TileLocation tloc) {
		Unit u;
		TileLocation center = getGroupCenter(highlightedUnits);
		for (int i = 0; i < highlightedUnits.size(); i++) {
			u = highlightedUnits.get(i);
			unitTouched = u;
			// Factories get the exact tapped tile; other units get a formation offset.
			if (u.isFactory() == false) {
				TileLocation waypoint = getGroupEntityLocation(u, highlightedUnits, tloc, center);
				u.setWayPoint(waypoint);
			} else {
				u.setWayPoint(tloc);
			}
		}
		return unitTouched;
	}

	private  TileLocation getGroupEntityLocation(Unit u, ArrayList<Unit> highlightedUnits, TileLocation wp, TileLocation groupCenter) {
		// keep the unit's offset from the group center, unless that spot is unusable or too far from the waypoint
		int newRow = wp.row + u.getSafeLocation().row - groupCenter.row;
		int newCol = wp.column + u.getSafeLocation().column - groupCenter.column;
		TileLocation safeTloc = u.map.getTileLocation(newRow, newCol);
		TileLocation result = wp;
		if (ui.getGame().mWorldMap.isTileInMapNoTileCheck(newRow, newCol) && u.canStepOnTileTerrainCheck(safeTloc) && u.map.getTileDistance(safeTloc, wp.row, wp.column) <= 5) {
			result = safeTloc;
		}
		// Logged at error level on every call.
		Log.e("WAYPOINT", "altering wp: " + wp.toString() + " groupc:" + groupCenter.toString() + " newCol:" + newCol + " newRow:" + newRow + " unitLoc:" + u.getSafeLocation().toString());
		return result;
	}

	private  TileLocation getGroupCenter(ArrayList<Unit> highlightedUnits) {
		int rowsTotal = 0;
		int colsTotal = 0;
		for (Unit u : highlightedUnits) {
			rowsTotal += u.getSafeRow();
			colsTotal += u.getSafeCol();
		}
		// Integer average, truncated: rows 3 and 4 give 7/2 = 3. The list is never empty here,
		// since this is only reached when the group has at least one unit.
		return ui.getGame().mWorldMap.getTileLocation(rowsTotal / highlightedUnits.size(), colsTotal / highlightedUnits.size());
	}
}
