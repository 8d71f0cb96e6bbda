package com.ralvoro;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One sub-level's baked map image plus the raster state used to decide when the image is stale.
 * Composition lives in {@link SampleImage}; this class gathers the samples and tracks what the
 * image was baked against.
 */
public final class SublevelMapTexture implements AutoCloseable {
    /** Absolute quaternion dot product below which the orientation counts as changed. */
    private static final double ORIENTATION_DOT_EPSILON = 0.9998;

    /** Per-axis scale change that stales the image. */
    private static final double SCALE_EPSILON = 0.0001;

    /** Sky brightness drift from the baked value that stales the image. */
    private static final float SKY_BRIGHTNESS_EPSILON = 0.02f;

    /** Per-value tolerance when comparing contraption signatures. */
    private static final double CONTRAPTION_MOTION_EPSILON = 0.02;

    /** Trigger reason for contraption motion; also the only trigger that allows hull reuse. */
    private static final String CONTRAPTION_MOTION = "contraption motion";

    /** Whether Create is installed, resolved once. */
    static final boolean CREATE_LOADED = ModList.get().isLoaded("create");

    /**
     * How far past the plot's rotated footprint, in blocks (multiplied by the largest scale axis),
     * contraption samples are still kept.
     */
    private static final double CONTRAPTION_MARGIN_BLOCKS = 64.0;

    private final SampleImage image;

    // Plot bounds and orientation captured at the last raster.
    private int plotMinX;
    private int plotMinY;
    private int plotMinZ;
    private int plotMaxX;
    private int plotMaxY;
    private int plotMaxZ;
    private double bakedQx;
    private double bakedQy;
    private double bakedQz;
    private double bakedQw;
    private boolean baked;

    // Raster inputs captured at the last raster, compared against the live values each frame.
    private float bakedSkyBrightness = -1f;

    /** Pose position captured at the last raster. */
    private double bakedPosX;
    private double bakedPosY;
    private double bakedPosZ;

    /** The cave layer the last raster composed against. */
    private int bakedCaveLayer = Integer.MAX_VALUE;

    /**
     * Game time of the cached {@link #occlusionNearby} answer ({@link Long#MIN_VALUE} = never
     * asked), so the check runs at most once per game tick.
     */
    private long lastOcclusionCheckGameTime = Long.MIN_VALUE;
    private boolean lastOcclusionResult;

    /** Per-axis scale captured at the last raster. */
    private double bakedScaleX;
    private double bakedScaleY;
    private double bakedScaleZ;

    /** Game time of the last raster attempt. */
    private long lastRasterGameTime = Long.MIN_VALUE;

    /** First eight characters of the sub-level id, for log lines. */
    private final String shortId;

    /** Key of the last logged outcome; outcomes are logged only when the key changes. */
    private String lastOutcomeKey;

    /** Counts for the current raster, reset at the start of each raster. */
    private final RasterStats stats = new RasterStats();

    /** Contraption signature captured at the last raster, and the per-tick cached comparison. */
    private Map<Integer, double[]> bakedContraptionSig = Map.of();
    private long lastMotionCheckGameTime = Long.MIN_VALUE;
    private boolean lastMotionResult;

    /**
     * Samples from the last full plot scan, reused when only contraptions moved. {@code null}
     * when no usable scan exists (a plot chunk was unloaded, or nothing was scanned yet).
     */
    private List<SampleImage.Sample> hullSamples;

    /** Game time of the scan that produced {@link #hullSamples}. */
    private long hullScanGameTime = Long.MIN_VALUE;

    /** Orientation, rotation point and scale the hull samples were transformed with. */
    private final Quaterniond hullOrientation = new Quaterniond();
    private final Vector3d hullRotationPoint = new Vector3d();
    private final Vector3d hullScale = new Vector3d();

    /** Chunk counts of the scan that produced the hull, reported when the hull is reused. */
    private int hullLoadedChunks;
    private int hullEmptyChunks;

    /** Thruster plume signature captured at the last raster. */
    private Map<Long, Float> bakedPlumeSig = Map.of();

    /** Per-tick cache of the plume signature comparison. */
    private long lastPlumeCheckGameTime = Long.MIN_VALUE;
    private boolean lastPlumeResult;

    /** Exhaust trail for {@link ThrusterPlumeRaster}, rendered into the blur samples each raster. */
    private final ThrusterPlumeRaster.Trail plumeTrail = new ThrusterPlumeRaster.Trail();

    /** Frozen presentation: the image stays at the frozen position, recorded with the freeze time. */
    private boolean frozen;
    private double frozenX;
    private double frozenY;
    private double frozenZ;
    private long frozenSince;

    public SublevelMapTexture(UUID id) {
        this.image = new SampleImage(ResourceLocation.fromNamespaceAndPath(
                "ralvoro", "sublevel/" + id.toString().toLowerCase(Locale.ROOT)
        ));
        // The first 8 characters are the first hex group of the standard UUID string.
        this.shortId = id.toString().substring(0, 8);
    }

    /** This mount's image. */
    public SampleImage image() {
        return this.image;
    }

    /** Whether the image currently holds content. */
    public boolean hasContent() {
        return this.image.hasContent();
    }

    void freeze(double x, double y, double z, long gameTime) {
        this.frozen = true;
        this.frozenX = x;
        this.frozenY = y;
        this.frozenZ = z;
        this.frozenSince = gameTime;
    }

    void thaw() {
        this.frozen = false;
    }

    boolean isFrozen() {
        return this.frozen;
    }

    double frozenX() {
        return this.frozenX;
    }

    double frozenY() {
        return this.frozenY;
    }

    double frozenZ() {
        return this.frozenZ;
    }

    long frozenSince() {
        return this.frozenSince;
    }

    /** The cave layer the image was baked against. */
    int bakedCaveLayer() {
        return this.bakedCaveLayer;
    }

    /**
     * Restores persisted pixels into the image and freezes it at the held position. Returns
     * {@code false} if the image rejected the pixels.
     */
    boolean restore(MapPersistence.Held held, long gameTime) {
        if (!this.image.restore(held.pixels(), held.width(), held.depth(),
                held.relMinX(), held.relMinZ())) {
            // On rejection nothing else changes and the mount is not frozen.
            return false;
        }
        this.bakedCaveLayer = held.caveLayer();
        this.freeze(held.x(), held.y(), held.z(), gameTime);
        return true;
    }

    /** This image as a held entry, or {@code null} when the image has no pixels. */
    MapPersistence.Held held(UUID id, double x, double y, double z) {
        int[] pixels = this.image.snapshot();
        if (pixels == null) {
            return null;
        }
        return new MapPersistence.Held(id, x, y, z, this.bakedCaveLayer,
                this.image.relMinX(), this.image.relMinZ(),
                this.image.width(), this.image.depth(), pixels);
    }

    /**
     * The reason this mount should re-raster against the given pose and plot bounds, or
     * {@code null} if the baked image is still valid.
     */
    public String rasterTrigger(ClientSubLevel subLevel, long gameTime, BoundingBox3ic plotBox, Pose3dc pose,
                                float sky, int caveLayer) {
        Quaterniondc orientation = pose.orientation();
        // Must stay first: baked is only set by raster after it has stored lastRasterGameTime, so
        // the elapsed-time subtractions below never run against the Long.MIN_VALUE start value.
        // restore leaves baked false, so a restored image still gets a first raster.
        if (!this.baked) {
            return "first raster";
        }
        if (Math.abs(sky - this.bakedSkyBrightness) > SKY_BRIGHTNESS_EPSILON) {
            return "sky brightness changed";
        }
        if (caveLayer != this.bakedCaveLayer
                && gameTime - this.lastRasterGameTime >= 5L) {
            return "cave layer changed " + layerName(this.bakedCaveLayer) + " -> " + layerName(caveLayer);
        }
        if (Math.abs(pose.scale().x() - this.bakedScaleX) > SCALE_EPSILON
                || Math.abs(pose.scale().y() - this.bakedScaleY) > SCALE_EPSILON
                || Math.abs(pose.scale().z() - this.bakedScaleZ) > SCALE_EPSILON) {
            return "scale changed";
        }
        if (plotBox.minX() != this.plotMinX || plotBox.minY() != this.plotMinY || plotBox.minZ() != this.plotMinZ
                || plotBox.maxX() != this.plotMaxX || plotBox.maxY() != this.plotMaxY || plotBox.maxZ() != this.plotMaxZ) {
            return "plot bounds changed [" + this.plotMinX + "," + this.plotMinY + "," + this.plotMinZ
                    + ".." + this.plotMaxX + "," + this.plotMaxY + "," + this.plotMaxZ + "] -> ["
                    + plotBox.minX() + "," + plotBox.minY() + "," + plotBox.minZ() + ".."
                    + plotBox.maxX() + "," + plotBox.maxY() + "," + plotBox.maxZ() + "]";
        }
        double dot = this.bakedQx * orientation.x() + this.bakedQy * orientation.y()
                + this.bakedQz * orientation.z() + this.bakedQw * orientation.w();
        // q and -q describe the same rotation, hence the absolute value. |dot| is the cosine of
        // half the angle between the two orientations, so 0.9998 allows about 0.02 rad of half
        // angle, roughly 2.3 degrees of turn, before a re-raster.
        if (Math.abs(dot) < ORIENTATION_DOT_EPSILON) {
            return "orientation changed";
        }
        // After moving half a block or more, re-raster when terrain reaches the craft's underside.
        Vector3dc ppos = pose.position();
        // Largest single-axis move, not the straight-line distance.
        double shift = Math.max(Math.abs(ppos.x() - this.bakedPosX),
                Math.max(Math.abs(ppos.y() - this.bakedPosY), Math.abs(ppos.z() - this.bakedPosZ)));
        if (shift >= 0.5) {
            if (gameTime != this.lastOcclusionCheckGameTime) {
                this.lastOcclusionCheckGameTime = gameTime;
                try {
                    // A failed check counts as no occlusion, and the answer is cached for the rest
                    // of this tick either way.
                    this.lastOcclusionResult = occlusionNearby(subLevel, pose, plotBox);
                } catch (Exception e) {
                    this.lastOcclusionResult = false;
                }
            }
            if (this.lastOcclusionResult) {
                return "occlusion shift";
            }
        }
        // Attached Create contraptions: compare the live signature with the baked one, at most
        // once per tick and no sooner than two ticks after the last raster.
        if (CREATE_LOADED && gameTime - this.lastRasterGameTime >= 2L) {
            if (gameTime != this.lastMotionCheckGameTime) {
                this.lastMotionCheckGameTime = gameTime;
                try {
                    Map<Integer, double[]> live = CreateContraptionRaster.captureSignature(subLevel, plotBox);
                    this.lastMotionResult = signaturesDiffer(this.bakedContraptionSig, live);
                } catch (Exception e) {
                    this.lastMotionResult = false;
                }
            }
            if (this.lastMotionResult) {
                return CONTRAPTION_MOTION;
            }
        }
        // Skipped while the baked signature is empty, so plots that had no thruster at the last
        // raster pay nothing here.
        if (ThrusterPlumeRaster.ANY_LOADED && !this.bakedPlumeSig.isEmpty()) {
            if (gameTime != this.lastPlumeCheckGameTime) {
                this.lastPlumeCheckGameTime = gameTime;
                try {
                    this.lastPlumeResult = ThrusterPlumeRaster.signatureDiffers(subLevel.getLevel(), this.bakedPlumeSig);
                } catch (Exception e) {
                    this.lastPlumeResult = false;
                }
            }
            if (this.lastPlumeResult) {
                return "thruster plume changed";
            }
        }
        if (ThrusterPlumeRaster.ANY_LOADED && gameTime - this.lastRasterGameTime >= 2L) {
            // A firing thruster or live exhaust re-rasters every 2 ticks so the plume keeps
            // moving.
            if (ThrusterPlumeRaster.anyFiring(this.bakedPlumeSig) || this.plumeTrail.hasExhaust()) {
                return "thruster plume flicker";
            }
            // A pending contrail with nothing firing re-rasters at most every 10 ticks.
            if (this.plumeTrail.hasPending() && gameTime - this.lastRasterGameTime >= 10L) {
                return "contrail pending";
            }
        }
        // 40 ticks is 2 seconds at the standard 20 ticks per second.
        return gameTime - this.lastRasterGameTime
                >= 40L ? "interval" : null;
    }

    /** Readable name of a cave layer for log lines. */
    private static String layerName(int caveLayer) {
        return caveLayer == Integer.MAX_VALUE ? "surface" : "cave@" + caveLayer;
    }

    /**
     * Whether the world surface under the craft's rotated footprint reaches up to its lowest point,
     * sampled on a 3x3 grid across the footprint.
     */
    private static boolean occlusionNearby(ClientSubLevel subLevel, Pose3dc pose, BoundingBox3ic plotBox) {
        Quaterniond q = new Quaterniond(pose.orientation());
        Vector3dc rp = pose.rotationPoint();
        Vector3dc ppos = pose.position();
        Vector3d scratch = new Vector3d();
        double footMinX = Double.POSITIVE_INFINITY;
        double footMaxX = Double.NEGATIVE_INFINITY;
        double footMinZ = Double.POSITIVE_INFINITY;
        double footMaxZ = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick min or max on X, Y and Z, giving the 8 corners. The max
            // side adds 1.0 because bounds are inclusive block coordinates: minX 0 and maxX 15
            // span 0 to 16.
            scratch.set((i & 1) == 0 ? plotBox.minX() : plotBox.maxX() + 1.0,
                    (i & 2) == 0 ? plotBox.minY() : plotBox.maxY() + 1.0,
                    (i & 4) == 0 ? plotBox.minZ() : plotBox.maxZ() + 1.0);
            scratch.sub(rp).mul(pose.scale());
            q.transform(scratch);
            footMinX = Math.min(footMinX, scratch.x);
            footMaxX = Math.max(footMaxX, scratch.x);
            footMinZ = Math.min(footMinZ, scratch.z);
            footMaxZ = Math.max(footMaxZ, scratch.z);
            yMin = Math.min(yMin, scratch.y);
        }
        double floorY = ppos.y() + yMin;
        Level level = subLevel.getLevel();
        int minBuild = level.getMinBuildHeight();
        for (int i = 0; i <= 2; i++) {
            for (int k = 0; k <= 2; k++) {
                // i / 2.0 gives 0, 0.5 and 1 across the footprint, so the grid covers both edges
                // and the centre.
                int wx = Mth.floor(ppos.x() + footMinX + (footMaxX - footMinX) * i / 2.0);
                int wz = Mth.floor(ppos.z() + footMinZ + (footMaxZ - footMinZ) * k / 2.0);
                int terrainY = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                // WORLD_SURFACE height is one above the top non-air block, so terrainY - 1 is that
                // block; it counts when it lies no more than one block below the craft's lowest
                // corner. A height equal to the minimum build height means an empty column and is
                // ignored.
                if (terrainY > minBuild && terrainY - 1 >= floorY - 1.0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether two contraption signatures differ: a different entry count, a key missing from
     * {@code live}, or any value apart by more than the tolerance.
     */
    static boolean signaturesDiffer(Map<Integer, double[]> baked, Map<Integer, double[]> live) {
        // Equal sizes plus every baked key present in live means both maps have the same key set.
        if (baked.size() != live.size()) {
            return true;
        }
        for (Map.Entry<Integer, double[]> e : baked.entrySet()) {
            double[] value = live.get(e.getKey());
            if (value == null) {
                return true;
            }
            if (signatureValuesDiffer(e.getValue(), value)) {
                return true;
            }
        }
        return false;
    }

    /** Whether two signature entries differ in length or by more than
     * {@value #CONTRAPTION_MOTION_EPSILON} in any value. */
    static boolean signatureValuesDiffer(double[] bakedValue, double[] liveValue) {
        if (bakedValue.length != liveValue.length) {
            return true;
        }
        for (int i = 0; i < bakedValue.length; i++) {
            if (Math.abs(bakedValue[i] - liveValue[i]) > CONTRAPTION_MOTION_EPSILON) {
                return true;
            }
        }
        return false;
    }

    /** Logs an outcome keyed by its own text. */
    private void logOutcome(String outcome, String trigger) {
        logOutcome(outcome, outcome, trigger);
    }

    /** Logs an outcome only when its key differs from the last logged one. */
    private void logOutcome(String key, String outcome, String trigger) {
        if (!key.equals(this.lastOutcomeKey)) {
            this.lastOutcomeKey = key;
            RalvoRo.LOGGER.info("sub-level {} raster: {} [trigger: {}]", this.shortId, outcome, trigger);
        }
    }

    /** Returns whether the image holds content after this raster (newly composed, or the previous
     * image held because plot chunks are not synced). */
    public boolean raster(ClientSubLevel subLevel, Pose3dc pose, long gameTime, float sky, int caveLayer, String trigger) {
        // Set at the start, so every interval and debounce counts from the last attempt, including
        // attempts that return early, hold the old image or fail to compose.
        this.lastRasterGameTime = gameTime;
        this.stats.reset();
        ClientLevelPlot plot = subLevel.getPlot();
        BoundingBox3ic plotBox = plot.getBoundingBox();
        if (plotBox.minX() > plotBox.maxX() || plotBox.minY() > plotBox.maxY()
                || plotBox.minZ() > plotBox.maxZ()) {
            // Empty plot bounds: nothing to paint.
            this.image.clear();
            // Nothing is baked here, so the same trigger fires again on the next check.
            this.hullSamples = null;
            logOutcome("no image, plot bounds are EMPTY", trigger);
            return false;
        }

        // Reuse the last scan's samples when only contraptions moved and the plot is otherwise
        // unchanged; otherwise rescan the plot.
        boolean reusedHull = canReuseHull(subLevel, plotBox, pose, gameTime, trigger);

        // These fields must be current before scanPlot, which reads its scan window and Y range
        // from them rather than from plotBox.
        this.plotMinX = plotBox.minX();
        this.plotMinY = plotBox.minY();
        this.plotMinZ = plotBox.minZ();
        this.plotMaxX = plotBox.maxX();
        this.plotMaxY = plotBox.maxY();
        this.plotMaxZ = plotBox.maxZ();

        // A reused hull keeps the rotation point, scale and orientation it was scanned with, so
        // the footprint and contraption samples line up with the reused plot samples.
        Vector3dc rp = reusedHull ? new Vector3d(this.hullRotationPoint) : pose.rotationPoint();
        Vector3dc ppos = pose.position();

        Vector3d scratch = new Vector3d();

        // Half extents on X and Z of one rotated, scaled block.
        Vector3d renderX = new Vector3d();
        Vector3d renderY = new Vector3d();
        Vector3d renderZ = new Vector3d();
        Vector3dc renderScale = reusedHull ? new Vector3d(this.hullScale) : pose.scale();
        Quaterniond renderQuaternion = new Quaterniond(reusedHull ? this.hullOrientation : pose.orientation());
        renderQuaternion.transform(renderX.set(0.5 * renderScale.x(), 0.0, 0.0));
        renderQuaternion.transform(renderY.set(0.0, 0.5 * renderScale.y(), 0.0));
        renderQuaternion.transform(renderZ.set(0.0, 0.0, 0.5 * renderScale.z()));
        // Half width of one rotated, scaled block on world X and Z: the sum of the absolute
        // components of the three rotated half axes. Unrotated at scale 1 this is 0.5; turned 45
        // degrees about Y it is 0.5 * (cos 45° + sin 45°) ≈ 0.707.
        double halfRenderX = Math.abs(renderX.x) + Math.abs(renderY.x) + Math.abs(renderZ.x);
        double halfRenderZ = Math.abs(renderX.z) + Math.abs(renderY.z) + Math.abs(renderZ.z);
        // Plot samples and contraption samples share one list.
        List<SampleImage.Sample> raster = new ArrayList<>();
        List<SampleImage.BlurSample> blurSamples = new ArrayList<>();
        Map<Long, Float> plumeSig = new HashMap<>();
        if (reusedHull) {
            raster.addAll(this.hullSamples);
            // The plume signature is carried over unchanged because no thruster was read.
            plumeSig = this.bakedPlumeSig;
            // Report the scan that produced the samples.
            this.stats.loadedChunks = this.hullLoadedChunks;
            this.stats.emptyChunks = this.hullEmptyChunks;
            this.stats.hullReused = true;
        } else {
            this.scanPlot(subLevel, plot, renderQuaternion, rp, renderScale, ppos,
                    halfRenderX, halfRenderZ, gameTime, raster, blurSamples, plumeSig);
            // A scan that missed chunks is not kept for reuse.
            if (this.stats.unloadedChunks == 0) {
                // The copy is taken before rasterContraptions appends to the same list, so the
                // hull holds plot samples only and a reused hull gets fresh contraption samples
                // each time.
                this.hullSamples = List.copyOf(raster);
                this.hullScanGameTime = gameTime;
                this.hullOrientation.set(renderQuaternion);
                this.hullRotationPoint.set(rp);
                this.hullScale.set(renderScale);
                this.hullLoadedChunks = this.stats.loadedChunks;
                this.hullEmptyChunks = this.stats.emptyChunks;
            } else {
                this.hullSamples = null;
            }
        }
        // Rotated footprint of the plot bounds on X and Z.
        double plotLocalMinX = Double.POSITIVE_INFINITY;
        double plotLocalMaxX = Double.NEGATIVE_INFINITY;
        double plotLocalMinZ = Double.POSITIVE_INFINITY;
        double plotLocalMaxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            scratch.set((i & 1) == 0 ? plotBox.minX() : plotBox.maxX() + 1.0,
                    (i & 2) == 0 ? plotBox.minY() : plotBox.maxY() + 1.0,
                    (i & 4) == 0 ? plotBox.minZ() : plotBox.maxZ() + 1.0);
            scratch.sub(rp).mul(renderScale);
            renderQuaternion.transform(scratch);
            plotLocalMinX = Math.min(plotLocalMinX, scratch.x);
            plotLocalMaxX = Math.max(plotLocalMaxX, scratch.x);
            plotLocalMinZ = Math.min(plotLocalMinZ, scratch.z);
            plotLocalMaxZ = Math.max(plotLocalMaxZ, scratch.z);
        }

        // Counted before contraptions are added, so the difference below is the contraption count.
        this.stats.plotSamples = raster.size();
        // Contraption samples are clamped to the footprint plus a margin.
        double margin = CONTRAPTION_MARGIN_BLOCKS
                * Math.max(renderScale.x(), Math.max(renderScale.y(), renderScale.z()));
        rasterContraptions(subLevel, plotBox, renderQuaternion, rp, renderScale,
                plotLocalMinX - margin, plotLocalMaxX + margin,
                plotLocalMinZ - margin, plotLocalMaxZ + margin, raster, blurSamples, this.stats);
        this.stats.contraptionSamples = raster.size() - this.stats.plotSamples;
        if (ThrusterPlumeRaster.ANY_LOADED) {
            try {
                this.plumeTrail.prune(gameTime);
                this.plumeTrail.flush(ppos, gameTime);
                this.plumeTrail.render(gameTime, ppos, halfRenderX, halfRenderZ, blurSamples);
            } catch (Exception e) {
                // A plume failure drops this raster's contrail, not the raster around it.
            }
        }
        this.stats.blurSamples = blurSamples.size();
        if (raster.isEmpty() && blurSamples.isEmpty()) {
            // Keep the previous image while plot chunks are missing or no chunk was seen at all.
            if (this.image.hasContent()
                    && (this.stats.unloadedChunks > 0
                        || (this.stats.loadedChunks + this.stats.emptyChunks + this.stats.unloadedChunks) == 0)) {
                logOutcome("holding last image, plot chunks not synced (" + this.stats.summary() + ")", trigger);
                return true;
            }
            // An empty plot whose chunks were all seen is baked like a real image, so it stops
            // triggering until an input changes.
            this.image.clear();
            this.bake(renderQuaternion, renderScale);
            this.bakedSkyBrightness = sky;
            this.bakedPosX = ppos.x();
            this.bakedPosY = ppos.y();
            this.bakedPosZ = ppos.z();
            this.bakedCaveLayer = caveLayer;
            bakeContraptionSignature(subLevel, plotBox);
            bakePlumeSignature(plumeSig);
            logOutcome("no image, 0 samples (" + this.stats.summary() + ")", trigger);
            return false;
        }

        SampleImage.HeightSampler occlusion = MapOcclusion.sampler(subLevel.getLevel(),
                caveLayer, ppos.x(), ppos.y(), ppos.z());
        double maxVisible = MapOcclusion.maxVisibleY(subLevel.getLevel(), caveLayer, ppos.y());
        boolean composed = this.image.compose(raster, blurSamples, sky, occlusion, maxVisible);
        // Nothing is baked on failure, so the next trigger check asks again.
        if (!composed) {
            logOutcome("no image, texture pixels unavailable", trigger);
            return false;
        }
        this.bakedPosX = ppos.x();
        this.bakedPosY = ppos.y();
        this.bakedPosZ = ppos.z();
        this.bakedCaveLayer = caveLayer;
        this.bake(renderQuaternion, renderScale);
        this.bakedSkyBrightness = sky;
        bakeContraptionSignature(subLevel, plotBox);
        bakePlumeSignature(plumeSig);
        // The key leaves out size and position, so a moving image logs again only when the sample
        // summary changes.
        logOutcome("image (" + this.stats.summary() + ")", "image " + this.image.width() + "x" + this.image.depth()
                + " at rel(" + (long) this.image.relMinX() + "," + (long) this.image.relMinZ()
                + ") (" + this.stats.summary() + ")", trigger);
        return true;
    }

    /**
     * Whether this raster may reuse the held hull samples instead of rescanning: only for a
     * contraption-motion trigger within 40 ticks of the scan, with unchanged plot bounds,
     * orientation, scale and rotation point, and no thruster exhaust that could change.
     */
    private boolean canReuseHull(ClientSubLevel subLevel, BoundingBox3ic plotBox,
                                 Pose3dc pose, long gameTime, String trigger) {
        if (this.hullSamples == null) {
            return false;
        }
        // Reuse expires 40 ticks after the scan, so continuous contraption motion still forces a
        // full rescan at least that often.
        if (CONTRAPTION_MOTION.equals(trigger)
                && gameTime - this.hullScanGameTime < 40L) {
            if (plotBox.minX() != this.plotMinX || plotBox.minY() != this.plotMinY || plotBox.minZ() != this.plotMinZ
                    || plotBox.maxX() != this.plotMaxX || plotBox.maxY() != this.plotMaxY || plotBox.maxZ() != this.plotMaxZ) {
                return false;
            }
            Quaterniondc orientation = pose.orientation();
            double dot = this.hullOrientation.x() * orientation.x() + this.hullOrientation.y() * orientation.y()
                    + this.hullOrientation.z() * orientation.z() + this.hullOrientation.w() * orientation.w();
            // Reuse needs orientation within the same dot tolerance as rasterTrigger, scale within
            // SCALE_EPSILON and the rotation point within 0.0001 blocks, all against the values
            // the hull was scanned with.
            if (!(Math.abs(dot) < ORIENTATION_DOT_EPSILON)
                    && !(this.hullScale.distance(pose.scale()) > SCALE_EPSILON)
                    && !(this.hullRotationPoint.distance(pose.rotationPoint()) > 0.0001)) {
                if (ThrusterPlumeRaster.ANY_LOADED) {
                    try {
                        // Plume samples come only from a full scan, so a firing thruster, live
                        // exhaust or a changed plume signature forces a rescan.
                        boolean sustaining = ThrusterPlumeRaster.anyFiring(this.bakedPlumeSig)
                                || this.plumeTrail.hasExhaust();
                        if (!sustaining && !ThrusterPlumeRaster.signatureDiffers(subLevel.getLevel(), this.bakedPlumeSig)) {
                            return true;
                        }
                    } catch (Exception e) {
                        // Fall back to a full rescan.
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks every loaded plot chunk and adds a sample for each visible non-air block within the
     * plot bounds. Chunk counts go into {@code stats}; chunks that are not loaded yet are counted
     * as unloaded.
     */
    private void scanPlot(ClientSubLevel subLevel, ClientLevelPlot plot,
                          Quaterniond quaternion, Vector3dc rotationPoint, Vector3dc renderScale, Vector3dc ppos,
                          double halfRenderX, double halfRenderZ, long gameTime,
                          List<SampleImage.Sample> samples, List<SampleImage.BlurSample> blurSamples,
                          Map<Long, Float> plumeSig) {
        Level level = subLevel.getLevel();
        Vector3d scratch = new Vector3d();
        // Limit the scan to 1024 blocks from the plot minimum on X and Z.
        int windowMinX = this.plotMinX;
        int windowMinZ = this.plotMinZ;
        // Example: plotMinX 0 and plotMaxX 2000 scan only X 0 to 1023.
        int windowMaxX = Math.min(this.plotMaxX, this.plotMinX + 1024 - 1);
        int windowMaxZ = Math.min(this.plotMaxZ, this.plotMinZ + 1024 - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (PlotChunkHolder chunkHolder : plot.getLoadedChunks()) {
            LevelChunk chunk = chunkHolder.getChunk();
            if (chunk == null) {
                // Chunk not yet loaded on the client.
                this.stats.unloadedChunks++;
                continue;
            }
            // Clamped to the chunk's build height range; a plot wholly outside it skips the chunk
            // without counting it.
            int topY = Math.min(this.plotMaxY, chunk.getMaxBuildHeight() - 1);
            int bottomY = Math.max(this.plotMinY, chunk.getMinBuildHeight());
            if (topY < bottomY) {
                continue;
            }
            // Skip chunks with no non-air section in the scanned Y range.
            boolean chunkHasBlocks = false;
            LevelChunkSection[] sections = chunk.getSections();
            // Only sections overlapping the scanned Y range are checked, and section indexes
            // outside the chunk's array are skipped.
            for (int s = SectionPos.blockToSectionCoord(bottomY); s <= SectionPos.blockToSectionCoord(topY)
                    && !chunkHasBlocks; s++) {
                int idx = chunk.getSectionIndexFromSectionY(s);
                if (idx >= 0 && idx < sections.length && !sections[idx].hasOnlyAir()) {
                    chunkHasBlocks = true;
                }
            }
            if (!chunkHasBlocks) {
                this.stats.emptyChunks++;
                continue;
            }
            this.stats.loadedChunks++;

            int chunkWorldX = chunk.getPos().getMinBlockX();
            int chunkWorldZ = chunk.getPos().getMinBlockZ();
            for (int lx = 0; lx < 16; lx++) {
                int x = chunkWorldX + lx;
                if (x < windowMinX || x > windowMaxX) {
                    continue;
                }
                for (int lz = 0; lz < 16; lz++) {
                    int z = chunkWorldZ + lz;
                    if (z < windowMinZ || z > windowMaxZ) {
                        continue;
                    }
                    // Walked top-down, and every visible block in the column becomes its own
                    // sample, not only the top one.
                    for (int y = topY; y >= bottomY; y--) {
                        pos.set(x, y, z);
                        BlockState state = chunk.getBlockState(pos);
                        if (state.isAir()) {
                            continue;
                        }
                        // Thruster block entities add plume blur samples.
                        if (ThrusterPlumeRaster.ANY_LOADED && state.hasBlockEntity()) {
                            try {
                                ThrusterPlumeRaster.raster(chunk, pos, state, quaternion, rotationPoint, renderScale, ppos,
                                        halfRenderX, halfRenderZ, gameTime,
                                        blurSamples, plumeSig, this.plumeTrail);
                            } catch (Exception e) {
                                // A plume failure must not stop the plot walk.
                            }
                        }
                        MapColor color = state.getMapColor(level, pos);
                        if (CREATE_LOADED) {
                            color = CreateContraptionRaster.copycatAwareMapColor(state, chunk, pos, color);
                        }
                        if (color == MapColor.NONE) {
                            continue;
                        }
                        // Blocks enclosed on all six sides are not visible.
                        if (isEnclosed(chunk, pos, lx, lz)) {
                            continue;
                        }
                        // Block light is sampled just above the block.
                        pos.set(x, y + 1, z);
                        int light = level.getBrightness(LightLayer.BLOCK, pos);
                        pos.set(x, y, z);
                        // Block centre relative to the rotation point, scaled and rotated.
                        scratch.set(x + 0.5, y + 0.5, z + 0.5).sub(rotationPoint).mul(renderScale);
                        quaternion.transform(scratch);
                        samples.add(new SampleImage.Sample(scratch.x, scratch.y, scratch.z, color, light,
                                halfRenderX, halfRenderZ));
                    }
                }
            }
        }
    }

    /**
     * Adds samples for attached Create contraptions when Create is installed. Failures are logged
     * and do not stop the raster.
     */
    private static void rasterContraptions(ClientSubLevel subLevel, BoundingBox3ic plotBox, Quaterniond quaternion,
                               Vector3dc rotationPoint, Vector3dc renderScale, double clampMinX, double clampMaxX,
                               double clampMinZ, double clampMaxZ,
                               List<SampleImage.Sample> samples, List<SampleImage.BlurSample> blurSamples,
                               RasterStats stats) {
        if (!CREATE_LOADED) {
            return;
        }
        try {
            CreateContraptionRaster.raster(subLevel, plotBox, quaternion, rotationPoint, renderScale,
                    clampMinX, clampMaxX, clampMinZ, clampMaxZ, samples, blurSamples, stats);
        } catch (Exception e) {
            RalvoRo.LOGGER.warn("Failed to rasterize attached contraptions for the map", e);
        }
    }

    /**
     * Whether all six neighbours of the block are non-air. Blocks in the chunk's edge columns are
     * never treated as enclosed. Leaves {@code pos} at the block itself.
     */
    private static boolean isEnclosed(LevelChunk chunk, BlockPos.MutableBlockPos pos, int lx, int lz) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        // Neighbours of edge-column blocks fall outside this chunk, so those blocks are always
        // sampled.
        if (lx == 0 || lx == 15 || lz == 0 || lz == 15) {
            return false;
        }
        boolean enclosed = solid(chunk, pos.set(x, y + 1, z))
                && solid(chunk, pos.set(x, y - 1, z))
                && solid(chunk, pos.set(x - 1, y, z))
                && solid(chunk, pos.set(x + 1, y, z))
                && solid(chunk, pos.set(x, y, z - 1))
                && solid(chunk, pos.set(x, y, z + 1));
        // Restores pos, which the neighbour checks moved.
        pos.set(x, y, z);
        return enclosed;
    }

    /** Whether the block at {@code pos} is not air. */
    private static boolean solid(LevelChunk chunk, BlockPos pos) {
        return !chunk.getBlockState(pos).isAir();
    }

    /** Stores the plume signature of this raster and drops the cached comparison. */
    private void bakePlumeSignature(Map<Long, Float> plumeSig) {
        this.bakedPlumeSig = plumeSig;
        // Resetting the tick cache makes the next trigger check compare against the new signature
        // instead of a cached answer.
        this.lastPlumeCheckGameTime = Long.MIN_VALUE;
    }

    private void bakeContraptionSignature(ClientSubLevel subLevel, BoundingBox3ic plotBox) {
        if (CREATE_LOADED) {
            try {
                this.bakedContraptionSig = CreateContraptionRaster.captureSignature(subLevel, plotBox);
            } catch (Exception e) {
                RalvoRo.LOGGER.warn("Failed to capture contraption signature", e);
                this.bakedContraptionSig = Map.of();
            }
        }
        // Reset even without Create, so a cached motion answer never outlives a bake.
        this.lastMotionCheckGameTime = Long.MIN_VALUE;
    }

    /** Records the orientation and scale the image was baked with. */
    private void bake(Quaterniondc quaternion, Vector3dc renderScale) {
        this.bakedQx = quaternion.x();
        this.bakedQy = quaternion.y();
        this.bakedQz = quaternion.z();
        this.bakedQw = quaternion.w();
        this.bakedScaleX = renderScale.x();
        this.bakedScaleY = renderScale.y();
        this.bakedScaleZ = renderScale.z();
        // Only set here, and rasterTrigger reports "first raster" until it is.
        this.baked = true;
    }

    @Override
    public void close() {
        this.image.close();
    }
}
