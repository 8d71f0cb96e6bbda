// Stand-in for Minecraft's DynamicTexture: the pixels only, upload goes to no GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    public void upload() {
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
