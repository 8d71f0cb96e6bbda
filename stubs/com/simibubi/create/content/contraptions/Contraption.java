// Stand-in for Create's Contraption: its blocks by local position.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class Contraption {
    /**
     * Never filled here, unlike Create's assembled contraptions.
     */
    private final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return this.blocks;
    }
}
