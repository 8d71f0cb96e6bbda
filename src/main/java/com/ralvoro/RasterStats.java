/*
 * Counts what one raster did. reset zeroes every counter and clears the flag between rasters, and
 * summary builds one line such as "chunks 2 loaded/0 empty/1 unloaded, samples 40 plot/3
 * contraption/5 blur", adding ", hull reused" only when the flag is set.
 */
package com.ralvoro;

/** Counts of one raster, for its outcome log line. */
final class RasterStats {
    int loadedChunks;
    int emptyChunks;
    int unloadedChunks;
    int plotSamples;
    int contraptionSamples;
    int blurSamples;
    boolean hullReused;

    void reset() {
        this.loadedChunks = 0;
        this.emptyChunks = 0;
        this.unloadedChunks = 0;
        this.plotSamples = 0;
        this.contraptionSamples = 0;
        this.blurSamples = 0;
        this.hullReused = false;
    }

    String summary() {
        return "chunks " + this.loadedChunks + " loaded/" + this.emptyChunks + " empty/" + this.unloadedChunks
                + " unloaded, samples " + this.plotSamples + " plot/" + this.contraptionSamples + " contraption/"
                + this.blurSamples + " blur" + (this.hullReused ? ", hull reused" : "");
    }
}
