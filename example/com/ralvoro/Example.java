// Plays the host's part for a try: a stand-in level with terrain and one flying craft, ticked as the map ticks the mod.
package com.ralvoro;

import com.mojang.blaze3d.platform.NativeImage;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

public final class Example {
    /** A thruster mod's block entity. */
    public static final class Thruster extends BlockEntity implements BlockEntityPropeller {
        private final Direction direction;
        private final double thrust;
        boolean active = true;

        public Thruster(Direction direction, double thrust) {
            this.direction = direction;
            this.thrust = thrust;
        }

        @Override
        public Direction getBlockDirection() {
            return this.direction;
        }

        @Override
        public double getThrust() {
            return this.thrust;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }
    }

    public static void main(String[] args) throws Exception {
        // The first argument names the output PNG and defaults to craft.png; it is made absolute
        // so the frozen file resolved beside it lands in the same folder.
        Path png = Path.of(args.length > 0 ? args[0] : "craft.png").toAbsolutePath();
        Path frozen = png.resolveSibling("frozen-maps.bin");
        // Deleting the frozen file first makes MapPersistence.load return an empty list, so the
        // first SublevelMaps below starts with no frozen mounts.
        Files.deleteIfExists(frozen);
        Level level = new Level(-64, 384);
        BlockState grass = new BlockState(new MapColor(0x7FB238), false);
        BlockState planks = new BlockState(new MapColor(0x8F7748), false);
        BlockState red = new BlockState(new MapColor(0x993333), false);
        // Flat ground that rises into a hill ahead of the craft.
        for (int x = -16; x < 64; x++) {
            for (int z = -16; z < 16; z++) {
                // Integer division raises the ground one block for every three columns past x =
                // 30; for example x = 60 gives Y 62 + 30 / 3 = 72.
                level.setBlock(new BlockPos(x, 62 + Math.max(0, x - 30) / 3, z), grass);
            }
        }
        // The craft lives in its plot: a 7x5 deck, a lit block, a thruster at the stern firing west.
        BoundingBox3i box = new BoundingBox3i(4096, 64, 4096, 4102, 65, 4100);
        // The plot box spans X 4096–4102 and Z 4096–4100, which gives the 7 by 5 deck, with Y
        // 64–65 holding the deck and the blocks on it.
        for (int x = 4096; x <= 4102; x++) {
            for (int z = 4096; z <= 4100; z++) {
                level.setBlock(new BlockPos(x, 64, z), planks);
            }
        }
        level.setBlock(new BlockPos(4099, 65, 4098), new BlockState(new MapColor(0xF8D030), false));
        // Block light 15 is the top of the range, and compose shades by max(sky, light / 15), so a
        // sample carrying it is drawn at full colour.
        level.setBrightness(LightLayer.BLOCK, new BlockPos(4099, 66, 4098), 15);
        BlockPos stern = new BlockPos(4096, 65, 4098);
        level.setBlock(stern, new BlockState(new MapColor(0x707070), true));
        // A thrust of 16 gives a plume of min(6, 1 + √16) = 5 blocks at scale 1, wavering between
        // 85% and 100% of that, and drawn as ceil(length) blur steps.
        level.setBlockEntity(stern, new Thruster(Direction.WEST, 16.0));
        // A contraption on a bearing at the bow: a red arm of three blocks, turning.
        Contraption arm = new Contraption();
        for (int i = 0; i < 3; i++) {
            BlockPos local = new BlockPos(i, 1, 0);
            // Blocks are keyed by their contraption-local position; here those are (0,1,0),
            // (1,1,0) and (2,1,0).
            arm.getBlocks().put(local, new StructureTemplate.StructureBlockInfo(local, red, null));
        }
        // The entity has to sit inside the plot box, because CreateContraptionRaster only finds
        // contraptions whose AABB query hits it.
        AbstractContraptionEntity bearing = new AbstractContraptionEntity(arm, new Vec3(4101, 65, 4098));
        level.addFreshEntity(bearing);
        // A name-based UUID comes out the same on every run, so the texture name and mount(id)
        // line up with the entry saved in the frozen file.
        UUID id = UUID.nameUUIDFromBytes("example craft".getBytes());
        ClientSubLevel craft = new ClientSubLevel(level, id, new ClientLevelPlot(level, box));
        // The rotation point is the middle of the deck: columns 4096–4102 span 4096 to 4103, whose
        // centre is 4099.5, and Z works out the same way to 4098.5.
        craft.logicalPose().rotationPoint().set(4099.5, 65.0, 4098.5);
        ClientSubLevelContainer.getContainer(level).getAllSubLevels().add(craft);

        SublevelMaps maps = new SublevelMaps(frozen, 0L);
        long t = 0;
        // There are 81 ticks, t = 0 to 80. By the last one the pose sits at (32, 66.8, 0) and is
        // turned 40°, and the bearing has turned 320°.
        for (; t <= 80; t++) {
            level.setGameTime(t);
            craft.logicalPose().position().set(t * 0.4, 70.0 - t * 0.04, 0.0);
            craft.logicalPose().orientation().rotationY(Math.toRadians(t * 0.5));
            bearing.setYaw(t * 4.0f);
            // Integer.MAX_VALUE selects the surface layer, so terrain tops hide any part of the
            // craft below them.
            maps.tick(level, Integer.MAX_VALUE);
        }
        NativeImage image = ((DynamicTexture) Minecraft.getInstance().getTextureManager()
                .getTexture(ResourceLocation.fromNamespaceAndPath("ralvoro", "sublevel/" + id))).getPixels();
        // Eight screen pixels a map pixel, ABGR turned to ARGB.
        BufferedImage out = new BufferedImage(image.getWidth() * 8, image.getHeight() * 8, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < out.getWidth(); x++) {
            for (int y = 0; y < out.getHeight(); y++) {
                // Integer division by 8 repeats each map pixel over an 8 by 8 block.
                int abgr = image.getPixelRGBA(x / 8, y / 8);
                // Alpha and green stay where they are, while the red and blue bytes swap; for
                // example 0xFF112233 becomes 0xFF332211.
                out.setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF));
            }
        }
        ImageIO.write(out, "png", png.toFile());
        System.out.println("wrote " + png);

        // Once the craft is out of the container it is no longer live, so the next tick freezes
        // its mount at the last recorded position, (32, 66.8, 0), and saves the file.
        ClientSubLevelContainer.getContainer(level).getAllSubLevels().remove(craft);
        // After the loop, t is 81.
        level.setGameTime(t);
        maps.tick(level, Integer.MAX_VALUE);
        maps.close();
        // A fresh SublevelMaps reads the saved file and restores each entry into a mount, which is
        // then looked up by the same id.
        SublevelMapTexture restored = new SublevelMaps(frozen, t).mount(id);
        System.out.printf("restored sub-level %s: frozen %s at (%.1f, %.1f, %.1f), image %dx%d at rel(%.0f, %.0f)%n",
                id, restored.isFrozen(), restored.frozenX(), restored.frozenY(), restored.frozenZ(),
                restored.image().width(), restored.image().depth(), restored.image().relMinX(),
                restored.image().relMinZ());
    }
}
