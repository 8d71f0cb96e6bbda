// Stand-in for Minecraft's BlockPos (the game can't be had here).
package net.minecraft.core;

public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    public long asLong() {
        return ((long) this.x & 0x3FFFFFF) << 38 | ((long) this.z & 0x3FFFFFF) << 12 | (this.y & 0xFFF);
    }

    @Override
    public boolean equals(Object o) {
        // Compares packed longs, so positions beyond the packed ranges can collide; Minecraft
        // compares x, y and z.
        return o instanceof BlockPos p && p.asLong() == this.asLong();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.asLong());
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
