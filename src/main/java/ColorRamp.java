/**
 * Decodes a color ramp from the bytes that Header.readBytes returns, then samples it over time.
 * The constructor reads the data in a fixed order: flags, cell count, wrap and reverse flags,
 * origin and extent, then cell kinds and sizes, then optional alternate bounds with six segments,
 * and finally the payload of each cell that owns its data. Cells that refer to another cell are
 * resolved last and share that cell's object. colorAt reads the six segments, which exist only
 * when the alternate-bounds flag was set.
 */
public final class ColorRamp {
	Cell[] cells;
	int[] cellOffsets;
	int[] cellSizes;
	byte[] cellKinds;
	int span = Integer.MAX_VALUE;
	boolean wrapped, reversed;
	Segment[] segments;
	int altOriginX, altOriginY, altExtentX, altExtentY;
	int originX, originY;
	private int extentX, extentY;

	public ColorRamp(int id, boolean prepared) {
		// An id of -1 builds one owned cell of unlimited size at offset 0, with no segments.
		if(id == -1) {
			cells = new Cell[1];
			cells[0] = new Cell(true);
			cellKinds = new byte[1];
			cellKinds[0] = 0;
			cellSizes = new int[1];
			cellSizes[0] = Integer.MAX_VALUE;
			cellOffsets = new int[1];
		} else {
			if(!prepared)
				Interpolator.prepare();
			byte[] data = Header.readBytes(id);
			// bit 0 clear: coordinates are stored as single bytes instead of shorts
			boolean byteCoords = (data[0] & 1) == 0;
			// bit 1 clear: cell sizes are stored as single bytes instead of shorts
			boolean byteSizes = (data[0] & 2) == 0;
			int count = data[1] & 255;
			cellOffsets = new int[count];
			cellSizes = new int[count];
			cells = new Cell[count];
			cellKinds = new byte[count];
			wrapped = data[2] == 1;
			reversed = data[3] == 1;
			// The header takes 8 bytes when coordinates are single bytes and 12 bytes when they
			// are shorts.
			int pos = 8;
			if(byteCoords) {
				// Origins keep the sign of the byte, while extents are masked to the range 0 to
				// 255.
				originX = data[4];
				originY = data[5];
				extentX = data[6] & 255;
				extentY = data[7] & 255;
			} else {
				originX = (short)(data[4] << 8 | data[5] & 255);
				originY = (short)(data[6] << 8 | data[7] & 255);
				extentX = (short)(data[8] << 8 | data[9] & 255);
				extentY = (short)(data[10] << 8 | data[11] & 255);
				pos = 12;
			}

			// kind 255 marks a cell with its own data; any other value refers to another cell
			for(int index = 0; index < count; ++index) {
				cellKinds[index] = data[pos++];
				int kind = cellKinds[index] & 255;
				if(kind == 255)
					cells[index] = new Cell(false);
			}

			boolean unbounded = false;
			int offset = 0;

			int size;
			for(int index = 0; index < count; ++index) {
				if(byteSizes) {
					size = data[pos++] & 255;
				} else {
					size = (data[pos++] & 255) << 8 | data[pos++] & 255;
				}

				// a size of zero means the cell lasts indefinitely
				if(size == 0) {
					size = Integer.MAX_VALUE;
					unbounded = true;
				}

				cellSizes[index] = size;
				cellOffsets[index] = offset;
				offset += size;
			}

			// For example, sizes 3 and 5 give offsets 0 and 3, so span is 3 + 5 = 8.
			if(!unbounded)
				span = cellOffsets[count - 1] + cellSizes[count - 1];

			altOriginX = originX;
			altOriginY = originY;
			altExtentX = extentX;
			altExtentY = extentY;
			boolean hasAlt = data[pos++] == 1;
			if(hasAlt) {
				if(byteCoords) {
					altOriginX = data[pos++];
					altOriginY = data[pos++];
					altExtentX = data[pos++] & 255;
					altExtentY = data[pos++] & 255;
				} else {
					altOriginX = (short)(data[pos++] << 8 | data[pos++] & 255);
					altOriginY = (short)(data[pos++] << 8 | data[pos++] & 255);
					altExtentX = (short)(data[pos++] << 8 | data[pos++] & 255);
					altExtentY = (short)(data[pos++] << 8 | data[pos++] & 255);
				}

				segments = new Segment[6];

				for(int index = 0; index < 6; ++index) {
					segments[index] = new Segment(index, span);
					// Each segment reads its data from the current position and returns the next
					// position, so the six segments are read one after another.
					pos = segments[index].read(data, pos, byteCoords);
				}
			}

			for(int index = 0; index < count; ++index) {
				if((cellKinds[index] & 255) == 255)
					pos = cells[index].read(data, pos, byteCoords, prepared);
			}

			// References are resolved only after every owned cell is read, so a cell may point to
			// an owner that comes after it in the list.
			for(int index = 0; index < count; ++index) {
				int source = cellKinds[index] & 255;
				if(source != 255)
					cells[index] = cells[source];
			}
		}

	}

	public final int colorAt(int index, int time, boolean loop) {
		Segment segment = segments[index];
		// A segment with no bounds returns a fixed value that depends on its kind.
		if(segment.bounds.length == 0) {
			if(segment.kind == 0)
				return -8355712;
			if(segment.kind != 3 && segment.kind != 4)
				return 0;
			return 1024;
		}

		int slot;
		// The loop walks down from the last bound until it finds the last bound not greater than
		// time.
		for(slot = segment.bounds.length - 1; slot >= 0 && time < segment.bounds[slot]; --slot) {
			;
		}

		if(segment.modes[slot] == 1)
			return segment.colors[slot];
		else {
			int elapsed = time - segment.bounds[slot];
			int next = slot + 1;
			int duration;
			// After the last bound, a ramp that does not loop holds its final color. A looping
			// ramp blends toward the first color until end. For example, bounds 0 and 10 with end
			// 30 at time 15 give elapsed 5 and duration 20.
			if(next == segment.bounds.length) {
				if(!loop)
					return segment.colors[slot];

				next = 0;
				duration = segment.end - segment.bounds[slot];
			} else {
				duration = segment.bounds[next] - segment.bounds[slot];
			}

			// Mode 0 blends the two colors, linearly for kind 0 and smoothly for every other kind.
			if(segment.modes[slot] == 0) {
				return segment.kind == 0 ? Interpolator.linear(segment.colors[slot], segment.colors[next], elapsed, duration) : Interpolator.smooth(segment.colors[slot], segment.colors[next], elapsed, duration);
			} else {
				return -1;
			}
		}
	}
}
