/*
 * Declares three initialisation steps, each taking a Context: defines only, maps only, or the
 * whole game.
 */
package com.tellevan.strategylibrary;

import android.content.Context;

public interface IReinitialize {

	public void initGameOnlyDefines(Context ctx);

	public void initGameOnlyTheMaps(Context ctx);

	public void initGame(Context ctx);
}
