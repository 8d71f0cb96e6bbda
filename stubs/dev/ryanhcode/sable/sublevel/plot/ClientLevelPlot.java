// Stand-in for Sable's ClientLevelPlot: its bounds and a holder for every chunk they touch.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevelPlot {
    private final BoundingBox3ic box;
    private final List<PlotChunkHolder> chunks = new ArrayList<>();

    public ClientLevelPlot(Level level, BoundingBox3ic box) {
        this.box = box;
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                this.chunks.add(new PlotChunkHolder(new LevelChunk(level, new ChunkPos(x, z))));
            }
        }
    }

    public BoundingBox3ic getBoundingBox() {
        return this.box;
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return this.chunks;
    }
}
