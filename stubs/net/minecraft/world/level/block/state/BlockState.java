// Stand-in for Minecraft's BlockState: a map colour and whether the block carries a block entity.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.MapColor;

public class BlockState {
    public static final BlockState AIR = new BlockState(MapColor.NONE, false);

    private final MapColor mapColor;
    private final boolean hasBlockEntity;

    public BlockState(MapColor mapColor, boolean hasBlockEntity) {
        this.mapColor = mapColor;
        this.hasBlockEntity = hasBlockEntity;
    }

    /**
     * Only the AIR instance is air here; Minecraft also counts cave and void air.
     */
    public boolean isAir() {
        return this == AIR;
    }

    public boolean hasBlockEntity() {
        return this.hasBlockEntity;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return this.mapColor;
    }
}
