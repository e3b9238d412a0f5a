/*
 * Captures 16-bit PCM from the camcorder microphone at 48000 Hz and hands each chunk it reads to
 * an AudioProcessor. start opens the AudioRecord and runs a blocking read loop on the calling
 * thread. stop, called from another thread, sets the volatile isFinish flag to end that loop and
 * releases the device. Each start builds a new AudioRecord, and only stop releases it.
 */
package com.ixrinor.pro.camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioRecorder {
    private int audioFormat;
    /**
     * Passed in the channel-configuration position of getMinBufferSize and of the AudioRecord
     * constructor.
     */
    private int encodingFormat;
    private int bufferSize;
    private AudioRecord audioRecord;
    private ByteBuffer audioBuffer;
    private int bufferReadResult;
    volatile boolean isFinish;

    private AudioProcessor audioProcessor;

    private static final int FRAMES_PER_BUFFER = 30;
    private static final int SAMPLES_PER_FRAME = 2048;

    private final int sampleRate = 48000;
    private byte[] data;

    public AudioRecorder() {
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        encodingFormat = 16;
        isFinish = false;
    }

    public void start(AudioProcessor audioProcessor, int recordSecondsTimeout) {
        this.audioProcessor = audioProcessor;
        final long timeStart = SystemClock.elapsedRealtimeNanos();
        isFinish = false;

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, encodingFormat, audioFormat);

        bufferSize = FRAMES_PER_BUFFER * SAMPLES_PER_FRAME; // FRAMES_PER_BUFFER chunks of SAMPLES_PER_FRAME bytes
        if (bufferSize < minBufferSize)
            bufferSize = ((minBufferSize / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2; // 2 buffer

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, encodingFormat, audioFormat, bufferSize);

        // Each read asks for at most 2048 bytes, however large the recorder's internal buffer is.
        audioBuffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
        audioRecord.startRecording();
        int secondsEllapsed;
        while (!isFinish) {
            secondsEllapsed = (int) ((SystemClock.elapsedRealtimeNanos() - timeStart) / 1000000000L);

            readNextBuffer();

            // The timeout is checked after the read, so at least one chunk is read even when the
            // timeout is zero.
            if (secondsEllapsed >= recordSecondsTimeout) {
                break;
            }

        }

    }

    private void readNextBuffer() {
        try {
            audioBuffer.clear();
            bufferReadResult = audioRecord.read(audioBuffer, audioBuffer.capacity());

            if (bufferReadResult > 0 && audioProcessor != null) {
                // Each chunk gets a fresh array, so the processor may keep it after process
                // returns. Negative read results and exceptions drop the chunk silently.
                data = new byte[bufferReadResult];
                audioBuffer.position(0);
                audioBuffer.limit(bufferReadResult);
                audioBuffer.get(data, 0, bufferReadResult);
                audioProcessor.process(data);
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (audioRecord == null)
            return;
        isFinish = true;

        Log.d("TEST","FINISH");

        try {
            audioRecord.stop();
            audioRecord.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        audioRecord = null;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public interface AudioProcessor {
        void process(@NonNull byte[] data);
    }
}
