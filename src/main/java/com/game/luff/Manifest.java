/*
 * Declares one permission name as a compile-time string constant.
 */
package com.game.luff;

public final class Manifest {
  public static final class permission {
    /**
     * Holds the same value as the constant of this name in android.support.core.ui.Manifest.
     */
    public static final String C2D_MESSAGE="com.game.luff.permission.C2D_MESSAGE";
  }
}
