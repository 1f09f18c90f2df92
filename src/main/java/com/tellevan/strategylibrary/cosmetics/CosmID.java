/*
 * A plain mutable holder that identifies one cosmetic by type and numeric id and carries its
 * rarity.
 */
package com.tellevan.strategylibrary.cosmetics;

public class CosmID {
	public int id;
	public CosmCommon.ECosmeticType type;
	public CosmCommon.ECosmeticRarity rarity;

	public CosmID(CosmCommon.ECosmeticType type, int id, CosmCommon.ECosmeticRarity rarity) {
		this.id=id;
		this.type=type;
		this.rarity=rarity;
	}



}
