/*
 * Holds the package-specific permission name as a string constant for code that refers to it.
 */
package nl.lorbevex.pocket2;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "nl.lorbevex.pocket2.permission.C2D_MESSAGE";
  }
}
