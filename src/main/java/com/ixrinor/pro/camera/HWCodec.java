package com.ixrinor.pro.camera;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.ixrinor.pro.utils.HWCodecException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hardware recording: camera frames go to an H.264 encoder, microphone PCM to an AAC encoder, and
 * both streams are muxed into one mp4 file.
 */
public class HWCodec {
    private static final String TAG = "HWCodec";

    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    private static final int AUDIO_BITRATE = 128000;
    private static final long TIMEOUT_US = 10000;
    // Frames waiting for the encoder thread; newer frames are dropped while this many are queued.
    private static final int MAX_PENDING_FRAMES = 5;

    /**
     * The encoders and the muxer of one file. Not thread-safe: RecorderWrapper calls it from its
     * single encoder thread only.
     */
    public static class Recorder {
        private final RecorderListener listener;
        private final int width;
        private final int height;
        private final int sampleRate;
        private MediaCodec videoEncoder;
        private MediaCodec audioEncoder;
        private MediaMuxer muxer;
        private int colorFormat;
        private byte[] yuv;
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        private int videoTrack = -1;
        private int audioTrack = -1;
        private boolean isMuxerStarted = false;
        private boolean isReleased = false;
        private long audioStartUs = -1;
        private long audioBytes = 0;

        Recorder(RecorderListener listener, int width, int height, int sampleRate) {
            this.listener = listener;
            this.width = width;
            this.height = height;
            this.sampleRate = sampleRate;
        }

        void prepare(int bitrate, boolean isAudioRecording, int rotate, String path) throws IOException {
            videoEncoder = createVideoEncoder();
            yuv = new byte[width * height * 3 / 2];
            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            if (isAudioRecording) {
                // AudioRecorder captures mono 16-bit PCM.
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, 1);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
                audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }

            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotate);

            videoEncoder.start();
            if (audioEncoder != null) audioEncoder.start();
        }

        /**
         * Takes the first listed H.264 encoder with semi-planar (NV12) or planar (I420) input,
         * semi-planar first; both are filled from NV21 frames. With none listed, the platform's
         * default H.264 encoder gets semi-planar input.
         */
        private MediaCodec createVideoEncoder() throws IOException {
            int semiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            int planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(VIDEO_MIME)) continue;
                    int[] formats = info.getCapabilitiesForType(type).colorFormats;
                    for (int format : formats) {
                        if (format == semiPlanar) {
                            colorFormat = semiPlanar;
                            return MediaCodec.createByCodecName(info.getName());
                        }
                    }
                    for (int format : formats) {
                        if (format == planar) {
                            colorFormat = planar;
                            return MediaCodec.createByCodecName(info.getName());
                        }
                    }
                }
            }
            colorFormat = semiPlanar;
            return MediaCodec.createEncoderByType(VIDEO_MIME);
        }

        /**
         * NV21 is the Y plane followed by interleaved V/U pairs; the encoder wants U before V,
         * either interleaved (NV12) or as two planes (I420).
         */
        private byte[] toEncoderLayout(byte[] nv21) {
            int frameSize = width * height;
            int quarter = frameSize / 4;
            System.arraycopy(nv21, 0, yuv, 0, frameSize);
            boolean isSemiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            for (int i = 0; i < quarter; i++) {
                byte v = nv21[frameSize + 2 * i];
                byte u = nv21[frameSize + 2 * i + 1];
                if (isSemiPlanar) {
                    yuv[frameSize + 2 * i] = u;
                    yuv[frameSize + 2 * i + 1] = v;
                } else {
                    yuv[frameSize + i] = u;
                    yuv[frameSize + quarter + i] = v;
                }
            }
            return yuv;
        }

        /**
         * Returns false when the encoder had no free input buffer and the frame was dropped.
         */
        boolean encodeImage(byte[] nv21, long ptsUs) {
            if (isReleased) return false;
            int index = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer buffer = videoEncoder.getInputBuffer(index);
                buffer.clear();
                buffer.put(toEncoderLayout(nv21));
                videoEncoder.queueInputBuffer(index, 0, yuv.length, ptsUs, 0);
            }
            drain(videoEncoder, false);
            return index >= 0;
        }

        /**
         * Timestamps follow the count of samples from the first chunk on, so they never go back. A
         * chunk larger than an input buffer is spread over several buffers.
         */
        void encodeSample(byte[] pcm, long ptsUs) {
            if (isReleased || audioEncoder == null) return;
            if (audioStartUs < 0) audioStartUs = ptsUs;
            int offset = 0;
            while (offset < pcm.length) {
                int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    // No free input buffer: the rest of the chunk is dropped, its time still counts.
                    audioBytes += pcm.length - offset;
                    drain(audioEncoder, false);
                    break;
                }
                ByteBuffer buffer = audioEncoder.getInputBuffer(index);
                buffer.clear();
                int size = Math.min(buffer.remaining(), pcm.length - offset);
                buffer.put(pcm, offset, size);
                audioEncoder.queueInputBuffer(index, 0, size, audioTimeUs(), 0);
                offset += size;
                audioBytes += size;
                drain(audioEncoder, false);
            }
        }

        private long audioTimeUs() {
            return audioStartUs + (audioBytes / 2) * 1000000L / sampleRate;
        }

        /**
         * Sends end of stream to the encoders, writes what they still hold and closes the file.
         */
        void finish(long ptsUs) {
            if (isReleased) return;
            try {
                endOfStream(videoEncoder, ptsUs);
                if (audioEncoder != null) endOfStream(audioEncoder, audioStartUs < 0 ? ptsUs : audioTimeUs());
                if (isMuxerStarted) muxer.stop();
            } finally {
                release();
            }
        }

        private void endOfStream(MediaCodec encoder, long ptsUs) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US * 50);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(encoder, true);
            }
        }

        /**
         * Moves encoded data to the muxer. The muxer starts once every track has its format;
         * output before that is dropped. With endOfStream it waits (up to about a second of
         * silence) for the encoder's last buffer.
         */
        private void drain(MediaCodec encoder, boolean endOfStream) {
            int retries = 0;
            while (true) {
                int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || ++retries > 100) break;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (isMuxerStarted) throw new IllegalStateException("format changed twice");
                    int track = muxer.addTrack(encoder.getOutputFormat());
                    if (encoder == videoEncoder) {
                        videoTrack = track;
                    } else {
                        audioTrack = track;
                    }
                    if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) {
                        muxer.start();
                        isMuxerStarted = true;
                        listener.onRecorderStart();
                    }
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec config data already came with the output format.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                            && bufferInfo.size > 0 && isMuxerStarted) {
                        data.position(bufferInfo.offset);
                        data.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(encoder == videoEncoder ? videoTrack : audioTrack, data, bufferInfo);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        }

        void release() {
            if (isReleased) return;
            isReleased = true;
            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                } catch (Exception e) {
                }
                videoEncoder.release();
            }
            if (audioEncoder != null) {
                try {
                    audioEncoder.stop();
                } catch (Exception e) {
                }
                audioEncoder.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public interface RecorderListener {
            void onRecorderStart();

            void onRecorderFinished();

            void onSendFrame(byte[] buffer);

            void onRecorderError(String error);
        }
    }

    /**
     * Takes frames and samples from the camera and microphone threads and encodes them on one
     * thread of its own, one file per init(). stop() returns at once; the listener hears
     * onRecorderFinished from the encoder thread once the file is closed, as CORService expects.
     */
    public static class RecorderWrapper {
        private final Recorder.RecorderListener listener;
        private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        });
        private final AtomicInteger pendingFrames = new AtomicInteger();
        private volatile Recorder recorder;
        private long startNanos;

        public RecorderWrapper(Recorder.RecorderListener listener) {
            this.listener = listener;
        }

        /**
         * Frames must be NV21 of width x height. Returns false for any other image format; throws
         * HWCodecException when the encoders or the file cannot be set up.
         */
        public boolean init(int width, int height, int imageFormat, int bitrate, boolean isAudioRecording,
                            int sampleRate, int rotate, int cameraId, String path) throws HWCodecException {
            Log.d(TAG, "init " + width + "x" + height + " bitrate " + bitrate + " audio " + isAudioRecording
                    + " rotate " + rotate + " camera " + cameraId + " " + path);
            if (imageFormat != ImageFormat.NV21) {
                Log.e(TAG, "Unsupported image format " + imageFormat);
                return false;
            }
            Recorder newRecorder = new Recorder(listener, width, height, sampleRate);
            try {
                newRecorder.prepare(bitrate, isAudioRecording, rotate, path);
            } catch (Exception e) {
                newRecorder.release();
                throw new HWCodecException(e);
            }
            startNanos = System.nanoTime();
            recorder = newRecorder;
            return true;
        }

        private long timeUs() {
            return (System.nanoTime() - startNanos) / 1000;
        }

        /**
         * The frame is copied, so the caller may reuse its buffer; the copy is what the listener
         * gets through onSendFrame once the frame is encoded.
         */
        public void recordImage(byte[] data) {
            final Recorder current = recorder;
            if (current == null || pendingFrames.get() >= MAX_PENDING_FRAMES) return;
            final byte[] frame = data.clone();
            final long ptsUs = timeUs();
            pendingFrames.incrementAndGet();
            executor.execute(() -> {
                pendingFrames.decrementAndGet();
                try {
                    if (current.encodeImage(frame, ptsUs)) listener.onSendFrame(frame);
                } catch (Exception e) {
                    fail(current, e);
                }
            });
        }

        public void recordSample(byte[] data) {
            final Recorder current = recorder;
            if (current == null) return;
            final long ptsUs = timeUs();
            executor.execute(() -> {
                try {
                    current.encodeSample(data, ptsUs);
                } catch (Exception e) {
                    fail(current, e);
                }
            });
        }

        /**
         * Frames and samples already queued are still encoded before the file is closed.
         */
        public void stop() {
            final Recorder current = recorder;
            if (current == null) return;
            recorder = null;
            final long ptsUs = timeUs();
            executor.execute(() -> {
                if (current.isReleased) return;
                try {
                    current.finish(ptsUs);
                    listener.onRecorderFinished();
                } catch (Exception e) {
                    // finish() has already released the recorder.
                    e.printStackTrace();
                    listener.onRecorderError(e.toString());
                }
            });
        }

        /**
         * Runs on the encoder thread. The failed file is closed and later frames for it are
         * ignored; the listener hears about it once.
         */
        private void fail(Recorder failed, Exception e) {
            e.printStackTrace();
            if (recorder == failed) recorder = null;
            boolean isFirst = !failed.isReleased;
            failed.release();
            if (isFirst) listener.onRecorderError(e.toString());
        }
    }
}
