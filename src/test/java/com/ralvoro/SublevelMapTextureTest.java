/*
 * Exercises SublevelMapTexture, which rasters a sub-level's plot into a horizontal colour image
 * indexed by relative X and Z, and SublevelMaps, which keeps one such map per sub-level and can
 * write gone ones to a file and read them back. Each test builds plank cuboids in a Level and
 * places them with a pose. It then drives them through tick, which asks rasterTrigger for a reason
 * and calls raster only when one is given. The reason strings are compared exactly, so each test
 * pins down which change causes a redraw and when. Pixels are read back through pixel and compared
 * with abgr of the expected map colour.
 */
package com.ralvoro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Run with create and aerothrusters listed as loaded (see the build). */
class SublevelMapTextureTest {
    /**
     * Cave layer value meaning no cut; the trigger text calls it surface, as in surface ->
     * cave@101.
     */
    private static final int SURFACE = Integer.MAX_VALUE;
    private static final int PLANKS_RGB = 0x8F7748;
    private static final int RED_RGB = 0x993333;
    private static final BlockState PLANKS = new BlockState(new MapColor(PLANKS_RGB), false);
    private static final BlockState RED = new BlockState(new MapColor(RED_RGB), false);

    /**
     * Build range runs from -64 up to 320 exclusive, so getHeight scans Y 319 down to -64.
     */
    private final Level level = new Level(-64, 384);

    /** A cuboid of planks at plot (p, 64, p), placed unrotated with its corner at world (0, 100, 0). */
    private ClientSubLevel craft(int p, int sx, int sy, int sz) {
        // Index i runs X fastest, then Y, then Z: with sx = sy = 3, i = 10 gives x = p + 1, y = 64
        // + (10 / 3) % 3 = 64, z = p + 10 / 9 = p + 1.
        for (int i = 0; i < sx * sy * sz; i++) {
            this.level.setBlock(new BlockPos(p + i % sx, 64 + i / sx % sy, p + i / (sx * sy)), PLANKS);
        }
        // Bounds are inclusive, so a craft 3 wide at 4100 spans X 4100 to 4102, and sy layers span
        // Y 64 to 63 + sy.
        ClientSubLevel craft = new ClientSubLevel(this.level, UUID.randomUUID(), new ClientLevelPlot(this.level,
                new BoundingBox3i(p, 64, p, p + sx - 1, 63 + sy, p + sz - 1)));
        craft.logicalPose().rotationPoint().set(p, 64, p);
        craft.logicalPose().position().set(0, 100, 0);
        return craft;
    }

    /** What the map does each tick: ask for a trigger and raster on one. */
    private static String tick(SublevelMapTexture mount, ClientSubLevel craft, long gameTime, int caveLayer) {
        // The reason returned here is passed unchanged to raster; a null reason means no raster on
        // this tick.
        String trigger = mount.rasterTrigger(craft, gameTime, craft.getPlot().getBoundingBox(), craft.logicalPose(),
                1.0f, caveLayer);
        if (trigger != null) {
            mount.raster(craft, craft.logicalPose(), gameTime, 1.0f, caveLayer, trigger);
        }
        return trigger;
    }

    private static int pixel(SublevelMapTexture mount, int relX, int relZ) {
        SampleImage image = mount.image();
        // The snapshot is row-major with width as its stride and is offset by the image minimum;
        // if relMinX were -2 and width 5, relX 0 and relZ 1 would read index 2 + 5 = 7.
        return image.snapshot()[relX - (int) image.relMinX() + (relZ - (int) image.relMinZ()) * image.width()];
    }

    private static int abgr(int rgb) {
        // Swaps red and blue and sets full alpha, so 0x993333 becomes 0xFF333399; the shift by 16
        // is safe because the input has only 24 bits.
        return 0xFF000000 | (rgb & 255) << 16 | (rgb & 0xFF00) | rgb >> 16;
    }

    @Test
    void rastersTopBlocksAndHidesEnclosedBuriedAndAboveCaveLayer() {
        ClientSubLevel craft = craft(4100, 3, 3, 3);
        // The centre of the middle layer is walled in by planks on every side.
        this.level.setBlock(new BlockPos(4101, 65, 4101), RED);
        // Red at the top-layer corner, relative column (2, 2), so it is the visible top there.
        this.level.setBlock(new BlockPos(4102, 66, 4102), RED);
        // The top block of column (0, 0) lands on world (0, 102, 0), because plot Y 66 is two
        // above the corner placed at Y 100, so terrain fills that column.
        this.level.setBlock(new BlockPos(0, 102, 0), PLANKS);
        SublevelMapTexture mount = new SublevelMapTexture(craft.getUniqueId());
        assertEquals("first raster", tick(mount, craft, 0, SURFACE));
        assertEquals(3, mount.image().width());
        assertEquals(3, mount.image().depth());
        assertEquals(abgr(RED_RGB), pixel(mount, 2, 2));
        assertEquals(abgr(PLANKS_RGB), pixel(mount, 1, 1));
        assertEquals(0, pixel(mount, 0, 0), "the column under terrain is hidden");
        // Cut above Y 101: the top layer goes, and the enclosed red centre is still not drawn.
        assertEquals("cave layer changed surface -> cave@101", tick(mount, craft, 5, 101));
        assertEquals(abgr(PLANKS_RGB), pixel(mount, 2, 2));
        assertEquals(abgr(PLANKS_RGB), pixel(mount, 1, 1));
        assertEquals(abgr(PLANKS_RGB), pixel(mount, 0, 0));
    }

    @Test
    void triggerNamesEachChange() {
        ClientSubLevel craft = craft(4100, 2, 1, 2);
        SublevelMapTexture mount = new SublevelMapTexture(craft.getUniqueId());
        assertEquals("first raster", tick(mount, craft, 0, SURFACE));
        assertNull(tick(mount, craft, 1, SURFACE));
        // Sets the orientation to a turn of 0.1 radians about Y.
        craft.logicalPose().orientation().rotationY(0.1);
        assertEquals("orientation changed", tick(mount, craft, 2, SURFACE));
        craft.logicalPose().scale().set(2.0);
        assertEquals("scale changed", tick(mount, craft, 3, SURFACE));
        assertNull(tick(mount, craft, 4, 40), "a cave layer change waits 5 ticks");
        // Tick 8 is five after the scale raster at tick 3 but only four after the cave change was
        // first seen at tick 4.
        assertEquals("cave layer changed surface -> cave@40", tick(mount, craft, 8, 40));
        for (int i = 0; i < 36; i++) {
            // A 6 by 6 floor at Y 99, one below the craft's world bottom at Y 100, covering X and
            // Z 0 to 5.
            this.level.setBlock(new BlockPos(i % 6, 99, i / 6), PLANKS);
        }
        craft.logicalPose().position().add(0.4, 0, 0);
        assertNull(tick(mount, craft, 9, 40), "terrain counts once the craft moved half a block");
        craft.logicalPose().position().add(0.2, 0, 0);
        // 0.4 + 0.2 = 0.6 blocks of travel, past the half block that the previous tick fell short
        // of.
        assertEquals("occlusion shift", tick(mount, craft, 10, 40));
        assertNull(tick(mount, craft, 49, 40));
        // Tick 50 is 40 after the last raster at tick 10, and tick 49 is one short of that.
        assertEquals("interval", tick(mount, craft, 50, 40));
    }

    @Test
    void emptyBoundsGiveNoImageAndUnsyncedChunksKeepTheLastOne() {
        ClientSubLevel empty = new ClientSubLevel(this.level, UUID.randomUUID(),
                new ClientLevelPlot(this.level, new BoundingBox3i(0, 0, 0, -1, -1, -1)));
        SublevelMapTexture none = new SublevelMapTexture(empty.getUniqueId());
        tick(none, empty, 0, SURFACE);
        // An empty box, with each max below its min, makes no chunks and no image, and that tick
        // does not count as the first raster, as the next tick shows.
        assertFalse(none.hasContent());
        assertEquals("first raster", tick(none, empty, 1, SURFACE));

        ClientSubLevel craft = craft(4100, 2, 1, 2);
        SublevelMapTexture mount = new SublevelMapTexture(craft.getUniqueId());
        tick(mount, craft, 0, SURFACE);
        int[] before = mount.image().snapshot();
        // This plot's only chunk (4100 >> 4 = 256 on both axes) is replaced by a holder whose
        // chunk is null.
        craft.getPlot().getLoadedChunks().clear();
        craft.getPlot().getLoadedChunks().add(new PlotChunkHolder(null));
        // raster is called directly with a reason; it returns true while the image keeps the
        // earlier pixels.
        assertTrue(mount.raster(craft, craft.logicalPose(), 50, 1.0f, SURFACE, "interval"));
        assertArrayEquals(before, mount.image().snapshot());
    }

    @Test
    void contraptionsAreDrawnAndTheirMotionReusesTheHull() {
        ClientSubLevel craft = craft(4100, 3, 1, 3);
        this.level.setBlock(new BlockPos(4102, 64, 4100), new BlockState(new MapColor(PLANKS_RGB), true));
        // Copycat at relative column (2, 0), wearing red.
        this.level.setBlockEntity(new BlockPos(4102, 64, 4100), new CopycatBlockEntity(RED));
        // With no yaw set, the block's global position is the entity position plus local (0, 1,
        // 0), one above the hull at column (1, 1).
        AbstractContraptionEntity arm = contraption(new Vec3(4101, 64, 4101), new BlockPos(0, 1, 0));
        // Inside the plot, but its block lies far past the footprint.
        contraption(new Vec3(4100, 64, 4100), new BlockPos(200, 0, 0));
        SublevelMapTexture mount = new SublevelMapTexture(craft.getUniqueId());
        tick(mount, craft, 0, SURFACE);
        assertEquals(3, mount.image().width(), "the far contraption block adds no sample");
        assertEquals(abgr(RED_RGB), pixel(mount, 1, 1));
        assertEquals(abgr(RED_RGB), pixel(mount, 2, 0), "a copycat shows its material");
        // A plot change alone is not seen, so a contraption-motion raster still draws the old hull.
        this.level.setBlock(new BlockPos(4100, 64, 4100), BlockState.AIR);
        // The arm's block now lands on (4102, 65, 4101), column (2, 1), and column (1, 1) is left
        // showing planks.
        arm.setPos(new Vec3(4102, 64, 4101));
        // Tick 1 gives no reason and tick 2 does, two ticks after the raster at tick 0.
        assertNull(tick(mount, craft, 1, SURFACE));
        assertEquals("contraption motion", tick(mount, craft, 2, SURFACE));
        assertEquals(abgr(RED_RGB), pixel(mount, 2, 1));
        assertEquals(abgr(PLANKS_RGB), pixel(mount, 1, 1));
        assertEquals(abgr(PLANKS_RGB), pixel(mount, 0, 0), "the hull was reused");
    }

    private AbstractContraptionEntity contraption(Vec3 position, BlockPos local) {
        Contraption contraption = new Contraption();
        contraption.getBlocks().put(local, new StructureTemplate.StructureBlockInfo(local, RED, null));
        AbstractContraptionEntity entity = new AbstractContraptionEntity(contraption, position);
        this.level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void firingThrusterDrawsAPlumeAndItsContrailFades() {
        ClientSubLevel craft = craft(4100, 3, 1, 3);
        Example.Thruster thruster = new Example.Thruster(Direction.WEST, 16.0);
        this.level.setBlock(new BlockPos(4100, 64, 4101), new BlockState(new MapColor(PLANKS_RGB), true));
        this.level.setBlockEntity(new BlockPos(4100, 64, 4101), thruster);
        SublevelMapTexture mount = new SublevelMapTexture(craft.getUniqueId());
        tick(mount, craft, 0, SURFACE);
        // Column -2 lies two west of the hull's minimum X, so the image reaches past the footprint
        // and relMinX is below 0.
        assertNotEquals(0, pixel(mount, -2, 1), "plume west of the craft");
        assertNull(tick(mount, craft, 1, SURFACE));
        // With the thruster still active, tick 2 redraws for flicker, two ticks after the raster
        // at tick 0.
        assertEquals("thruster plume flicker", tick(mount, craft, 2, SURFACE));
        thruster.active = false;
        // Turning it off is redrawn on the very next tick.
        assertEquals("thruster plume changed", tick(mount, craft, 3, SURFACE));
        List<String> triggers = new ArrayList<>();
        long last = 3;
        for (long t = 4; t <= 200; t++) {
            String trigger = tick(mount, craft, t, SURFACE);
            if (trigger != null) {
                // last tracks the previous raster of any reason, so the 10-tick gap is measured
                // against that raster.
                assertTrue(!trigger.equals("contrail pending") || t - last >= 10, "pending at " + t);
                triggers.add(trigger);
                last = t;
            }
        }
        assertTrue(triggers.contains("contrail pending"));
        List<String> after = triggers.subList(triggers.indexOf("interval"), triggers.size());
        assertEquals(List.of("interval"), after.stream().distinct().toList(), "only the interval once faded");
    }

    @Test
    void goneSubLevelsFreezeAndAreRestoredFromTheFile(@TempDir Path dir) {
        Path file = dir.resolve("maps.bin");
        ClientSubLevel a = craft(4100, 2, 1, 2);
        ClientSubLevel b = craft(4200, 3, 1, 2);
        // b stands at world X 5, Z 7; the same numbers come back as its frozen coordinates.
        b.logicalPose().position().set(5, 100, 7);
        List<ClientSubLevel> all = ClientSubLevelContainer.getContainer(this.level).getAllSubLevels();
        all.addAll(List.of(a, b));
        SublevelMaps maps = new SublevelMaps(file, 0);
        maps.tick(this.level, SURFACE);
        assertTrue(maps.mount(a.getUniqueId()).hasContent());
        assertTrue(maps.mount(b.getUniqueId()).hasContent());
        all.remove(b);
        this.level.setGameTime(1);
        // With b gone from the container, the tick at game time 1 freezes b's map where b last
        // stood and writes the file.
        maps.tick(this.level, SURFACE);
        SublevelMapTexture gone = maps.mount(b.getUniqueId());
        assertTrue(gone.isFrozen());
        assertEquals(5.0, gone.frozenX());
        assertEquals(7.0, gone.frozenZ());
        assertTrue(Files.exists(file));

        // A new SublevelMaps reading the same file brings b back frozen, with the same pixels,
        // size and origin, without being ticked.
        SublevelMapTexture restored = new SublevelMaps(file, 2).mount(b.getUniqueId());
        assertTrue(restored.isFrozen());
        assertEquals(5.0, restored.frozenX());
        assertArrayEquals(gone.image().snapshot(), restored.image().snapshot());
        assertEquals(3, restored.image().width());
        assertEquals(2, restored.image().depth());
        assertEquals(gone.image().relMinX(), restored.image().relMinX());

        SublevelMapTexture refused = new SublevelMapTexture(UUID.randomUUID());
        // A Held with a UUID other than the mount's and a pixel array of three entries is refused,
        // and the mount stays unfrozen.
        assertFalse(refused.restore(new MapPersistence.Held(UUID.randomUUID(), 0, 0, 0, SURFACE, 0, 0, 2, 2,
                new int[3]), 3));
        assertFalse(refused.isFrozen());
        // close releases a's texture, so its id, ralvoro:sublevel/ followed by the UUID, no longer
        // resolves.
        maps.close();
        assertNull(Minecraft.getInstance().getTextureManager()
                .getTexture(ResourceLocation.fromNamespaceAndPath("ralvoro", "sublevel/" + a.getUniqueId())));
    }
}
