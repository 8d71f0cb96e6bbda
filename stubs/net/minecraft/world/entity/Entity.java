// Stand-in for Minecraft's Entity (the game can't be had here).
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;

    private final int id = nextId++;
    private Vec3 position;

    public Entity(Vec3 position) {
        this.position = position;
    }

    public int getId() {
        return this.id;
    }

    public Vec3 position() {
        return this.position;
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }
}
