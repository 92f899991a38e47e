/*
 * Plain stand-in for a map renderer's map file reader (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.reader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.header.MapFileInfo;

/**
 * Reads a map file's header. The header this stand-in reads (all numbers big-endian):
 * <pre>
 * 20 bytes  the ASCII text "mapsforge binary OSM"
 * int       header size in bytes
 * int       file version
 * long      file size in bytes
 * long      map date
 * int       minimum latitude, in microdegrees
 * int       minimum longitude, in microdegrees
 * int       maximum latitude, in microdegrees
 * int       maximum longitude, in microdegrees
 * </pre>
 * Only the bounding box is read; nothing after it.
 */
public class MapDatabase {
	/** Bytes before the bounding box: magic text, header size, file version, file size, date. */
	private static final int BYTES_BEFORE_BOUNDING_BOX = 20 + 4 + 4 + 8 + 8;

	/** Whether ways are simplified when read, and by how many pixels; kept for callers. */
	public static boolean wayFilterEnabled = true;
	public static int wayFilterDistance = 20;

	private MapFileInfo mapFileInfo;

	/**
	 * @throws IllegalArgumentException if the file cannot be read
	 */
	public synchronized void openFile(File mapFile) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(mapFile))) {
			in.skipBytes(BYTES_BEFORE_BOUNDING_BOX);
			double minLatitude = in.readInt() / 1e6;
			double minLongitude = in.readInt() / 1e6;
			double maxLatitude = in.readInt() / 1e6;
			double maxLongitude = in.readInt() / 1e6;
			this.mapFileInfo = new MapFileInfo(new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude));
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read map file " + mapFile, e);
		}
	}

	public synchronized void closeFile() {
		this.mapFileInfo = null;
	}

	/** The header of the open map file, or null if none is open. */
	public synchronized MapFileInfo getMapFileInfo() {
		return this.mapFileInfo;
	}
}
