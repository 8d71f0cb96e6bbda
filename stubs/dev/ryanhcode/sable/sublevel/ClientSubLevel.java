// Stand-in for Sable's ClientSubLevel: a craft whose blocks live in a plot of the same level.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import net.minecraft.world.level.Level;

public class ClientSubLevel {
    private final Level level;
    private final UUID id;
    private final ClientLevelPlot plot;
    private final Pose3d pose = new Pose3d();

    public ClientSubLevel(Level level, UUID id, ClientLevelPlot plot) {
        this.level = level;
        this.id = id;
        this.plot = plot;
    }

    public Level getLevel() {
        return this.level;
    }

    public ClientLevelPlot getPlot() {
        return this.plot;
    }

    public UUID getUniqueId() {
        return this.id;
    }

    public Pose3d logicalPose() {
        return this.pose;
    }
}
