package com.ixrinor.pro.services.framesuploader;

import com.ixrinor.pro.data.Frame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class, containing list of frames of one video for upload</br>
 * Frames added by {@link PackageBuilder} share the same second of their timestamps
 * */
public class FramesPackage {

    /**
     * Upper bound on frames in one package, which covers one second of timestamps.
     */
    public static final int MAX_FPS = 15;
    private List<Frame> frames;
    private long startTimeStampSeconds;
    private String guid;
    private boolean lastInVideo = false;


    public FramesPackage(ArrayList<Frame> frames, long timestampSeconds, String guid) {
        // Copies the builder's list, so the builder's reset and clear do not empty a committed
        // package.
        this.frames = new CopyOnWriteArrayList<>(frames);
        this.startTimeStampSeconds = timestampSeconds;
        this.guid = guid;
    }

    public boolean isEmpty() {
        return frames.isEmpty();
    }

    public static class PackageBuilder {

        private int fps = 10;
        private long startTime = -1;
        private ArrayList<Frame> frames = new ArrayList<>(MAX_FPS);
        private String guid;

        public PackageBuilder(int fps) {
            this.fps = fps;
        }

        /**
         * The first frame is always accepted and fixes the guid and the whole second. After that a
         * frame is taken only if fewer than 15 are held and it has the same second: 5000..5999 ms
         * share second 5. The videoGuid of later frames is not checked.
         */
        public boolean add(Frame f, String videoGuid) {
            if (startTime == -1) {
                this.guid = videoGuid;
                startTime = f.getTimestamp() / 1000;
                frames.add(f);
                return true;
            }
            if (frames.size() < MAX_FPS && f.getTimestamp() / 1000 == startTime) {
                frames.add(f);
                return true;
            } else {
                return false;
            }
        }

        public FramesPackage commit() {
            return new FramesPackage(frames, startTime, guid);
        }

        /**
         * The guid is kept; the next add overwrites it.
         */
        public void reset() {
            frames.clear();
            startTime = -1;
        }
    }

    public void setIsLastInVideo(boolean isLast) {
        this.lastInVideo = isLast;
    }

    public long getStartTimeStampSeconds() {
        return startTimeStampSeconds;
    }

    public int getCount() {
        return frames != null ? frames.size() : 0;
    }

    public boolean isLastInVideo() {
        return lastInVideo;
    }

    /**
     * Compact frames list, receiving only expectedSize amount of frames
     *
     * @return count of frames after compacting
     */
    public int compactFast(int countNeeded) {

        // Example: 10 frames and 4 needed gives ratio 2.5. Positions i = 0.5, 1.5, 2.5, 3.5 pick
        // indices 1, 3, 6, 8, and every index stays below size.
        if (countNeeded >= frames.size()) {
            return frames.size();
        }

        // A count below 1 keeps a single frame, the one in the middle.
        if (countNeeded < 1) {
            countNeeded = 1;
        }

        ArrayList<Frame> reducedFrames = new ArrayList<>(countNeeded);
        float ratio = frames.size() / (float) countNeeded;
        for (float i = 0.5f; i < countNeeded; i++) {
            reducedFrames.add(frames.get((int) (ratio * i)));
        }

        // After compaction, frames is a plain ArrayList rather than a copy-on-write list.
        frames = reducedFrames;

        return frames.size();
    }

    /**
     * Compact frames list, receiving only expectedSize amount of frames</br>
     * This method picks the frames closest to evenly spaced timestamps
     *
     * @return count of frames after compacting
     */
    public int compactSlow(int maxFps) {

        if (maxFps < 1) {
            maxFps = 1;
        }
        if (maxFps >= frames.size()) {
            return frames.size();
        }

        // Targets are evenly spaced from the start of the second. For example, maxFps 5 gives dt
        // 200, with targets at start+200, start+400, and so on.
        int dt = 1000 / maxFps;
        long requiredTimestamp = startTimeStampSeconds * 1000 + dt;

        int count = 0;
        Frame lastFrameWithClosestBorder = null;
        boolean firstStep = false;
        int max = Math.min(frames.size(), maxFps);
        ArrayList<Frame> compactedFrames = new ArrayList<>(max);
        long lastClosest = Long.MAX_VALUE;

        for (int i = 0, framesSize = frames.size(); i < framesSize; i++) {
            Frame nowFrame = frames.get(i);

            long currentDelta = Math.abs(nowFrame.getTimestamp() - requiredTimestamp);

            // After a pick, the previous candidate's distance is recomputed against the new
            // target.
            if (firstStep) {
                lastClosest = Math.abs(lastFrameWithClosestBorder.getTimestamp() - requiredTimestamp);
                firstStep = false;
            }

            // The candidate is kept once the distance starts growing, meaning the closest frame
            // has been passed. On the final iteration the previous frame is added, never the final
            // frame itself. At most min(size, maxFps) frames are kept.
            if (lastFrameWithClosestBorder != null && count < max &&
                    (currentDelta > lastClosest || i == frames.size() - 1)) {

                compactedFrames.add(lastFrameWithClosestBorder);
                lastFrameWithClosestBorder.markedNotToDel = true;
                requiredTimestamp += dt;
                count++;
                firstStep = true;
            } else {
                lastClosest = currentDelta;
            }
            lastFrameWithClosestBorder = nowFrame;
        }

        frames = compactedFrames;

        return frames.size();
    }

    /**
     * Returns the live list, so caller changes affect the package.
     */
    public List<Frame> peekFrames() {
        return frames;
    }

    public List<Frame> peekFrames(int count) {
        int min = Math.min(frames.size(), count);
        // Returns a view of the list, not a copy.
        return frames.subList(0, min);
    }

    @Override
    public boolean equals(Object o) {
        // Two packages are equal when the start second and guid match; the frames are not
        // compared.
        return o instanceof FramesPackage && startTimeStampSeconds == ((FramesPackage) o).getStartTimeStampSeconds() &&
                guid.equals(((FramesPackage) o).guid);
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Example: with 10 frames, a count of 4 returns the first 4 and leaves a view of the remaining
     * 6. A count equal to or above the size returns the whole list and leaves the package empty.
     */
    public List<Frame> pollFrames(int count) {
        if (count < frames.size()) {
            List<Frame> extractedFrames = peekFrames(count);
            if (extractedFrames.size() < frames.size())
                frames = frames.subList(extractedFrames.size(), frames.size());
            return extractedFrames;
        } else {
            List<Frame> framesTmp = frames;
            frames = new ArrayList<>();
            return framesTmp;
        }
    }
}
