package com.ralvoro;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod: sub-level map images, baked by {@link SublevelMaps}. */
@Mod("ralvoro")
public final class RalvoRo {
    public static final Logger LOGGER = LoggerFactory.getLogger("ralvoro");
}
