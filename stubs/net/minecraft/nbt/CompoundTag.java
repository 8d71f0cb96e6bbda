// Stand-in for Minecraft's CompoundTag (the game can't be had here).
package net.minecraft.nbt;

public class CompoundTag {
}
