public final class MathUtil {

   public static int[] coeffs;
   private static int[] sineTable;
   private static long randomSeed;
   private static int rngState;


   // Catmull-Rom interpolation between coeffs[1] and coeffs[2], 12-bit fixed point
   public static final int cubicFilter(int t) {
      int t2 = t * t >> 12;
      int t3 = t2 * t >> 12;
      int[] c = coeffs;
      return (((-c[0] + c[2]) * t >> 12) + (((c[0] << 1) - 5 * c[1] + (c[2] << 2) - c[3]) * t2 >> 12) + ((-c[0] + 3 * (c[1] - c[2]) + c[3]) * t3 >> 12) >> 1) + c[1];
   }

   public static final int smoothRatio(int value, int unused, int range) {
      if(range == 0) {
         range = 1;
      }

      if((value = (value << 10) / range) < 0) {
         return 0;
      } else if(value > 1024) {
         return 1024;
      } else {
         range = value * value >> 10;
         value = value << 11 >> 10;
         range *= 3072 - value;
         return range >> 10;
      }
   }

   public static final int clamp9(int value) {
      return value < 0?0:(value > 9?9:value);
   }

   public static final void initSineTable() {
      int sine = 0;
      int cosine = 4096;
      if(sineTable == null) {
         sineTable = new int[1024];

         for(int index = 0; index < sineTable.length; ++index) {
            sineTable[index] = sine;
            cosine -= sine * 25 >> 12;
            sine += cosine * 25 >> 12;
         }
      }

   }

   public static final int sin(int angle) {
      return sineTable[angle & 1023];
   }

   public static final int cos(int angle) {
      return sineTable[angle + 256 & 1023];
   }

   public static int angleApprox(int x, int y) {
      if(x == 0) {
         x = 1;
      }

      long quarter = 536870912L;
      long threeQuarters = 1610612736L;
      long absX = x < 0?-x:x;
      long angle = y >= 0?quarter - (quarter * ((y - absX << 32) / (y + absX)) >> 32):threeQuarters - (quarter * ((y + absX << 32) / (absX - y)) >> 32);
      if(x < 0) {
         angle = -angle;
      }

      return (int)(angle >> 16) + 65536 & 65535;
   }

   public static final void setSeed(long seed) {
      randomSeed = (seed ^ 25214903917L) & 281474976710655L;
   }

   public static final int nextRandomBits() {
      randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
      return (int)(randomSeed >>> 16) & 16777215;
   }

   public static final int nextRandomScaled(int range) {
      rngState = rngState * -1644122275 + -1644122275;
      return range * (rngState & 65535) >>> 16;
   }

   public static int approxDistance(int dx, int dy) {
      int absDy = Math.abs(dy);
      int absDx = Math.abs(dx);
      return Math.max(absDx, absDy) + (Math.min(absDx, absDy) * 53 >> 7);
   }

   public static final int manhattanDistance(int x1, int y1, int x2, int y2) {
      x1 -= x2;
      y1 -= y2;
      return x1 >= 0?(y1 >= 0?x1 + y1:x1 - y1):y1 >= 0?-x1 + y1:-x1 - y1;
   }

   public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
   }

   public static final int lineDistance(int x1, int y1, int x2, int y2, int px, int py) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      int absDx = dx < 0?-dx:dx;
      int absDy = dy < 0?-dy:dy;
      int distance;
      if((distance = (dx * (y1 - py) - (x1 - px) * dy) / (Math.max(absDx, absDy) + (Math.min(absDx, absDy) * 53 >> 7))) < 0) {
         return -distance;
      }

      return distance;
   }

   public static final int getTileAttr(Level level, int index, int attr) {
      if(attr == 5) {
         return level.getTiles().length;
      } else {
         Tile tile = level.getTile(index);
         return attr == 0?tile.kind:(attr == 1?tile.x:(attr == 2?tile.y:(attr == 3?tile.width:tile.height)));
      }
   }

   static {
      coeffs = new int[6];
      rngState = (int)System.currentTimeMillis();
   }
}
