/*
 * Runs a CameraView preview and turns its frames and the microphone into recorded clips, snapshots
 * and cloud frames, reporting results through CORCameraListener. init configures the view from
 * preferences and must come before start. While isRecording is set, the frame processor pushes
 * each preview frame to the HWCodec recorder, and the AudioRecorder callback forwards microphone
 * chunks the same way. startRecord prepares a VideoSD and the encoder, stopRecord hands the clip
 * to stoppedVideo and stops the encoder, and the encoder's finish callback then reports it. Flags
 * shared across threads are volatile, and location events from the event bus feed the subtitle
 * overlay.
 */
package com.ixrinor.pro.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.data.Photo;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.DirNotCreatedException;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.HWCodecException;
import com.ixrinor.pro.utils.NotEnoughSpaceInSDException;
import com.ixrinor.pro.utils.Utils;
import com.otaliastudios.cameraview.Audio;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Focus;
import com.otaliastudios.cameraview.FrameProcessor;
import com.otaliastudios.cameraview.Size;
import com.otaliastudios.cameraview.SizeSelector;
import com.otaliastudios.cameraview.WhiteBalance;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CORCamera implements HWCodec.Recorder.RecorderListener {
    private static final String TAG = "CORCamera";

    /**
     * These are defaults until init replaces them with the chosen video quality; they size the
     * encoder, the subtitle overlay and the snapshot conversion.
     */
    private int width = 640;
    private int height = 480;
    private int bitrate = 10000000;
    private int orientation = 0;
    private int hintOrientation = 0;
    /**
     * Overwritten by the format of the first preview frame this instance receives, since
     * isCaptureImageFormat is never set back to true. A recording started before any frame arrives
     * uses NV21.
     */
    private int imageFormat = ImageFormat.NV21;

    private CORCameraListener corCameraListener;

    private AudioRecorder audioRecorder = new AudioRecorder();
    private HWCodec.RecorderWrapper recorder = new HWCodec.RecorderWrapper(this);
    private SubtitlesEncoder subtitlesEncoder = new SubtitlesEncoder();

    private CameraView cameraView;

    /**
     * Counts consecutive camera errors; reset to 0 whenever the camera opens or closes.
     */
    int errorCount = 0;

    private volatile boolean isCaptureImageFormat = true;
    private volatile boolean isRecording = false;
    private volatile boolean isAudioRecording = false;
    private volatile boolean isCloudRecording = false;
    private VideoSD currentVideo;
    // The clip stopped last: the encoder finishes it on its own thread, maybe after the next began.
    private volatile VideoSD stoppedVideo;
    private Location lastLocation;
    private volatile boolean isSubtitlesEnabled = false;
    private volatile boolean isSnapshot = false;

    private LocationUpdateListener locationUpdateListener = new LocationUpdateListener();

    /**
     * Runs for every preview frame. When a recording and a snapshot are both pending, the same
     * frame serves both, with the subtitle overlay generated separately for each. Any exception
     * drops only that frame.
     */
    private FrameProcessor frameProcessor  = frame -> {
        try {
            if (isCaptureImageFormat) {
                isCaptureImageFormat = false;
                imageFormat = frame.getFormat();
            }
            if (isRecording) {
                byte[] data = frame.getData();
                if (isSubtitlesEnabled) {
                    data = subtitlesEncoder.generate(data, width, height, hintOrientation, getDate(frame.getTime()), lastLocation);
                }
                recorder.recordImage(data);
            }

            if (isSnapshot) {
                // Cleared before the work, so one snapshot request consumes exactly one frame.
                isSnapshot = false;
                byte[] data = frame.getData();
                if (isSubtitlesEnabled) {
                    data = subtitlesEncoder.generate(data, width, height, hintOrientation, getDate(frame.getTime()), lastLocation);
                }
                byte[] imageData = Utils.getBitmapImageFromYUV(data, width, height);
                saveSnapshot(imageData);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Samples reach the encoder only while a recording with the microphone enabled is active.
     * Chunks arriving after stopRecord clears isRecording are discarded.
     */
    private AudioRecorder.AudioProcessor audioProcessor = data -> {
        try {
            if (isAudioRecording && isRecording) {
                recorder.recordSample(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Counts cameras through the legacy Camera API, independent of any CameraView instance.
     */
    public static synchronized boolean has2Cams() {
        return Camera.getNumberOfCameras() > 1;
    }

    public CORCamera(CORCameraListener corCameraListener) {
        this.corCameraListener = corCameraListener;
    }


    /**
     * Formats in the device's default time zone. The US locale keeps digits and separators fixed
     * for the overlay text, and any failure yields an empty string.
     */
    private String getDate(long milis){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date resultdate = new Date(milis);
            return sdf.format(resultdate);
        } catch(Exception e){
            return "";
        }
    }

    /**
     * Must run before start. Width, height and orientation are set before getSizeSelector is
     * called, because the selector captures them when it is built. Clearing processors and
     * listeners first keeps a repeated init from registering them twice.
     */
    public void init(Context context) {
        cameraView = new CameraView(context);
        cameraView.setKeepScreenOn(true);
        cameraView.setCropOutput(false);
        cameraView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A preference value of 0 selects the back camera; any other value selects the front
        // camera.
        cameraView.setFacing(Prefs.getDefaultCamera(context) == 0 ? Facing.BACK : Facing.FRONT);

        cameraView.setFocus(Prefs.isAutofocus(context) ? Focus.AUTO : Focus.OFF);

        cameraView.setWhiteBalance(WhiteBalance.AUTO);

        cameraView.setPlaySounds(false);

        cameraView.setAudio(Prefs.isMicRecording(context) ? Audio.ON : Audio.OFF);

        Prefs.Size videoQuality = Prefs.getVideoQuality(context);

        width = videoQuality.getWidth();
        height = videoQuality.getHeight();

        bitrate = Prefs.bitrate(context);
        orientation = Utils.getOrientation(MyApplication.getAppContext());

        cameraView.setPreviewSize(getSizeSelector());

        cameraView.clearFrameProcessors();
        cameraView.addFrameProcessor(frameProcessor);

        cameraView.clearCameraListeners();
        cameraView.addCameraListener(cameraListener);

        MyApplication.registerEventBus(locationUpdateListener);
    }

    private SizeSelector getSizeSelector() {
        // With the display at ROTATION_0, the wanted preview size is the quality size turned
        // sideways: a 1280x720 quality asks for a 720x1280 preview.
        final int optWidth = orientation == Surface.ROTATION_0 ? height : width;
        final int optHeigth = orientation == Surface.ROTATION_0 ? width : height;

        // Keeps only the first exact match. When there is none, every offered size is returned, so
        // CameraView still has candidates.
        return sizes -> {
            List<Size> result = new ArrayList<>();

            for (Size size : sizes){
                if (size.getWidth() == optWidth && size.getHeight() == optHeigth) {
                    result.add(size);
                    break;
                }
            }
            for (Size size : sizes) {
                Log.d(TAG, "Sizes width = " + String.valueOf(size.getWidth()) + " : height = " + String.valueOf(size.getHeight()));
            }
            for (Size size : result) {
                Log.d(TAG, "Result sizes width = " + String.valueOf(size.getWidth()) + " : height = " + String.valueOf(size.getHeight()));
            }
            if(!result.isEmpty()) {
                return result;
            } else {
                return sizes;
            }
        };
    }

    /**
     * Valid only between init and stop, since stop nulls cameraView.
     */
    public View getRootView() {
        return cameraView.getRootView();
    }

    public void start() {
        if (cameraView != null) {
            cameraView.start();
        }
    }

    /**
     * Destroys the view, so init must run again before the next start. Also ends any audio loop
     * and unregisters the location listener that init registered.
     */
    public void stop() {
        if (cameraView != null) {
            cameraView.stop();
            cameraView.destroy();
            cameraView = null;
        }
        audioRecorder.stop();

        MyApplication.unregisterEventBus(locationUpdateListener);
    }

    public boolean isStop() {
        return cameraView == null;
    }

    public void setHintOrientation(int orientation) {
        hintOrientation = orientation;
    }

    public int getHintOrientation() {
        return hintOrientation;
    }

    /**
     * Only raises flags: the next preview frame takes, converts and saves the image on the frame
     * processor's thread, and the listener learns of it through onSaveSnapshot.
     */
    public void snapshot() {
        isSubtitlesEnabled = Prefs.subtitlesEnabled(MyApplication.getAppContext());
        isSnapshot = true;
    }

    public void startRecord(){
        String path = getFilePath();
        // A null path means getFilePath has already reported the error to the listener, so nothing
        // further happens.
        if (path != null){
            try {
                // Throws NotEnoughSpaceInSDException, a RecorderException caught below, so no clip
                // is created when the space limit is exceeded.
                throwExcIfNoSpace();

                currentVideo = new VideoSD(path);
                Context context = MyApplication.getAppContext();
                currentVideo.setRotation(hintOrientation);
                currentVideo.setFrontal(Prefs.getDefaultCamera(context));
                currentVideo.setConvertToMPH(Prefs.isConvertMPH(context));
                currentVideo.setCloudEnabled(Prefs.cloudEnabled(context));
                isSubtitlesEnabled = Prefs.subtitlesEnabled(context);
                currentVideo.setSubtitlesEnabled(isSubtitlesEnabled);

                isAudioRecording =  Prefs.isMicRecording(context);
                // Decided once per clip; onSendFrame forwards encoder output to the listener only
                // when this was true.
                isCloudRecording = Prefs.isAuthorized(context)  && Prefs.cloudEnabled(context) && Prefs.cloudAllowedForCurrentQuality(context);
                int rotate = Utils.getResultOrientation(hintOrientation);
                int cameraId = 1;
                // When init returns false, isRecording stays false and no clip is recorded or
                // reported from here.
                if (recorder.init(width, height, imageFormat, bitrate, isAudioRecording, audioRecorder.getSampleRate(), rotate, cameraId, path)) {
                    // Set before audio starts, so frames already flow while the audio loop runs.
                    isRecording = true;

                    if (isAudioRecording) {
                        // The timeout is the duration preference in minutes times 60, so 5 gives
                        // 300 seconds. AudioRecorder.start loops on this thread, so startRecord
                        // returns only after the audio loop ends.
                        audioRecorder.start(audioProcessor, ((int) Prefs.getVideoDuration(context))*60);
                    }
                }

            } catch (RecorderException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void stopRecord(){
        if (isRecording ) {
            // Audio is stopped first so no more samples are pushed. stoppedVideo is set before
            // recorder.stop so the finish callback finds the clip.
            audioRecorder.stop();
            stoppedVideo = currentVideo;
            recorder.stop();
            isRecording = false;
        }
    }

    private String getFilePath(){
        try {
            File tmpFile;
            tmpFile = FileUtils.getOutputMediaFile(MyApplication.getAppContext(), FileUtils.MEDIA_TYPE.VIDEO, FileUtils.timestamp().getTimeStamp());
            return tmpFile.getPath();
        } catch (DirNotCreatedException e){
            e.printStackTrace();
            if (corCameraListener != null) corCameraListener.onRecordFileError(e);
        }
        return null;
    }

    /**
     * Checked only when Prefs.getWriteCycle is false. Used space above Prefs.getUsingSpace
     * notifies the listener and then throws.
     */
    private void throwExcIfNoSpace() throws RecorderException {
        Context context = MyApplication.getAppContext();
        if (!Prefs.getWriteCycle(context)){
            double mSpace = FileUtils.getUsedSpace(context, true);
            if (mSpace > Prefs.getUsingSpace(context)) {
                if (corCameraListener != null) corCameraListener.onRecordFileError(new NotEnoughSpaceInSDException());
                throw new NotEnoughSpaceInSDException();
            }
        }
    }
    private CameraListener cameraListener = new CameraListener() {
        @Override
        public void onCameraOpened(@NonNull CameraOptions options) {
            super.onCameraOpened(options);
            Log.d(TAG, "Camera open " + options.toString());
            errorCount = 0;
        }

        @Override
        public void onCameraClosed() {
            super.onCameraClosed();
            Log.d(TAG, "Camera close");
            errorCount = 0;
        }

        @Override
        public void onCameraError(@NonNull com.otaliastudios.cameraview.CameraException exception) {
            super.onCameraError(exception);
            Log.e(TAG, "Camera error " + exception.getMessage());
            // Allows up to three retries, each restarting the camera one second later on the
            // Looper of the thread that delivered the error. The fourth consecutive error stops
            // any recording and tears the camera down.
            if (errorCount < 3) {
                errorCount++;
                new Handler().postDelayed(() -> {
                    start();
                }, 1000);
            } else {
                stopRecord();
                stop();
            }
        }
    };

    /**
     * Runs from the encoder's finish callback and fills in the duration read from the finished
     * file before reporting the clip.
     */
    private void saveVideoToSD(){
        VideoSD video = stoppedVideo;
        if (video != null && corCameraListener != null) {
            int duration = FileUtils.getMediaFileDuration(video.getVideo());
            video.setDuration(duration);
            // Cleared first, so a second finish callback cannot report the same video twice.
            stoppedVideo = null;
            corCameraListener.onRecordFileFinished(video);
        }
    }

    /**
     * Writes the encoded image bytes to a new timestamped file. The Photo is reported from finally
     * whenever a file was obtained, whatever the outcome of the write.
     */
    private void saveSnapshot(byte[] data){
        FileOutputStream fos = null;
        File pictureFile = null;
        try {
            pictureFile = FileUtils.getOutputMediaFile(MyApplication.getAppContext(),
                    FileUtils.MEDIA_TYPE.IMAGE, FileUtils.timestamp().getTimeStamp());
            pictureFile.createNewFile();
            fos = new FileOutputStream(pictureFile);
            fos.write(data);

        } catch (DirNotCreatedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {

            }

            if(pictureFile != null) {
                Photo photo = new Photo(pictureFile.getPath());
                photo.setOrientation(Utils.getResultOrientation(hintOrientation));

                if (corCameraListener != null) {
                    corCameraListener.onSaveSnapshot(photo);
                }
            }
        }

    }

    /**
     * Reports the clip prepared by startRecord together with the encoder's frame size.
     */
    @Override
    public void onRecorderStart() {
        if (currentVideo != null && corCameraListener != null) {
            corCameraListener.onRecordFileStart(currentVideo, width, height);
        }

    }

    @Override
    public void onRecorderFinished() {
        saveVideoToSD();
    }

    @Override
    public void onSendFrame(byte[] buffer) {
        if (isCloudRecording && corCameraListener != null) {
            corCameraListener.onSendFrame(buffer);
        }
    }

    /**
     * The encoder's message is not passed on; the listener receives a new HWCodecException.
     */
    @Override
    public void onRecorderError(String error) {
        if (corCameraListener != null)
            corCameraListener.onRecordFileError(new HWCodecException());
    }

    /**
     * Errors reach the listener as RecorderException subtypes through onRecordFileError, including
     * the space and codec failures.
     */
    public interface CORCameraListener{
        void onRecordFileFinished(VideoSD video);
        void onRecordFileError(RecorderException e);
        void onRecordFileStart(VideoSD video, int width, int height);
        void onSaveSnapshot(Photo photo);
        void onSendFrame(byte[] buffer);
    }

    /**
     * stopRecord does not clear currentVideo, so after a stop this marks the last clip.
     */
    public void setCurrentVideoImportance(boolean isImportance) {
        if(currentVideo != null) {
            currentVideo.setIsProtected(isImportance);
        }
    }



    /**
     * Registered in init and unregistered in stop. Null locations are ignored, so the overlay
     * keeps the last known position.
     */
    private class LocationUpdateListener {
        @Subscribe
        public void onLocationUpdate(Events.LocationUpdatedEvent event) {
            Location location = event.getLocation();
            if (location != null) {
                lastLocation = location;
            }
        }
    }
}
