/*
 * Static steps of the MICR reader. Rects from findContours go through reduceContours or
 * filterBoxes to become symbol candidates. The MicrSymbol lists that are read go through the
 * correlation, semantic and size filters, translation and offsetting. translateSymbols and
 * offsetSymbolsToROI change the symbols in place and return the same vector, so each should run
 * once per list. The markup and saveImageToStorage helpers draw and save intermediate images.
 */
package com.lordevel.checkcapture.core.micr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The MICR reader's steps on boxes and symbols, and the band of a check image it reads.
 */
public class MicrReaderUtils {
    static final String TAG = "CheckCapture::MicrReaderUtils";

    // the MICR line lies in the bottom 0.75 inch of a 2.75-inch check
    static final double CHECK_HEIGHT_INCHES = 2.75;

    /** Saves an image of a processing step as PNG in the temp folder, at the debug level only. */
    public static void saveImageToStorage(Mat img, String name) {
        // The same name writes over the same file, so only the last image per step is kept.
        if (MicrReader.debugLevel() >= MicrReader.LEVEL_DEBUG && img != null && !img.empty()) {
            Imgcodecs.imwrite(new File(System.getProperty("java.io.tmpdir"), name + ".png").getPath(), img);
        }
    }

    /** The bottom band of a check image that holds the MICR line: 0.75 of its 2.75 inches. */
    public static Rect extractMicrIplFromCheckImage(Mat checkImg) {
        // The band's height is round(height × MICR_ROI_HEIGHT_INCHES / 2.75) rows, taken at full
        // width and ending at the bottom row.
        int band = (int) Math.round(checkImg.height() * MicrReader.MICR_ROI_HEIGHT_INCHES / CHECK_HEIGHT_INCHES);
        return new Rect(0, checkImg.height() - band, checkImg.width(), band);
    }

    /** The boxes of the outer contours of the ink (255) in a binary image. */
    public static Vector<Rect> findContours(Mat binaryImg, Mat hierarchy) {
        List<MatOfPoint> contours = new ArrayList<>();
        // The clone leaves the caller's image untouched, since findContours may write to its
        // input; RETR_EXTERNAL skips inner contours, so the holes of symbols like 0 or 8 add no
        // boxes.
        Imgproc.findContours(binaryImg.clone(), contours, hierarchy != null ? hierarchy : new Mat(),
                Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Vector<Rect> boxes = new Vector<>();
        for (MatOfPoint contour : contours) {
            boxes.add(Imgproc.boundingRect(contour));
        }
        return boxes;
    }

    /** The number of ink pixels in each column. */
    public static Vector<Integer> verticalProjection(Mat binaryImg) {
        Vector<Integer> projection = new Vector<>();
        for (int x = 0; x < binaryImg.width(); x++) {
            // col(x) is a one-column view of the image, so this counts without copying.
            projection.add(Core.countNonZero(binaryImg.col(x)));
        }
        return projection;
    }

    public static void markupSegmentsOfImage(Mat img, Vector<Rect> boxes) {
        for (Rect box : boxes) {
            // Gray 128 shows up both on black background and on white ink.
            Imgproc.rectangle(img, box.tl(), box.br(), new Scalar(128), 1);
        }
    }

    public static void markupSymbolsOfImage(Mat img, Vector<MicrSymbol> symbols) {
        for (MicrSymbol symbol : symbols) {
            Imgproc.rectangle(img, symbol.tl(), symbol.br(), new Scalar(128), 1);
            // The label sits just above the symbol, but never above y = 10, so labels of symbols
            // near the top stay inside the image.
            Imgproc.putText(img, String.valueOf(symbol.symbol), new Point(symbol.x, Math.max(10, symbol.y - 2)),
                    Imgproc.FONT_HERSHEY_PLAIN, 0.8, new Scalar(128));
        }
    }

    private static boolean fits(Rect box, Size min, Size max) {
        // Bounds are inclusive on both ends.
        return box.width >= min.width && box.width <= max.width && box.height >= min.height && box.height <= max.height;
    }

    /**
     * Boxes that overlap horizontally belong to one symbol (its parts one above the other) and are
     * joined; the boxes are sorted by x.
     */
    private static Vector<Rect> merge(Vector<Rect> boxes) {
        Vector<Rect> sorted = new Vector<>(boxes);
        Collections.sort(sorted, MicrReader.COMPARE_BY_X);
        Vector<Rect> merged = new Vector<>();
        for (Rect box : sorted) {
            Rect last = merged.isEmpty() ? null : merged.lastElement();
            // Overlap is checked against the already merged box, so chains join; for example, x=10
            // w=8 and x=14 w=6 give 14 < 18 and become x 10..20. Boxes that only touch stay apart.
            if (last != null && box.x < last.x + last.width) {
                merged.set(merged.size() - 1, MicrUtils.unionRects(last, box));
            } else {
                // The clone means the result does not hold the caller's Rect objects.
                merged.add(box.clone());
            }
        }
        return merged;
    }

    /**
     * GLOBAL keeps the boxes that overlap the line the boxes' median top and bottom span; LOCAL
     * keeps a box that overlaps that span of itself and its two neighbours on either side.
     */
    private static Vector<Rect> filterByLine(Vector<Rect> boxes, int filterMethod) {
        // NONE and empty input return the same vector; any method other than NONE and GLOBAL is
        // treated as LOCAL.
        if (filterMethod == MicrReader.OCR_FILTER_NONE || boxes.isEmpty()) {
            return boxes;
        }
        Vector<Rect> kept = new Vector<>();
        for (int i = 0; i < boxes.size(); i++) {
            List<Rect> around = filterMethod == MicrReader.OCR_FILTER_GLOBAL ? boxes
                    : boxes.subList(Math.max(0, i - 2), Math.min(boxes.size(), i + 3));
            List<Integer> tops = new ArrayList<>();
            List<Integer> bottoms = new ArrayList<>();
            for (Rect r : around) {
                tops.add(r.y);
                bottoms.add(r.y + r.height);
            }
            Collections.sort(tops);
            Collections.sort(bottoms);
            // Index size/2 is the upper median for an even count. For example, tops 5, 6, 40 and
            // bottoms 30, 31, 60 give the span 6..31, and a box from 40 to 60 is dropped.
            int top = tops.get(tops.size() / 2);
            int bottom = bottoms.get(bottoms.size() / 2);
            Rect box = boxes.get(i);
            // Strict comparisons: a box that only touches the span is dropped.
            if (box.y < bottom && box.y + box.height > top) {
                kept.add(box);
            }
        }
        return kept;
    }

    /**
     * Reduces the contour boxes to symbol candidates: by size (FILTER), joined parts (MERGE), in
     * the order that orderMethod names, then kept on the line by filterMethod.
     */
    public static Vector<Rect> reduceContours(Size minSize, Size maxSize, Vector<Rect> boxes, int orderMethod,
                                              int filterMethod, float pixPerInch) {
        // Working on a copy keeps the caller's vector in its own order.
        Vector<Rect> reduced = new Vector<>(boxes);
        // MERGE merges only; MERGE_FILTER merges, then filters by size; FILTER_MERGE filters by
        // size, then merges; NONE does neither; any other value only filters by size.
        if (orderMethod == MicrReader.OCR_ORDER_MERGE || orderMethod == MicrReader.OCR_ORDER_MERGE_FILTER) {
            reduced = merge(reduced);
        }
        if (orderMethod != MicrReader.OCR_ORDER_NONE && orderMethod != MicrReader.OCR_ORDER_MERGE) {
            Vector<Rect> sized = new Vector<>();
            for (Rect box : reduced) {
                if (fits(box, minSize, maxSize)) {
                    sized.add(box);
                }
            }
            reduced = sized;
        }
        if (orderMethod == MicrReader.OCR_ORDER_FILTER_MERGE) {
            reduced = merge(reduced);
        }
        // The result is sorted by x whichever path was taken, because size filtering alone keeps
        // the contour order.
        Collections.sort(reduced, MicrReader.COMPARE_BY_X);
        // pixPerInch is only used in this log line.
        CCLog.d(TAG, "reduced " + boxes.size() + " boxes to " + reduced.size() + " at " + pixPerInch + " px/inch");
        return filterByLine(reduced, filterMethod);
    }

    /** The symbols read, with at least the given correlation. */
    public static Vector<MicrSymbol> filterSymbolsByCorrelation(Vector<MicrSymbol> symbols, double threshold) {
        Vector<MicrSymbol> kept = new Vector<>();
        for (MicrSymbol symbol : symbols) {
            // Unread '?' symbols are dropped whatever their correlation.
            if (symbol.symbol != '?' && symbol.correlation >= threshold) {
                kept.add(symbol);
            }
        }
        return kept;
    }

    public static Vector<Rect> boxesOfSymbols(Vector<MicrSymbol> symbols) {
        Vector<Rect> boxes = new Vector<>();
        for (MicrSymbol symbol : symbols) {
            boxes.add(new Rect(symbol.x, symbol.y, symbol.width, symbol.height));
        }
        return boxes;
    }

    /** The median box height; 0 without boxes. */
    public static int medianH(Vector<Rect> boxes) {
        if (boxes.isEmpty()) {
            return 0;
        }
        List<Integer> heights = new ArrayList<>();
        for (Rect box : boxes) {
            heights.add(box.height);
        }
        Collections.sort(heights);
        // Upper median: heights 20, 22, 24 and 26 give 24.
        return heights.get(heights.size() / 2);
    }

    /**
     * The boxes of symbol size whose vertical centre is within median height / tolerance of the
     * boxes' median centre.
     */
    public static Vector<Rect> filterBoxes(Vector<Rect> boxes, Size minSize, Size maxSize, int tolerance) {
        Vector<Rect> sized = new Vector<>();
        for (Rect box : boxes) {
            if (fits(box, minSize, maxSize)) {
                sized.add(box);
            }
        }
        // Without symbol-sized boxes there is no line centre to judge by.
        if (sized.isEmpty()) {
            return sized;
        }
        Vector<Rect> byCentre = new Vector<>(sized);
        Collections.sort(byCentre, MicrReader.COMPARE_BY_CENTER);
        Rect middle = byCentre.get(byCentre.size() / 2);
        int centre = middle.y + middle.height / 2;
        // Integer division, with a tolerance of 0 or less treated as 1. For example, a median
        // height of 30 with tolerance 4 allows 7, so a centre of 50 keeps centres from 43 to 57.
        int allowed = medianH(sized) / Math.max(1, tolerance);
        Vector<Rect> kept = new Vector<>();
        for (Rect box : sized) {
            if (Math.abs(box.y + box.height / 2 - centre) <= allowed) {
                kept.add(box);
            }
        }
        return kept;
    }

    /** The rows the boxes span, over the given columns. */
    public static Rect roiOfBoxes(int x, int width, Vector<Rect> boxes) {
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (Rect box : boxes) {
            top = Math.min(top, box.y);
            bottom = Math.max(bottom, box.y + box.height);
        }
        // Without boxes the result is a zero-height rect at row 0.
        return boxes.isEmpty() ? new Rect(x, 0, width, 0) : new Rect(x, top, width, bottom - top);
    }

    /**
     * How well a mask covers the ink: the share of the ink it covers times the share of the mask
     * that is ink. scratch holds the covered ink.
     */
    public static double calculateFitScore(Mat invertedImg, Mat maskImg, Mat scratch) {
        Core.bitwise_and(invertedImg, maskImg, scratch);
        double covered = Core.sumElems(scratch).val[0];
        double ink = Core.sumElems(invertedImg).val[0];
        double mask = Core.sumElems(maskImg).val[0];
        // The 255 per pixel cancels in both ratios. For example, 1000 ink pixels, an 800-pixel
        // mask and 600 covered give 0.6 × 0.75 = 0.45. A mask that is too small loses on the first
        // share, and one that is too large loses on the second.
        return ink == 0 || mask == 0 ? 0.0 : (covered / ink) * (covered / mask);
    }

    /**
     * Drops the unread '?' slivers that are narrower than half of the neighbouring symbol: the
     * space left over next to a symbol, not a symbol that could not be read.
     */
    public static Vector<MicrSymbol> filterSymbolsSemantic(Vector<MicrSymbol> symbols) {
        Vector<MicrSymbol> kept = new Vector<>();
        for (int i = 0; i < symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);
            if (symbol.symbol == '?') {
                // Neighbours are taken from the input list, not from what has been kept so far.
                MicrSymbol left = i > 0 ? symbols.get(i - 1) : null;
                MicrSymbol right = i + 1 < symbols.size() ? symbols.get(i + 1) : null;
                // An unread neighbour counts as width 0, so a '?' with no read neighbour is always
                // kept.
                int neighbour = Math.max(left != null && left.symbol != '?' ? left.width : 0,
                        right != null && right.symbol != '?' ? right.width : 0);
                // For example, next to a symbol 12 wide, a '?' 5 wide is dropped (10 < 12), but
                // one 6 wide is kept (12 is not less than 12).
                if (symbol.width * 2 < neighbour) {
                    continue;
                }
            }
            kept.add(symbol);
        }
        return kept;
    }

    /** Drops symbols under three units wide or two units high: specks, not symbols. */
    public static Vector<MicrSymbol> filterSymbols(Vector<MicrSymbol> symbols, float lowerUnit) {
        Vector<MicrSymbol> kept = new Vector<>();
        for (MicrSymbol symbol : symbols) {
            // The minus 1 allows for rounding; for example, a lowerUnit of 4 needs a width of at
            // least 11 and a height of at least 7.
            if (symbol.width >= 3 * lowerUnit - 1 && symbol.height >= 2 * lowerUnit - 1) {
                kept.add(symbol);
            }
        }
        return kept;
    }

    /**
     * The printed symbol of a read one: the special symbols A-D become the OCR characters transit
     * ⑆, amount ⑇, on-us ⑉ and dash ⑈; everything else stays.
     */
    public static char translateSymbol(char symbol) {
        switch (symbol) {
            case 'A':
                // Code points follow the Unicode OCR block, where dash (U+2448) comes before on-us
                // (U+2449), so C and D are not in order.
                return '\u2446';
            case 'B':
                return '\u2447';
            case 'C':
                return '\u2449';
            case 'D':
                return '\u2448';
            default:
                return symbol;
        }
    }

    public static Vector<MicrSymbol> translateSymbols(Vector<MicrSymbol> symbols) {
        for (MicrSymbol symbol : symbols) {
            // Changes the symbols in place; a second pass leaves them as they are, since the OCR
            // characters fall to the default case.
            symbol.symbol = translateSymbol(symbol.symbol);
        }
        return symbols;
    }

    /** Moves the symbols from ROI to image coordinates. */
    public static Vector<MicrSymbol> offsetSymbolsToROI(Vector<MicrSymbol> symbols, Rect roi) {
        for (MicrSymbol symbol : symbols) {
            // Adds to the coordinates each time, so a second call would shift the symbols again.
            symbol.x += roi.x;
            symbol.y += roi.y;
        }
        return symbols;
    }
}
