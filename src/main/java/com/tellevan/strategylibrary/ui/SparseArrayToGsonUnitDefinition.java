/*
 * Unit definition lookup that loads on demand: on a miss it calls UnitSamples.getSample(type),
 * then reads the store again.
 */
package com.tellevan.strategylibrary.ui;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

public class SparseArrayToGsonUnitDefinition extends SparseArrayToGson<Ui.UiUnit.UnitDefinition> {

	/**
	 * Type being loaded. A get for this type made while getSample runs skips loading. Because the
	 * field rests at 0, a missing type 0 is never loaded.
	 */
	int currentlyLoadingThisType = 0;

	@Override
	public Ui.UiUnit.UnitDefinition get(int type) {
		if (super.get(type) == null && currentlyLoadingThisType != type) {
			currentlyLoadingThisType = type;
			UnitSamples.getSample(type);
			currentlyLoadingThisType = 0;
		}
		return super.get(type);
	}
}
