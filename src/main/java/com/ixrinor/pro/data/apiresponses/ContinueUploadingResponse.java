/*
 * Wraps the list of StartUploadingResponse entries read from the JSON property videos, with an
 * error typed as AuthError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContinueUploadingResponse extends ErrorContainer<AuthError> {

    private List<StartUploadingResponse> uploadInfos;

    @JsonProperty("videos")
    public List<StartUploadingResponse> getUploadInfos() {
        return uploadInfos;
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }

    /**
     * Collects each entry's guid in list order, so two entries give a two-element list. A null or
     * empty list returns the immutable Collections.emptyList, so callers must not add to the
     * result.
     */
    public List<String> getGuids(){
        if (uploadInfos != null && !uploadInfos.isEmpty()){
            List<String> result = new ArrayList<>(uploadInfos.size());
            for (StartUploadingResponse uploadingResponse: uploadInfos){
                result.add(uploadingResponse.getGuid());
            }
            return result;
        }else{
            return Collections.emptyList();
        }
    }
}
