/*
 * Draws a waypoint between two scene points as a thick contour line under a thinner colored line,
 * with two contour-colored diagonals forming a cross at the end point, all on the waypoint layer.
 * The four Line entities are created on the first show, then repositioned and made visible again
 * on later calls, so one instance is reused. hide only toggles visibility, while hideDestroy fades
 * the two long lines and then detaches all four. The tile overload converts column and row to
 * scene tile centres.
 */
package com.tellevan.strategylibrary.gfx;

import android.util.Log;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.primitive.Line;
import org.andengine.util.color.ColorUtils;
import org.andengine.util.modifier.IModifier;

/**
 * Draws a waypoint line between two tiles with a cross marking the target tile.
 *
 */

public class WaypointDirection {
	/**
	 * The contour is 2 pixels wider than the main line, so it shows as a 1-pixel outline on each
	 * side.
	 */
	static final int CONTOUR_WIDTH = 6;
	static final int MAIN_WIDTH = 4;
	static final int CONTOUR_COLOR = 0xFF000000;
	static final int MAIN_COLOR_PRIMARY = 0xFF015FC9;
	/**
	 * Differs from MAIN_COLOR_PRIMARY only in the alpha byte (0x99 instead of 0xFF), making
	 * non-primary waypoints translucent.
	 */
	static final int MAIN_COLOR = 0x99015FC9;

	Line lineMain;
	Line lineContour;
	Line lineCross1;
	Line lineCross2;

	/**
	 * Half-length of each cross arm: 8 pixels on 64-pixel tiles and 4 otherwise.
	 */
	static final int CROSS_LEN = (Defines.MAP_TILE_PIXELS == 64 ? 8 : 4);
	
	static final float FADEOUT_SECS = 0.5f;

	public void show(WorldMap.TileLocation startLocation, WorldMap.TileLocation endLocation, GameForm mainForm, boolean isPrimary) {
		Log.e("WAYPOINT", "showing:" + startLocation.logMe() + " ->" + endLocation.logMe());
		// This compares references: the same object draws nothing, but distinct equal locations
		// still draw a zero-length line.
		if (startLocation == endLocation) {
			return;
		}
		show(Ui.toSceneTileCenter(startLocation.column),
				Ui.toSceneTileCenter(startLocation.row),
				Ui.toSceneTileCenter(endLocation.column),
				Ui.toSceneTileCenter(endLocation.row), mainForm, isPrimary);
	}

	public synchronized void show(int pX1, int pY1, int pX2, int pY2, GameForm mainForm, boolean isPrimary) {
		Log.e("WAYPOINT", "showing:");
		// The contour is attached before the main line, so the main line is drawn over it.
		if (lineContour == null) {
			lineContour = new Line (
					pX1, pY1, pX2, pY2,
					CONTOUR_WIDTH,
					mainForm.getVertexBufferObjectManager());
			lineContour.setColor(ColorUtils.convertARGBPackedIntToColor(CONTOUR_COLOR));
			mainForm.ui.layerWayPoint.attachChild(lineContour);
		} else {
			lineContour.setPosition(pX1, pY1, pX2, pY2);
		}
		
		if (lineMain == null) {
			lineMain = new Line(
					pX1, pY1, pX2, pY2,
					MAIN_WIDTH,
					mainForm.getVertexBufferObjectManager());
			mainForm.ui.layerWayPoint.attachChild(lineMain);
		} else {
			lineMain.setPosition(pX1, pY1, pX2, pY2);
		}
		// The color is set on every call because isPrimary may differ from the previous show.
		lineMain.setColor(ColorUtils.convertARGBPackedIntToColor(isPrimary? MAIN_COLOR_PRIMARY : MAIN_COLOR));
				
		if (lineCross1 == null) {
			// With the end point at (100,100) and CROSS_LEN 8, this diagonal runs from (92,92) to
			// (108,108), and the second one from (92,108) to (108,92).
			lineCross1 = new Line(
					pX2 - CROSS_LEN, pY2 - CROSS_LEN, pX2 + CROSS_LEN, pY2 + CROSS_LEN,
					CONTOUR_WIDTH,
					mainForm.getVertexBufferObjectManager());
			lineCross1.setColor(ColorUtils.convertARGBPackedIntToColor(CONTOUR_COLOR));
			mainForm.ui.layerWayPoint.attachChild(lineCross1);

		} else {
			lineCross1.setPosition(pX2 - CROSS_LEN, pY2 - CROSS_LEN, pX2 + CROSS_LEN, pY2 + CROSS_LEN);
		}
		if (lineCross2 == null) {
			lineCross2 = new Line(
					pX2 - CROSS_LEN, pY2 + CROSS_LEN, pX2 + CROSS_LEN, pY2 - CROSS_LEN,
					CONTOUR_WIDTH,
					mainForm.getVertexBufferObjectManager());
			lineCross2.setColor(ColorUtils.convertARGBPackedIntToColor(CONTOUR_COLOR));
			mainForm.ui.layerWayPoint.attachChild(lineCross2);
		} else {
			lineCross2.setPosition(pX2 - CROSS_LEN, pY2 + CROSS_LEN, pX2 + CROSS_LEN, pY2 - CROSS_LEN);
		}
		
		lineMain.setVisible(true);
		lineContour.setVisible(true);
		lineCross1.setVisible(true);
		lineCross2.setVisible(true);
	}

	/**
	 * The null checks let this run before any show has created the lines.
	 */
	public void hide() {
		if (lineMain != null) {
			lineMain.setVisible(false);
		}
		if (lineContour != null) {
			lineContour.setVisible(false);
		}
		if (lineCross1 != null) {
			lineCross1.setVisible(false);
		}
		if (lineCross2 != null) {
			lineCross2.setVisible(false);
		}

	}

	/**
	 * This requires an earlier show call, since lineMain and lineContour are dereferenced. Only
	 * these two lines fade out; the cross lines are detached together with the contour.
	 */
	public void hideDestroy(final GameForm gameForm) {
		lineMain.registerEntityModifier(new FadeOutModifier(FADEOUT_SECS,
				new IEntityModifier.IEntityModifierListener() {
					public void onModifierFinished(
							final IModifier<IEntity> pEntityModifier, final IEntity pEntity) {
						gameForm.detachAnything(lineMain);
					}

					public void onModifierStarted(
							final IModifier<IEntity> pModifier,
							final IEntity pItem) {
					}
				}));
		lineContour.registerEntityModifier(new FadeOutModifier(FADEOUT_SECS,
				new IEntityModifier.IEntityModifierListener() {
					public void onModifierFinished(
							final IModifier<IEntity> pEntityModifier, final IEntity pEntity) {
						// The cross lines are removed without fading, at the moment the contour's
						// fade ends.
						gameForm.detachAnything(lineContour);
						gameForm.detachAnything(lineCross1);
						gameForm.detachAnything(lineCross2);
					}

					public void onModifierStarted(
							final IModifier<IEntity> pModifier,
							final IEntity pItem) {
					}
				}));

	}

}
