/*
 * Declares getters that return the integer ids of nine shop items, one per item kind.
 */
package com.tellevan.strategylibrary;

public interface IShopItems {

	public int getItemIncinerate();

	public int getItemClone();

	public int getItemConvert();

	public int getItemReveal();

	public int getItemUnlock();

	public int getItemProdTransfer();

	public int getItemCure();

	public int getItemStrength();

	int getItemStuffyDoll();
}
