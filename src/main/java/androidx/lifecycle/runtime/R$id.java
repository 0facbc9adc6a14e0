/*
 * Holds one static integer resource identifier in a generated id table.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
  public static int view_tree_lifecycle_owner = 2131362316;
}
