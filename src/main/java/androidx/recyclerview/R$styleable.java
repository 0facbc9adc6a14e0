/*
 * Index constants select entries from the RecyclerView attribute array below, which lists
 * attribute resource identifiers in a fixed order. Each constant is the position of its named
 * attribute in that array.
 */
package androidx.recyclerview;

public abstract class R$styleable {
  public static int RecyclerView_android_clipToPadding = 1;
  
  public static int RecyclerView_android_descendantFocusability = 2;
  
  public static int RecyclerView_android_orientation = 0;
  
  public static int RecyclerView_fastScrollEnabled = 3;
  
  public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
  public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
  public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
  public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
  public static int RecyclerView_layoutManager = 8;
  
  public static int RecyclerView_reverseLayout = 9;
  
  public static int RecyclerView_spanCount = 10;
  
  public static int RecyclerView_stackFromEnd = 11;
  
  /**
   * The index constants above must stay in step with this order: there are twelve entries, so
   * index 0 is the first and index 11 the last.
   */
  public static int[] RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130969061, 2130969304, 2130969377, 2130969383 };
}
