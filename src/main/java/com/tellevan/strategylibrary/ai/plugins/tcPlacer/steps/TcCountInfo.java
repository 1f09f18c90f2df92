/*
 * Turns map area and the TCAmountEnum setting into TC counts, which the public fields hold once
 * run has been called. Example for a 60 by 40 map on NORMAL with ratio 0.25: 2400 / 60 = 40
 * non-starting TCs, round(sqrt(40) ≈ 6.32) = 6 starting TCs per player, floor(40 / 1.25) = 32
 * territorial TCs and 8 neutral ones.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TCAmountEnum;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

public class TcCountInfo implements TcPlacerStep {
	
	private final TerrainGrid terrainGrid;
	private final float neutralTerritorialTcCountRatio;
	private final TCAmountEnum tcAmount;

	public int divider;
	public float nonStartingTcCountFloat;
	public int nonStartingTcCount;
	public int territorialTcCount;
	public int neutralTcCount;
	public int startingTcCountForEachPlayer;

	public TcCountInfo(TerrainGrid terrainGrid, float neutralTerritorialTcCountRatio, TCAmountEnum tcAmount) {
		this.terrainGrid = terrainGrid;
		this.neutralTerritorialTcCountRatio = neutralTerritorialTcCountRatio;
		this.tcAmount = tcAmount;
	}

	@Override
	public void run() {
		switch (this.tcAmount) {
		case MANY:
			this.divider = 40;
			break;
		case NORMAL:
			this.divider = 60;
			break;
		case FEW:
			this.divider = 80;
			break;
		default:
			break;
		}
		
		// -->TC COUNT CALCULATION
		// map area divided by the divider
		this.nonStartingTcCountFloat = this.terrainGrid.rowCount * 1f * this.terrainGrid.colCount / this.divider;
		this.nonStartingTcCount = Math.round(this.nonStartingTcCountFloat);

		this.startingTcCountForEachPlayer = (int) Math.round(Math.sqrt(this.nonStartingTcCountFloat));
		
		this.territorialTcCount = (int) Math.floor(this.nonStartingTcCountFloat / (1 + this.neutralTerritorialTcCountRatio));
		// Taken as the remainder, so territorial and neutral counts always add up to
		// nonStartingTcCount.
		this.neutralTcCount = this.nonStartingTcCount - this.territorialTcCount;

	}

}
