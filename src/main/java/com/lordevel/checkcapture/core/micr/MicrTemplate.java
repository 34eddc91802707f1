package com.lordevel.checkcapture.core.micr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * One E-13B symbol drawn at a given symbol height: the symbol as it prints (dark ink on white
 * paper, for matching) and its mask (255 where it has ink).
 */
public class MicrTemplate {
    static final String TAG = "CheckCapture::MicrTemplate";

    /** The symbols' file under the data path: grids on the standard's 0.013-inch cells. */
    public static final String SYMBOLS_FILE = "e13b_symbols.txt";
    /** Digits, transit, amount and on-us are 9 cells high. */
    static final int FULL_HEIGHT_CELLS = 9;
    private static final int DRAW_PIXELS_PER_CELL = 8;

    public final char symbol;
    public final Mat image;
    public final Mat mask;
    public final int width;
    public final int height;
    final int displayType;

    MicrTemplate(char symbol, Mat image, Mat mask, int displayType) {
        this.symbol = symbol;
        this.image = image;
        this.mask = mask;
        this.width = image.width();
        this.height = image.height();
        this.displayType = displayType;
    }

    /** The symbols of the data file, by character, as rows of '#' (ink) and '.' (paper). */
    static Map<Character, List<String>> readGlyphs(FileLocatorI locator, String path) {
        Map<Character, List<String>> glyphs = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(locator.open(path + "/" + SYMBOLS_FILE),
                StandardCharsets.UTF_8))) {
            List<String> rows = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("# ")) {
                    continue;                                   // blank or comment
                }
                if (line.matches("[#.]+")) {
                    rows.add(line);                             // a row of the current symbol
                } else {
                    rows = new ArrayList<>();                   // the next symbol's character
                    glyphs.put(line.charAt(0), rows);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read the MICR symbols from " + path, e);
        }
        return glyphs;
    }

    /** The grid drawn with the given cell size in pixels: ink 255 on 0. */
    static Mat drawGrid(List<String> rows, int pixelsPerCell) {
        Mat grid = new Mat(rows.size() * pixelsPerCell, rows.get(0).length() * pixelsPerCell, CvType.CV_8UC1);
        grid.setTo(new org.opencv.core.Scalar(0));
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).length(); c++) {
                if (rows.get(r).charAt(c) == '#') {
                    grid.submat(new Rect(c * pixelsPerCell, r * pixelsPerCell, pixelsPerCell, pixelsPerCell))
                            .setTo(new org.opencv.core.Scalar(255));
                }
            }
        }
        return grid;
    }

    /**
     * The whole alphabet drawn so that a full-height symbol is symbolHeight pixels high. With
     * wantsFillMask the masks are widened a little, so that they cover ink that is slightly
     * bigger or shifted. displayType is the image type that showAlphabet draws in.
     */
    public static Vector<MicrTemplate> newAlphabet(FileLocatorI locator, String path, int displayType, int symbolHeight,
                                                  boolean wantsFillMask) {
        Vector<MicrTemplate> alphabet = new Vector<>();
        double cell = (double) symbolHeight / FULL_HEIGHT_CELLS;
        for (Map.Entry<Character, List<String>> glyph : readGlyphs(locator, path).entrySet()) {
            List<String> rows = glyph.getValue();
            Size size = new Size(Math.max(1, Math.round(rows.get(0).length() * cell)), Math.max(1, Math.round(rows.size() * cell)));
            Mat ink = new Mat();
            Imgproc.resize(drawGrid(rows, DRAW_PIXELS_PER_CELL), ink, size, 0, 0, Imgproc.INTER_AREA);

            Mat mask = new Mat();
            Imgproc.threshold(ink, mask, 127, 255, Imgproc.THRESH_BINARY);
            if (wantsFillMask) {
                int grow = Math.max(1, symbolHeight / 12);
                Imgproc.dilate(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(grow, grow)));
            }
            Mat image = new Mat();
            Core.bitwise_not(ink, image);
            alphabet.add(new MicrTemplate(glyph.getKey(), image, mask, displayType));
        }
        return alphabet;
    }

    /** Saves the alphabet side by side, for debugging. */
    public static void showAlphabet(Vector<MicrTemplate> alphabet, int symbolHeight) {
        if (alphabet.isEmpty() || MicrReader.debugLevel() < MicrReader.LEVEL_DEBUG) {
            return;
        }
        List<Mat> row = new ArrayList<>();
        for (MicrTemplate t : alphabet) {
            Mat padded = new Mat(symbolHeight, t.width + 2, CvType.CV_8UC1, new org.opencv.core.Scalar(255));
            t.image.copyTo(padded.submat(new Rect(1, symbolHeight - t.height, t.width, t.height)));
            row.add(padded);
        }
        Mat strip = new Mat();
        Core.hconcat(row, strip);
        Mat shown = new Mat();
        strip.convertTo(shown, CvType.depth(alphabet.get(0).displayType));
        if (CvType.channels(alphabet.get(0).displayType) == 4) {
            Imgproc.cvtColor(shown, shown, Imgproc.COLOR_GRAY2RGBA);
        }
        MicrReaderUtils.saveImageToStorage(shown, "aAlphabet_" + symbolHeight);
    }

    /**
     * How badly the template fits at each position of bb in the image: (1 - normalized
     * correlation) / 2, so 0 is a perfect fit, 0.5 no relation and 1 the template's negative.
     * Null when the template is bigger than bb. Every position is evaluated, which serves any
     * step the caller can take.
     */
    public static Mat createDifferenceImageForMicrTemplate(Mat image, MicrTemplate template, Rect bb, int step) {
        if (template.width > bb.width || template.height > bb.height || step < 1) {
            return null;
        }
        Mat match = new Mat();
        Imgproc.matchTemplate(image.submat(bb), template.image, match, Imgproc.TM_CCOEFF_NORMED);
        Mat difference = new Mat();
        match.convertTo(difference, CvType.CV_32F, -0.5, 0.5);
        return difference;
    }
}
