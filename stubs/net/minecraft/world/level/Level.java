// Stand-in for Minecraft's client Level: blocks, block entities, light and entities held in maps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public class Level implements BlockGetter {
    private final int minBuildHeight;
    private final int height;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<LightLayer, Map<Long, Integer>> light = new EnumMap<>(LightLayer.class);
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;
    private float skyDarken = 1.0f;

    public Level(int minBuildHeight, int height) {
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public int getMinBuildHeight() {
        return this.minBuildHeight;
    }

    public int getMaxBuildHeight() {
        return this.minBuildHeight + this.height;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the heightmap type; Minecraft's types differ in which blocks they count.
        for (int y = getMaxBuildHeight() - 1; y >= this.minBuildHeight; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return this.minBuildHeight;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Only light stored by setBrightness, else 0; Minecraft reads its light engine.
        return this.light.getOrDefault(layer, Map.of()).getOrDefault(pos.asLong(), 0);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return this.blocks.getOrDefault(pos.asLong(), BlockState.AIR);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return this.blockEntities.get(pos.asLong());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        // Tests only the entity's position, where Minecraft tests its bounding box against the
        // box.
        return this.entities.stream().filter(e -> type.isInstance(e) && box.contains(e.position()))
                .map(type::cast).toList();
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public float getSkyDarken(float partialTick) {
        // Fixed until set; Minecraft computes it from time and weather.
        return this.skyDarken;
    }

    public void setBlock(BlockPos pos, BlockState state) {
        this.blocks.put(pos.asLong(), state);
    }

    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        this.blockEntities.put(pos.asLong(), blockEntity);
    }

    public void setBrightness(LightLayer layer, BlockPos pos, int value) {
        this.light.computeIfAbsent(layer, l -> new HashMap<>()).put(pos.asLong(), value);
    }

    public void addFreshEntity(Entity entity) {
        this.entities.add(entity);
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setSkyDarken(float skyDarken) {
        this.skyDarken = skyDarken;
    }
}
