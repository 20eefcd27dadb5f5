/*
 * Declares one permission name as a compile-time string constant.
 */
package android.support.core.ui;

public final class Manifest {
  public static final class permission {
    /**
     * Holds the same value as the constant of this name in com.game.luff.Manifest.
     */
    public static final String C2D_MESSAGE="com.game.luff.permission.C2D_MESSAGE";
  }
}
