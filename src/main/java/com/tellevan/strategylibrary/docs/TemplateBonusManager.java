/*
 * Turns a unit's bonus list into template rows showing each bonus's percentage, flat value and the
 * categories or unit types it applies to. templateBonusesInner takes the bonus list from the
 * unit's sample; for each bonus, WorkClassTemplateBonuses walks the unit list's category tokens
 * and then its unit types, collecting text lines, and handleWorkDisplay packs the numbers and that
 * text into one row. Units whose sample has no bonus list are handed to DocHandler instead.
 */
package com.tellevan.strategylibrary.docs;

import com.library.HTML.Template;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Lang;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TemplateBonusManager {
	final static String nbspace="\u0020&#160;\u0020";
	final static String bulletPoint="\u0020&#8226;\u0020";
	
	/**
	 * Builds the "against" text of one bonus; a new instance is made per bonus because the fields
	 * accumulate state while tokens are read.
	 */
	public static class WorkClassTemplateBonuses{
		
		/**
		 * The "length() > 1" checks below treat these strings as empty until something is
		 * appended.
		 */
		String excludedCategories="";
		String andConditionCategories="";
		String andExcludedCategories="";
		
		ArrayList<String> regularBonuses=new ArrayList<String>();
		
		/**
		 * Token-walk state: whether an AND group is open, and whether the next category name is
		 * negated.
		 */
		boolean isAndConditionStarted=false;
		boolean isNegated = false;
		
		
		/**
		 * Categories are handled first, so their lines come before the unit-type line in
		 * regularBonuses.
		 */
		public WorkClassTemplateBonuses(Unit.UnitList unitlist) {
			handleCategoriesAndCommands(unitlist);
			handleUnitTypes(unitlist);
		}
		
		public void handleUnitTypes(Unit.UnitList unitlist) {
			if (unitlist.unitTypes!=null&&unitlist.unitTypes.length>0) {
				String list="";
				for (int i = 0; i < unitlist.unitTypes.length; i++) {
					// Each name gets a trailing ", ", so two types give one line like "Tank, Jeep,
					// ".
					list+=UnitSamples.getSample(Unit.translateUnit(unitlist.unitTypes[i])).name()+", ";
				}
				regularBonuses.add(list);
			}
		}
		
		
		/**
		 * Tokens form a small language read in order: "NOT" negates only the next name, "AND(" and
		 * ")" bracket a group, anything else is a category name. Example: NOT, A, B gives excluded
		 * A and a regular line [B].
		 */
		public void handleCategoriesAndCommands(Unit.UnitList unitlist) {
			if (unitlist.categories!=null&&unitlist.categories.length>0) {
				for (String category : unitlist.categories) {
					switch (category) {
					case "NOT":
						isNegated=true;
						break;
					case "AND(":
						commandAndOpen();
						break;
					case ")":
						commandAndClose();
						break;
					default:
						commandCategoryName(category);
						break;
					}
				}	
			}
		}
		
		/**
		 * Closes an AND group and adds it, with its exceptions, as one bonus line.
		 */
		 public void commandAndClose() {
			isAndConditionStarted = false;
			// Exceptions are appended only when at least one negated name was collected inside the
			// group.
			String currentList=andExcludedCategories.length()>1?
					andConditionCategories+", "+Lang.getString(R.string.template_unist_statsheet_bonus_except)+andExcludedCategories
					:andConditionCategories;
			
		    regularBonuses.add(currentList);
		}
		
		 public void commandAndOpen() {
			isAndConditionStarted = true;
			// Resets both group buffers so a previous group's names do not leak into this one.
			this.andConditionCategories = "";
			this.andExcludedCategories = "";
		}


		 public void commandCategoryName(String categoryName) {
			String niceName =  DocHandler.getFormattedNiceCategoryName(categoryName);
			if (isAndConditionStarted) {
			    if (isNegated) {
			    	isNegated=false;
			        andExcludedCategories += (andExcludedCategories.length() > 1) ? ", " : "";
			        andExcludedCategories += "[" + niceName + "]";
			    }
			    else {
			        // Condition names in a group are joined with no separator, e.g. "[A][B]",
			        // while exceptions are comma-separated.
			        andConditionCategories += "[" + niceName + "]";
			    }
			}
			//nem && -en belül vagyunk
			else {
			    if (isNegated) {
			    	isNegated=false;
			        //ezek fejlecként lesznek kezelve.
			        excludedCategories += excludedCategories.length() > 1 ? ", " : "";
			        excludedCategories += Lang.getString(R.string.template_unist_statsheet_bonus_negated)+ "-["+niceName+"]";
			    }
			    else {
			    	//nobonus kategória nem kell ide
			        if (!categoryName.startsWith("DOC_"))
			        	regularBonuses.add("["+niceName+"]");
			    }
			}
			
		}
		 
		 
		 public String getBonusText(String newlineChar){
			 String result="";
			 
			 // Excluded categories act as a header, followed by a colon only when bonus lines
			 // follow.
			 if(excludedCategories.length()>1){
				 result+=excludedCategories;	
				 if (regularBonuses.size()>0) {
					 result+=":"+newlineChar;
				}
			 }
			 
			 // With two or more lines each is indented and bulleted; a single line gets just two
			 // leading spaces.
			 if (regularBonuses.size()>1) {
				 for (String bonus : regularBonuses) {
						result+=" "+nbspace+bulletPoint+bonus+newlineChar;
						
					}	
			}
			 else {
				for (String bonus : regularBonuses) {
					result+="  "+bonus+newlineChar;
					
				}
			 }
			 
			 
			 return result;
			
		 }
		
	}
	
	
	     public static void templateBonuses(Unit unit,Template template) {
			 template.setParam("up_bonus", templateBonusesInner(unit,unit.power));
		}
	     
	     public static Vector<Hashtable<String, String>> templateBonusesInner(Unit unit,float forceValue){
	    	 Hashtable<String, String> newBonus=new Hashtable<String,String>();
	    	 
	    	 // The bonus list comes from the sample for the unit's type, not from the unit itself.
	    	 final Unit unitSample = DocHandler.getSampleSafe(unit, unit.type);
			Unit.Bonus[]bnslst = unitSample.trnBonuslistGet();
	    	 if (bnslst!=null)return templateBonusesJsonedInner(unit,bnslst, newBonus,forceValue);
	    	 else return DocHandler.templateBonusesNonJsonedUnitVersion(unit);
		}
		

		public static Vector<Hashtable<String, String>> templateBonusesJsonedInner(Unit unit,final Unit.Bonus[]bnslst, Hashtable<String, String> newBonus,float forceValue) {
			Vector<Hashtable<String, String>> bonuses=new Vector<Hashtable<String,String>>();
				// Each bonus yields exactly one row, an empty one when the bonus or its unit list
				// is null, so row positions match bonus positions.
				for (final Unit.Bonus bonus : bnslst) {
					
					
					
					if (bonus!=null&&bonus.unitList!=null) {
						WorkClassTemplateBonuses bonusWork = new WorkClassTemplateBonuses(bonus.unitList);
						newBonus=handleWorkDisplay(bonus,bonusWork,forceValue);
					}
					else newBonus=new Hashtable<String,String>();
					
					
					bonuses.addElement(newBonus);
				}
				return bonuses;
		}


		public static Hashtable<String, String> handleWorkDisplay(final Unit.Bonus bonus,
				WorkClassTemplateBonuses workDisplayBonus, float forceValue) {
			Hashtable<String, String> newBonus;
			String bonusPercent="";
			String bonusValue = "";
			if (bonus.modifier!=0) {
				bonusPercent = "+"+DocHandler.getFormattedPercent(bonus.modifier);
				// Example: modifier 0.25 with forceValue 40 gives "+10", the floor of 10.0.
				bonusValue = "+"+Math.round(Math.floor(forceValue*bonus.modifier));
			}

			// A flat modifier is appended to both strings after any percentage part, so a bonus
			// with both shows two "+" terms.
			if (bonus.modifierValue!=0) {
				bonusPercent+="+"+DocHandler.fmt(bonus.modifierValue);
				bonusValue+="+"+DocHandler.fmt(bonus.modifierValue);
			}
			
			newBonus=new Hashtable<String,String>();
			newBonus.put("up_bonus_percentage", bonusPercent);
			newBonus.put("up_bonus_value", bonusValue);
			
			// "<br>" separates lines because the text is placed into HTML.
			newBonus.put("up_bonus_against", workDisplayBonus.getBonusText("<br>"));
			
			return newBonus;
		}		
}
