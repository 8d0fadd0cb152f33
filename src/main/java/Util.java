public class Util
{
   // Used as temporary storage for different algorithms
   public static int smTemp[] = new int[6];

   // Used to generate sin/cos
   private static int smSinTable[];
   
   
   // Used for seeding the classic RNG
   public static long smSeed;

   // Used for seeding the "fast" RNG
   public static int smRandomSeed = (int) System.currentTimeMillis();   
   
   // 24 in 12
   public static final int catmullRomSpline(int f)
   {
      // f is 12-bit fixed point, with 4096 meaning 1.0. For f = 2048: f2 = 1024 and f3 = 512.
      int f2 = (f * f) >> 12;
      int f3 = (f2 * f) >> 12;
      // P0..P3 are read from smTemp[0..3], which the caller must fill first. The storage is shared
      // and static, so two spline evaluations must not interleave.
      int[] smTemp = Util.smTemp;

      // q(f) = 0.5 * ((2 * P1) + (-P0 + P2) * f + (2 * P0 - 5 * P1 + 4 * P2 - P3) * f^2 + (-P0 + 3 * P1 - 3 * P2 + P3) * f^3)
      return ((((-smTemp[0] + smTemp[2]) * f) >> 12)
            + ((((smTemp[0] << 1) - 5 * smTemp[1] + (smTemp[2] << 2) - smTemp[3]) * f2) >> 12)
            + (((-smTemp[0] + 3 * (smTemp[1] - smTemp[2]) + smTemp[3]) * f3) >> 12) >> 1) + smTemp[1];
   }   
   
   // 22 in 10
   // linear interpolation
   public static final int lerp(int x, int edge0, int edge1)
   {
      // x at edge0 also gives 0, so equal edges never divide by zero.
      if (x <= edge0)
      {
         return 0;
      }
      else
      {
         if (x > edge1)
         {
            return 1024;
         }
      }
      
      // For example, x = 15, edge0 = 10, edge1 = 20 gives (5 << 10) / 10 = 512.
      return ((x - edge0) << 10) / (edge1 - edge0);
   }

   // 22 in 10
   // smooth Hermite interpolation between 0 and 1
   public static final int smoothStep(int x, int edge0, int edge1)
   {
      int div = (edge1 - edge0);
      
      // With equal edges, div becomes 1 and val clamps to 0 or 1024.
      if (div == 0)
      {
         div = 1;
      }
      
      int val = ((x - edge0) << 10) / div;
      
      if (val < 0) // clamp (we might be outside the arc)
      {
         val = 0;
      }
      else 
      {
         if (val > 1024) // clamp (we might be outside the arc)
         {
            val = 1024;
         }
      }

      // Computes val*val*(3 - 2*val) in 10-bit fixed point. For example, val = 256 (0.25) gives 64
      // * 2560 >> 10 = 160.
      return (((val * val) >> 10) * (3 * (1 << 10) - ((2 * (1 << 10) * val) >> 10))) >> 10;
   }

   // clampea un valor dado
   public static final int clamp(int v, int min, int max)
   {
      if (v < min)
      {
         return min;
      }
      else
      {
         if (v > max)
         {
            return max;
         }
         else
         {
            return v;
         }
      }
   }
   
   // inicializa las tablas de seno y coseno.
   public static final void initializeTables()
   {      
      int s = 0;
      int c = 4096;
      
      int numerador = 25;
      
      // The table is built only once. getSin and getCos need it built first.
      if (Util.smSinTable == null)
      {
         Util.smSinTable = new int[1024];

         // Rotates (c, s) by about 25/4096 radians per step, in 12-bit fixed point. Updating c
         // first and then s from the new c keeps the amplitude from drifting. 1024 steps of
         // 25/4096 add up to 6.25, close to 2*pi, so the table spans one turn.
         for (int i = 0; i < 1024; i++)
         {
            Util.smSinTable[i] = s;
            c -= ((s * numerador) >> 12);
            s += ((c * numerador) >> 12);
         }
      }
   }

   // devuelve el seno de un angulo dado
   public static final int getSin(int a)
   {
      // Masking wraps any angle, so -1 reads entry 1023.
      return Util.smSinTable[a & 1023];
   }

   // devuelve el coseno de un angulo dado
   public static final int getCos(int a)
   {
      // Adding 256, a quarter turn, turns the sine lookup into a cosine.
      return Util.smSinTable[(256 + a) & 1023];
   }


   // arctan
   public static int atan2(int y, int x)
   {
      // Turning y = 0 into 1 keeps x + |y| nonzero at the origin and sends y = 0 down the positive
      // branch.
      if (y == 0)
      {
         y = 1;
      }

      final long ANGLE_90  = 1L << 29;
      final long ANGLE_270 = 0x60000000L;

      long lx = x;
      long ly = y;

      long yabs = (ly < 0? -ly : ly);

      long angle;

      if (lx >= 0)
      {
        // The angle varies linearly with (x - |y|) / (x + |y|). The << 32 holds that ratio as a
        // 32-bit fraction in a long.
        angle = ANGLE_90  - ((ANGLE_90  * (((lx - yabs) << 32) / (lx + yabs))) >> 32);
      }
      else
      {
         angle = ANGLE_270 - ((ANGLE_90  * (((lx + yabs) << 32) / (yabs - lx))) >> 32);
      }

      if (ly < 0)
      {
         angle = -angle;
      }

      // The result uses 65536 units per turn, so 1 << 29 above is an eighth of a turn. For
      // example, x = 0, y = 5 gives 1 << 30, which shifts to 16384, and y = -5 gives 49152. This
      // scale is 64 times the 1024-per-turn scale of getSin.
      angle = (((angle >> 16) + 65536L) & 0xffff);
      return (int)angle;
   }

   
   public static final void setSeed(long s)
   {
      Util.smSeed = (s ^ 0x5DEECE66DL) & 0x0000FFFFFFFFFFFFL;
   }
   
   public static final int getRandom()
   {
      smSeed = (smSeed * 25214903917L + 11L) & 0x0000FFFFFFFFFFFFL;
      // Uses the java.util.Random multiplier and addend and returns bits 16 to 39 of the state, in
      // 0..16777215.
      return (int)(smSeed >>> 16) & 0x00FFFFFF;
   }

   // fast LCG, returns a value in [0, n)
   public static final int getRandom(int n)
   {
      // Only the low 16 bits are used. n must be positive and at most 32768 so that n * 65535 fits
      // in an int.
      smRandomSeed = -1644122275*smRandomSeed - 1644122275;
      return (n*(smRandomSeed & 0xffff)>>>16);  
   }
   
   // Approximation of sqrt(aValue0^2 + aValue1^2)
   public static int sqrtApproximate(int aValue0, int aValue1)
   {
      int i_absValue1 = Math.abs(aValue1);
      int i_absValue0 = Math.abs(aValue0);
      
      // For example, (3, 4) gives 4 + (159 >> 7) = 5.
      return Math.max(i_absValue0, i_absValue1) 
         + ((Math.min(i_absValue0, i_absValue1) * 53) >> 7);   // 0.41 * 128
   }
   
   public static final int getManhattanDistance(int aSourceX, int aSourceY, int aTargetX, int aTargetY)
   {
      int i_x = aSourceX - aTargetX;
      int i_y = aSourceY - aTargetY;

      return ((i_x<0) ? -i_x : i_x) + ((i_y<0) ? -i_y : i_y);
   }
   
   // true if the rectangle (x0, y0, w0, h0) overlaps the rectangle (x1, y1, w1, h1)
   public static final boolean rectangleCollision(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1)
   {
      // Comparisons are strict, so rectangles that only share an edge do not collide.
      return ((y0 + h0 > y1) && (y0 < y1 + h1) && (x0 + w0 > x1) && (x0 < x1 + w1));
   }

   // returns the minimum distance between a point and a line
   public static final int distanceLineToPoint(int aLineSourceX, int aLineSourceY, int aLineTargetX,
                                               int aLineTargetY, int aPointX, int aPointY)
   {
      int i_x1 = aLineTargetX - aLineSourceX;
      int i_y1 = aLineTargetY - aLineSourceY;

      // !NOTE Estimation
      int i_straightDistanceLineSourceToTarget;
      
      int i_absX1 = (i_x1<0) ? -i_x1 : i_x1;
      int i_absY1 = (i_y1<0) ? -i_y1 : i_y1;
      
      i_straightDistanceLineSourceToTarget = 
            // HINT This algorithm is the same as sqrtApproximate
            (Math.max(i_absX1,i_absY1) + ((Math.min(i_absX1,i_absY1) * 53) >> 7)); // 0.41 * 128

      // This is the distance to the infinite line through both points, not to the segment. The two
      // points must differ, or the division throws ArithmeticException.
      int i_distance = ((i_x1 * (aLineSourceY - aPointY)) - ((aLineSourceX - aPointX) * i_y1))
                          / i_straightDistanceLineSourceToTarget;
      
      return (i_distance < 0) ? -i_distance : i_distance; // returns an absolute value
   }
   
   /**
    * (COLOR2 - COLOR1) * alpha / 256 + COLOR1.
    */
   public static int lerpColors(int start, int end, int weight) 
   {
      if(weight <= 0) 
      {
         return start;
      }
      
      if(weight >= 255) 
      {
         return end;
      }
  
      // Red is not masked, so both colors must be 0xRRGGBB with no higher bits set. For example,
      // red going from 0 to 255 at weight 128 gives 127.
      int start_r  =  start  >> 16;
      int start_g  =  (start  >> 8) & 0xff;
      int start_b  =  start & 0xff;
      
      int end_r  =  end >> 16;
      int end_g  =  (end >> 8) & 0xff;
      int end_b  =  end & 0xff;      
    
      return ((Math.min(Math.max(start_r + (((end_r - start_r) * weight) >> 8), 0), 255) << 16)
            | (Math.min(Math.max(start_g + (((end_g - start_g) * weight) >> 8), 0), 255) << 8)
            | Math.min(Math.max(start_b + (((end_b - start_b) * weight) >> 8), 0), 255));
    }

   // a_valueType: 0 id, 1 x, 2 y, 3 width, 4 height, 5 box count
   public static final int getCollisionBoxValue(SpriteObject a_object, int a_frameValue, int a_valueType)
   {
      // Type 5 ignores a_frameValue. Any type other than 0 to 5 returns the height.
      if (a_valueType == 5)
      {
         return a_object.getCollisionBoxes().length;
      }

      CollisionBox collisionBox = a_object.getCollisionBox(a_frameValue);

      if(a_valueType == 0)
      {
         return collisionBox.getId();
      }
      else
      {
         if(a_valueType == 1)
         {
            return collisionBox.getX();
         }
         else
         {
            if(a_valueType == 2)
            {
               return collisionBox.getY();
            }
            else
            {
               if(a_valueType == 3)
               {
                  return collisionBox.getWidth();
               }
               else
               {
                  return collisionBox.getHeight();
               }
            }
         }
      }
   }
}
