// Stand-in for NeoForge's ModList: the loaded mod ids are the comma-separated system property fml.mods.
package net.neoforged.fml;

import java.util.Arrays;

public class ModList {
    public static ModList get() {
        return new ModList();
    }

    public boolean isLoaded(String modId) {
        return Arrays.asList(System.getProperty("fml.mods", "").split(",")).contains(modId);
    }
}
