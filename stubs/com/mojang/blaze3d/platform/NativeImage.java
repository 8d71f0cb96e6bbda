// Stand-in for Minecraft's NativeImage: ABGR pixels in a Java array.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * No bounds check, unlike Minecraft's NativeImage, which throws outside the image.
     */
    public int getPixelRGBA(int x, int y) {
        return this.pixels[x + y * this.width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        this.pixels[x + y * this.width] = abgr;
    }
}
