/*
 * Burns a text overlay into a camera frame. The frame bytes are wrapped as a single-channel OpenCV
 * matrix. generate darkens two edge bands of the luma rows and adds four white labels: the capture
 * time, a fixed watermark string, the coordinates and the speed. The result orientation picks
 * which edges are used and which way the text runs; labels are drawn flat, then turned in
 * 90-degree steps inside a square matrix and cropped. Text sizes, label images, regions and the
 * band are kept in fields and rebuilt only when the isNew* checks see a change from the last
 * completed call. Any failure returns the input frame unchanged.
 */
package com.ixrinor.pro.camera;

import android.content.Context;
import android.location.Location;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SubtitlesEncoder {
    /**
     * Geometry, time string, Location object and unit flag saved at the end of the last generate
     * call that finished drawing. They start at zero, empty, null and false, so the first call
     * with a nonzero size rebuilds everything.
     */
    private int resultOrientation;
    private int width;
    private int height;
    private int orientation;
    private String timeText = "";
    private Location location;
    private boolean speedKmh;

    /**
     * Scratch affine matrix, overwritten for each label that gets rotated and used only right
     * after it is built.
     */
    private Mat rotationMatrix;
    /**
     * Label images and the dark band kept between calls. In the rotated cases each label field
     * holds a cropped view of a larger square matrix.
     */
    private Mat timeMat, watermarkMat, locationMat, speedMat, background;
    /**
     * Where each cached image is blended into the frame. Each one matches its image's size and
     * must lie inside the luma rows.
     */
    private Rect timeRoi, watermarkRoi, locationRoi, speedRoi, backgroundTopRoi, backgroundBottomRoi;
    /**
     * Text extents from Imgproc.getTextSize, measured at thickness 4 * scale although the labels
     * are drawn at 1 * scale, so each box is larger than the visible stroke.
     */
    private Size timeSize, watermarkSize, locationSize, speedSize;

    static {
        // Loads the native OpenCV libraries through JavaCPP once, when the class is initialized,
        // so the org.opencv calls below have their native side.
        org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
    }

    /**
     * True when any of the four geometry values differs from the saved ones. Every other isNew*
     * check falls back to this.
     */
    private boolean isNewSizes(int width, int height, int orientation, int resultOrientation) {
        if (this.width != width) return true;
        if (this.height != height) return true;
        if (this.orientation != orientation) return true;
        return this.resultOrientation != resultOrientation;
    }

    /**
     * The band depends only on geometry, so it is rebuilt only on a size or orientation change.
     */
    private boolean isNewBackground(int width, int height, int orientation, int resultOrientation) {
        return isNewSizes(width, height, orientation, resultOrientation);
    }

    /**
     * A change of even one character in the time string is enough to render the time label again,
     * while the other labels can stay cached.
     */
    private boolean isNewTime(int width, int height, int orientation, int resultOrientation, String time) {
        if (!timeText.equals(time)) return true;
        return isNewSizes(width, height, orientation, resultOrientation);
    }

    /**
     * The watermark text is a constant, so only geometry can make it stale.
     */
    private boolean isNewWatermark(int width, int height, int orientation, int resultOrientation) {
        return isNewSizes(width, height, orientation, resultOrientation);
    }

    /**
     * Compares by reference: a new Location object with the same coordinates still counts as new
     * and re-renders the label.
     */
    private boolean isNewLocation(int width, int height, int orientation, int resultOrientation, Location location) {
        if (this.location != location) return true;
        return isNewSizes(width, height, orientation, resultOrientation);
    }

    /**
     * Checks in order: geometry, then the speed-unit preference against the saved flag, then
     * object identity, then a null on either side, and last the raw speed value. A new Location
     * with an unchanged speed keeps the cached speed label.
     */
    private boolean isNewSpeed(int width, int height, int orientation, int resultOrientation, Location location) {
        if (isNewSizes(width, height, orientation, resultOrientation))
            return true;
        if (this.speedKmh != Prefs.getSpeedMetricsKMH(MyApplication.getAppContext())) return true;
        if (this.location == location) return false;
        if (this.location == null || location == null)
            return true;
        return this.location.getSpeed() != location.getSpeed();
    }

    /**
     * Computes region * alpha + overlay * beta with 8-bit saturation and writes it into a view of
     * src, which changes the frame in place. If roi falls outside src, submat throws and generate
     * returns the input frame.
     */
    private static void blendInto(Mat src, Rect roi, double alpha, Mat overlay, double beta) {
        Mat region = src.submat(roi);
        Core.addWeighted(region, alpha, overlay, beta, 0.0, region);
        region.release();
    }

    /**
     * Reads frame as width columns by height + height / 2 rows of bytes and returns a new array
     * with the overlay, or frame itself when anything throws.
     */
    public byte[] generate(byte[] frame, int width, int height, int orientation, String time, Location location) {
        try {
            int resultOrientation = Utils.getResultOrientation(orientation);
            int scale;
            double subtitlesFactor;
            double smallSubtitlesFactor;
            // Only the frame height is keyed here; any other height falls back to factor 1 and
            // scale 1. scale drives margins and stroke: at 1080, margin is 60 and innerOffset is 18.
            switch (height) {
                case 1080:
                    subtitlesFactor = 1.5;
                    smallSubtitlesFactor = 1.2;
                    scale = 3;
                    break;
                // At 720, margin is 40 and innerOffset is 12.
                case 720:
                    subtitlesFactor = 1;
                    smallSubtitlesFactor = 0.7;
                    scale = 2;
                    break;
                case 480:
                    subtitlesFactor = 0.7;
                    smallSubtitlesFactor = 0.6;
                    scale = 1;
                    break;
                default:
                    subtitlesFactor = 1;
                    smallSubtitlesFactor = 1;
                    scale = 1;
                    break;
            }

            // Full-height luma rows followed by half-height chroma rows; text is drawn on the luma part only
            Mat src = new Mat(height + height / 2, width, CvType.CV_8UC1);
            // Copies the frame bytes into the matrix row by row. All drawing goes into this copy,
            // so frame itself is left as it was.
            src.put(0, 0, frame);

            Context context = MyApplication.getAppContext();

            // Placeholder shown when there is no location, or when either coordinate is exactly
            // zero.
            String locationText = "N -- | E --";
            if (location != null) {
                if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                    BigDecimal bigDecimalLatitude = new BigDecimal(location.getLatitude());
                    // UP rounds away from zero at four decimals, so 12.34561 becomes 12.3457. new
                    // BigDecimal(double) keeps the exact binary value, so a value that prints as
                    // 12.3456 can still round up if its binary form lies just above it.
                    bigDecimalLatitude = bigDecimalLatitude.setScale(4, RoundingMode.UP);
                    double latitude = bigDecimalLatitude.doubleValue();
                    BigDecimal bigDecimalLongitude = new BigDecimal(location.getLongitude());
                    bigDecimalLongitude = bigDecimalLongitude.setScale(4, RoundingMode.UP);
                    double longitude = bigDecimalLongitude.doubleValue();
                    // String.valueOf prints as few decimals as needed, so 12.3 stays 12.3. Values
                    // under 0.001 come out in exponent form, so 0.0001 prints as 1.0E-4. The N and
                    // E labels do not change with the sign.
                    locationText = "N " + String.valueOf(latitude) + " | E " + String.valueOf(longitude);
                }
            }

            // -1 means no location. A located fix with zero speed gives 0 and still passes the
            // speed > -1 test.
            double speed = -1;
            if (location != null)
                speed = location.getSpeed() * 3.6;

            String speedText = "- " + (Prefs.getSpeedMetricsKMH(context) ? "km/h" : "mph");
            if (speed > -1) {
                if (Prefs.getSpeedMetricsKMH(context)) {
                    speedText = String.valueOf((int) speed) + " km/h";
                } else {
                    // Converts km/h to mph by dividing by 1.6, then truncates: 36 km/h gives 22.5
                    // and shows as 22 mph.
                    speedText = String.valueOf((int) (speed / 1.6)) + " mph";
                }
            }

            // Sizes are measured before the orientation switch because the band below is sized
            // from speedSize. Because the saved fields are only updated at the end, the isNew*
            // calls here and inside the switch give the same answer for each label.
            if (isNewTime(width, height, orientation, resultOrientation, time)) {
                timeSize = Imgproc.getTextSize(time, Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, 4 * scale, new int[1]);
            }

            if (isNewWatermark(width, height, resultOrientation, orientation)) {
                watermarkSize = Imgproc.getTextSize("videologger.example", Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, 4 * scale, new int[1]);
            }

            if (isNewLocation(width, height, orientation, resultOrientation, location)) {
                // The location label uses the smaller font factor, so its box is smaller than the
                // others at the same stroke.
                locationSize = Imgproc.getTextSize(locationText, Imgproc.FONT_HERSHEY_SIMPLEX, smallSubtitlesFactor, 4 * scale, new int[1]);
            }

            if (isNewSpeed(width, height, orientation, resultOrientation, location)) {
                speedSize = Imgproc.getTextSize(speedText, Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, 4 * scale, new int[1]);
            }

            // margin spaces labels from the frame ends along the text direction in the 0 and 180
            // cases; innerOffset spaces them from the edge they sit on. At 480, these are 20 and
            // 6.
            int margin = 20 * scale;
            int innerOffset = 6 * scale;

            // Only 0, 90, 180 and 270 draw anything. Any other value skips all drawing, but the
            // state below is still saved.
            switch (resultOrientation) {
                case 90:
                    if (isNewBackground(width, height, orientation, resultOrientation)) {
                        // Band thickness is the speed text height plus innerOffset on both sides
                        // plus 4. At 720 with a speed text height of 30, that is 30 + 24 + 4 = 58.
                        int backgroundHeight = (int) speedSize.height + (innerOffset * 2) + 4;

                        // For 90 the band is a vertical strip of full frame height, placed at the
                        // left edge and at the right edge.
                        background = new Mat(height, backgroundHeight, src.type(), new Scalar(0.0));
                        backgroundTopRoi = new Rect(0, 0, background.width(), background.height());
                        backgroundBottomRoi = new Rect(width - background.width(), 0, background.width(), background.height());
                    }
                    // Multiplies each covered pixel by 0.7 and adds nothing from the black band,
                    // so a luma value of 200 becomes 140.
                    blendInto(src, backgroundTopRoi, 0.7, background, 0.5);
                    blendInto(src, backgroundBottomRoi, 0.7, background, 0.5);

                    if (isNewTime(width, height, orientation, resultOrientation, time)) {
                        // A square side equal to the text length lets the rotation below turn the
                        // text in place without cutting it off.
                        timeMat = new Mat((int) timeSize.width, (int) timeSize.width, src.type(), new Scalar(0.0));
                        // The baseline sits at row timeSize.height, so the glyphs fill the top
                        // rows of the square.
                        Imgproc.putText(timeMat, time, new Point(0.0, timeSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        // A positive angle turns counterclockwise in OpenCV image coordinates, so
                        // the top strip moves down the left side and reads bottom to top. The
                        // square makes the height/2 and width/2 centre the same point.
                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(timeMat.height() / 2, timeMat.width() / 2), 90 * 1, 1.0);
                        Imgproc.warpAffine(timeMat, timeMat, rotationMatrix, timeMat.size());
                        // Keeps the left columns that now hold the text: text height plus 4 wide,
                        // text length tall. The result is a view into the rotated square.
                        timeMat = timeMat.submat(new Rect(0, 0, (int) timeSize.height + 4, (int) timeSize.width));

                        //noinspection SuspiciousNameCombination
                        timeRoi = new Rect(innerOffset, height - timeMat.height() - innerOffset, timeMat.width(), timeMat.height());
                    }
                    // Adding with saturation turns white glyph pixels to 255 and leaves the frame
                    // unchanged where the label is black.
                    blendInto(src, timeRoi, 1.0, timeMat, 1.0);

                    if (isNewWatermark(width, height, orientation, resultOrientation)) {
                        watermarkMat = new Mat((int) watermarkSize.width, (int) watermarkSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(watermarkMat, "videologger.example", new Point(0.0, watermarkSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(watermarkMat.height() / 2, watermarkMat.width() / 2), 90 * 1, 1.0);
                        Imgproc.warpAffine(watermarkMat, watermarkMat, rotationMatrix, watermarkMat.size());
                        watermarkMat = watermarkMat.submat(new Rect(0, 0, (int) watermarkSize.height + 4, (int) watermarkSize.width));

                        //noinspection SuspiciousNameCombination
                        watermarkRoi = new Rect(innerOffset, innerOffset, watermarkMat.width(), watermarkMat.height());
                    }
                    blendInto(src, watermarkRoi, 1.0, watermarkMat, 1.0);

                    if (isNewLocation(width, height, orientation, resultOrientation, location)) {
                        locationMat = new Mat((int) locationSize.width, (int) locationSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(locationMat, locationText, new Point(0.0, locationSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, smallSubtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(locationMat.height() / 2, locationMat.width() / 2), 90 * 1, 1.0);
                        Imgproc.warpAffine(locationMat, locationMat, rotationMatrix, locationMat.size());
                        locationMat = locationMat.submat(new Rect(0, 0, (int) locationSize.height + 4, (int) locationSize.width));

                        // The location goes at the bottom-right for 90.
                        locationRoi = new Rect(width - locationMat.width() - innerOffset, height - locationMat.height() - innerOffset, locationMat.width(), locationMat.height());
                    }
                    // Beta 0.3 adds at most about 77 (0.3 × 255) to the luma, so the coordinates
                    // come out dimmer than the other labels.
                    blendInto(src, locationRoi, 1.0, locationMat, 0.3);

                    if (isNewSpeed(width, height, orientation, resultOrientation, location)) {
                        speedMat = new Mat((int) speedSize.width, (int) speedSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(speedMat, speedText, new Point(0.0, speedSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(speedMat.height() / 2, speedMat.width() / 2), 90 * 1, 1.0);
                        Imgproc.warpAffine(speedMat, speedMat, rotationMatrix, speedMat.size());
                        // For mph the kept strip is 8 columns wider than the text height instead
                        // of 4.
                        speedMat = speedMat.submat(new Rect(0, 0, (int) speedSize.height + (Prefs.getSpeedMetricsKMH(context) ? 4 : 8), (int) speedSize.width));

                        //noinspection SuspiciousNameCombination
                        speedRoi = new Rect(width - speedMat.width() - innerOffset, innerOffset, speedMat.width(), speedMat.height());
                    }
                    blendInto(src, speedRoi, 1.0, speedMat, 1.0);
                    break;
                case 180:
                    if (isNewBackground(width, height, orientation, resultOrientation)) {
                        int backgroundHeight = (int) speedSize.height + (innerOffset * 2) + 4;

                        // For 0 and 180 the band is a horizontal strip as wide as the frame.
                        background = new Mat(backgroundHeight, src.width(), src.type(), new Scalar(0.0));
                        // Here backgroundTopRoi covers the bottom rows of the frame, and
                        // backgroundBottomRoi covers the top rows.
                        backgroundTopRoi = new Rect(0, height - background.height(), background.width(), background.height());
                        backgroundBottomRoi = new Rect(0, 0, background.width(), background.height());
                    }
                    blendInto(src, backgroundTopRoi, 0.7, background, 0.5);
                    blendInto(src, backgroundBottomRoi, 0.7, background, 0.5);

                    if (isNewTime(width, height, orientation, resultOrientation, time)) {
                        timeMat = new Mat((int) timeSize.width, (int) timeSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(timeMat, time, new Point(0.0, timeSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        // 180 degrees turns the text upside down and moves it from the top rows of
                        // the square to the bottom rows.
                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(timeMat.height() / 2, timeMat.width() / 2), 90 * 2, 1.0);
                        Imgproc.warpAffine(timeMat, timeMat, rotationMatrix, timeMat.size());
                        // Keeps the bottom rows that now hold the text. With a text length of 300
                        // and a height of 30, that is rows 266 through 299.
                        timeMat = timeMat.submat(new Rect(0, (int) timeSize.width - (int) timeSize.height - 4, (int) timeSize.width, (int) timeSize.height + 4));

                        // The time goes at the bottom-right, margin in from the right edge.
                        timeRoi = new Rect(width - timeMat.width() - margin, height - timeMat.height() - innerOffset, timeMat.width(), timeMat.height());
                    }

                    blendInto(src, timeRoi, 1.0, timeMat, 1.0);

                    if (isNewWatermark(width, height, orientation, resultOrientation)) {
                        watermarkMat = new Mat((int) watermarkSize.width, (int) watermarkSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(watermarkMat, "videologger.example", new Point(0.0, watermarkSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(watermarkMat.height() / 2, watermarkMat.width() / 2), 90 * 2, 1.0);
                        Imgproc.warpAffine(watermarkMat, watermarkMat, rotationMatrix, watermarkMat.size());
                        watermarkMat = watermarkMat.submat(new Rect(0, (int) watermarkSize.width - (int) watermarkSize.height - 4, (int) watermarkSize.width, (int) watermarkSize.height + 4));

                        // The watermark goes at the bottom-left for 180.
                        watermarkRoi = new Rect(margin, height - watermarkMat.height() - innerOffset, watermarkMat.width(), watermarkMat.height());
                    }
                    blendInto(src, watermarkRoi, 1.0, watermarkMat, 1.0);

                    if (isNewLocation(width, height, orientation, resultOrientation, location)) {
                        locationMat = new Mat((int) locationSize.width, (int) locationSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(locationMat, locationText, new Point(0.0, locationSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, smallSubtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(locationMat.height() / 2, locationMat.width() / 2), 90 * 2, 1.0);
                        Imgproc.warpAffine(locationMat, locationMat, rotationMatrix, locationMat.size());
                        locationMat = locationMat.submat(new Rect(0, (int) locationSize.width - (int) locationSize.height - 4, (int) locationSize.width, (int) locationSize.height + 4));

                        // The location goes at the top-right for 180.
                        locationRoi = new Rect(width - locationMat.width() - margin, innerOffset, locationMat.width(), locationMat.height());
                    }
                    blendInto(src, locationRoi, 1.0, locationMat, 0.3);

                    if (isNewSpeed(width, height, orientation, resultOrientation, location)) {
                        speedMat = new Mat((int) speedSize.width, (int) speedSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(speedMat, speedText, new Point(0.0, speedSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(speedMat.height() / 2, speedMat.width() / 2), 90 * 2, 1.0);
                        Imgproc.warpAffine(speedMat, speedMat, rotationMatrix, speedMat.size());
                        speedMat = speedMat.submat(new Rect(0, (int) speedSize.width - (int) speedSize.height - (Prefs.getSpeedMetricsKMH(context) ? 4 : 8), (int) speedSize.width, (int) speedSize.height + (Prefs.getSpeedMetricsKMH(context) ? 4 : 6)));

                        // The speed goes at the top-left for 180.
                        speedRoi = new Rect(margin, innerOffset, speedMat.width(), speedMat.height());
                    }
                    blendInto(src, speedRoi, 1.0, speedMat, 1.0);
                    break;
                case 270:
                    if (isNewBackground(width, height, orientation, resultOrientation)) {
                        int backgroundHeight = (int) speedSize.height + (innerOffset * 2) + 4;

                        // For 270 the vertical band again covers the right and left edges, with
                        // the two regions swapped relative to 90.
                        background = new Mat(height, backgroundHeight, src.type(), new Scalar(0.0));
                        backgroundTopRoi = new Rect(width - background.width(), 0, background.width(), background.height());
                        backgroundBottomRoi = new Rect(0, 0, background.width(), background.height());
                    }
                    blendInto(src, backgroundTopRoi, 0.7, background, 0.5);
                    blendInto(src, backgroundBottomRoi, 0.7, background, 0.5);

                    if (isNewTime(width, height, orientation, resultOrientation, time)) {
                        timeMat = new Mat((int) timeSize.width, (int) timeSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(timeMat, time, new Point(0.0, timeSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        // 270 degrees counterclockwise moves the top strip to the right columns,
                        // so the text reads top to bottom.
                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(timeMat.height() / 2, timeMat.width() / 2), 90 * 3, 1.0);
                        Imgproc.warpAffine(timeMat, timeMat, rotationMatrix, timeMat.size());
                        // Keeps the rightmost columns, starting text height plus 4 before the end
                        // of the square.
                        timeMat = timeMat.submat(new Rect((int) timeSize.width - (int) timeSize.height - 4, 0, (int) timeSize.height + 4, (int) timeSize.width));

                        // The time goes at the top-right for 270.
                        timeRoi = new Rect(width - timeMat.width() - innerOffset, innerOffset, timeMat.width(), timeMat.height());
                    }
                    blendInto(src, timeRoi, 1.0, timeMat, 1.0);

                    if (isNewWatermark(width, height, orientation, resultOrientation)) {
                        watermarkMat = new Mat((int) watermarkSize.width, (int) watermarkSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(watermarkMat, "videologger.example", new Point(0.0, watermarkSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(watermarkMat.height() / 2, watermarkMat.width() / 2), 90 * 3, 1.0);
                        Imgproc.warpAffine(watermarkMat, watermarkMat, rotationMatrix, watermarkMat.size());
                        watermarkMat = watermarkMat.submat(new Rect((int) watermarkSize.width - (int) watermarkSize.height - 4, 0, (int) watermarkSize.height + 4, (int) watermarkSize.width));

                        // The watermark goes at the bottom-right for 270.
                        watermarkRoi = new Rect(width - watermarkMat.width() - innerOffset, height - watermarkMat.height() - innerOffset, watermarkMat.width(), watermarkMat.height());
                    }
                    blendInto(src, watermarkRoi, 1.0, watermarkMat, 1.0);

                    if (isNewLocation(width, height, orientation, resultOrientation, location)) {
                        locationMat = new Mat((int) locationSize.width, (int) locationSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(locationMat, locationText, new Point(0.0, locationSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, smallSubtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(locationMat.height() / 2, locationMat.width() / 2), 90 * 3, 1.0);
                        Imgproc.warpAffine(locationMat, locationMat, rotationMatrix, locationMat.size());
                        locationMat = locationMat.submat(new Rect((int) locationSize.width - (int) locationSize.height - 4, 0, (int) locationSize.height + 4, (int) locationSize.width));

                        // The location goes at the top-left for 270.
                        locationRoi = new Rect(innerOffset, innerOffset, locationMat.width(), locationMat.height());
                    }
                    blendInto(src, locationRoi, 1.0, locationMat, 0.3);

                    if (isNewSpeed(width, height, orientation, resultOrientation, location)) {
                        speedMat = new Mat((int) speedSize.width, (int) speedSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(speedMat, speedText, new Point(0.0, speedSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        rotationMatrix = Imgproc.getRotationMatrix2D(new Point(speedMat.height() / 2, speedMat.width() / 2), 90 * 3, 1.0);
                        Imgproc.warpAffine(speedMat, speedMat, rotationMatrix, speedMat.size());
                        speedMat = speedMat.submat(new Rect((int) speedSize.width - (int) speedSize.height - (Prefs.getSpeedMetricsKMH(context) ? 4 : 8), 0, (int) speedSize.height + (Prefs.getSpeedMetricsKMH(context) ? 4 : 8), (int) speedSize.width));

                        // The speed goes at the bottom-left for 270.
                        speedRoi = new Rect(innerOffset, height - speedMat.height() - innerOffset, speedMat.width(), speedMat.height());
                    }
                    blendInto(src, speedRoi, 1.0, speedMat, 1.0);
                    break;
                case 0:
                    if (isNewBackground(width, height, orientation, resultOrientation)) {
                        int backgroundHeight = (int) speedSize.height + (innerOffset * 2) + 4;

                        background = new Mat(backgroundHeight, src.width(), src.type(), new Scalar(0.0));
                        backgroundTopRoi = new Rect(0, 0, background.width(), background.height());
                        backgroundBottomRoi = new Rect(0, height - background.height(), background.width(), background.height());
                    }
                    blendInto(src, backgroundTopRoi, 0.7, background, 0.5);
                    blendInto(src, backgroundBottomRoi, 0.7, background, 0.5);

                    if (isNewTime(width, height, orientation, resultOrientation, time)) {
                        // With no rotation, the label matrix is just the text height plus 4 rows
                        // by the text length.
                        timeMat = new Mat((int) timeSize.height + 4, (int) timeSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(timeMat, time, new Point(0.0, timeSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        // The time goes at the top-left, margin from the left edge and innerOffset
                        // from the top.
                        timeRoi = new Rect(margin, innerOffset, timeMat.width(), timeMat.height());
                    }
                    blendInto(src, timeRoi, 1.0, timeMat, 1.0);

                    if (isNewWatermark(width, height, orientation, resultOrientation)) {
                        watermarkMat = new Mat((int) watermarkSize.height + 4, (int) watermarkSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(watermarkMat, "videologger.example", new Point(0.0, watermarkSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        // The watermark goes at the top-right for 0.
                        watermarkRoi = new Rect(width - watermarkMat.width() - margin, innerOffset, watermarkMat.width(), watermarkMat.height());
                    }
                    blendInto(src, watermarkRoi, 1.0, watermarkMat, 1.0);

                    if (isNewLocation(width, height, orientation, resultOrientation, location)) {
                        locationMat = new Mat((int) locationSize.height + 4, (int) locationSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(locationMat, locationText, new Point(0.0, locationSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, smallSubtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        // The location goes at the bottom-left for 0.
                        locationRoi = new Rect(margin, height - locationMat.height() - innerOffset, locationMat.width(), locationMat.height());
                    }
                    blendInto(src, locationRoi, 1.0, locationMat, 0.3);

                    if (isNewSpeed(width, height, orientation, resultOrientation, location)) {
                        // An mph label gets 8 extra rows instead of 4.
                        speedMat = new Mat((int) speedSize.height + (Prefs.getSpeedMetricsKMH(context) ? 4 : 8), (int) speedSize.width, src.type(), new Scalar(0.0));
                        Imgproc.putText(speedMat, speedText, new Point(0.0, speedSize.height), Imgproc.FONT_HERSHEY_SIMPLEX, subtitlesFactor, new Scalar(255), 1 * scale, Imgproc.LINE_AA, false);

                        // The speed goes at the bottom-right for 0.
                        speedRoi = new Rect(width - speedMat.width() - margin, height - speedMat.height() - innerOffset, speedMat.width(), speedMat.height());
                    }
                    blendInto(src, speedRoi, 1.0, speedMat, 1.0);
                    break;
            }

            // Saved only after all drawing succeeded. Moving this above the switch would make the
            // second isNew* checks return false, so labels would keep images built for the old
            // sizes.
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.resultOrientation = resultOrientation;
            this.timeText = time;
            this.location = location;
            // The unit preference is read again here, and isNewSpeed compares against this value
            // on the next call.
            this.speedKmh = Prefs.getSpeedMetricsKMH(context);

            // One byte per element of the whole matrix. For 1280 x 720 that is 1280 × 1080 =
            // 1,382,400 bytes.
            byte[] res = new byte[(int) (src.total() * src.channels())];
            src.get(0, 0, res);
            src.release();
            return res;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after a failure, and hands back the original frame array.
        return frame;
    }
}
