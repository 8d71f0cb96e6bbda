// Stand-in for Create's copycat block entity: a block that wears another block's material.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBlockEntity extends BlockEntity {
    private final BlockState material;

    public CopycatBlockEntity(BlockState material) {
        this.material = material;
    }

    public BlockState getMaterial() {
        return this.material;
    }
}
