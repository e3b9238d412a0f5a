/*
 * Response that splits videos into two groups. Entries to upload arrive as StartUploadingResponse
 * objects, and entries not to upload arrive as plain strings.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.apiresponses.StartUploadingResponse;
import com.ixrinor.pro.data.errors.JustError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LowQualityVideos extends ErrorContainer<JustError> {

    private List<StartUploadingResponse> upload;
    private List<String> dontUpload;

    public List<StartUploadingResponse> getUpload() {
        return upload;
    }

    /**
     * Read from the JSON key dont_upload. Each item is a string, not a full response object.
     */
    @JsonProperty("dont_upload")
    public List<String> getDontUpload() {
        return dontUpload;
    }

    @Override
    public Class getErrorClass() {
        return JustError.class;
    }
}
