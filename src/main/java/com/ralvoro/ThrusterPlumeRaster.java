package com.ralvoro;

import dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Exhaust plumes of firing thrusters on a craft, and the contrail they leave in the world. */
final class ThrusterPlumeRaster {
    /** Whether any supported thruster mod is installed, resolved once. */
    static final boolean ANY_LOADED = ModList.get().isLoaded("aerothrusters") || ModList.get().isLoaded("aerocali");

    /** Longest plume, in blocks at scale 1. */
    private static final double MAX_PLUME_LENGTH = 6.0;

    /** Ticks a contrail puff lives, fading all the while. */
    private static final long PUFF_LIFETIME = 60L;

    /** Ticks a young puff keeps drifting along the exhaust. */
    private static final long EXHAUST_TICKS = 8L;

    /** Blocks per tick a young puff drifts. */
    private static final double PUFF_SPEED = 0.25;

    private static final int FLAME_RGB = 0xFF9A30;
    private static final int SMOKE_RGB = 0xB4B4B4;

    private ThrusterPlumeRaster() {
    }

    /** A thruster's thrust while active, else 0. */
    private static float thrust(BlockEntityPropeller thruster) {
        return thruster.isActive() ? (float) thruster.getThrust() : 0.0f;
    }

    /**
     * Records the thrust of the thruster at {@code pos} under {@code pos.asLong()}; while it fires,
     * adds plume samples along its exhaust direction, rotated and scaled like the plot, and emits
     * a puff into the trail at the plume's end.
     */
    static void raster(LevelChunk chunk, BlockPos pos, BlockState state, Quaterniond quaternion,
                       Vector3dc rotationPoint, Vector3dc renderScale, Vector3dc ppos,
                       double halfRenderX, double halfRenderZ, long gameTime,
                       List<SampleImage.BlurSample> blurSamples, Map<Long, Float> plumeSig, Trail trail) {
        if (!(chunk.getBlockEntity(pos) instanceof BlockEntityPropeller thruster)) {
            return;
        }
        float thrust = thrust(thruster);
        plumeSig.put(pos.asLong(), thrust);
        if (thrust <= 0.0f) {
            return;
        }
        Direction dir = thruster.getBlockDirection();
        Vector3d exhaust = new Vector3d(dir.getStepX(), dir.getStepY(), dir.getStepZ()).mul(renderScale);
        quaternion.transform(exhaust);
        Vector3d nozzle = new Vector3d(pos.getX() + 0.5 + 0.5 * dir.getStepX(), pos.getY() + 0.5 + 0.5 * dir.getStepY(),
                pos.getZ() + 0.5 + 0.5 * dir.getStepZ()).sub(rotationPoint).mul(renderScale);
        quaternion.transform(nozzle);
        // The length grows with thrust and wavers from tick to tick, so the plume keeps moving.
        double length = Math.min(MAX_PLUME_LENGTH, 1.0 + Math.sqrt(thrust))
                * (0.85 + 0.15 * Math.sin(gameTime * 1.3 + pos.hashCode()));
        double half = Math.max(halfRenderX, halfRenderZ);
        int steps = (int) Math.ceil(length);
        for (int i = 0; i < steps; i++) {
            double along = (i + 0.5) / steps;
            blurSamples.add(new SampleImage.BlurSample(nozzle.x + exhaust.x * length * along,
                    nozzle.z + exhaust.z * length * along, half * (1.5 + along), FLAME_RGB, (float) (1.0 - 0.6 * along)));
        }
        trail.emitted.add(new double[] {nozzle.x + exhaust.x * length, nozzle.z + exhaust.z * length,
                exhaust.x * PUFF_SPEED, exhaust.z * PUFF_SPEED});
    }

    /** Whether a thruster in the signature is gone or fires with another thrust than it recorded. */
    static boolean signatureDiffers(Level level, Map<Long, Float> baked) {
        for (Map.Entry<Long, Float> e : baked.entrySet()) {
            if (!(level.getBlockEntity(BlockPos.of(e.getKey())) instanceof BlockEntityPropeller thruster)
                    || thrust(thruster) != e.getValue()) {
                return true;
            }
        }
        return false;
    }

    static boolean anyFiring(Map<Long, Float> signature) {
        return signature.values().stream().anyMatch(thrust -> thrust > 0.0f);
    }

    /** Contrail puffs: emitted relative to the craft during a scan, then anchored in the world. */
    static final class Trail {
        /** A puff anchored at world (x, z), drifting by (vx, vz) a tick while young. */
        private record Puff(double x, double z, double vx, double vz, long born) {
        }

        /** This scan's puffs, relative to the pose position: x, z, vx, vz. */
        private final List<double[]> emitted = new ArrayList<>();
        private final List<Puff> puffs = new ArrayList<>();

        /** Game time of the last prune. */
        private long now;

        /** Drops puffs that have faded. */
        void prune(long gameTime) {
            this.now = gameTime;
            this.puffs.removeIf(p -> gameTime - p.born() >= PUFF_LIFETIME);
        }

        /** Anchors this scan's puffs in the world at the pose position. */
        void flush(Vector3dc ppos, long gameTime) {
            for (double[] e : this.emitted) {
                this.puffs.add(new Puff(ppos.x() + e[0], ppos.z() + e[1], e[2], e[3], gameTime));
            }
            this.emitted.clear();
        }

        /** Adds a blur sample per puff, relative to the craft's current position, fading with age. */
        void render(long gameTime, Vector3dc ppos, double halfX, double halfZ, List<SampleImage.BlurSample> out) {
            for (Puff p : this.puffs) {
                long age = gameTime - p.born();
                long drift = Math.min(age, EXHAUST_TICKS);
                out.add(new SampleImage.BlurSample(p.x() + p.vx() * drift - ppos.x(), p.z() + p.vz() * drift - ppos.z(),
                        Math.max(halfX, halfZ) * (1.0 + age / 20.0), SMOKE_RGB,
                        (float) (0.6 * (1.0 - (double) age / PUFF_LIFETIME))));
            }
        }

        /** Whether young puffs are still drifting. */
        boolean hasExhaust() {
            return this.puffs.stream().anyMatch(p -> this.now - p.born() < EXHAUST_TICKS);
        }

        /** Whether a contrail has yet to fade. */
        boolean hasPending() {
            return !this.puffs.isEmpty();
        }
    }
}
