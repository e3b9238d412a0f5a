/*
 * Carries one camera frame from capture to upload: raw bytes, a timestamp and the owning video
 * guid, which process turns into converted image bytes and a temp file name. Until process
 * succeeds or setFile is called, file stays null. Because equals and hashCode both dereference it,
 * a frame must have a file before it is compared or hashed.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.services.framesuploader.FrameUploader;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.OutOfMemoryOException;
import com.ixrinor.pro.utils.Utils;

public class Frame {
    private byte[] bytes;
    private long timestamp;
    private String file;

    private String videoGuid;
    public boolean markedNotToDel = false;

    public Frame(byte[] bytes, long timestamp, String videoGuid) {
        this.bytes = bytes;
        this.timestamp = timestamp;
        this.videoGuid = videoGuid;
    }

    public void process(int width, int height) throws OutOfMemoryOException {
        // The name comes from the timestamp; it is taken before conversion but stored only after
        // conversion succeeds.
        String file = FileUtils.getTempFile(Long.toString(timestamp)).getName();

        // When FrameUploader.DEBUG is set, the out-of-memory path runs before any conversion.
        if (FrameUploader.DEBUG) Utils.throwOutOfMemory();
        try {
            // Replaces the YUV input with the converted bytes; width and height must describe the
            // source frame.
            bytes = Utils.getBitmapImageFromYUV(bytes, width, height);
        } catch (Throwable e) {
            // OutOfMemoryError is rethrown as the checked OutOfMemoryOException. Any other
            // error is rethrown unchecked and leaves file null.
            if (e instanceof OutOfMemoryError) throw new OutOfMemoryOException();
            throw new RuntimeException(e);
        }

        this.file = file;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Frame frame = (Frame) o;

        if (timestamp != frame.timestamp) return false;
        if (!file.equals(frame.file)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (file.hashCode());
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Frame{" +
                "timestamp=" + timestamp +
                ", videoGuid='" + videoGuid + '\'' +
                '}';
    }

    /**
     * @return имя файла кадра
     */
    public String getFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getVideoGuid() {
        return videoGuid;
    }
}
