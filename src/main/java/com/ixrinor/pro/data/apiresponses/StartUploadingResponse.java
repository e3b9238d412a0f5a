/*
 * Describes how to send an upload: guid, target server, starting byte and chunk size, each mapped
 * from its JSON key. Errors are typed as StartUploadError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.StartUploadError;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StartUploadingResponse extends ErrorContainer<StartUploadError> {

    private String guid;
    private int chunkSize;
    private String server;
    private int from;
    /**
     * The continue flag starts false and changes only through setContinue. None of the JSON keys
     * above name it.
     */
    private boolean aContinue = false;

    @JsonProperty("guid")
    public String getGuid() {
        return guid;
    }

    @JsonProperty("server")
    public String getServer() {
        return server;
    }

    @JsonProperty("from_byte")
    public int getFrom() {
        return from;
    }

    @JsonProperty("chunk_size")
    public int getChunkSize() {
        return chunkSize;
    }

    @Override
    public Class getErrorClass() {
        return StartUploadError.class;
    }

    public void setContinue(boolean val){
        this.aContinue = val;
    }

    public boolean isContinue() {
        return aContinue;
    }
}
