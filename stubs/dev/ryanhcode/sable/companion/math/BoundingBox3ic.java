// Stand-in for Sable's BoundingBox3ic: inclusive integer bounds, empty when a min is above its max.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
