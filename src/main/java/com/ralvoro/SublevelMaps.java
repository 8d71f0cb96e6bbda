package com.ralvoro;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * The mod's start: the map ticks it with the level and its cave layer, and draws the mounts it
 * keeps, one per sub-level. A mount whose sub-level is gone stays frozen where it was last seen,
 * and frozen mounts are kept in a file across sessions.
 */
public final class SublevelMaps implements AutoCloseable {
    private final Path file;
    private final Map<UUID, SublevelMapTexture> mounts = new HashMap<>();

    /** Each live sub-level's pose position at its last tick. */
    private final Map<UUID, Vector3d> lastPositions = new HashMap<>();

    /** Loads the frozen mounts saved in {@code file}. */
    public SublevelMaps(Path file, long gameTime) {
        this.file = file;
        try {
            for (MapPersistence.Held held : MapPersistence.load(file)) {
                SublevelMapTexture mount = new SublevelMapTexture(held.id());
                if (mount.restore(held, gameTime)) {
                    this.mounts.put(held.id(), mount);
                } else {
                    mount.close();
                }
            }
        } catch (IOException e) {
            RalvoRo.LOGGER.warn("Failed to load frozen map images from {}", file, e);
        }
    }

    /** The mount of a sub-level, or {@code null}. */
    public SublevelMapTexture mount(UUID id) {
        return this.mounts.get(id);
    }

    /** Re-rasters each sub-level's stale mount, and freezes and saves the mounts whose sub-level is gone. */
    public void tick(Level level, int caveLayer) {
        long gameTime = level.getGameTime();
        float sky = level.getSkyDarken(1.0f);
        Set<UUID> live = new HashSet<>();
        for (ClientSubLevel subLevel : ClientSubLevelContainer.getContainer(level).getAllSubLevels()) {
            UUID id = subLevel.getUniqueId();
            live.add(id);
            SublevelMapTexture mount = this.mounts.computeIfAbsent(id, SublevelMapTexture::new);
            mount.thaw();
            Pose3dc pose = subLevel.logicalPose();
            this.lastPositions.put(id, new Vector3d(pose.position()));
            String trigger = mount.rasterTrigger(subLevel, gameTime, subLevel.getPlot().getBoundingBox(), pose,
                    sky, caveLayer);
            if (trigger != null) {
                mount.raster(subLevel, pose, gameTime, sky, caveLayer, trigger);
            }
        }
        boolean frozeAny = false;
        for (Map.Entry<UUID, SublevelMapTexture> e : this.mounts.entrySet()) {
            SublevelMapTexture mount = e.getValue();
            Vector3d last = this.lastPositions.get(e.getKey());
            if (!live.contains(e.getKey()) && !mount.isFrozen() && mount.hasContent() && last != null) {
                mount.freeze(last.x, last.y, last.z, gameTime);
                frozeAny = true;
            }
        }
        if (frozeAny) {
            save();
        }
    }

    /** Writes every frozen mount to the file. */
    private void save() {
        List<MapPersistence.Held> entries = new ArrayList<>();
        for (Map.Entry<UUID, SublevelMapTexture> e : this.mounts.entrySet()) {
            SublevelMapTexture mount = e.getValue();
            MapPersistence.Held held = mount.isFrozen()
                    ? mount.held(e.getKey(), mount.frozenX(), mount.frozenY(), mount.frozenZ()) : null;
            if (held != null) {
                entries.add(held);
            }
        }
        try {
            MapPersistence.save(this.file, entries);
        } catch (IOException e) {
            RalvoRo.LOGGER.warn("Failed to save frozen map images to {}", this.file, e);
        }
    }

    @Override
    public void close() {
        this.mounts.values().forEach(SublevelMapTexture::close);
        this.mounts.clear();
    }
}
