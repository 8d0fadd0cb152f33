/**
 * Holds fixed lookup tables of bytes and integers as public static arrays, with no methods of its
 * own. All of them are filled during class initialization, which the JVM runs once before any
 * other class can read a field here, so readers always see complete arrays. The tables are short
 * code groups, a threshold scale, three twelve-entry timing tables, a list of rule rows and a
 * sparse table of transition rows. Nothing in this class ties one table to another; any such link
 * comes from the code that reads them.
 */
public final class ConstantTables {
   /**
    * The first byte comes from SharedConstants; reading it may trigger that class's initialization
    * first unless it is a compile-time constant. The remaining four bytes are literals, giving
    * five entries.
    */
   public static final byte[] seqBytes = new byte[]{SharedConstants.seqStartByte, 33, 32, 34, 37};
   public static final int[] codeGroupA = new int[]{983140, 983136, 983139, 983135, 983137};
   public static final int[] codeGroupB = new int[]{983144, 983150, 983146, 983141, 983149};
   public static final int[] codeGroupC = new int[]{65609, 65612, 65610, 65611, 65613};
   public static final int[] codeGroupD = new int[]{65615, 65618, 65616, 65617, 65619};
   /**
    * This group has six entries, while the four groups above have five each, so code that walks
    * the groups together cannot assume one shared length.
    */
   public static final int[] codeGroupE = new int[]{131087, 131088, 131089, 131090, 131091, 131092};
   public static final int[] thresholds;
   public static final int[] intervals;
   public static final int[] durations;
   /**
    * The final modifier stops the fields from being reassigned, but array elements stay writable,
    * so a change made through any reference is seen by every reader.
    */
   public static final int[] defaultLevels;
   public static final int[][] entryRules;
   public static final int[][] initialRule;
   public static final int[][][] stateTransitions;

   static {
      // Values rise strictly from 0 to 999, so a search over this array can rely on ascending
      // order.
      thresholds = new int[]{0, 250, 400, 800, 999};
      // This array, durations and defaultLevels each have twelve entries, so an index valid in one
      // is valid in the other two. Values here fall by 2000 per step from 40000 to 30000 at index
      // 5 and stay at 30000 after that.
      intervals = new int[]{40000, 38000, 36000, 34000, 32000, 30000, 30000, 30000, 30000, 30000, 30000, 30000};
      durations = new int[]{40, 10, 40, 30, 20, 40, 25, 30, 35, 15, 30, 50};
      // Every entry is 25, so the level does not vary with the index.
      defaultLevels = new int[]{25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25};
      // Rows have two or three elements. Indices 0 and 20 through 23 have only two, so a reader
      // must check a row's length before reading index 2. The second element is either -1 or a
      // number from 92 to 98.
      entryRules = new int[][]{{917539, -1}, {852010, -1, 983059}, {852010, 92, 983055}, {852010, -1, 983042}, {852010, -1, 983046}, {852010, 93, 983045}, {852010, -1, 983049}, {852010, -1, 983059}, {852010, 94, 983055}, {852010, -1, 983042}, {852010, -1, 983046}, {852010, 95, 983045}, {852010, -1, 983049}, {852010, -1, 983059}, {852010, 96, 983055}, {852010, -1, 983042}, {852010, -1, 983067}, {852010, -1, 983059}, {852010, 97, 983055}, {852010, -1, 983042}, {852010, -1}, {983154, -1}, {983153, 98}, {983158, -1}};
      // table built and immediately discarded
      (new int[1][])[0] = new int[]{852053, 99};
      // A single row of two values; readers index it as initialRule[0].
      initialRule = new int[][]{{983045, 65622}};
      // Only the slots assigned below hold arrays. Every other slot of the 100 stays null, so
      // callers must test for null before iterating a slot.
      stateTransitions = new int[100][][];
      // Each row is a pair whose second value is either -1 or a number. The numbers run from 127
      // up to 159 across slots, then continue from 65536 onward.
      stateTransitions[0] = new int[][]{{983059, -1}, {983055, 127}, {983055, 128}, {983042, -1}};
      stateTransitions[8] = new int[][]{{983059, -1}, {983055, 129}, {983055, 130}, {983042, -1}};
      stateTransitions[10] = new int[][]{{983059, -1}, {983055, 131}, {983042, -1}};
      stateTransitions[12] = new int[][]{{983046, -1}, {983045, 132}, {983049, -1}, {983059, -1}, {983055, 133}, {983042, -1}};
      stateTransitions[18] = new int[][]{{983145, 134}, {983059, -1}, {983055, 135}, {983042, -1}};
      stateTransitions[1] = new int[][]{{983046, -1}, {983045, 136}, {983045, 137}, {983049, -1}, {983059, -1}, {983055, 138}, {983042, -1}, {983046, -1}, {983045, 139}, {983049, -1}};
      stateTransitions[11] = new int[][]{{983059, -1}, {983055, 140}, {983042, -1}, {983046, -1}, {983045, 141}, {983049, -1}, {983059, -1}, {983055, 142}, {983042, -1}, {983046, -1}, {983045, 143}, {983045, 144}, {983049, -1}};
      stateTransitions[17] = new int[][]{{983059, -1}, {983055, 145}, {983042, -1}, {983046, -1}, {983045, 146}, {983049, -1}, {983059, -1}, {983055, 147}, {983042, -1}, {983046, -1}, {983045, 148}, {983045, 149}, {983049, -1}};
      stateTransitions[19] = new int[][]{{983145, 150}, {983059, -1}, {983055, 151}, {983042, -1}, {983046, -1}, {983045, 152}, {983049, -1}, {983059, -1}, {983055, 153}, {983049, -1}};
      stateTransitions[20] = new int[][]{{983059, -1}, {983055, 154}, {983042, -1}};
      stateTransitions[38] = new int[][]{{983059, -1}, {983055, 155}, {983055, 156}, {983042, -1}, {983142, 157}, {983059, -1}, {983055, 158}, {983042, -1}, {983142, 159}, {983142, 65536}};
      // Rows in this slot and the ones below can be longer than ten pairs, so a reader must not
      // assume a fixed row count per slot.
      stateTransitions[21] = new int[][]{{983054, -1}, {983048, 65537}, {983043, -1}, {983059, -1}, {983055, 65538}, {983055, 65539}, {983042, -1}, {983054, -1}, {983048, 65540}, {983048, 65541}, {983043, -1}};
      stateTransitions[31] = new int[][]{{983054, -1}, {983048, 65542}, {983043, -1}, {983059, -1}, {983055, 65543}, {983042, -1}, {983054, -1}, {983048, 65544}, {983048, 65545}, {983043, -1}};
      stateTransitions[39] = new int[][]{{983054, -1}, {983048, 65546}, {983043, -1}, {983059, -1}, {983055, 65547}, {983042, -1}, {983054, -1}, {983048, 65548}, {983043, -1}, {983059, -1}, {983055, 65549}, {983042, -1}};
      stateTransitions[40] = new int[][]{{983059, -1}, {983055, 65550}, {983055, 65551}, {983042, -1}};
      stateTransitions[44] = new int[][]{{983059, -1}, {983055, 65552}, {983042, -1}};
      stateTransitions[58] = new int[][]{{983145, 65553}, {983059, -1}, {983055, 65554}, {983042, -1}, {983145, 65555}, {983059, -1}, {983055, 65556}, {983042, -1}};
      stateTransitions[41] = new int[][]{{983044, -1}, {983050, 65557}, {983057, -1}, {983059, -1}, {983055, 65558}, {983042, -1}, {983044, -1}, {983050, 65559}, {983057, -1}, {983059, -1}, {983055, 65560}, {983042, -1}};
      stateTransitions[51] = new int[][]{{983059, -1}, {983055, 65561}, {983042, -1}, {983044, -1}, {983050, 65562}, {983057, -1}, {983059, -1}, {983055, 65563}, {983055, 65564}, {983042, -1}, {983044, -1}, {983050, 65565}, {983050, 65566}, {983057, -1}};
      stateTransitions[59] = new int[][]{{983044, -1}, {983050, 65567}, {983050, 65568}, {983057, -1}};
      stateTransitions[60] = new int[][]{{983059, -1}, {983055, 65569}, {983042, -1}};
      stateTransitions[72] = new int[][]{{983059, -1}, {983055, 65570}, {983055, 65571}, {983042, -1}};
      stateTransitions[78] = new int[][]{{983059, -1}, {983055, 65572}, {983055, 65573}, {983042, -1}};
      stateTransitions[61] = new int[][]{{983052, -1}, {983056, 65574}, {983053, -1}, {983059, -1}, {983055, 65575}, {983042, -1}, {983052, -1}, {983056, 65576}, {983056, 65577}, {983053, -1}};
      stateTransitions[71] = new int[][]{{983052, -1}, {983056, 65578}, {983056, 65579}, {983053, -1}};
      stateTransitions[79] = new int[][]{{983059, -1}, {983055, 65580}, {983055, 65581}, {983042, -1}};
      stateTransitions[80] = new int[][]{{983059, -1}, {983055, 65582}, {983055, 65583}, {983042, -1}};
      stateTransitions[90] = new int[][]{{983059, -1}, {983055, 65584}, {983055, 65585}, {983042, -1}};
      stateTransitions[94] = new int[][]{{983059, -1}, {983055, 65586}, {983042, -1}};
      stateTransitions[98] = new int[][]{{983145, 65587}, {983145, 65588}, {983145, 65589}, {983145, 65590}, {983059, -1}, {983055, 65591}, {983042, -1}};
      stateTransitions[81] = new int[][]{{983040, -1}, {983047, 65592}, {983041, -1}, {983059, -1}, {983055, 65593}, {983042, -1}, {983040, -1}, {983047, 65594}, {983047, 65595}, {983041, -1}};
      stateTransitions[95] = new int[][]{{983040, -1}, {983047, 65596}, {983041, -1}, {983059, -1}, {983055, 65597}, {983042, -1}, {983040, -1}, {983047, 65598}, {983041, -1}};
      // This slot holds one pair whose second value, 99, equals the slot's own index.
      stateTransitions[99] = new int[][]{{852053, 99}};
   }
}
