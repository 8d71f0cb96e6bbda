// Stand-in for Sable's BlockEntityPropeller: a block entity that pushes its sub-level.
package dev.ryanhcode.sable.api.block.propeller;

import net.minecraft.core.Direction;

public interface BlockEntityPropeller {
    Direction getBlockDirection();

    double getThrust();

    boolean isActive();
}
