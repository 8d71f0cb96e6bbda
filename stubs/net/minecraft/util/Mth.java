// Stand-in for Minecraft's Mth (the game can't be had here).
package net.minecraft.util;

public class Mth {
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
