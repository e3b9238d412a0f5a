/*
 * Auth field errors plus id and file values read from the id and file keys. These are plain
 * strings, not ErrorCode values.
 */
package com.ixrinor.pro.data.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StartUploadError extends AuthError{

    String id;
    String file;

    @JsonProperty("id")
    public String getId(){
        return id;
    }

    @JsonProperty("file")
    public String getFile() {
        return file;
    }
}
