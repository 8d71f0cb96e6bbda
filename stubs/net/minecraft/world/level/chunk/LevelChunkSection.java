// Stand-in for Minecraft's LevelChunkSection: one 16-block-high slice of a LevelChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int bottomY;

    public LevelChunkSection(LevelChunk chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    /**
     * Scans all 4096 blocks each call; Minecraft reads a stored non-air count.
     */
    public boolean hasOnlyAir() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 4096; i++) {
            pos.set(this.chunk.getPos().getMinBlockX() + (i & 15), this.bottomY + (i >> 8),
                    this.chunk.getPos().getMinBlockZ() + ((i >> 4) & 15));
            if (!this.chunk.getBlockState(pos).isAir()) {
                return false;
            }
        }
        return true;
    }
}
