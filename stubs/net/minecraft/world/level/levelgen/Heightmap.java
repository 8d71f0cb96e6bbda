// Stand-in for Minecraft's Heightmap (the game can't be had here).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE
    }
}
