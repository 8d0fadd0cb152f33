/**
 * One timeline channel of an Animation: a count-prefixed list of keyframes whose value width is
 * chosen by the channel passed to the constructor (0 colour, 1 and 2 x and y offset, 3 and 4 x and
 * y scale, 5 rotation).
 */
public final class TimelineChannel {
  int channel;
  int[] values;
  int[] times;
  byte[] modes;
  int duration;

  public TimelineChannel(int channel, int duration) {
    this.channel = channel;
    this.duration = duration;
  }

  // isCoordinatesSmall is not used: the value widths depend on the channel only.
  public final int load(byte[] bytes, int p, boolean isCoordinatesSmall) {
    int count = bytes[p++] & 255;
    this.values = new int[count];
    this.times = new int[count];
    this.modes = new byte[count];

    for (int index = 0; index < count; ++index) {
      // Times are four bytes, big-endian, with the high byte first.
      int time = (bytes[p++] & 255) << 24 | (bytes[p++] & 255) << 16 | (bytes[p++] & 255) << 8 | bytes[p++] & 255;
      this.times[index] = time;
      this.modes[index] = bytes[p++];
      int value = -1;
      // The size of the stored value depends on the channel
      switch (this.channel) {
      case 0:
      case 3:
      case 4:
        value = (bytes[p++] & 255) << 24 | (bytes[p++] & 255) << 16 | (bytes[p++] & 255) << 8 | bytes[p++] & 255;
        break;
      case 1:
      case 2:
        value = bytes[p++];
        break;
      case 5:
        // Channel 5 reads a signed 16-bit value and scales it by 256.
        value = (short)(bytes[p++] << 8 | bytes[p++] & 255) << 8;
      }

      this.values[index] = value;
    }

    // Returns the offset just past the last entry so the caller can continue parsing.
    return p;
  }

  public final int getEventCount() {
    return this.times.length;
  }

  /**
   * The channel's value at time (ms from the start of the animation). Without keys each channel
   * has its neutral value. The keys must be in ascending time order, the first at 0.
   */
  public final int getValue(int time, boolean loop) {
    if (this.times.length == 0) {
      if (this.channel == 0)
        return 0xFF808080;
      if (this.channel != 3 && this.channel != 4)
        return 0;
      return 1024;
    }

    int slot;
    // The last key not after time.
    for (slot = this.times.length - 1; slot >= 0 && time < this.times[slot]; --slot) {
      ;
    }

    // Mode 1 holds the key's value until the next key.
    if (this.modes[slot] == 1)
      return this.values[slot];

    int elapsed = time - this.times[slot];
    int next = slot + 1;
    int span;
    // Past the last key a looping animation blends back toward key 0 until its end; otherwise
    // the last value holds.
    if (next == this.times.length) {
      if (!loop)
        return this.values[slot];

      next = 0;
      span = this.duration - this.times[slot];
    } else {
      span = this.times[next] - this.times[slot];
    }

    if (this.modes[slot] != 0)
      return -1;
    if (this.channel != 0)
      return blend(this.values[slot], this.values[next], elapsed, span);

    // Channel 0 holds ARGB colours, so each component is blended separately.
    int color = 0;
    for (int shift = 24; shift >= 0; shift -= 8) {
      color |= blend(this.values[slot] >>> shift & 255, this.values[next] >>> shift & 255, elapsed, span) << shift;
    }
    return color;
  }

  // Long arithmetic: spans reach Integer.MAX_VALUE and rotations 2^23.
  private static int blend(int from, int to, int elapsed, int span) {
    return (int)(from + (long)(to - from) * elapsed / span);
  }
}
