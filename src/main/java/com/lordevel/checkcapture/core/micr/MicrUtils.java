package com.lordevel.checkcapture.core.micr;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Image filters of the MICR reader. The input is a grey image with dark ink on light paper.
 */
public class MicrUtils {

    public static void smooth(Mat src, Mat dst) {
        Imgproc.GaussianBlur(src, dst, new Size(3, 3), 0);
    }

    /** Ink 255 on 0 (Otsu's threshold); removeNoise first takes out specks smaller than the ink strokes. */
    private static void binarize(Mat src, Mat dst, boolean removeNoise) {
        Mat source = src;
        if (removeNoise) {
            source = new Mat();
            Imgproc.medianBlur(src, source, 3);
        }
        Imgproc.threshold(source, dst, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
    }

    /**
     * The image that is cut into symbols: ink 255 on 0. On the first pass, while the band still
     * holds more than the MICR line, lone specks are removed as well.
     */
    public static void filterForSegmentation(Mat src, Mat dst, boolean removeNoise, boolean firstPass) {
        binarize(src, dst, removeNoise);
        if (firstPass) {
            Imgproc.morphologyEx(dst, dst, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2)));
        }
    }

    /** The image the classifier reads: ink 255 on 0. The suffix names the pass in the log. */
    public static void filterForClassification(Mat src, Mat dst, boolean removeNoise, String suffix) {
        binarize(src, dst, removeNoise);
        CCLog.d("CheckCapture::MicrUtils", "classification image" + suffix + ": " + dst.size());
    }

    /** The grey image turned negative (ink light on dark), which the templates are matched on. */
    public static void filterForInversion(Mat src, Mat dst, boolean removeNoise) {
        Mat source = src;
        if (removeNoise) {
            source = new Mat();
            Imgproc.medianBlur(src, source, 3);
        }
        Core.bitwise_not(source, dst);
    }

    /** The box of the non-zero pixels inside box, relative to box; empty when there are none. */
    public static Rect boundingBoxOfRoi(Mat img, Rect box) {
        MatOfPoint points = new MatOfPoint();
        Core.findNonZero(img.submat(box), points);
        if (points.empty()) {
            return new Rect(0, 0, 0, 0);
        }
        return Imgproc.boundingRect(points);
    }

    public static Rect unionRects(Rect a, Rect b) {
        int x = Math.min(a.x, b.x);
        int y = Math.min(a.y, b.y);
        return new Rect(x, y, Math.max(a.x + a.width, b.x + b.width) - x, Math.max(a.y + a.height, b.y + b.height) - y);
    }
}
