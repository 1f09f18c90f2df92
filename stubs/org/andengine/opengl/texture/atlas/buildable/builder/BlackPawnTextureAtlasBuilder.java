// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture.atlas.buildable.builder;

import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

import java.util.List;

/** Places the sources in rows (a simple shelf packing), with spacing and padding in pixels. */
public class BlackPawnTextureAtlasBuilder<S extends ITextureAtlasSource, T> implements ITextureAtlasBuilder<S, T> {
	private final int mBorder, mSourceSpacing, mSourcePadding;

	public BlackPawnTextureAtlasBuilder(final int pTextureAtlasBorderSpacing, final int pTextureAtlasSourceSpacing, final int pTextureAtlasSourcePadding) {
		this.mBorder = pTextureAtlasBorderSpacing;
		this.mSourceSpacing = pTextureAtlasSourceSpacing;
		this.mSourcePadding = pTextureAtlasSourcePadding;
	}

	@Override
	public void build(final int pAtlasWidth, final int pAtlasHeight, final List<S> pSources) throws TextureAtlasBuilderException {
		int x = this.mBorder, y = this.mBorder, rowHeight = 0;
		// Places sources in list order along rows; AndEngine's builder sorts them largest first
		// and splits free space as a binary tree, so places differ.
		for (final S s : pSources) {
			final int w = s.getTextureWidth() + 2 * this.mSourcePadding;
			final int h = s.getTextureHeight() + 2 * this.mSourcePadding;
			if (x + w > pAtlasWidth - this.mBorder) {
				x = this.mBorder;
				y += rowHeight + this.mSourceSpacing;
				rowHeight = 0;
			}
			if (x + w > pAtlasWidth - this.mBorder || y + h > pAtlasHeight - this.mBorder) {
				throw new TextureAtlasBuilderException("Could not place a " + w + "x" + h + " source in a " + pAtlasWidth + "x" + pAtlasHeight + " atlas.");
			}
			s.setTextureX(x + this.mSourcePadding);
			s.setTextureY(y + this.mSourcePadding);
			x += w + this.mSourceSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
