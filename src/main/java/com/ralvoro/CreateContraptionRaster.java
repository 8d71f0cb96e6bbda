package com.ralvoro;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Samples for Create contraptions that move inside a sub-level's plot. Only used when Create is loaded. */
final class CreateContraptionRaster {
    /** The local origin and unit X, Y and Z points, placed in plot space to follow a contraption. */
    private static final Vec3[] AXES = {
            new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)
    };

    private CreateContraptionRaster() {
    }

    /** The contraption entities inside the plot box. */
    private static List<AbstractContraptionEntity> contraptions(Level level, BoundingBox3ic box) {
        return level.getEntitiesOfClass(AbstractContraptionEntity.class, new AABB(box.minX(), box.minY(),
                box.minZ(), box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0));
    }

    /**
     * Per contraption, by entity id, the plot positions of its local origin and unit points; they
     * change when it moves or turns.
     */
    static Map<Integer, double[]> captureSignature(ClientSubLevel subLevel, BoundingBox3ic plotBox) {
        Map<Integer, double[]> signature = new HashMap<>();
        for (AbstractContraptionEntity entity : contraptions(subLevel.getLevel(), plotBox)) {
            double[] values = new double[AXES.length * 3];
            for (int i = 0; i < AXES.length; i++) {
                Vec3 point = entity.toGlobalVector(AXES[i], 1.0f);
                values[i * 3] = point.x();
                values[i * 3 + 1] = point.y();
                values[i * 3 + 2] = point.z();
            }
            signature.put(entity.getId(), values);
        }
        return signature;
    }

    /** The material's colour for a copycat block, else {@code color}. */
    static MapColor copycatAwareMapColor(BlockState state, LevelChunk chunk, BlockPos pos, MapColor color) {
        if (state.hasBlockEntity() && chunk.getBlockEntity(pos) instanceof CopycatBlockEntity copycat
                && copycat.getMaterial() != null && !copycat.getMaterial().isAir()) {
            return copycat.getMaterial().getMapColor(chunk, pos);
        }
        return color;
    }

    /**
     * Adds a sample per coloured contraption block, placed in plot space by its entity, then
     * rotated and scaled like the plot; samples outside the clamp bounds are dropped.
     */
    static void raster(ClientSubLevel subLevel, BoundingBox3ic plotBox, Quaterniond quaternion,
                       Vector3dc rotationPoint, Vector3dc renderScale, double clampMinX, double clampMaxX,
                       double clampMinZ, double clampMaxZ, List<SampleImage.Sample> samples,
                       List<SampleImage.BlurSample> blurSamples, RasterStats stats) {
        Level level = subLevel.getLevel();
        Vector3d scratch = new Vector3d();
        for (AbstractContraptionEntity entity : contraptions(level, plotBox)) {
            // Half extents of one block: half the sum of the absolute rendered unit axes.
            Vec3 origin = entity.toGlobalVector(AXES[0], 1.0f);
            double halfX = 0.0;
            double halfZ = 0.0;
            for (int i = 1; i < AXES.length; i++) {
                Vec3 axis = entity.toGlobalVector(AXES[i], 1.0f);
                scratch.set(axis.x() - origin.x(), axis.y() - origin.y(), axis.z() - origin.z()).mul(renderScale);
                quaternion.transform(scratch);
                halfX += 0.5 * Math.abs(scratch.x);
                halfZ += 0.5 * Math.abs(scratch.z);
            }
            for (StructureTemplate.StructureBlockInfo info : entity.getContraption().getBlocks().values()) {
                BlockState state = info.state();
                MapColor color = state.getMapColor(level, info.pos());
                if (state.isAir() || color == MapColor.NONE) {
                    continue;
                }
                Vec3 centre = entity.toGlobalVector(new Vec3(info.pos().getX() + 0.5, info.pos().getY() + 0.5,
                        info.pos().getZ() + 0.5), 1.0f);
                scratch.set(centre.x(), centre.y(), centre.z()).sub(rotationPoint).mul(renderScale);
                quaternion.transform(scratch);
                if (scratch.x < clampMinX || scratch.x > clampMaxX || scratch.z < clampMinZ || scratch.z > clampMaxZ) {
                    continue;
                }
                int light = level.getBrightness(LightLayer.BLOCK, BlockPos.containing(centre.x(), centre.y() + 1.0,
                        centre.z()));
                samples.add(new SampleImage.Sample(scratch.x, scratch.y, scratch.z, color, light, halfX, halfZ));
            }
        }
    }
}
