// Stand-in for Minecraft's TextureManager: textures held by id, with no GPU behind them.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = this.byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(ResourceLocation path) {
        AbstractTexture old = this.byPath.remove(path);
        if (old != null) {
            old.close();
        }
    }

    /**
     * An unknown id gives null here; Minecraft's registers and returns a new SimpleTexture.
     */
    public AbstractTexture getTexture(ResourceLocation path) {
        return this.byPath.get(path);
    }
}
