/*
 * Holds one static integer attribute resource identifier for this package.
 */
package androidx.recyclerview;

public abstract class R$attr {
  public static int recyclerViewStyle = 2130969295;
}
