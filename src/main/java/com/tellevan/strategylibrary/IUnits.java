/*
 * Declares the catalogue of unit types a game supplies. It fills a Unit's properties, gives
 * build-order and all-type id arrays and display text for a type, checks technologies per player,
 * bounds army ratios per EUnitArmyType, and maps TMX property names to unit type ids.
 * getNoUnitTypeID gives the id used for no type.
 */
package com.tellevan.strategylibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public interface IUnits {

	public void initUnitProperties(Unit u);

	public int[] getBuildOrderUnits();

	public int[] getBuildOrderTechs();

	public int[] getBuildOrderNotListeds();

	public int[] getAllUnitTypes();

	public String getTypeText(int collectType);

	/**
	 * Unlike the other hasTech checks, this one returns a list of integers rather than a boolean.
	 */
	public ArrayList<Integer> hasTechPropertyChange(Player curAct);

	public boolean hasTechNatureCall(Player curAct);

	public boolean hasTechStealing(Player attacker);

	public boolean hasTechSeeAllyLOS(Player curAct);

	public boolean hasTechStealingDefense(Player curPlay);

	public boolean hasTechBoneSight(Player curAct);

	/**
	 * Specify here which technologies share LOS with allied players
	 */
	public boolean isTechSeeAllyLOS(int techType);

	public boolean hasTechLoyalty(Player curAct);

	public int getHealthyArmyRatioMinValue(Unit.EUnitArmyType armyType);

	public int getHealthyArmyRatioMaxValue(Unit.EUnitArmyType armyType);

	public float getMaxUnitValue();

	@Deprecated
	public void finalizeArrays();

	HashMap<String, Integer> getArrTMXPropertyUnitTypeRelation();

	int getNoUnitTypeID();

	void setContext(Context ctx);

	void setContextIfNull(Context ctx);
}
