package com.ralvoro;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * What the world hides of a craft on the map. {@link Integer#MAX_VALUE} is the surface layer; any
 * other cave layer is the Y the map cuts at.
 */
final class MapOcclusion {
    private MapOcclusion() {
    }

    /**
     * Relative (x, z) to the relative Y below which samples are hidden: the terrain top on the
     * surface layer, else the top of the highest solid block at or below the cave layer. An empty
     * column hides nothing.
     */
    static SampleImage.HeightSampler sampler(Level level, int caveLayer, double px, double py, double pz) {
        int minBuild = level.getMinBuildHeight();
        return (x, z) -> {
            int wx = Mth.floor(px + x);
            int wz = Mth.floor(pz + z);
            if (caveLayer == Integer.MAX_VALUE) {
                int terrainY = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                return terrainY > minBuild ? terrainY - py : Double.NEGATIVE_INFINITY;
            }
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = caveLayer; y >= minBuild; y--) {
                if (!level.getBlockState(pos.set(wx, y, wz)).isAir()) {
                    return y + 1 - py;
                }
            }
            return Double.NEGATIVE_INFINITY;
        };
    }

    /** The relative Y above which samples are cut: none on the surface layer, else the cave layer's top. */
    static double maxVisibleY(Level level, int caveLayer, double py) {
        return caveLayer == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY : caveLayer + 1 - py;
    }
}
