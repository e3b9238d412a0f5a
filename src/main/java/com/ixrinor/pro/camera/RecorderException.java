/*
 * An IOException that keeps a cause and an integer message id in public fields. The cause is not
 * passed to IOException, so getCause() stays null.
 */
package com.ixrinor.pro.camera;

import java.io.IOException;

public class RecorderException extends IOException {

    public final Throwable e;

    public final int messageId;

    public RecorderException(Throwable e, int messageId)
    {
        this.e = e;
        this.messageId = messageId;
    }

    public RecorderException(int messageId)
    {
        e = new Exception();
        this.messageId = messageId;
    }

}
