/*
 * Holds one static integer resource identifier in a generated id table.
 */
package coil.base;

public abstract class R$id {
  public static int coil_request_manager = 2131361921;
}
