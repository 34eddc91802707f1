/*
 * Locates the check by sampling the frame's luminance on a coarse grid and splitting it at the
 * midpoint of its range. It then flood-fills each 4-connected light region, keeps the largest, and
 * takes that region's extreme points as the four corners. The class holds only constants and a
 * test-result enum.
 */
package com.alvetec.imageproc;

import android.graphics.Point;

/**
 * Image processing of a deposit: the check's corners in a camera preview frame, and the results of
 * its tests.
 */
public class ImageProcessing {

    // the frame is sampled every STEP pixels; light and dark must differ by MIN_CONTRAST levels
    private static final int STEP = 4;
    private static final int MIN_CONTRAST = 64;

    /** Outcome of the rear endorsement test; a new deposit has not been tested. */
    public enum IURearEndorsement {
        VIP_ENDORSEMENT_TEST_NOT_TESTED
    }

    /**
     * Finds the check in an NV21 preview frame: the largest light area on a darker background,
     * split halfway between the darkest and lightest luminance.
     * @return its top left, top right, bottom left and bottom right corners in frame pixels, or
     * null when the frame shows no light area
     */
    public static Point[] findCheckCorners(byte[] nv21, int width, int height) {
        // Samples every fourth pixel of every fourth row, so a 640 x 480 frame gives a 160 x 120
        // grid. Pixels past the last full step are skipped.
        int cols = width / STEP;
        int rows = height / STEP;
        int[] luma = new int[cols * rows];
        int darkest = 255;
        int lightest = 0;
        for (int i = 0; i < luma.length; i++) {
            // the first width x height bytes of NV21 are the luminance
            luma[i] = nv21[(i / cols) * STEP * width + (i % cols) * STEP] & 0xFF;
            darkest = Math.min(darkest, luma[i]);
            lightest = Math.max(lightest, luma[i]);
        }
        // A flat frame, whose range is under 64 levels, yields no corners at all.
        if (lightest - darkest < MIN_CONTRAST) {
            return null;
        }
        // Uses the same rounded-up midpoint as the colour threshold; cells at or above it count as
        // light.
        int threshold = (darkest + lightest + 1) / 2;

        // label each 4-connected light area; keep the largest
        int[] area = new int[luma.length];
        // A cell is labelled as it is queued, so it is queued at most once, and a queue as long as
        // the grid cannot overflow.
        int[] queue = new int[luma.length];
        int label = 0;
        int largest = 0;
        int largestSize = 0;
        for (int start = 0; start < luma.length; start++) {
            if (luma[start] < threshold || area[start] != 0) {
                continue;
            }
            area[start] = ++label;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            while (head < tail) {
                int i = queue[head++];
                int col = i % cols;
                // Left and right neighbours are dropped at the grid's edges so a region does not
                // wrap onto the next row; up and down are bounds-checked below.
                int[] next = {col > 0 ? i - 1 : -1, col < cols - 1 ? i + 1 : -1, i - cols, i + cols};
                for (int n : next) {
                    if (n >= 0 && n < luma.length && area[n] == 0 && luma[n] >= threshold) {
                        area[n] = label;
                        queue[tail++] = n;
                    }
                }
            }
            // tail equals the number of cells in this region; on a tie, the region labelled first
            // is kept.
            if (tail > largestSize) {
                largestSize = tail;
                largest = label;
            }
        }

        // the corners are the area's extremes of x + y and x - y
        Point tl = null;
        Point tr = null;
        Point bl = null;
        Point br = null;
        for (int i = 0; i < area.length; i++) {
            if (area[i] != largest) {
                continue;
            }
            // Corners are the grid cell times STEP, so they land in frame pixels with 4-pixel
            // precision; on ties, the first cell in scan order wins.
            Point p = new Point((i % cols) * STEP, (i / cols) * STEP);
            if (tl == null || p.x + p.y < tl.x + tl.y) {
                tl = p;
            }
            if (br == null || p.x + p.y > br.x + br.y) {
                br = p;
            }
            if (tr == null || p.x - p.y > tr.x - tr.y) {
                tr = p;
            }
            if (bl == null || p.x - p.y < bl.x - bl.y) {
                bl = p;
            }
        }
        return new Point[]{tl, tr, bl, br};
    }
}
