/*
 * Reads the check image named by the first argument in grayscale, finds its MICR symbols with a
 * MicrReader whose data is loaded from the class path, and prints their string together with the
 * mean-style confidence to two decimals.
 */
package com.lordevel.checkcapture.core.micr;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Example caller of the MICR reader: reads the MICR line of the check image file given as the
 * first argument and prints it with its confidence.
 */
public class MicrExample {

    public static void main(String[] args) {
        // OpenCV's native library has to be loaded before imread or any Mat is used.
        nu.pattern.OpenCV.loadLocally();
        // the reader's data (symbols, OCR training) ships under micr/ on the class path
        FileLocatorI locator = path -> {
            InputStream in = MicrExample.class.getClassLoader().getResourceAsStream(path);
            // A missing resource gives a null stream, which is turned into a FileNotFoundException
            // naming the path, so the reader gets an exception instead of null.
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return in;
        };
        Mat check = Imgcodecs.imread(args[0], Imgcodecs.IMREAD_GRAYSCALE);
        MicrReader reader = new MicrReader(locator, "micr", "micr");
        Vector<MicrSymbol> symbols = reader.symbolsOfGrayOrBinaryImage(check);
        System.out.printf("MICR: %s (confidence %.2f)%n", reader.stringOfSymbols(symbols), reader.confidenceOfSymbols(symbols));
    }
}
