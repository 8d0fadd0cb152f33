/**
 * Parses a count-prefixed list of keyframes whose value width is chosen by the format passed to
 * the constructor.
 */
public final class ColorTable {
  int format;
  int[] values;
  int[] timestamps;
  byte[] flags;
  int sampleRate;

  public ColorTable(int format, int sampleRate) {
    this.format = format;
    this.sampleRate = sampleRate;
  }

  public final int read(byte[] data, int offset) {
    int count = data[offset++] & 255;
    this.values = new int[count];
    this.timestamps = new int[count];
    this.flags = new byte[count];

    int index;
    for (index = 0; index < count; ++index) {
      // Timestamps are four bytes, big-endian, with the high byte first.
      int timestamp = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
      this.timestamps[index] = timestamp;
      this.flags[index] = data[offset++];
      int value = -1;
      // The size of the stored value depends on the format
      switch (this.format) {
      case 0:
      case 3:
      case 4:
        value = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
        break;
      case 1:
      case 2:
        value = data[offset++];
        break;
      case 5:
        // Format 5 reads a signed 16-bit value and scales it by 256.
        short high = (short)(data[offset++] << 8 | data[offset++] & 255);
        value = high << 8;
      }

      this.values[index] = value;
    }

    // Returns the offset just past the last entry so the caller can continue parsing.
    return offset;
  }
}
