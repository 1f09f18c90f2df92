/*
 * Keeps a static registry of unit categories keyed by id. The registry is filled as a side effect
 * of constructing Category and CategoryAss objects, which insert themselves into the shared
 * categories and categoryAsses maps. Lookups scan categories linearly by name or id. CategoryAss
 * links a category to unit type ids and to optional subcategory ids, whose contents are merged
 * recursively. generateUnitCategoriesNOTUSED_NOT_INITILIZED inverts those links into a
 * per-unit-type list of category ids, which isUnitInCategoryNOTUSED_NOT_INITILIZED reads, so the
 * generator must run after all associations exist and before any query.
 */
package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadConsts.CategoryLoad.ECategorySpecs;

import java.util.ArrayList;
import java.util.HashSet;

public class CategoryHandler {
	/**
	 * Created lazily by the first Category constructor, so it stays null until a Category is
	 * built; every lookup below dereferences it without a null check.
	 */
	public static SparseArrayToGson<Category> categories;
	public static SparseArrayToGson<UnitCategory> unitCategories;
	/**
	 * Starts non-null, unlike categories, but the CategoryAss constructor still recreates it if it
	 * has been set to null.
	 */
	public static SparseArrayToGson<CategoryAss> categoryAsses = new SparseArrayToGson<CategoryAss>();
	
	public static final int CAT_SHIP = 100,CAT_INFANTRY=101,CAT_ARCHER=102,CAT_BUILDING=103;
	
	/**
	 * Returns the categories carrying the SHOW_AS_FILTER spec, in the map's index order;
	 * categories built with the deprecated constructors have no specs and never qualify.
	 */
	public static ArrayList<Category> getFilterCategories(){
		ArrayList<Category> ret = new ArrayList<Category>();
		for (int i=0;i<categories.size();i++)
			if (categories.valueAt(i).hasSpec(ECategorySpecs.SHOW_AS_FILTER))
				ret.add(categories.valueAt(i));
		return ret;
	}
	public static ArrayList<Category> getAllCategories(){
		ArrayList<Category> ret = new ArrayList<Category>();
		for (int i=0;i<categories.size();i++)
			ret.add(categories.valueAt(i));
		return ret;
	}
	/** Use constants if possible for performance & save mem! */
	public static int getCat(String categoryName){
		for (int i=0;i<categories.size();i++){
			if (ZTSPacket.cmpString(categories.valueAt(i).categoryName,categoryName))
				return categories.keyAt(i);
		}
		return -1;
	}
	public static Category getCatObject(String categoryName){
		for (int i=0;i<categories.size();i++){
			if (ZTSPacket.cmpString(categories.valueAt(i).categoryName,categoryName))
				return categories.valueAt(i);
		}
		return null;
	}
	/**
	 * Matches on the id field rather than the map key; both equal the constructor's id unless the
	 * public field is reassigned later.
	 */
	public static Category getCatObject(int id){
		for (int i=0;i<categories.size();i++){
			if (categories.valueAt(i).id == id)
				return categories.valueAt(i);
		}
		return null;
	}
	public static String getCatIdString(int id){ // no cache right now
		for (int i=0;i<categories.size();i++){
			if (categories.valueAt(i).id == id)
				return categories.valueAt(i).categoryName;
		}
		return null;
	}
	
	/**
	 * When the category has no association yet, the new CategoryAss registers itself in
	 * categoryAsses from its constructor, so its result needs no storing; otherwise the type is
	 * added to the existing set.
	 */
	public static void addCatAss(int category,int typ){
		CategoryAss b = categoryAsses.get(category);
		if (b == null){
			HashSet<Integer> intset = new HashSet<Integer>();
			intset.add(typ);
			new CategoryAss(category, intset);
		}
		else
		{ // already exists, just need to add to the set :)
			if (!b.units.contains(typ))
				b.units.add(typ);
		}
	}
	
	/* Builds the unit type -> categories lookup used by isUnitInCategoryNOTUSED_NOT_INITILIZED. */
	public static void generateUnitCategoriesNOTUSED_NOT_INITILIZED(){
		if (Defines.isL())Defines.logv("translateAllJsonNamingsInAnUnitlist", "generateUnitCategories");
		// Rebuilt from scratch on each call, replacing any earlier lookup.
		unitCategories = new SparseArrayToGson<UnitCategory>();
		for (int i=0;i<categories.size();i++){
			Category cat = categories.get(categories.keyAt(i));
			CategoryAss ass = categoryAsses.get(cat.id);
			if (ass!=null){
				// Passing true expands subcategories, so a unit type reached only through a
				// subcategory is also listed under the parent category id; each category adds at
				// most one entry per unit type because the contents come back as a set.
				for (int unittyp : ass.getCategoryContents(true,0)){
					UnitCategory ucat = unitCategories.get(unittyp);
					if (ucat == null){
						ucat= new UnitCategory(unittyp);
						unitCategories.put(unittyp,ucat);
					}
					if (Defines.isL())Defines.logv("translateAllJsonNamingsInAnUnitlist", "generateUnitCategories add cat:"+categories.get(cat.id).categoryName+" utype:"+UnitSamples.getSample(unittyp).unitTypeName);
					ucat.categories.add(cat.id);
				}
			}
		}
	}
	
	
	
	/* Warning: It needs to be generated first before use! (generateUnitCategories())
	 * Checks if a unit type is in the required category. */
	public static boolean isUnitInCategoryNOTUSED_NOT_INITILIZED(int unittype,int category){
		// unitCategories stays null until the generator runs, so a query made before that throws
		// instead of returning false.
		if (unitCategories == null)throw new RuntimeException("Ferature is turned off! - run generateUnitCategories to use it");
		UnitCategory ucat = unitCategories.get(unittype);
		if (ucat != null){
			if (ucat.categories != null && ucat.categories.size() > 0){
				return ucat.categories.contains(category);
			}
		}
		// Unit types absent from the generated lookup, or having an empty category list, count as
		// outside every category.
		return false;
	}
	
	
	public static class Category{
		public int id;
		public String categoryName;
		String imageOn;
		String imageOff;
		public boolean isMainCategory;
		public int niceNameResID; // human readable resource id
		ECategorySpecs specs[];// category specializes as what, like shownAsFilter
		public String getNiceName(){
			return Tools.getTextFromStringID(categoryName, "");
		}
		String textureID;
		public Category(int id, String categoryName, int niceNameResID,ECategorySpecs[] specs,String textureID) {
			this.id = id;
			this.categoryName = categoryName;
			this.niceNameResID = niceNameResID;
			this.specs = specs;
			this.textureID = textureID;
			this.imageOn = null;
			this.imageOff = null;
			this.isMainCategory = false;
			if (categories == null)
				categories = new SparseArrayToGson<CategoryHandler.Category>();
			categories.put(id,this);
		}
		/**
		 * True when any of the category's specs equals any argument; a null spec array, or a call
		 * with no arguments such as hasSpec(), gives false.
		 */
		public boolean hasSpec(ECategorySpecs... checkfor){
			if (specs == null)
				return false;
			for (ECategorySpecs s : specs){
				if (checkfor != null && checkfor.length>0)
					for (ECategorySpecs otherTypes: checkfor)
						if (s == otherTypes)
							return true;
			}
			return false;
		}
		@Deprecated
		public Category(int id, String categoryName, int niceNameResID) {
			this(id, categoryName, niceNameResID, null, null, false);
		}
		@Deprecated
		public Category(int id, String categoryName, int niceNameResID,boolean isMainCategory) {
			this(id, categoryName, niceNameResID, null, null,isMainCategory);
		}
		@Deprecated
		public Category(int id, String categoryName, int niceNameResID,String imageOn,String imageOff,boolean isMainCategory) {
			this.id = id;
			this.imageOn = imageOn;
			this.imageOff = imageOff;
			this.categoryName = categoryName;
			this.isMainCategory = isMainCategory;
			this.niceNameResID = niceNameResID;
			if (categories == null)
				categories = new SparseArrayToGson<CategoryHandler.Category>();
			categories.put(id,this);
		}
	}
	
	public static class CategoryAss{ // category associations
		/**
		 * units holds the unit type ids placed directly in the category; a null set passed in is
		 * replaced by an empty one.
		 */
		int catId;public HashSet<Integer> units;
		/**
		 * Optional ids of further categories whose units getCategoryContents merges in; null means
		 * there are none.
		 */
		int[] subcategories;
		public CategoryAss(int catConst,HashSet<Integer> hs,int[] subcategories){
			this(catConst, hs);
			this.subcategories = subcategories;
		}
		public CategoryAss(int catConst,HashSet<Integer> hs){
			this.catId = catConst;
			units = hs;
			if (units == null){
				units = new HashSet<Integer>();
			}
			if (categoryAsses == null)
				categoryAsses = new SparseArrayToGson<CategoryHandler.CategoryAss>();
			categoryAsses.put(catConst, this);
		}
		/** get all units in a category, if that category has subcategories, then load them too. */
		public HashSet<Integer> getCategoryContents(boolean subCats,int deepness){
			// Without subcategory expansion the live units set itself is returned, so any change
			// the caller makes alters the association.
			if (!subCats) return units;
			// ret starts as the association's own set and is replaced by a fresh copy on each
			// merge, so expansion never modifies the original units set.
			HashSet<Integer> ret = units;
			if (subcategories!=null)
				for (int subcatId : subcategories){
					HashSet<Integer> subcatUnits = null;
					// The depth guard is checked per subcategory, so a cycle such as A to B to A
					// stops once deepness passes 15, appends the error text and returns what that
					// level has merged so far.
					if (deepness > 15){
						String catName = CategoryHandler.getCatIdString(subcatId);
						Unit.translateAllJsonNamingsErrors.append("Error while generating categories - isnt there a LOOP? (>15 levels!) category: "+catName+" deepness:"+deepness);
						return ret; 
					}
					// A subcategory id with no association contributes nothing.
					if (categoryAsses.get(subcatId)!=null)
						subcatUnits = categoryAsses.get(subcatId).getCategoryContents(true, deepness+1);
					if (subcatUnits == null)subcatUnits = new HashSet<Integer>();
					if (ret == null)ret = new HashSet<Integer>();
					HashSet<Integer> newRet = new HashSet<Integer>(ret);
					newRet.addAll(subcatUnits);
					ret = newRet;
				}
			return ret;
		}
	}
	
	
	public static class UnitCategory{ // categories of one unit type, used internally
		int unitId;
		/**
		 * Category ids in insertion order; the generator adds each category id at most once per
		 * unit type.
		 */
		ArrayList<Integer> categories;
		public UnitCategory(int unitId){
			this.unitId = unitId;
			categories = new ArrayList<Integer>();
		}
	}
	
}
