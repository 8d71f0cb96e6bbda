// Stand-in for Minecraft's LevelChunk: a view of one 16x16 column of its Level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return this.level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return this.level.getBlockEntity(pos);
    }

    /**
     * Builds new sections that read the Level on each call, whereas Minecraft returns the chunk's
     * own stored section array.
     */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[(getMaxBuildHeight() - getMinBuildHeight()) >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(this, getMinBuildHeight() + (i << 4));
        }
        return sections;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (getMinBuildHeight() >> 4);
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    public int getMinBuildHeight() {
        return this.level.getMinBuildHeight();
    }

    public int getMaxBuildHeight() {
        return this.level.getMaxBuildHeight();
    }
}
