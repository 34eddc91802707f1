/*
 * Draws synthetic checks from the MICR symbols' own templates and checks that MicrReader reads
 * them back. A read must give the same string and a confidence above 0.9, and each symbol's box
 * must lie within a few pixels of where it was drawn. check renders a line at a given cell size
 * and collects the drawn boxes in order. printed turns that line into the form stringOfSymbols
 * returns, and assertReads ties the two together. OpenCV's native library is loaded once before
 * any Mat is built.
 */
package com.lordevel.checkcapture.core.micr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MicrReaderTest {

    /**
     * Resolves reader data on the test class path and turns a missing resource into
     * FileNotFoundException rather than a null stream.
     */
    static final FileLocatorI CLASSPATH = path -> {
        InputStream in = MicrReaderTest.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    };

    @BeforeClass
    public static void loadOpenCV() {
        nu.pattern.OpenCV.loadLocally();
    }

    static MicrReader reader() {
        return new MicrReader(CLASSPATH, "micr", "micr");
    }

    /** A check drawn at the given pixels per 0.013-inch cell: white paper, specks, the MICR line. */
    static Mat check(String line, int cell, List<Rect> boxes) {
        // With cell 3, dpi is 3 / 0.013 ≈ 230.77, so the page is (int) 634.6 = 634 rows by (int)
        // 1384.6 = 1384 columns of white.
        double dpi = cell / 0.013;
        Mat check = new Mat((int) (2.75 * dpi), (int) (6 * dpi), CvType.CV_8UC1, new Scalar(255));
        // A fixed seed of 7 puts the 300 black specks on the same pixels every run, so any failure
        // repeats.
        Random random = new Random(7);
        for (int i = 0; i < 300; i++) {
            check.put(random.nextInt(check.rows()), random.nextInt(check.cols()), 0);
        }
        Map<Character, List<String>> glyphs = MicrTemplate.readGlyphs(CLASSPATH, "micr");
        // For cell 3 the pitch is round(28.85) = 29 px, the baseline is row 634 - 43 = 591 and the
        // first symbol starts at column 57.
        int pitch = (int) Math.round(0.125 * dpi);
        int baseline = check.rows() - (int) (0.1875 * dpi);
        int x = (int) (0.25 * dpi);
        for (char c : line.toCharArray()) {
            // A space advances one pitch but draws nothing and adds no box, so boxes line up by
            // index with the symbols the reader returns.
            if (c != ' ') {
                Mat ink = MicrTemplate.drawGrid(glyphs.get(c), cell);
                Rect box = new Rect(x, baseline - ink.rows(), ink.cols(), ink.rows());
                // The submat is a view into check, so and-ing it with the inverted ink clears ink
                // pixels to black directly on the page.
                Mat paper = check.submat(box);
                Mat notInk = new Mat();
                Core.bitwise_not(ink, notInk);
                Core.bitwise_and(paper, notInk, paper);
                boxes.add(box);
            }
            x += pitch;
        }
        return check;
    }

    static String printed(String line) {
        StringBuilder s = new StringBuilder();
        // Spaces are dropped and each character is mapped through MicrReaderUtils.translateSymbol,
        // matching the string built from the read symbols.
        for (char c : line.replace(" ", "").toCharArray()) {
            s.append(MicrReaderUtils.translateSymbol(c));
        }
        return s.toString();
    }

    static void assertReads(Mat check, String line, List<Rect> drawn) {
        MicrReader reader = reader();
        reader.processGrayOrBinaryImage(check);
        Vector<MicrSymbol> symbols = reader.getSymbols();
        assertEquals(printed(line), reader.stringOfSymbols(symbols));
        assertTrue(reader.confidenceOfSymbols(symbols) > 0.9);
        // Assumes symbols come back left to right in drawing order. Position may differ by 3 px
        // and size by 4 px.
        for (int i = 0; i < drawn.size(); i++) {
            Rect box = drawn.get(i);
            MicrSymbol symbol = symbols.get(i);
            assertTrue(box + " vs " + symbol, Math.abs(box.x - symbol.x) <= 3 && Math.abs(box.y - symbol.y) <= 3
                    && Math.abs(box.width - symbol.width) <= 4 && Math.abs(box.height - symbol.height) <= 4);
        }
    }

    static final String LINE = "A021000021A 12345678C 0104";

    @Test
    public void readsTheMicrLineOfACheck() {
        List<Rect> drawn = new ArrayList<>();
        Mat check = check(LINE, 3, drawn);
        assertReads(check, LINE, drawn);
        // cropped right below the line: the narrowed area's margin runs past the image's edge
        Rect first = drawn.get(0);
        // Rows keep their indices in the crop, so the same drawn boxes still apply. clone gives
        // the cropped image its own continuous buffer.
        assertReads(check.submat(0, first.y + first.height, 0, check.cols()).clone(), LINE, drawn);
    }

    @Test
    public void readsASecondScaleWithALightBlur() {
        List<Rect> drawn = new ArrayList<>();
        Mat check = check("A987654321A 9988776655C 3210 B0000012345B D", 4, drawn);
        // Blurs in place, softening symbol edges before reading at cell 4, where the pitch is
        // round(38.46) = 38 px.
        Imgproc.GaussianBlur(check, check, new Size(3, 3), 0.8);
        assertReads(check, "A987654321A 9988776655C 3210 B0000012345B D", drawn);
    }

    @Test
    public void aCheckWithoutMicrLineHasNoDigits() {
        MicrReader reader = reader();
        // Only specks are drawn, so anything read must contain no digit.
        String read = reader.stringOfSymbols(reader.symbolsOfGrayOrBinaryImage(check("", 3, new ArrayList<>())));
        assertFalse(read, read.matches(".*[0-9].*"));
    }

    @Test
    public void confidenceStringThresholdAndComparators() {
        MicrReader reader = reader();
        // An empty vector gives confidence 0 instead of a division by zero.
        assertEquals(0.0, reader.confidenceOfSymbols(new Vector<>()), 0.0);
        Vector<MicrSymbol> two = new Vector<>(Arrays.asList(new MicrSymbol('1', new Rect(0, 0, 1, 1), 0.9),
                new MicrSymbol('2', new Rect(0, 0, 1, 1), 0.8)));
        // 0.9 and 0.8 average to 0.85.
        assertEquals(0.85, reader.confidenceOfSymbols(two), 1e-9);
        assertEquals("", reader.stringOfSymbols(null));

        // no template fits at a threshold above 1: the cleaned line is empty
        List<Rect> drawn = new ArrayList<>();
        Mat check = check(LINE, 3, drawn);
        // The threshold set on the reader applies to the next processGrayOrBinaryImage. The same
        // reader is then reprocessed at 0.55 and must read the whole line again.
        reader.setMatchThreshold(1.01);
        reader.processGrayOrBinaryImage(check);
        assertFalse(reader.stringOfSymbols(reader.getSymbols()).matches(".*[0-9].*"));
        reader.setMatchThreshold(0.55);
        reader.processGrayOrBinaryImage(check);
        assertEquals(printed(LINE), reader.stringOfSymbols(reader.getSymbols()));

        Rect high = new Rect(5, 0, 4, 10);
        Rect low = new Rect(2, 20, 6, 4);
        assertTrue(MicrReader.COMPARE_BY_X.compare(low, high) < 0);
        assertTrue(MicrReader.COMPARE_BY_Y.compare(high, low) < 0);
        // high's center is (7,5) and low's is (5,22), so high comes first even though its center
        // lies further right.
        assertTrue(MicrReader.COMPARE_BY_CENTER.compare(high, low) < 0);
        // Heights are 4 against 10.
        assertTrue(MicrReader.COMPARE_BY_HEIGHT.compare(low, high) < 0);
    }
}
