package com.ixrinor.pro.services;

/**
 * Callbacks from the recording service to its listener about preview, recording, snapshot and
 * storage events.
 */
public interface ServiceEventListener {
    void onPreviewInit();
    void onRecordStarted(boolean importantVideoMarked);
    void onRecordInit();
    void onSaveSnapshot();
    void onReport();
    void onRecordStoped();
    void onGeoDisabled();
    void onRecordUnlock();
    void onOutOfMemory();
}
