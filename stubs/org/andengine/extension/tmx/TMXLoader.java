// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.extension.tmx;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Xml;

import org.andengine.extension.tmx.util.exception.TMXLoadException;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a TMX map: the map's properties, the tileset tiles' properties and each layer's tiles
 * (csv, base64 with optional gzip or zlib, or tile elements). For each tile whose tileset tile has
 * properties, the listener is called. No tileset image is loaded.
 */
public class TMXLoader {
	private final ITMXTilePropertiesListener mListener;

	public TMXLoader(final AssetManager pAssetManager, final TextureManager pTextureManager, final TextureOptions pTextureOptions, final VertexBufferObjectManager pVertexBufferObjectManager, final ITMXTilePropertiesListener pListener) {
		this.mListener = pListener;
	}

	public TMXTiledMap load(final InputStream pInputStream) throws TMXLoadException {
		try {
			final XmlPullParser p = Xml.newPullParser();
			p.setInput(pInputStream, null);
			final TMXTiledMap map = new TMXTiledMap();
			final HashMap<Integer, TMXProperties<TMXTileProperty>> tileProperties = new HashMap<>();
			int firstGID = 1, tileGID = -1, width = 0, height = 0, tileIndex = 0;
			String encoding = null, compression = null;
			TMXLayer layer = null;
			boolean inMapProperties = false;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					switch (p.getName()) {
						case "map":
							break;
						case "properties":
							inMapProperties = p.getDepth() == 2;
							break;
						case "property":
							final String name = p.getAttributeValue(null, "name");
							final String value = p.getAttributeValue(null, "value");
							if (inMapProperties) {
								map.getTMXTiledMapProperties().add(new TMXProperty(name, value));
							} else if (tileGID >= 0) {
								TMXProperties<TMXTileProperty> props = tileProperties.get(tileGID);
								if (props == null) {
									tileProperties.put(tileGID, props = new TMXProperties<>());
								}
								props.add(new TMXTileProperty(name, value));
							}
							break;
						case "tileset":
							// This stub does not follow a tileset's source attribute, so it never
							// reads properties from an external tileset file; AndEngine's loader
							// opens such files through the asset manager.
							firstGID = Integer.parseInt(p.getAttributeValue(null, "firstgid"));
							break;
						case "tile":
							if (layer == null) {
								tileGID = firstGID + Integer.parseInt(p.getAttributeValue(null, "id"));
							} else {
								this.addTile(map, layer, tileProperties, parseGID(p.getAttributeValue(null, "gid")), tileIndex++, width);
							}
							break;
						case "layer":
							width = Integer.parseInt(p.getAttributeValue(null, "width"));
							height = Integer.parseInt(p.getAttributeValue(null, "height"));
							layer = new TMXLayer(height, width);
							map.getTMXLayers().add(layer);
							tileIndex = 0;
							break;
						case "data":
							encoding = p.getAttributeValue(null, "encoding");
							compression = p.getAttributeValue(null, "compression");
							break;
						default:
							break;
					}
				} else if (e == XmlPullParser.TEXT && layer != null && encoding != null && !p.getText().trim().isEmpty()) {
					for (final int gid : decode(p.getText().trim(), encoding, compression)) {
						this.addTile(map, layer, tileProperties, gid, tileIndex++, width);
					}
				} else if (e == XmlPullParser.END_TAG) {
					switch (p.getName()) {
						case "properties":
							inMapProperties = false;
							break;
						case "tile":
							tileGID = -1;
							break;
						case "layer":
							layer = null;
							break;
						case "data":
							encoding = null;
							break;
						default:
							break;
					}
				}
			}
			return map;
		} catch (final Exception e) {
			throw new TMXLoadException(e);
		}
	}

	private static int parseGID(final String pValue) {
		return pValue == null ? 0 : (int) (Long.parseLong(pValue) & 0x1FFFFFFF);
	}

	private void addTile(final TMXTiledMap pMap, final TMXLayer pLayer, final HashMap<Integer, TMXProperties<TMXTileProperty>> pTileProperties, final int pGID, final int pIndex, final int pWidth) {
		// This stub only hands the tile to the listener and does not keep it in the layer;
		// AndEngine's layer stores every tile it reads.
		final TMXTile tile = new TMXTile(pIndex / pWidth, pIndex % pWidth);
		final TMXProperties<TMXTileProperty> props = pTileProperties.get(pGID);
		if (props != null && this.mListener != null) {
			this.mListener.onTMXTileWithPropertiesCreated(pMap, pLayer, tile, props);
		}
	}

	private static int[] decode(final String pData, final String pEncoding, final String pCompression) throws Exception {
		if ("csv".equals(pEncoding)) {
			final String[] parts = pData.split("\\s*,\\s*");
			final int[] gids = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				gids[i] = parseGID(parts[i].trim());
			}
			return gids;
		}
		InputStream in = new ByteArrayInputStream(Base64.decode(pData, Base64.DEFAULT));
		if ("gzip".equals(pCompression)) {
			in = new GZIPInputStream(in);
		} else if ("zlib".equals(pCompression)) {
			in = new InflaterInputStream(in);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		final byte[] b = out.toByteArray();
		final int[] gids = new int[b.length / 4];
		for (int i = 0; i < gids.length; i++) {
			gids[i] = (b[4 * i] & 0xFF | (b[4 * i + 1] & 0xFF) << 8 | (b[4 * i + 2] & 0xFF) << 16 | (b[4 * i + 3] & 0x1F) << 24);
		}
		return gids;
	}

	public interface ITMXTilePropertiesListener {
		void onTMXTileWithPropertiesCreated(TMXTiledMap pTMXTiledMap, TMXLayer pTMXLayer, TMXTile pTMXTile, TMXProperties<TMXTileProperty> pTMXTileProperties);
	}
}
