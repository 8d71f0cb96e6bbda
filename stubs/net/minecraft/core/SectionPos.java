// Stand-in for Minecraft's SectionPos (the game can't be had here).
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
