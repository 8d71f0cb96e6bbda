// Stand-in for Sable's ClientSubLevelContainer: the sub-levels of one client level.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.world.level.Level;

public class ClientSubLevelContainer {
    private static final Map<Level, ClientSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final List<ClientSubLevel> subLevels = new ArrayList<>();

    public static ClientSubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, l -> new ClientSubLevelContainer());
    }

    public List<ClientSubLevel> getAllSubLevels() {
        return this.subLevels;
    }
}
