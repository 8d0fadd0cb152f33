/*
 * Turns text level descriptions into binary level tables. main reads the five area files into one
 * list and quick.txt into another; read parses a file line by line into Level objects, whose
 * addRecord encodes one object record per line as SPECS says and whose toBytes assembles a level;
 * write then puts a count and offset table in front of the list. Level numbers must run on from 0
 * across all the area files, because read compares each level line with the number of levels
 * already in the list. Order, count and range errors raise an IOException that names the file and
 * the line.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Build tool: packs the level sources (format at the top of area0.txt) into the two level
 * resources in the layout GameEngine.loadLevel reads: campaign.bin (131072) from area0.txt ..
 * area4.txt and quick.bin (131073) from quick.txt.
 * Usage: java src/build/PackLevels.java <source dir> <output dir>
 */
public class PackLevels
{
	/** Record names; the index is the record type. */
	private static final String[]	NAMES	= { "attributes", "peg", "movingpeg", "fallingpeg", "switchedpeg", "bumper",
		"block", "breakable", "banana", "bananabox", "trampoline", "spike", "spikes", "rope", "fan", "valve",
		"waterswitch", "navaidv", "navaidh", "checkpoint", "panda", "arrow", "parrot", "gorilla", "shark", "hippo",
		"easyrobot", "hardrobot", "glue", "beans", "nogravity", "pathmover", "circlemover", "swingmover",
		"copymover", "switchpeg", "slime" };

	/**
	 * Payload of each type: t = tile, stored as the bytes 0 and the tile; w = 16-bit big-endian
	 * value; b = signed byte; l = a count byte, then 16-bit x,y pairs up to a '/' or the line end.
	 */
	private static final String[]	SPECS	= { "ttttb", "ttbb", "ttbbbb", "ttbb", "ttbbbbb", "ttbbb", "ttttb", "ttb",
		"tt", "tt", "ttttb", "tt", "tttt", "tttt", "ttttb", "tt", "tt", "ttb", "ttb", "tttt", "tt", "ttttb", "tt",
		"ttttb", "", "tttt", "ll", "wwwwww", "tt", "tt", "tt", "bbbbl", "bbbbbbbb", "bbbb", "bbb", "ttbbbbbb",
		"tttt" };

	public static void main(String[] args) throws IOException
	{
		File out = new File(args[1]);
		out.mkdirs();
		List<byte[]> levels = new ArrayList<byte[]>();
		// The areas share one list, so numbering runs on: if area0.txt ends with level 9,
		// area1.txt must start with level 10.
		for (int area = 0; area < 5; area++)
		{
			read(new File(args[0], "area" + area + ".txt"), levels);
		}
		write(levels, new File(out, "campaign.bin"));
		// The list is emptied, so quick.txt starts again at level 0.
		levels.clear();
		read(new File(args[0], "quick.txt"), levels);
		write(levels, new File(out, "quick.bin"));
	}

	/**
	 * Byte 0 = level count, then per level a 32-bit offset counted from the end of its own entry,
	 * then the levels.
	 */
	private static void write(List<byte[]> levels, File file) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(levels.size());
		// Level 0 starts right after the count byte and one 4-byte offset per level.
		int start = 1 + 4 * levels.size();
		for (int i = 0; i < levels.size(); i++)
		{
			// Each offset counts from the byte after its own entry: with two levels, level 0 gets
			// 9 - 5 = 4 and level 1 gets (9 + length of level 0) - 9, which is the length of level
			// 0.
			int offset = start - (1 + 4 * i + 4);
			data.write(offset >>> 24);
			data.write(offset >>> 16);
			data.write(offset >>> 8);
			data.write(offset);
			start += levels.get(i).length;
		}
		for (int i = 0; i < levels.size(); i++)
		{
			data.write(levels.get(i));
		}
		FileOutputStream stream = new FileOutputStream(file);
		data.writeTo(stream);
		stream.close();
	}

	private static void read(File file, List<byte[]> levels) throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		Level level = null;
		String line;
		int lineNumber = 0;
		while ((line = in.readLine()) != null)
		{
			lineNumber++;
			// A '#' anywhere on the line starts a comment.
			int comment = line.indexOf('#');
			String[] words = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
			// A blank or comment-only line splits into one empty word and is skipped.
			if (words[0].length() == 0)
			{
				continue;
			}
			String where = file.getName() + ":" + lineNumber + ": ";
			if (words[0].equals("level"))
			{
				if (level != null)
				{
					// A level is finished when the next level line begins; the last one is added
					// after the loop.
					levels.add(level.toBytes());
				}
				// Levels must appear in order with no gaps, counted across every file read into
				// the same list.
				if (Integer.parseInt(words[1]) != levels.size())
				{
					throw new IOException(where + "level " + levels.size() + " expected");
				}
				level = new Level();
			}
			else if (words[0].equals("size"))
			{
				level.mWidth = Integer.parseInt(words[1]);
				level.mHeight = Integer.parseInt(words[2]);
				// size must come before tiles, which fills this width-by-height array.
				level.mTiles = new byte[level.mWidth * level.mHeight];
			}
			else if (words[0].equals("tiles"))
			{
				for (int row = 0; row < level.mHeight; row++)
				{
					// The tile rows are the next mHeight lines, read directly, one row per line;
					// comments are not stripped here, and lineNumber keeps counting so later
					// messages stay right.
					String[] tiles = in.readLine().trim().split("\\s+");
					lineNumber++;
					for (int col = 0; col < level.mWidth; col++)
					{
						// The cast keeps the low 8 bits, so tile 255 is stored as the byte -1.
						level.mTiles[row * level.mWidth + col] = (byte) Integer.parseInt(tiles[col]);
					}
				}
			}
			else
			{
				// Any other keyword is looked up as a record name.
				level.addRecord(words, where);
			}
		}
		in.close();
		levels.add(level.toBytes());
	}

	private static class Level
	{
		int						mWidth;
		int						mHeight;
		byte[]					mTiles;
		/**
		 * Number of breakable and bananabox records.
		 */
		int						mBoxes;
		/**
		 * Number of pathmover, circlemover, swingmover and copymover records.
		 */
		int						mMovers;
		int						mRecords;
		ByteArrayOutputStream	mData	= new ByteArrayOutputStream();

		void addRecord(String[] words, String where) throws IOException
		{
			int type = 0;
			// The record type is the name's position in NAMES.
			while (type < NAMES.length && !NAMES[type].equals(words[0]))
			{
				type++;
			}
			if (type == NAMES.length)
			{
				throw new IOException(where + "unknown record " + words[0]);
			}
			mData.write(type);
			String spec = SPECS[type];
			int word = 1;
			for (int i = 0; i < spec.length(); i++)
			{
				char kind = spec.charAt(i);
				if (kind == 'l')
				{
					// A list runs up to a "/" or to the end of the line; its numbers are taken in
					// x,y pairs.
					int end = word;
					while (end < words.length && !words[end].equals("/"))
					{
						end++;
					}
					// The count byte holds pairs: six numbers give 3.
					mData.write((end - word) / 2);
					for (; word < end; word++)
					{
						put('w', words[word], where);
					}
					// Steps past the "/"; at the line end this moves word past the last word,
					// which the too-many check below still accepts.
					word++;
				}
				else if (word < words.length)
				{
					put(kind, words[word++], where);
				}
				else
				{
					throw new IOException(where + "too few values");
				}
			}
			if (word < words.length)
			{
				throw new IOException(where + "too many values");
			}
			mRecords++;
			if (type == 7 || type == 9)
			{
				mBoxes++;
			}
			if (type >= 31 && type <= 34)
			{
				mMovers++;
			}
		}

		private void put(char kind, String word, String where) throws IOException
		{
			int value = Integer.parseInt(word);
			// Ranges: t is 0 to 255, w is 0 to 65535, b is -128 to 127.
			int max = kind == 't' ? 255 : kind == 'w' ? 65535 : 127;
			if (value > max || value < (kind == 'b' ? -128 : 0))
			{
				throw new IOException(where + "value out of range: " + word);
			}
			if (kind != 'b')
			{
				// A tile is written as 0 and then its byte, a w value as its high byte then its
				// low byte; a b value has no first byte.
				mData.write(kind == 't' ? 0 : value >> 8);
			}
			mData.write(value);
		}

		byte[] toBytes()
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(mWidth >> 8);
			out.write(mWidth);
			out.write(mHeight >> 8);
			out.write(mHeight);
			out.write(mTiles, 0, mTiles.length);
			// Both counts are sums of signed bytes in the loader.
			out.write(Math.min(mBoxes, 127));
			// Each count is split into a byte of at most 127 and the rest: 200 boxes give 127 and
			// 73.
			out.write(mBoxes - Math.min(mBoxes, 127));
			out.write(Math.min(mMovers, 127));
			out.write(mMovers - Math.min(mMovers, 127));
			out.write(0);
			out.write(0);
			// The record count is 16 bits, high byte first.
			out.write(mRecords >> 8);
			out.write(mRecords);
			out.write(mData.toByteArray(), 0, mData.size());
			return out.toByteArray();
		}
	}
}
