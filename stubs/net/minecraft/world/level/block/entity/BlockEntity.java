// Stand-in for Minecraft's BlockEntity (the game can't be had here).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
