/*
 * Reads the MICR line of a check image and returns the recognised symbols with their boxes and
 * correlations, in check-image coordinates. symbolsOfGrayOrBinaryImage first estimates the MICR
 * region and symbol height, and preprocessImages crops and filters that region into shared
 * segmentation, classifier and inverted images. reduceMicrArea then runs classification passes
 * that refine the height estimate and narrow micrROI vertically. A second preprocessing pass on
 * the narrowed region follows, and cleanupMICR rebuilds the images from template matches before a
 * final projection-based segmentation and classification. The methods talk through instance fields
 * (micrROI, micrImg, the filtered Mats, approximateSymbolHeight, pixPerInch, alphabet), so they
 * must run in that order.
 */
package com.lordevel.checkcapture.core.micr;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Every processing call overwrites the instance fields declared at the bottom, so one reader
 * handles one image at a time.
 */
public class MicrReader {
    static final String TAG = "CheckCapture::MicrReader";

    /**
     * The OCR classifier is built from the data path, while templates are loaded later from the
     * templates path, rescaled to whatever symbol height is being tried.
     */
    public MicrReader(FileLocatorI iFileLocator, String pathToData, String pathToTemplates) {
        _ocr = new BasicOCR(iFileLocator, pathToData);
        path = pathToData;
        templatesPath = pathToTemplates;
        locator = iFileLocator;
    }

    /**
     * Replaces the shared alphabet with templates rendered at symbolHeight; matchSymbolOfSegment
     * and cleanupMICR read whichever alphabet was loaded last.
     */
    private void loadAlphabetToScale(int symbolHeight, boolean wantsFillMask) {
        Vector<MicrTemplate> templates = MicrTemplate.newAlphabet(locator, templatesPath, CvType.CV_8UC4, symbolHeight, wantsFillMask);
        alphabet = templates;
        MicrTemplate.showAlphabet(templates, symbolHeight);
    }


    /**
     * Classifies the pixels inside bb with the OCR classifier and keeps its confidence as the
     * symbol's correlation.
     */
    private MicrSymbol classifySymbolOfSegment(Mat image, Rect bb) {
        Mat symbolImg = image.submat(bb);
        BasicOCR.Classification c = _ocr.classify(symbolImg, true);

        char symbol = '?';
        if (c.response >= 0) {
            // Responses 0..9 map to the digits and 10 upward to letters, e.g. response 12 gives
            // 'C'; a negative response leaves '?'.
            symbol = (char)(c.response < 10 ? '0' + c.response : 'A' + c.response - 10);
        } else {
            CCLog.d(TAG, "oops. no match response for bb: " + bb);
        }

        return new MicrSymbol(symbol, bb, c.confidence);
    }

    /**
     * Compares the window against every loaded template and keeps the best one; with no templates,
     * or none scoring above 0, the result is '?' with correlation 0.
     */
    private MicrSymbol matchSymbolOfSegment(Mat image, Rect bb) {
        Mat symbolImg = image.submat(bb);
        char symbol = '?';
        double bestCorrelation = 0.0;

        for (int t=0; t<alphabet.size(); t++) {
            Mat differenceImg = MicrTemplate.createDifferenceImageForMicrTemplate(symbolImg, alphabet.get(t), bb, 1);
            if (differenceImg != null) {
                Core.MinMaxLocResult mmr = Core.minMaxLoc(differenceImg);
                // The smallest difference value is turned into a similarity, so a minimum of 0.1
                // gives 0.9; a strict > keeps the earlier template on ties.
                double correlation = 1.0 - mmr.minVal;
                if (correlation > bestCorrelation) {
                    bestCorrelation = correlation;
                    symbol = alphabet.get(t).symbol;
                }
            }
        }

        CCLog.d(TAG, String.format("Best correlation: %.8f symbol: %c", bestCorrelation, symbol));

        return new MicrSymbol(symbol, bb, bestCorrelation);
    }

    /**
     * Slides a window of about one symbol height across the segment, emitting each accepted symbol
     * and a '?' symbol for each run of columns in between, so the output covers the segment's
     * whole width from left to right.
     */
    private Vector<MicrSymbol> symbolsOfSegment(Mat segmentImg, Rect bb, int ocrMethod) {
        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();
        int maxx = bb.x + bb.width;
        int h = bb.height;
        int y = bb.y;
        int startx = bb.x;

        // The scan stops once fewer than a third of a symbol height remains, e.g. height 30 gives
        // slop 10.
        int slop = (int)(approximateSymbolHeight / 3.0);

        int x = bb.x;
        while (x < maxx) {
            int w = maxx - x;
            if (w < slop) {
                break;
            }

            // The window is square at the estimated height, clipped at the segment's right edge.
            int width = Math.min(maxx - x, approximateSymbolHeight);
            Rect currentBB = new Rect(x, y, width, h);

            MicrSymbol symbol;

            if (ocrMethod == OCR_M_CLASSIFY) {
                symbol = classifySymbolOfSegment(segmentImg, currentBB);
            } else {
                symbol = matchSymbolOfSegment(segmentImg, currentBB);
            }

            // A window counts only when it has a real symbol and correlation of at least 0.5;
            // otherwise the scan moves one column right.
            if (symbol.correlation >= .5 && symbol.symbol != '?') {
                // Columns skipped since the last accepted symbol become one '?' box, so unreadable
                // areas stay visible to callers.
                if (x > startx) {
                    int nBlank = x - startx;
                    MicrSymbol question = new MicrSymbol('?', new Rect(startx, y, nBlank, h), 0.0);
                    symbols.add(question);
                }

                symbols.add(symbol);
                // Moves x to symbol.x + symbol.width, the right edge of the accepted symbol, and
                // starts the next gap there.
                x += (symbol.x - x) + symbol.width;
                startx = x;
            } else {
                x += 1;
            }
        }

        // Whatever lies after the last accepted symbol, even a single column left over after the
        // slop check, becomes a trailing '?' box.
        int nBlank = maxx - startx;
        if (nBlank > 0) {
            symbols.add(new MicrSymbol('?', new Rect(startx, y, nBlank, h), 0.0));
        }

        return symbols;
    }

    /**
     * Concatenates the symbols of each box in the order the boxes are given, so sorted boxes give
     * a left-to-right result.
     */
    private Vector<MicrSymbol> symbolsOfSegments(Mat segmentImg, Vector<Rect> boxes, int ocrMethod) {
        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();

        for (int i=0; i<boxes.size(); i++) {
            Rect bb = boxes.get(i);
            Mat symbolImg = segmentImg.submat(bb);

            Vector<MicrSymbol> segmentSymbols = symbolsOfSegment(segmentImg, bb, ocrMethod);
            for (int j=0; j<segmentSymbols.size(); j++) {
                symbols.add(segmentSymbols.get(j));
            }
        }

        return symbols;
    }

    /**
     * Crops micrROI from the check image and builds the smoothed, segmentation and classifier
     * images, plus the inverted image on the second pass, saving each for inspection.
     */
    private void preprocessImages(Mat checkImg, boolean firstPass) {
        CCLog.d(TAG, "Processing Images (firstPass = " + firstPass + ") with ROI: " + micrROI.toString());

        // A ROI with negative origin or zero size skips all work, leaving the images from the
        // previous call in place.
        if (micrROI.x >= 0 && micrROI.y >= 0 && micrROI.width > 0 && micrROI.height > 0) {
            // a margin past the image's right or bottom edge is cut off there, so the crop and
            // the later offsets stay inside the image
            micrROI.width = Math.min(micrROI.width, checkImg.cols() - micrROI.x);
            micrROI.height = Math.min(micrROI.height, checkImg.rows() - micrROI.y);
            try {
                // If the crop throws, micrImg keeps its previous value, which is null before any
                // successful crop.
                micrImg = checkImg.submat(micrROI);
            } catch (CvException e){
                e.printStackTrace();
            }

            if (micrImg == null) {
                CCLog.e(TAG,"MicrImg is null.");
            }

            String suffix = firstPass ? "_1st" : "_2nd";

            MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Raw" + suffix);

            // micrImg now refers to the shared tempImage buffer, not to the check image.
            MicrUtils.smooth(micrImg, tempImage);
            micrImg = tempImage;

            MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Smooth" + suffix);

            MicrUtils.filterForSegmentation(micrImg, segmentationImg, true, firstPass);
            MicrReaderUtils.saveImageToStorage(segmentationImg, "aaSegmentationImg" + suffix);

            MicrUtils.filterForClassification(micrImg, classifierImg, true, suffix);
            MicrReaderUtils.saveImageToStorage(classifierImg, "aaClassifierImg" + suffix);


            // invertedImg is built only on the second pass, so cleanupMICR and templateFitAnalysis
            // must not run before it.
            if (!firstPass) {
                MicrUtils.filterForInversion(micrImg, invertedImg, true);
                MicrReaderUtils.saveImageToStorage(invertedImg, "aaInvertedImg" + suffix);
            }

            if (debugLevel >= MicrReader.LEVEL_NONE) {
                CCLog.d(TAG,"Saved preprocessed images to " + path);
            }

        }
    }

    /**
     * Returns symbol boxes either from contours, sorted left to right, or from runs of columns
     * whose vertical projection exceeds a gap threshold.
     */
    private Vector<Rect> findSegments(Mat segmentImg, int segmentationMethod) {
        Vector <Rect> boxes = new Vector<Rect>();

        if (segmentationMethod == OCR_SEGMENT_CONTOURS) {
            boxes = MicrReaderUtils.findContours(segmentImg, null);
            Collections.sort(boxes, COMPARE_BY_X);
        }
        else if (segmentationMethod == OCR_SEGMENT_VERT_PROJECTION) {
            Vector<Integer> proj = MicrReaderUtils.verticalProjection(segmentImg);

            int minProjectionScore = 10000;
            int maxProjectionScore = 0;
            for (int x=0; x<proj.size(); x++) {
                int score = proj.get(x).intValue();
                if (score < minProjectionScore) {
                    minProjectionScore = score;
                }
                if (score > maxProjectionScore) {
                    maxProjectionScore = score;
                }
            }

            float gapThreshold = 0.2f;
            float scaleFactor = 0.5f;
            // The threshold is 10% of the strongest column, e.g. a peak of 200 makes columns
            // scoring 20 or less count as gaps.
            float thresholdValue = maxProjectionScore * gapThreshold * scaleFactor;
            int h = segmentImg.height();
            int gapThresholdInt = (int) thresholdValue;

            boolean inSymbol = false;
            int startPoint = 0;
            for (int x=0; x<proj.size(); x++) {
                int score = proj.get(x).intValue();
                // A gap column closes the open run; a run still open at the image's right edge is
                // never closed, so it yields no box.
                if (score <= gapThresholdInt && inSymbol) {
                    Rect box = new Rect(startPoint, 0, x - startPoint, h);

                    // tighten the column box, then move it back into image coordinates
                    Rect tightBox = MicrUtils.boundingBoxOfRoi(segmentImg, box);
                    tightBox.x += box.x;
                    tightBox.y += box.y;
                    box = tightBox;

                    boxes.add(box);
                    Mat rectImg = segmentImg.submat(box);
                    inSymbol = false;
                } else if (score > gapThresholdInt && !inSymbol) {
                    inSymbol = true;
                    startPoint = x;
                }
            }
        }

        return boxes;
    }

    /**
     * Segments the image (unless boxes are given), reduces the boxes by size, order and filter
     * method, then classifies each remaining box on the classifier image.
     */
    private Vector<MicrSymbol> findSymbolContours(Vector <Rect> boxes, Size minContourSize, Size maxContourSize,
                                                  int ocrMethod, int orderMethod, int filterMethod, int segmentationMethod) {

        // Passing null makes the boxes come from the current segmentation image; passing boxes
        // reuses an earlier pass's result.
        if (boxes == null) {
            boxes = findSegments(segmentationImg, segmentationMethod);
        }

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaContours");

        // pixPerInch must already be set for the current estimate, since the reduction receives
        // it.
        boxes = MicrReaderUtils.reduceContours(minContourSize, maxContourSize, boxes, orderMethod, filterMethod, pixPerInch);
        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaReducedContours");

        Vector<MicrSymbol> symbols = symbolsOfSegments(classifierImg, boxes, ocrMethod);

        return symbols;
    }

    /**
     * Runs two classification passes over contour boxes, each followed by a 0.9 correlation
     * filter, to refine the symbol height estimate; then narrows micrROI to the rows holding the
     * surviving boxes and returns those boxes.
     */
    private Vector<Rect> reduceMicrArea() {
        int maxHeight = (int)(approximateSymbolHeight * 1.5);
        int minHeight = (int)(approximateSymbolHeight * .5);
        // 0.117 inch is the height of a MICR digit
        pixPerInch = (float)(approximateSymbolHeight / 0.117);

        CCLog.d(TAG, "1st pass: approx symbol height = " + approximateSymbolHeight);
        CCLog.d(TAG, "1st pass: pixels/inch = " + pixPerInch);
        CCLog.d(TAG, "1st pass: min..max symbol size = " + minHeight + ".." + maxHeight);

        Vector<MicrSymbol> symbols;
        // The first pass accepts square boxes from half to one and a half times the height
        // estimated from the ROI.
        symbols = findSymbolContours(null, new Size(minHeight, minHeight), new Size(maxHeight, maxHeight),
                                     OCR_M_CLASSIFY, OCR_ORDER_FILTER, OCR_FILTER_NONE, OCR_SEGMENT_CONTOURS);

        markupImg = micrImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass");

        CCLog.d(TAG, "Filtering poorly correlating symbols");

        // Only confidently classified symbols feed the statistics, so noise does not skew the
        // median height.
        double correlationThreshold = 0.900;

        symbols = MicrReaderUtils.filterSymbolsByCorrelation(symbols, correlationThreshold);
        markupImg = micrImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass90percent");

        Vector<Rect> symbolBoxes = MicrReaderUtils.boxesOfSymbols(symbols);
        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, symbolBoxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPassSegments");

        // An empty result stops the refinement; the caller then returns no symbols.
        if (symbolBoxes.size() == 0) {
            return symbolBoxes;
        }

        // Re-estimation example: median height 35 gives about 299 px/inch and a 37.4 px character
        // pitch, so widths 18..56 and heights 26..52 are accepted.
        approximateSymbolHeight = MicrReaderUtils.medianH(symbolBoxes);
        maxHeight = (int)(approximateSymbolHeight * 1.5);
        minHeight = (int)(approximateSymbolHeight * 0.75);

        pixPerInch = (float)(approximateSymbolHeight / 0.117);
        pixPerCharWidth = (float)(pixPerInch * 0.125);

        int minWidth = (int)(pixPerCharWidth * 0.5);
        int maxWidth = (int)(pixPerCharWidth * 1.5);

        Size minContourSize = new Size(minWidth, minHeight);
        Size maxContourSize = new Size(maxWidth, maxHeight);

        CCLog.d(TAG, "2nd pass: approx symbol height = " + approximateSymbolHeight);
        CCLog.d(TAG, "2nd pass: pixels/inch = " + pixPerInch);
        CCLog.d(TAG, "2nd pass: min..max symbol height = " + minHeight + ".." + maxHeight);
        CCLog.d(TAG, "2nd pass: min..max symbol width = " + minWidth + ".." + maxWidth);

        // The second pass reclassifies the first pass's boxes instead of segmenting again, now
        // with width limits as well.
        symbols = findSymbolContours(symbolBoxes, minContourSize, maxContourSize,
                                     OCR_M_CLASSIFY, OCR_ORDER_FILTER, OCR_FILTER_NONE, OCR_SEGMENT_CONTOURS);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass");

        CCLog.d(TAG, "Filtering poorly correlating symbols again.");

        symbols = MicrReaderUtils.filterSymbolsByCorrelation(symbols, correlationThreshold);
        symbolBoxes = MicrReaderUtils.boxesOfSymbols(symbols);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass90percent");

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, symbolBoxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegments");

        // Boxes are sorted by x before filterBoxes receives them.
        Collections.sort(symbolBoxes, COMPARE_BY_X);
        Vector<Rect> segments = MicrReaderUtils.filterBoxes(symbolBoxes, minContourSize, maxContourSize, 2);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, segments);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegmentsFiltered");

        if (segments.size() == 0) {
            return segments;
        }

        // The third estimate comes from the filtered boxes and is the one the caller reuses.
        approximateSymbolHeight = MicrReaderUtils.medianH(segments);
        pixPerInch = approximateSymbolHeight / 0.117f;
        pixPerCharWidth = pixPerInch * 0.125f;
        CCLog.d(TAG, "3rd pass: approx symbol height = " + approximateSymbolHeight);
        CCLog.d(TAG, "3rd pass: pixels/inch = " + pixPerInch);

        // roi refers to micrROI itself, so these steps change it in place: its top moves to the
        // boxes' top row inside micrImg, its height becomes theirs, and 2 px are added above and
        // below.
        int gap = 2;
        Rect roi = micrROI;
        Rect microRoiBB = MicrReaderUtils.roiOfBoxes(0, micrImg.width(), segments);
        roi.y += microRoiBB.y;
        roi.height = microRoiBB.height;
        roi.y -= gap;
        roi.height += gap * 2;

        micrROI = roi;

        return segments;
    }

    /**
     * Runs the region reduction, recrops the narrowed region, replaces the images with a
     * template-cleaned version, retrains the classifier and runs the final segmentation,
     * classification and filters.
     */
    private Vector<MicrSymbol> symbolsOfMicrImage(Mat checkImg) {
        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();

        Vector<Rect> segments = reduceMicrArea();
        if (segments.size() == 0) {
            return symbols;
        }

        approximateSymbolHeight = MicrReaderUtils.medianH(segments);
        CCLog.d(TAG, "Final: approx symbol height = " + approximateSymbolHeight);

        pixPerInch = (float)(approximateSymbolHeight / 0.117);

        CCLog.d(TAG, String.format("Final: Pixels per inch = %.1f", pixPerInch));

        pixPerCharWidth = (float)(pixPerInch * 0.125);

        CCLog.d(TAG, String.format("Spacing width = %.1f", pixPerCharWidth));

        // Recrops at the narrowed micrROI; this is also where invertedImg is first built, which
        // cleanupMICR needs.
        preprocessImages(checkImg, false);

        // Templates are scaled kTemplateHeightReductionFactor px below the estimated height. Only
        // when a cleaned image comes back are the segmentation and classifier images rebuilt from it.
        Mat maskImg = cleanupMICR(approximateSymbolHeight - kTemplateHeightReductionFactor, kTemplateMatchThreshold, false, true);
        if (maskImg != micrImg && maskImg != null) {
            MicrReaderUtils.saveImageToStorage(maskImg, "aaGray_Cleaned");

            MicrUtils.filterForSegmentation(maskImg, segmentationImg, false, false);
            MicrReaderUtils.saveImageToStorage(segmentationImg, "aSegmentationImg_Cleaned");

            MicrUtils.filterForClassification(maskImg, classifierImg, false, "_Cleaned");
            MicrReaderUtils.saveImageToStorage(classifierImg, "aClassifierImg_Cleaned");
        }

        // Retraining happens after the classifier image has been rebuilt from the cleaned image.
        _ocr.retrainForImageData();

        // Size limits scale with 0.013 inch units, e.g. 300 px/inch gives a unit of 3.9 px, a
        // minimum of 11 x 7 and a maximum of 195 x 46.
        float lowerUnit = pixPerInch * 0.013f;
        Size minContourSizeForAcceptance = new Size((int) (lowerUnit * 3.0), (int) (2 * lowerUnit));
        Size maxContourSizeForAcceptance = new Size((int) (50 * lowerUnit), (int) (12 * lowerUnit));

        CCLog.d(TAG, "Running final classifier");
        // The final pass segments by vertical projection, not contours, and uses merge-then-filter
        // ordering with local filtering.
        symbols = findSymbolContours(null, minContourSizeForAcceptance, maxContourSizeForAcceptance,
                OCR_M_CLASSIFY, OCR_ORDER_MERGE_FILTER, OCR_FILTER_LOCAL, OCR_SEGMENT_VERT_PROJECTION);

        if (debugLevel >= LEVEL_NONE) {
            CCLog.d(TAG, "Results of findSymbolContours via classifcation");
            examineSymbols(symbols);
        }

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastPass");

        // Semantic filtering runs before the size filter, and checkSymbols runs last on what
        // remains.
        symbols = MicrReaderUtils.filterSymbolsSemantic(symbols);
        symbols = MicrReaderUtils.filterSymbols(symbols, lowerUnit);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastFiltered");

        symbols = checkSymbols(symbols);

        return symbols;
    }

    /**
     * Grid-searches template heights from 3 below to 3 above the estimate and match thresholds
     * from 0.85 in steps of 0.01 while below 1.0, scoring each mask against invertedImg; returns
     * (height, threshold) of the best, or (0, 0) when no score exceeds 0.
     */
    private Point templateFitAnalysis() {
        double averageScore = 0.0;
        double bestScore = 0.0;
        double bestThreshold = 0.0;
        Mat doubleTemplate = new Mat();
        Mat maskImg = null;
        Mat bestMask = null;
        int bestHeight = 0;
        int tryHeight;

        for (tryHeight = approximateSymbolHeight-3; tryHeight <= approximateSymbolHeight+3; tryHeight++) {
            for (double tryThreshold=0.85; tryThreshold<1.0; tryThreshold+=0.01) {
                // Each trial reloads the alphabet at tryHeight and saves a mask image, so the
                // search does this work once per grid point.
                maskImg = cleanupMICR(tryHeight, tryThreshold, true, false);
                if (maskImg != null) {
                    averageScore = MicrReaderUtils.calculateFitScore(invertedImg, maskImg, doubleTemplate);
                    if (averageScore > bestScore) {
                        bestMask = maskImg;
                        bestScore = averageScore;
                        bestHeight = tryHeight;
                        bestThreshold = tryThreshold;
                    }
                }
            }
        }

        if (bestMask != null) {
            String bestMaskTitle = "aBestMask";
            CCLog.d(TAG,"Best for symbol height " + approximateSymbolHeight + " is tryHeight=" + bestHeight + " t=" + bestThreshold + " score=" + bestScore);
            String filename = String.format("%s_%d_%d",bestMaskTitle, bestHeight, (int)(bestThreshold * 100.0));
            // The border is drawn on bestMask itself before saving.
            Imgproc.rectangle(bestMask, new Point(0.0, 0.0), new Point(bestMask.width()-1, bestMask.height()-1), new Scalar(255.0));
            MicrReaderUtils.saveImageToStorage(bestMask, filename);
        } else {
            CCLog.d(TAG,"No suitable maskImg was found during best fit analysis.");
        }

        return new Point(bestHeight, bestThreshold);
    }

    /**
     * Expected width from per-digit widths in inches; symbols not listed use 0.091. At 300 px/inch
     * a '1' expects 15 px.
     */
    private int expectedWidth(MicrSymbol symbol) {
        double widthInInches = .091;

        if (symbol.symbol == '1' || symbol.symbol == '2') {
            widthInInches = .052;
        } else if (symbol.symbol == '3' || symbol.symbol == '5' || symbol.symbol == '7') {
            widthInInches = .065;
        } else if (symbol.symbol == '4' || symbol.symbol == '6' || symbol.symbol == '9') {
            widthInInches = .078;
        } else if (symbol.symbol == '8' || symbol.symbol == '0') {
            widthInInches = .091;
        }

        return (int)(pixPerInch * widthInInches);
    }

    /**
     * Expected height is 0.117 inch for most symbols, less for 'C' and 'D'; at 300 px/inch a digit
     * expects 35 px.
     */
    private int expectedHeight(MicrSymbol symbol) {
        double heightInInches = .117;

        if (symbol.symbol == 'C') {
            heightInInches = .091;
        } else if (symbol.symbol == 'D') {
            heightInInches = .052;
        }

        return (int)(pixPerInch * heightInInches);
    }

    /**
     * Symbols at or above minCorrelation are accepted as they are; weaker ones must be within 30%
     * of the expected width and height.
     */
    private boolean checkSymbol(MicrSymbol symbol, float minCorrelation) {
        boolean compliant = true;

        if (symbol.correlation < minCorrelation) {
            int expectedWidth = expectedWidth(symbol);
            int expectedHeight = expectedHeight(symbol);

            int gotWidth = symbol.width;
            int gotHeight = symbol.height;

            int absDiffWidth = Math.abs(expectedWidth - gotWidth);
            int absDiffHeight = Math.abs(expectedHeight - gotHeight);

            // allow some error in %
            double allowedErrorPct = 0.3;

            // Example at 300 px/inch: a '1' expects width 15, so up to 4 px of difference is
            // allowed and a 20 px wide box is rejected.
            int maxAllowedWidth = (int)(allowedErrorPct * expectedWidth);
            int maxAllowedHeight = (int)(allowedErrorPct * expectedHeight);

            if (absDiffWidth > maxAllowedWidth || absDiffHeight > maxAllowedHeight) {
                compliant = false;
            }

            if (!compliant) {
                String problem = ((absDiffWidth > maxAllowedWidth) ? " width difference " + absDiffWidth + " > " + maxAllowedWidth : " height difference " + absDiffHeight + " > " + maxAllowedHeight);
                CCLog.w(TAG, "checkSymbol rejected " + symbol.symbol + " because " + problem);
            }
        }

        return compliant;
    }

    /**
     * Keeps every symbol and its order, changing rejected ones to '?' in place, which also changes
     * the symbol objects the caller passed in.
     */
    private Vector<MicrSymbol> checkSymbols(Vector<MicrSymbol> symbols) {
        Vector<MicrSymbol> checkedSymbols = new Vector<MicrSymbol>();

        for (int i=0; i<symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);

            // 'E' and 'F' are always turned into '?' here, whatever their geometry.
            if (!checkSymbol(symbol, 0.9f) || symbol.symbol == 'E' || symbol.symbol == 'F') {
                symbol.symbol = '?';
            }

            checkedSymbols.add(symbol);
        }

        return checkedSymbols;
    }

    /**
     * Joins an 'E' directly followed by an 'F' into one 'A' covering both boxes with averaged
     * correlation; any other 'E' is dropped, and an 'F' without an 'E' before it stays.
     */
    private Vector<MicrSymbol> mergeSymbols(Vector<MicrSymbol> symbols) {
        Vector<MicrSymbol> mergedSymbols = new Vector<MicrSymbol>();
        MicrSymbol lastSymbol = new MicrSymbol('?', new Rect(0, 0, 0, 0), 0.0);

        for (int i=0; i<symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);

            if (lastSymbol.symbol == 'E' && symbol.symbol == 'F') {
                Rect rect = MicrUtils.unionRects(lastSymbol, symbol);
                double correlation = (lastSymbol.correlation + symbol.correlation) / 2.0;
                MicrSymbol newSymbol = new MicrSymbol('A', rect, correlation);
                mergedSymbols.add(newSymbol);
                symbol = newSymbol;
            } else if (symbol.symbol != 'E') {
                mergedSymbols.add(symbol);
            }

            // After a merge lastSymbol is the new 'A', so the 'F' in "EFF" is kept separately.
            lastSymbol = symbol;
        }

        return mergedSymbols;
    }

    /**
     * Public entry point: finds the MICR region, estimates the symbol height, runs both
     * preprocessing passes and the recognition, then maps the symbols into check-image
     * coordinates.
     */
    public Vector<MicrSymbol> symbolsOfGrayOrBinaryImage(Mat grayOrBinaryImg) {
        Vector<MicrSymbol> symbols;
        long millisWhenStarted = System.currentTimeMillis();

        micrROI = MicrReaderUtils.extractMicrIplFromCheckImage(grayOrBinaryImg);
        // The symbol height is one sixth of the ROI height, e.g. a 180 px region gives 30 px.
        int maskHeight = (int)(MICR_SYMBOL_HEIGHT_INCHES * micrROI.height / MICR_ROI_HEIGHT_INCHES);
        approximateSymbolHeight = maskHeight;

        preprocessImages(grayOrBinaryImg, true);

        symbols = symbolsOfMicrImage(grayOrBinaryImg);
        // Symbols are translated before the offset step, and the logged time leaves out the offset
        // step.
        symbols = MicrReaderUtils.translateSymbols(symbols);

        long millisFinished = System.currentTimeMillis();
        long elapsed = millisFinished - millisWhenStarted;
        CCLog.i(TAG, "Processed MICR symbols in " + elapsed + " msec.");

        // Uses micrROI as narrowed by reduceMicrArea, the region the final boxes were measured in.
        symbols = MicrReaderUtils.offsetSymbolsToROI(symbols, micrROI);

        return symbols;
    }

    public static int debugLevel() {
        return debugLevel;
    }

    /**
     * Mean correlation of the symbols; an empty list gives 0.
     */
    public double confidenceOfSymbols(Vector <MicrSymbol> symbols) {
        double confidence = 0.0;
        int count = symbols.size();
        double totalCorrelation = 0.0;

        for (int i=0; i<symbols.size(); i++) {
            totalCorrelation += symbols.get(i).correlation;
        }

        if (count != 0) {
            confidence = totalCorrelation / count;
        }

        return confidence;
    }

    /**
     * The new value applies to the cleanupMICR call in later runs.
     */
    public void setMatchThreshold(double threshold) {
        kTemplateMatchThreshold = threshold;
    }

    /**
     * Maps each symbol through translateSymbol in order; null gives an empty result.
     */
    public String stringOfSymbols(Vector <MicrSymbol> symbols) {
        if (symbols == null) {return "";}

        StringBuffer s = new StringBuffer();

        for (int i=0; i<symbols.size(); i++){
            MicrSymbol symbol = symbols.get(i);
            s.append(MicrReaderUtils.translateSymbol(symbol.symbol));
        }

        return s.toString();
    }

    public void examineSymbols(Vector<MicrSymbol> symbols) {
        for (int i=0; i<symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);

            String msg = String.format("%c %.2f at (%d,%d) [%d x %d]", symbol.symbol, symbol.correlation, symbol.x, symbol.y, symbol.width, symbol.height);
            CCLog.d(TAG, msg);
        }
    }

    /**
     * Loads the alphabet at tryHeight, finds every location where each template matches
     * invertedImg at or above t, and ORs that template's mask into an image the size of micrImg.
     * With maskOnly false it returns the inverse of the ink covered by matches, so marks no
     * template explains are dropped.
     */
    private Mat cleanupMICR(int tryHeight, double t, boolean maskOnly, boolean scaleForHeight) {
        loadAlphabetToScale(tryHeight, scaleForHeight);

        // The mask starts all zero with micrImg's size and type, so template masks can be ORed
        // into it.
        Mat maskImg = new Mat(micrImg.size(), micrImg.type(), new Scalar(0.0, 0.0, 0.0));
        Rect bb = new Rect(0, 0, micrImg.width(), micrImg.height());

        for (int tIndex=0; tIndex<alphabet.size(); tIndex++) {
            MicrTemplate template = alphabet.get(tIndex);
            Mat differenceImg = MicrTemplate.createDifferenceImageForMicrTemplate(invertedImg, template, bb, 5);

            Point mid;
            if (differenceImg != null) {
                fillMask = new Mat();   // a fresh flood-fill mask: each template's match image has its own size
                // Values at or below t become 0, so only candidate matches remain.
                Imgproc.threshold(differenceImg, differenceImg, t, 1.0, Imgproc.THRESH_TOZERO);
                while (true) {
                    Core.MinMaxLocResult mmr = Core.minMaxLoc(differenceImg);
                    // Each loop takes the strongest remaining match; t must be positive, since
                    // filled pixels become 0 and only then does the loop run out of matches.
                    if (mmr.maxVal >= t) {
                        mid = mmr.maxLoc;
                        Mat region = maskImg.submat(new Rect((int)mmr.maxLoc.x, (int)mmr.maxLoc.y, template.width, template.height));
                        Core.bitwise_or(template.mask, region, region);        // combine symbol template into final maskImg
                        // Zeroes the connected area around the peak, so one symbol is not stamped
                        // again by neighbouring high values.
                        Imgproc.floodFill(differenceImg, fillMask, mid, new Scalar(0.0, 0.0, 0.0), null, new Scalar(0.1), new Scalar(1.0), 0);
                    } else {
                        break;      // all matches for this template are nulled
                    }
                }
            }
        }

        markupImg = maskImg.clone();
        Imgproc.rectangle(markupImg, new Point(0.0, 0.0), new Point(maskImg.width()-1, maskImg.height()-1), new Scalar(255.0));

        String filename = String.format("%s_%d_%d", "aMaskImg", tryHeight, (int)(t * 100.0));
        MicrReaderUtils.saveImageToStorage(markupImg, filename);

        // With maskOnly set the bare template mask is returned, which templateFitAnalysis scores.
        if (!maskOnly) {
            Core.bitwise_and(maskImg, invertedImg, maskImg);
            Core.bitwise_not(maskImg, maskImg);          // result = ~(InvertedImg & symbolMask)
        }

        return maskImg;
    }

    public void processGrayOrBinaryImage(Mat grayOrBinaryImg) {
        // Stores the result for getSymbols, which returns null before the first call.
        foundSymbols = symbolsOfGrayOrBinaryImage(grayOrBinaryImg);
    }

    public Vector<MicrSymbol> getSymbols() {
        return foundSymbols;
    }


    private FileLocatorI locator;
    String path;
    String templatesPath;

    /**
     * Current symbol height in pixels, refined by each pass; pixPerInch is always derived from it
     * as height / 0.117.
     */
    int approximateSymbolHeight;
    float pixPerInch;
    float pixPerCharWidth;

    BasicOCR _ocr;

    Vector<MicrTemplate> alphabet;

    /**
     * Minimum match score for cleanupMICR in the final pass, changeable via setMatchThreshold.
     */
    private double	kTemplateMatchThreshold = 0.55;

    /**
     * Pixels subtracted from the estimated height when scaling templates for the final cleanup.
     */
    private final static int kTemplateHeightReductionFactor = 2;

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_DEBUG = 2;
    static final double CORRELATION_THRESHOLD = 0.75;
    static final char DASH = 'D';

    private static final double kMinSymbolHeightModifier = 3.0;

    static final int OCR_FILTER_NONE = 0;
    static final int OCR_FILTER_GLOBAL = 1;
    static final int OCR_FILTER_LOCAL = 2;

    static final int OCR_M_CLASSIFY = 1;
    static final int OCR_M_TEMPLATE = 2;

    static final int OCR_SEGMENT_CONTOURS = 0;
    static final int OCR_SEGMENT_VERT_PROJECTION = 1;

    static final double MICR_SYMBOL_HEIGHT_INCHES = .125;
    /**
     * The MICR region is taken as six symbol heights tall, which gives the 1:6 ratio used in
     * symbolsOfGrayOrBinaryImage.
     */
    static final double MICR_ROI_HEIGHT_INCHES = .125 * 6.0;
    private static final boolean visualizeMICR = true;
    private static final boolean wantsDeskewMICR = false;

    private static int debugLevel = LEVEL_NONE;

    private Vector<MicrSymbol> foundSymbols;

    static final int OCR_ORDER_NONE = 0;
    static final int OCR_ORDER_MERGE = 1;
    static final int OCR_ORDER_FILTER = 2;
    static final int OCR_ORDER_MERGE_FILTER = 3;
    static final int OCR_ORDER_FILTER_MERGE = 4;

    static Mat hierarchy = new Mat();
    static MatOfPoint2f approxCurve = new MatOfPoint2f();

    /**
     * micrImg is the cropped, then smoothed, MICR region; micrROI is its rectangle in check-image
     * coordinates.
     */
    Mat	micrImg;
    Rect micrROI;

    Mat	markupImg = new Mat();
    Mat	tempImage = new Mat();

    /**
     * Filtered images rebuilt by each preprocessImages call and by the final cleanup, and read by
     * the segmentation, classification and template steps.
     */
    Mat	segmentationImg = new Mat();
    Mat	invertedImg = new Mat();
    Mat	classifierImg = new Mat();

    Mat fillMask = new Mat();

    /**
     * Sorts by left edge; the subtraction stays within range for image coordinates.
     */
    public static final Comparator<Rect> COMPARE_BY_X    = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return lhs.x - rhs.x;
        }
    };

    public static final Comparator<Rect> COMPARE_BY_Y    = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return lhs.y - rhs.y;
        }
    };

    /**
     * Orders by vertical center, with each half-height rounded down.
     */
    public static final Comparator<Rect> COMPARE_BY_CENTER = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return (lhs.y + lhs.height/2) - (rhs.y + rhs.height / 2);
        }
    };

    public static final Comparator<Rect> COMPARE_BY_HEIGHT = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return lhs.height - rhs.height;
        }
    };
}
