/*
 * Exposes one permission name string as a constant for other code.
 */
package kz.brareno.brareno;

public final  class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "kz.brareno.brareno.permission.C2D_MESSAGE";
  }
}
