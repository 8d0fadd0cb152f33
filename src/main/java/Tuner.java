/**
 * Supplies fixed game data as static arrays and has no methods. The five powerup entries form
 * parallel arrays that share one index. Entry i of POWERUPS lines up with entry i of the
 * animation, selected-animation, name, description and price arrays, so adding a powerup means
 * adding one entry to each. The quick-game tables have twelve entries, one for each level from 0
 * to 11. Cutscenes are arrays of short int rows, and the static block fills the per-level cutscene
 * table once, when the class is first initialised.
 */
public final class Tuner
{
   /**
    * Index 0 is GameEngine.POWERUP_TYPE_NONE and its price in POWERUP_PRICES is 0, so the first
    * slot is the no-powerup choice. The other four bytes are used as they stand.
    */
   public static final byte[] POWERUPS = new byte[]
      { 
         GameEngine.POWERUP_TYPE_NONE, 
         33, 
         32, 
         34, 
         37 
      };

   /**
    * Indexed by powerup slot, so entry i is read together with POWERUPS[i].
    */
   public static final int POWERUP_ANIMATIONS[] =
      {
         196877,
         196873,
         196876,
         196872,
         196874
      };

   /**
    * Counterpart of POWERUP_ANIMATIONS at the same index, for a powerup that is selected.
    */
   public static final int POWERUP_ANIMATIONS_SELECTED[] =
      {
         196881,
         196887,
         196883,
         196878,
         196886
      };
      
   // Text ids of the powerup names
   public static final int POWERUP_NAMES[] =
      { 
        233,
        236,
        234,
        235,
        237
      };

   // Text ids of the powerup descriptions
   public static final int POWERUP_DESCRIPTIONS[] =
      { 
        239,
        242,
        240,
        241,
        243
      };

   /**
    * Price per powerup index, with the index in the trailing comment. For example, 400 is the
    * price of index 2, which is the powerup byte 32 in POWERUPS.
    */
   public static final int POWERUP_PRICES[] =
      { 
            0,   // 0
          250,  // 1
          400,  // 2
          800,  // 3
          999,  // 4
      };
      
   /**
    * Has six entries, unlike the five-entry powerup arrays, so it does not share their index.
    */
   public static final int AREA_LABELS[] =
      { 
            268,    
            269,    
            270, 
            271,
            272,
            273
      };

   /**
    * Quick game time per level (starting from level 0).
    */
   public static final int QUICK_GAME_TIME_IN_LEVEL[] =
      {    40000,   // 0 
           38000,   // 1 
           36000,   // 2 
           34000,   // 3
           32000,   // 4
           30000,   // 5
           
           30000,   // 6
           30000,   // 7
           30000,   // 8
           30000,   // 9
           30000,   // 10
           30000    // 11
      };

   /**
    * To use the Quick-mode. Per level (starting from level 0) initial 
    * bananas count 
    */
   public static final int QUICK_GAME_BANANAS_IN_LEVEL[] =
      {   40,   // 0 
          10,   // 1 
          40,   // 2 
          30,   // 3
          20,   // 4
          40,   // 5
          
          25,   // 6
          30,   // 7
          35,   // 8
          15,   // 9
          30,   // 10
          50    // 11
      };

   /**
    * To use the Quick-mode. Per level (starting from level 0) initial 
    * required bananas to escape level 
    */
   public static final int QUICK_GAME_BANANAS_REQUIRED_IN_LEVEL[] =
      {   25,   // 0 
          25,   // 1
          25,   // 2
          25,   // 3
          25,   // 4
          25,   // 5
          
          25,   // 6
          25,   // 7
          25,   // 8
          25,   // 9
          25,   // 10
          25    // 11
      };

      /**
       * Rows hold two or three ints, and the second is either -1 or a positive value. Only some
       * rows have a third column, so a reader must check a row's length before reading index 2.
       * Otherwise it throws ArrayIndexOutOfBoundsException. The blank lines split the rows that
       * start with 196655 into groups, and the opening row and the last three rows have only two
       * columns.
       */
      public static final int[][] DATA_CUTSCENE_INTRO =
   {
               {196737, -1},
               {196655, -1, 196796},
               {196655, 92, 196792},
               {196655, -1, 196779},
               {196655, -1, 196783},
               {196655, 93, 196782},
               {196655, -1, 196786},

               {196655, -1, 196796},
               {196655, 94, 196792},
               {196655, -1, 196779},
               {196655, -1, 196783},
               {196655, 95, 196782},
               {196655, -1, 196786},

               {196655, -1, 196796},
               {196655, 96, 196792},
               {196655, -1, 196779},
               {196655, -1, 196804},

               {196655, -1, 196796},
               {196655, 97, 196792},
               {196655, -1, 196779},
               {196655, -1},

               {196891, -1},
               {196890, 98},
               {196895, -1},
   };
      
      /**
       * A single-row table. DATA_CUTSCENE_LEVELS[99] holds an equal row in a separate array.
       */
      public static final int[][] DATA_CUTSCENE_OUTRO =
   {
               {196698, 99},
   };
   
   /**
    * A single-row table in the same two-column layout as the other cutscene tables.
    */
   public static final int[][] DATA_CUTSCENE_WARDROBE =
   {
         {196782, 246},
   };           

	/**
	 * Cutscene steps indexed by level, null for levels without a cutscene.
	 */
	public static final int[][][] DATA_CUTSCENE_LEVELS = new int[100][][];
	
	/**
	 * Runs once at class initialisation, before any read of DATA_CUTSCENE_LEVELS. Each assignment
	 * writes a different slot, so the order of assignments does not matter. Slots that are never
	 * assigned, such as 2 to 7 or 9, keep Java's default null. Any level index above 99 throws
	 * instead of returning null.
	 */
	static
	{
   // Shows the common shape of a level table. A row with -1 opens the group, rows that share one
   // first value carry positive second values, and a closing row with -1 ends it.
   DATA_CUTSCENE_LEVELS[ 0] = new int[][]
   {
         {196796, -1},
         {196792, 127},
         {196792, 128},
         {196779, -1},
   };

   // Same 196796, 196792, 196779 framing as level 0, with two positive rows.
   DATA_CUTSCENE_LEVELS[ 8] = new int[][]
   {
         {196796, -1},
         {196792, 129},
         {196792, 130},
         {196779, -1},
   };

   // Alternates two framings: 196783, 196782, 196786 and 196796, 196792, 196779.
   DATA_CUTSCENE_LEVELS[ 1] = new int[][]
   {
         {196783, -1},
         {196782, 136},
         {196782, 137},
         {196786, -1},
         {196796, -1},
         {196792, 138},
         {196779, -1},
         {196783, -1},
         {196782, 139},
         {196786, -1},
   };

   // One framed row in the level 0 shape.
   DATA_CUTSCENE_LEVELS[10] = new int[][]
   {
         {196796, -1},
         {196792, 131},
         {196779, -1},  
   };

   // Alternates the two framings used by level 1, ending with a group of two positive rows.
   DATA_CUTSCENE_LEVELS[11] = new int[][]
   {
         {196796, -1},
         {196792, 140},
         {196779, -1},
         {196783, -1},
         {196782, 141},
         {196786, -1},
         {196796, -1},
         {196792, 142},
         {196779, -1},
         {196783, -1},
         {196782, 143},
         {196782, 144},
         {196786, -1},
   };
   
   // Starts with the 196783 framing and then uses the 196796 framing.
   DATA_CUTSCENE_LEVELS[ 12] = new int[][]
   {
         {196783, -1},
         {196782, 132},
         {196786, -1},
         {196796, -1},
         {196792, 133},
         {196779, -1},
   };

   // Same shape as level 11, with its own second values.
   DATA_CUTSCENE_LEVELS[17] = new int[][]
   {
         {196796, -1},
         {196792, 145},
         {196779, -1},
         {196783, -1},
         {196782, 146},
         {196786, -1},
         {196796, -1},
         {196792, 147},
         {196779, -1},
         {196783, -1},
         {196782, 148},
         {196782, 149},
         {196786, -1},
   };
   
   // Opens with an unframed 196882 row that has a positive second value, before the usual 196796
   // group.
   DATA_CUTSCENE_LEVELS[18] = new int[][]
   {
           {196882, 134},
           {196796, -1},
           {196792, 135},
           {196779, -1},
   };

   // Starts with an unframed 196882 row, then alternates the 196796 and 196783 framings.
   DATA_CUTSCENE_LEVELS[19] = new int[][]
   {
         {196882, 150},
         {196796, -1},
         {196792, 151},
         {196779, -1},
         {196783, -1},
         {196782, 152},
         {196786, -1},
         {196796, -1},
         {196792, 153},
         {196779, -1},
   };

   // One framed row in the level 0 shape.
   DATA_CUTSCENE_LEVELS[20] = new int[][]
   {
         {196796, -1},
         {196792, 154},
         {196779, -1},
   };

   // Mixes 196796 groups with unframed 196879 rows that carry positive second values, and ends on
   // two such rows.
   DATA_CUTSCENE_LEVELS[38] = new int[][]
   {
         {196796, -1},
         {196792, 155},
         {196792, 156},
         {196779, -1},
         {196879, 157},

         {196796, -1},
         {196792, 158},
         {196779, -1},

         {196879, 159},
         {196879, 160},
   };

   // Uses the 196791, 196785, 196780 framing around a 196796 group.
   DATA_CUTSCENE_LEVELS[21] = new int[][]
   {
         {196791, -1},
         {196785, 161},
         {196780, -1},

         {196796, -1},
         {196792, 162},
         {196792, 163},
         {196779, -1},

         {196791, -1},
         {196785, 164},
         {196785, 165},
         {196780, -1},
   };

   // Same framings as level 21.
   DATA_CUTSCENE_LEVELS[31] = new int[][]
   {
         {196791, -1},
         {196785, 166},
         {196780, -1},

         {196796, -1},
         {196792, 167},
         {196779, -1},

         {196791, -1},
         {196785, 168},
         {196785, 169},
         {196780, -1}
   };

   // Alternates the 196791 framing and the 196796 framing twice.
   DATA_CUTSCENE_LEVELS[39] = new int[][]
   {
         {196791, -1},
         {196785, 170},
         {196780, -1},

         {196796, -1},
         {196792, 171},
         {196779, -1},

         {196791, -1},
         {196785, 172},
         {196780, -1},

         {196796, -1},
         {196792, 173},
         {196779, -1},
   };

   // Two positive rows inside the 196796 framing.
   DATA_CUTSCENE_LEVELS[40] = new int[][]
   {
         {196796, -1},
         {196792, 174},
         {196792, 175},
         {196779, -1},
   };
   // One framed row in the level 0 shape.
   DATA_CUTSCENE_LEVELS[44] = new int[][]
   {
         {196796, -1},
         {196792, 176},
         {196779, -1},  
   };

   // Two pairs, each an unframed 196882 row followed by a 196796 group.
   DATA_CUTSCENE_LEVELS[58] = new int[][]
   {
         {196882, 177},
         {196796, -1},
         {196792, 178},
         {196779, -1},
         {196882, 179},
         {196796, -1},
         {196792, 180},
         {196779, -1},  
   };

   // Alternates the 196781, 196787, 196794 framing with the 196796 framing.
   DATA_CUTSCENE_LEVELS[41] = new int[][]
   {
         {196781, -1},
         {196787, 181},
         {196794, -1},

         {196796, -1},
         {196792, 182},
         {196779, -1},

         {196781, -1},
         {196787, 183},
         {196794, -1},

         {196796, -1},
         {196792, 184},
         {196779, -1},  
   };
   
   // Same framings as level 41, starting with the 196796 group.
   DATA_CUTSCENE_LEVELS[51] = new int[][]
   {
         {196796, -1},
         {196792, 185},
         {196779, -1},

         {196781, -1},
         {196787, 186},
         {196794, -1},

         {196796, -1},
         {196792, 187},
         {196792, 188},
         {196779, -1},

         {196781, -1},
         {196787, 189},
         {196787, 190},
         {196794, -1},
   };

   // Two positive rows inside the 196781 framing.
   DATA_CUTSCENE_LEVELS[59] = new int[][]
   {
         {196781, -1},
         {196787, 191},
         {196787, 192},
         {196794, -1},     
   };

   // One framed row in the level 0 shape.
   DATA_CUTSCENE_LEVELS[60] = new int[][]
   {
         {196796, -1},
         {196792, 193},
         {196779, -1},
   };

   // Two positive rows inside the 196796 framing.
   DATA_CUTSCENE_LEVELS[72] = new int[][]
   {
         {196796, -1},
         {196792, 194},
         {196792, 195},
         {196779, -1},
   };

   // Two positive rows inside the 196796 framing.
   DATA_CUTSCENE_LEVELS[78] = new int[][]
   {
         {196796, -1},
         {196792, 196},
         {196792, 197},
         {196779, -1},
   };

   // Uses the 196789, 196793, 196790 framing around a 196796 group.
   DATA_CUTSCENE_LEVELS[61] = new int[][]
   {
         {196789, -1},
         {196793, 198},
         {196790, -1},
         
         {196796, -1},
         {196792, 199},
         {196779, -1},
         
         {196789, -1},
         {196793, 200},
         {196793, 201},
         {196790, -1},
   };

   // Two positive rows inside the 196789 framing.
   DATA_CUTSCENE_LEVELS[71] = new int[][]
   {
         {196789, -1},
         {196793, 202},
         {196793, 203},
         {196790, -1},
   };

   // Two positive rows inside the 196796 framing.
   DATA_CUTSCENE_LEVELS[79] = new int[][]
   {
         {196796, -1},
         {196792, 204},
         {196792, 205},
         {196779, -1},
   };

   // Two positive rows inside the 196796 framing.
   DATA_CUTSCENE_LEVELS[80] = new int[][]
   {
         {196796, -1},
         {196792, 206},
         {196792, 207},
         {196779, -1},
   };

   // Two positive rows inside the 196796 framing.
   DATA_CUTSCENE_LEVELS[90] = new int[][]
   {
         {196796, -1},
         {196792, 208},
         {196792, 209},
         {196779, -1},
   };

   // One framed row in the level 0 shape.
   DATA_CUTSCENE_LEVELS[94] = new int[][]
   {
         {196796, -1},
         {196792, 210},
         {196779, -1},
   };

   // Four unframed 196882 rows come before a single 196796 group.
   DATA_CUTSCENE_LEVELS[98] = new int[][]
   {
         {196882, 211},
         {196882, 212},
         {196882, 213},
         {196882, 214},

         {196796, -1},
         {196792, 215},
         {196779, -1},
   };

   // Uses the 196777, 196784, 196778 framing around a 196796 group.
   DATA_CUTSCENE_LEVELS[81] = new int[][]
   {
         {196777, -1},
         {196784, 216},
         {196778, -1},
         
         {196796, -1},
         {196792, 217},
         {196779, -1},
         
         {196777, -1},
         {196784, 218},
         {196784, 219},
         {196778, -1},
   };

   // Same framings as level 81, with a single row in the last group.
   DATA_CUTSCENE_LEVELS[95] = new int[][]
   {
         {196777, -1},
         {196784, 220},
         {196778, -1},

         {196796, -1},
         {196792, 221},
         {196779, -1},

         {196777, -1},
         {196784, 222},
         {196778, -1},
   };

   // Holds the same row as DATA_CUTSCENE_OUTRO, in the last slot of the 100-entry table.
   DATA_CUTSCENE_LEVELS[99] = new int[][]
   {
	         {196698, 99},
   };
	}
} // class
