// Stand-in for Minecraft's AABB (the game can't be had here).
package net.minecraft.world.phys;

public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public boolean contains(Vec3 v) {
        return v.x() >= this.minX && v.x() < this.maxX && v.y() >= this.minY && v.y() < this.maxY
                && v.z() >= this.minZ && v.z() < this.maxZ;
    }
}
