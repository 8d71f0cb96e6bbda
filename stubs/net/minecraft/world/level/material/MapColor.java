// Stand-in for Minecraft's MapColor (the game can't be had here).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0);

    public final int col;

    public MapColor(int col) {
        this.col = col;
    }
}
