/*
 * Holds one title/value pair for a unit info display; the numeric constructors build the value
 * from a sign prefix and a difference-formatted text, both from DocHandler.
 */
package com.tellevan.strategylibrary.docs;

public class UnitInfoAtom{
	
	public UnitInfoAtom(String keyN, String valueN) {
		title = keyN;
		value = valueN;
	}
	public UnitInfoAtom(String keyN, int sampleHealth,int healthN, boolean containsDisplayType) {
		// The sign is chosen from the sample value alone, while the difference text uses both
		// sample and current values.
		String signedForm = DocHandler.getSign(sampleHealth, containsDisplayType);
		title = keyN;
		value = signedForm+DocHandler.getFormattedValueInDifferenceFormat(sampleHealth, healthN);
	}
	public UnitInfoAtom(String keyN, float sampleHealth, float healthN,boolean containsDisplayType) {
		String signedForm = DocHandler.getSign(sampleHealth, containsDisplayType);
		title = keyN;
		value = signedForm+DocHandler.getFormattedValueInDifferenceFormat(sampleHealth, healthN);
		
	}
	//Key
	public String title;
	//Value
	public String value;
	
	
}
