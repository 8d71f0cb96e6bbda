/*
 * Writes frozen map entries to a single binary file and reads them back, field by field, in one
 * fixed order. The file holds a count, then for each entry the UUID as two longs, the position,
 * cave layer, corner, size, pixel count and pixels, all big-endian through the Data streams. save
 * replaces the whole file. load has to read the fields in exactly the order they were written, or
 * every later value shifts.
 */
package com.ralvoro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Frozen map images kept across sessions, all in one binary file. */
final class MapPersistence {
    /** One frozen image: its sub-level, frozen position, cave layer, corner, size and ABGR pixels. */
    record Held(UUID id, double x, double y, double z, int caveLayer, double relMinX, double relMinZ,
                int width, int depth, int[] pixels) {
    }

    private MapPersistence() {
    }

    static void save(Path file, List<Held> entries) throws IOException {
        // With no open options, newOutputStream creates the file or truncates it, so the entries
        // written here are the only ones left.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(entries.size());
            for (Held h : entries) {
                out.writeLong(h.id().getMostSignificantBits());
                out.writeLong(h.id().getLeastSignificantBits());
                out.writeDouble(h.x());
                out.writeDouble(h.y());
                out.writeDouble(h.z());
                out.writeInt(h.caveLayer());
                out.writeDouble(h.relMinX());
                out.writeDouble(h.relMinZ());
                out.writeInt(h.width());
                out.writeInt(h.depth());
                // The pixel count is stored on its own and load sizes the array from it without
                // comparing it to width × depth.
                out.writeInt(h.pixels().length);
                for (int pixel : h.pixels()) {
                    out.writeInt(pixel);
                }
            }
        }
    }

    /** The entries saved in {@code file}; none when it doesn't exist. */
    static List<Held> load(Path file) throws IOException {
        List<Held> entries = new ArrayList<>();
        if (!Files.exists(file)) {
            return entries;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // A count of zero or less reads nothing, while a file that ends early makes readInt or
            // readLong throw EOFException.
            for (int n = in.readInt(); n > 0; n--) {
                UUID id = new UUID(in.readLong(), in.readLong());
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                int caveLayer = in.readInt();
                double relMinX = in.readDouble();
                double relMinZ = in.readDouble();
                int width = in.readInt();
                int depth = in.readInt();
                int[] pixels = new int[in.readInt()];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = in.readInt();
                }
                entries.add(new Held(id, x, y, z, caveLayer, relMinX, relMinZ, width, depth, pixels));
            }
        }
        return entries;
    }
}
