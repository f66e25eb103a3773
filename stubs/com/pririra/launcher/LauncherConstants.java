// Stand-in for the pririra launcher SDK's constants (com.pririra.launcher.LauncherConstants):
// the two launch slots CheckDrawOverlayPlugin picks between (dev builds use the second).
package com.pririra.launcher;

public final class LauncherConstants {
    private LauncherConstants() {}

    public static final int firstKey = 1;
    public static final int secondKey = 2;
}
