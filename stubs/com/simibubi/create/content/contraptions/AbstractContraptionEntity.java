// Stand-in for Create's contraption entity: its blocks turned about Y by a yaw, then placed at its position.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class AbstractContraptionEntity extends Entity {
    private final Contraption contraption;
    private float yaw;

    public AbstractContraptionEntity(Contraption contraption, Vec3 position) {
        super(position);
        this.contraption = contraption;
    }

    public Contraption getContraption() {
        return this.contraption;
    }

    public void setYaw(float degrees) {
        this.yaw = degrees;
    }

    /**
     * Turns only by yaw about Y; Create rotates fully, about the block centre.
     */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        double cos = Math.cos(Math.toRadians(this.yaw));
        double sin = Math.sin(Math.toRadians(this.yaw));
        return new Vec3(position().x() + local.x() * cos + local.z() * sin, position().y() + local.y(),
                position().z() - local.x() * sin + local.z() * cos);
    }
}
