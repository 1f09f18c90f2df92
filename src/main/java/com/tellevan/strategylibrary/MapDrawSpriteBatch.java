/*
 * Draws one terrain type's map tiles as an AndEngine sprite batch, culled to the camera and
 * filtered by the observing player's fog of war. Each instance is built for a terrain definition
 * id and loads that terrain's prepared tiled texture. Each frame, draw finds the visible rows and
 * columns, uses the UI navigator arrays to pick the cells owned by this batch and their sprite
 * slots, draws them, tints by visibility, then submits.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.map.Maps;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.algorithm.collision.RectangularShapeCollisionChecker;
import org.andengine.util.color.Color;
import org.andengine.util.exception.MethodNotSupportedException;
import org.andengine.util.math.MathUtils;

import android.opengl.GLES20;

public class MapDrawSpriteBatch extends SpriteBatch {

	private int tileID;
	GameForm mf;
	
	boolean isRevealed;

	TiledTextureRegion ttr;
	
	public MapDrawSpriteBatch(GameForm mf, int id, final ITexture pTexture, final int pSize, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pTexture, pSize, pVertexBufferObjectManager);
		this.mf = mf;
		this.tileID = id;
		// Decided once at construction, so a later change to modify mode or map reveal does not
		// reach an existing batch.
		isRevealed = GameForm.isModifyMode || mf.game.mWorldMap.isRevealedMap();
		ttr = PreparedTextures.get(mf, mf.getTextureManager(), Maps.terrainTileDefinitions.get(id).imgPrepTextureID);
	}
	
	@Deprecated
	@Override
	public void setRotation(float pRotation) throws MethodNotSupportedException {
		throw new MethodNotSupportedException();
	}

	@Override
	protected void initBlendFunction(ITexture pTexture) {
		
	}

	/**
	 * Empty body, so no per-frame update work runs for this batch.
	 */
	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {

	}
	
	/**
	 * Scratch buffer reused by every draw call, holding the four transformed corners as x,y pairs.
	 */
	private final float[] mCullingVertices = new float[8];
	
	@Override
	protected void draw(GLState pGLState, Camera pCamera) {
		
		int cols = mf.game.mWorldMap.mapSizeColumns;
		int rows = mf.game.mWorldMap.mapSizeRows;
		int width = Defines.MAP_TILE_PIXELS;
		int height = Defines.MAP_TILE_PIXELS;
		
		final float itemWidthScaled = width * this.mScaleX;
		final float itemHeightScaled = height * this.mScaleY;

		final float[] vertices = this.mCullingVertices;

		// Fills the scene-space corners of the whole map rectangle; indices 0 and 1 give its
		// top-left corner, the origin for culling.
		RectangularShapeCollisionChecker.fillVertices(0, 0, width * cols, height * rows, this.getLocalToSceneTransformation(), vertices);

		final float firstItemX = vertices[0];
		final float firstItemY = vertices[1];

		final float cameraMinX = pCamera.getXMin();
		final float cameraMinY = pCamera.getYMin();
		float cameraWidth = pCamera.getWidth();
		float cameraHeight = pCamera.getHeight();

		// Only the tiles inside the camera's view are drawn
		final float firstColumnRaw = (cameraMinX - firstItemX) / itemWidthScaled;
		// Example: camera minX 200, map origin 0, scaled width 64 gives raw 3.125, so the first
		// column is 3; a width of 480 adds 7.5, and ceil(10.625) gives 11 before clamping to
		// cols-1.
		final int firstColumnClamped = MathUtils.bringToBounds(0, cols - 1, (int) Math.floor(firstColumnRaw));
		final int lastColumn = MathUtils.bringToBounds(0, cols - 1, (int) Math.ceil(firstColumnRaw + (cameraWidth / itemWidthScaled)));
		final float firstRowRaw = (cameraMinY - firstItemY) / itemHeightScaled;
		final int firstRowClamped = MathUtils.bringToBounds(0, rows - 1, (int) Math.floor(firstRowRaw));
		final int lastRow = MathUtils.bringToBounds(0, rows - 1, (int) Math.floor(firstRowRaw + (cameraHeight / itemHeightScaled)));
		int i;
		
		Player currentObservingPlayer = mf.game.turnHandler.currentObservingPlayer;
		// Without an observing player or visibility grid no tile is drawn, but submit still runs.
		if(currentObservingPlayer != null && currentObservingPlayer.tileVisible != null) {
			for (i = firstRowClamped; i <= lastRow; i++) {
				for(int q = firstColumnClamped; q <= lastColumn; q++) {
					
					if(!isPositionInArray(i, q)) {
						continue;
					}
					
					int drawID;
					// Each cell belongs to exactly one batch; drawID is that cell's sprite slot in
					// this batch's vertex buffer.
					if(mf.ui.terrainSpriteBatchNavigatorSpriteBatch[i][q] == this) {
						drawID = mf.ui.terrainSpriteBatchNavigator[i][q];
					} else {
						continue;
					}

					setIndex(drawID);

					// 6 vertices per sprite; tileVisible: 1 = visible, 0 = hidden, -1 = explored
					if(isRevealed) {
						// Each sprite takes 6 vertices, so slot 5 starts at vertex 30.
						mSpriteBatchVertexBufferObject.draw(GLES20.GL_TRIANGLE_STRIP, drawID * 6, 6);
					} else {
						if(currentObservingPlayer.tileVisible[i][q] == 1) {
							mSpriteBatchVertexBufferObject.draw(GLES20.GL_TRIANGLE_STRIP, drawID * 6, 6);
							// Ui.toScene maps column q to x and row i to y for the full-opacity
							// overlay.
							drawWithoutChecks(ttr, Ui.toScene(q), Ui.toScene(i), width, height, new Color(1f, 1f, 1f, 1f).getABGRPackedFloat());
						} else if(currentObservingPlayer.tileVisible[i][q] != 0) {
							if(currentObservingPlayer.tileVisible[i][q] == -1) {
								// Explored tiles get a half grey, half alpha overlay drawn before
								// the terrain sprite.
								drawWithoutChecks(ttr, Ui.toScene(q), Ui.toScene(i), width, height, new Color(0.5f, 0.5f, 0.5f, 0.5f).getABGRPackedFloat());
								mSpriteBatchVertexBufferObject.draw(GLES20.GL_TRIANGLE_STRIP, drawID * 6, 6);
							}
						}
					}

				}
			}
		}
		
		//We need to commit the changes on each RUN
		submit();
	}
	
	private boolean isPositionInArray(int i, int q) {
		// Checks against the navigator array sizes rather than the map size, so a smaller array
		// skips cells instead of throwing.
		if(i > mf.ui.terrainSpriteBatchNavigatorSpriteBatch.length-1 || i < 0) {
			return false;
		} else if(q > mf.ui.terrainSpriteBatchNavigatorSpriteBatch[i].length-1 || q < 0) {
			return false;
		} else {
			return true;
		}
	}
	
	private int getSpriteBatchIndex(int x, int y) {
		// Row-major index: x 2, y 3 on a 10-column map gives 32.
		return (y * mf.game.mWorldMap.mapSizeColumns) + (x);
	}

}
