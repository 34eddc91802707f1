/*
 * Classifies E-13B symbol images by template correlation. The constructor turns each glyph read
 * through the locator into a float grid sample. classify scores a symbol against the trained
 * samples plus the current image's samples, and queues very confident reads as new samples.
 * retrainForImageData then moves the queued reads into the image's sample set, so the queue only
 * takes effect after that call. Each instance is stateful and is not synchronized.
 */
package com.lordevel.checkcapture.core.micr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Classifies one E-13B symbol image. It is trained on the symbols' grids: a symbol's ink box is
 * sampled on that class's grid (ink share of each cell) and compared with the grid by normalized
 * correlation, weighed by how well the box's proportions fit the class. Responses: 0-9 the digits,
 * 10 upward A (transit), B (amount), C (on-us), D (dash).
 */
public class BasicOCR {
    static final String TAG = "CheckCapture::BasicOCR";
    // a symbol read this well from an image becomes a sample of its class for that image
    private static final double SAMPLE_CONFIDENCE = 0.95;

    public static class Classification {
        public int response;
        public double confidence;

        Classification(int response, double confidence) {
            this.response = response;
            this.confidence = confidence;
        }
    }

    private static class Sample {
        final int response;
        final Size cells;
        final Mat features;

        Sample(int response, Size cells, Mat features) {
            this.response = response;
            this.cells = cells;
            this.features = features;
        }
    }

    /**
     * trained never changes after construction; fromImage is replaced on each retraining; pending
     * collects confident reads until then.
     */
    private final List<Sample> trained = new ArrayList<>();
    private final List<Sample> fromImage = new ArrayList<>();
    private final List<Sample> pending = new ArrayList<>();

    public BasicOCR(FileLocatorI locator, String pathToData) {
        for (Map.Entry<Character, List<String>> glyph : MicrTemplate.readGlyphs(locator, pathToData).entrySet()) {
            List<String> rows = glyph.getValue();
            Mat grid = new Mat();
            // Scaling by 1/255 turns 0..255 cells into 0..1, the same range featuresOf produces,
            // so the two can be correlated.
            MicrTemplate.drawGrid(rows, 1).convertTo(grid, CvType.CV_32F, 1.0 / 255.0);
            char c = glyph.getKey();
            // Digits map to 0-9 and letters count on from 10; for example, 'C' gives 'C' - 'A' +
            // 10 = 12.
            trained.add(new Sample(c <= '9' ? c - '0' : c - 'A' + 10, grid.size(), grid));
        }
    }

    /**
     * Classifies the symbol in the image (inkIsWhite: ink 255 on 0, else dark ink on light). A
     * negative response with confidence 0 means there is no ink to read.
     */
    public Classification classify(Mat symbolImg, boolean inkIsWhite) {
        Mat ink = new Mat();
        if (inkIsWhite) {
            symbolImg.copyTo(ink);
        } else {
            // Inverting dark-on-light input makes ink non-zero, which the bounding box and the
            // ink-share features both expect.
            Core.bitwise_not(symbolImg, ink);
        }
        Rect box = MicrUtils.boundingBoxOfRoi(ink, new Rect(0, 0, ink.width(), ink.height()));
        // An empty ink box means there is nothing to read, so the symbol gets no class.
        if (box.width == 0 || box.height == 0) {
            return new Classification(-1, 0.0);
        }
        Mat symbol = ink.submat(box);
        // Compares the box's shape with each class grid's shape, so a narrow ink box does not
        // match a wide class just by being stretched.
        double aspect = (double) box.width / box.height;

        Sample best = null;
        double bestScore = 0.0;
        Mat bestFeatures = null;
        List<Sample> samples = new ArrayList<>(trained);
        samples.addAll(fromImage);
        for (Sample sample : samples) {
            Mat features = featuresOf(symbol, sample.cells);
            // Size holds doubles, so this is not integer division.
            double classAspect = sample.cells.width / sample.cells.height;
            // The aspect factor is the smaller ratio over the larger, between 0 and 1. For
            // example, a 20 by 30 box (0.667) against a 7 by 9 grid (0.778) gives 0.857, and a
            // correlation of 0.9 then scores 0.771.
            double score = correlation(features, sample.features) * Math.min(aspect, classAspect) / Math.max(aspect, classAspect);
            if (score > bestScore) {
                bestScore = score;
                best = sample;
                bestFeatures = features;
            }
        }
        // bestScore starts at 0 and must be strictly exceeded, so when every score is 0 there is
        // no class.
        if (best == null) {
            return new Classification(-1, 0.0);
        }
        if (bestScore >= SAMPLE_CONFIDENCE) {
            // The features are sampled on the winner's grid, so the new sample's size matches its
            // cells for later correlation.
            pending.add(new Sample(best.response, best.cells, bestFeatures));
        }
        return new Classification(best.response, bestScore);
    }

    /** Takes the symbols read best since the last retraining as samples for this image. */
    public void retrainForImageData() {
        // Samples from an earlier image are dropped rather than added to.
        fromImage.clear();
        fromImage.addAll(pending);
        pending.clear();
        CCLog.d(TAG, "retrained with " + fromImage.size() + " samples of this image");
    }

    /** Ink share (0..1) of each grid cell. */
    private static Mat featuresOf(Mat symbol, Size cells) {
        Mat sampled = new Mat();
        // INTER_AREA averages the pixels that fall into each cell, so each value is the share of
        // that cell covered by ink.
        Imgproc.resize(symbol, sampled, cells, 0, 0, Imgproc.INTER_AREA);
        Mat features = new Mat();
        sampled.convertTo(features, CvType.CV_32F, 1.0 / 255.0);
        return features;
    }

    /** Normalized correlation of two same-sized images; 0 when either is flat. */
    private static double correlation(Mat a, Mat b) {
        Mat result = new Mat();
        // Images of the same size give a 1 by 1 result; a flat image has zero variance and gives
        // NaN, which becomes 0, and negative correlation is clamped to 0.
        Imgproc.matchTemplate(a, b, result, Imgproc.TM_CCOEFF_NORMED);
        double value = result.get(0, 0)[0];
        return Double.isNaN(value) ? 0.0 : Math.max(0.0, value);
    }
}
