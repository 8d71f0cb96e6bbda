package com.ralvoro;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

/**
 * A top-down image composed from samples, one pixel per block, held in a {@link DynamicTexture}
 * registered under its id. Pixel column k covers relative X [k, k + 1), and likewise on Z.
 */
public final class SampleImage implements AutoCloseable {
    /** A block centre relative to the pose position, with its half extents on world X and Z. */
    public record Sample(double x, double y, double z, MapColor color, int light, double halfX, double halfZ) {
    }

    /** A soft round spot blended over the image, fading from its centre to its radius. */
    public record BlurSample(double x, double z, double radius, int rgb, float alpha) {
    }

    /** Relative (x, z) to the relative Y below which samples are hidden. */
    @FunctionalInterface
    public interface HeightSampler {
        double heightAt(double x, double z);
    }

    private final ResourceLocation id;
    private DynamicTexture texture;
    private int[] pixels;
    private int width;
    private int depth;
    private double relMinX;
    private double relMinZ;

    public SampleImage(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Composes the samples into the texture. Each pixel shows the highest sample covering it that
     * is neither above {@code maxVisible} nor below the occlusion height there; blur samples are
     * blended over. Returns {@code false} when the texture has no pixels.
     */
    public boolean compose(List<Sample> samples, List<BlurSample> blurSamples, float sky,
                           HeightSampler occlusion, double maxVisible) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Sample s : samples) {
            minX = Math.min(minX, first(s.x(), s.halfX()));
            maxX = Math.max(maxX, last(s.x(), s.halfX()));
            minZ = Math.min(minZ, first(s.z(), s.halfZ()));
            maxZ = Math.max(maxZ, last(s.z(), s.halfZ()));
        }
        for (BlurSample b : blurSamples) {
            minX = Math.min(minX, first(b.x(), b.radius()));
            maxX = Math.max(maxX, last(b.x(), b.radius()));
            minZ = Math.min(minZ, first(b.z(), b.radius()));
            maxZ = Math.max(maxZ, last(b.z(), b.radius()));
        }
        int w = maxX - minX + 1;
        int d = maxZ - minZ + 1;
        int[] out = new int[w * d];
        double[] top = new double[w * d];
        double[] floor = new double[w * d];
        Arrays.fill(top, Double.NEGATIVE_INFINITY);
        Arrays.fill(floor, Double.NaN);
        for (Sample s : samples) {
            if (s.y() > maxVisible) {
                continue;
            }
            float shade = Math.max(sky, s.light() / 15.0f);
            int col = s.color().col;
            int abgr = 0xFF000000 | (int) ((col & 255) * shade) << 16 | (int) ((col >> 8 & 255) * shade) << 8
                    | (int) ((col >> 16 & 255) * shade);
            for (int px = first(s.x(), s.halfX()); px <= last(s.x(), s.halfX()); px++) {
                for (int pz = first(s.z(), s.halfZ()); pz <= last(s.z(), s.halfZ()); pz++) {
                    int i = (px - minX) + (pz - minZ) * w;
                    if (s.y() <= top[i]) {
                        continue;
                    }
                    // The occlusion height is asked once per pixel, and only where a sample lands.
                    if (Double.isNaN(floor[i])) {
                        floor[i] = occlusion.heightAt(px + 0.5, pz + 0.5);
                    }
                    if (s.y() >= floor[i]) {
                        top[i] = s.y();
                        out[i] = abgr;
                    }
                }
            }
        }
        for (BlurSample b : blurSamples) {
            for (int px = first(b.x(), b.radius()); px <= last(b.x(), b.radius()); px++) {
                for (int pz = first(b.z(), b.radius()); pz <= last(b.z(), b.radius()); pz++) {
                    double falloff = 1.0 - Math.hypot(px + 0.5 - b.x(), pz + 0.5 - b.z()) / b.radius();
                    if (falloff > 0.0) {
                        int i = (px - minX) + (pz - minZ) * w;
                        out[i] = blend(out[i], b.rgb(), b.alpha() * falloff);
                    }
                }
            }
        }
        return upload(out, w, d, minX, minZ);
    }

    /** First pixel column whose centre lies in [centre - half, centre + half). */
    private static int first(double centre, double half) {
        return (int) Math.ceil(centre - half - 0.5);
    }

    /** Last such column, and never before {@link #first}, so a narrow sample still covers one pixel. */
    private static int last(double centre, double half) {
        return Math.max(first(centre, half), (int) Math.ceil(centre + half - 0.5) - 1);
    }

    /** {@code rgb} (0xRRGGBB) at {@code alpha} over the ABGR pixel {@code dst}. */
    private static int blend(int dst, int rgb, double alpha) {
        double dstAlpha = (dst >>> 24) / 255.0;
        double outAlpha = alpha + dstAlpha * (1.0 - alpha);
        int out = (int) Math.round(outAlpha * 255.0) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            double mixed = ((rgb >> (16 - shift) & 255) * alpha + (dst >> shift & 255) * dstAlpha * (1.0 - alpha))
                    / outAlpha;
            out |= (int) Math.round(mixed) << shift;
        }
        return out;
    }

    /**
     * Puts persisted pixels back. Returns {@code false}, changing nothing, when the sizes don't
     * fit the pixels.
     */
    public boolean restore(int[] pixels, int width, int depth, double relMinX, double relMinZ) {
        if (pixels == null || width <= 0 || depth <= 0 || pixels.length != width * depth) {
            return false;
        }
        return upload(pixels.clone(), width, depth, relMinX, relMinZ);
    }

    /** Writes the pixels to the texture, replacing it when the size changed. */
    private boolean upload(int[] pixels, int width, int depth, double relMinX, double relMinZ) {
        if (this.texture == null || width != this.width || depth != this.depth) {
            this.texture = new DynamicTexture(width, depth, true);
            Minecraft.getInstance().getTextureManager().register(this.id, this.texture);
        }
        this.width = width;
        this.depth = depth;
        NativeImage image = this.texture.getPixels();
        if (image == null) {
            return false;
        }
        for (int i = 0; i < pixels.length; i++) {
            image.setPixelRGBA(i % width, i / width, pixels[i]);
        }
        this.texture.upload();
        this.pixels = pixels;
        this.relMinX = relMinX;
        this.relMinZ = relMinZ;
        return true;
    }

    /** A copy of the pixels (ABGR, row by row), or {@code null} without content. */
    public int[] snapshot() {
        return this.pixels == null ? null : this.pixels.clone();
    }

    public boolean hasContent() {
        return this.pixels != null;
    }

    /** Image corner on X relative to the pose position. */
    public double relMinX() {
        return this.relMinX;
    }

    /** Image corner on Z relative to the pose position. */
    public double relMinZ() {
        return this.relMinZ;
    }

    public int width() {
        return this.width;
    }

    public int depth() {
        return this.depth;
    }

    /** Drops the content and releases the texture. */
    public void clear() {
        this.pixels = null;
        if (this.texture != null) {
            Minecraft.getInstance().getTextureManager().release(this.id);
            this.texture = null;
        }
    }

    @Override
    public void close() {
        clear();
    }
}
