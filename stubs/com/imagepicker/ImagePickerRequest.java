// Stand-in for the image picker library's request (com.imagepicker).
package com.imagepicker;

import com.facebook.react.bridge.Callback;

public class ImagePickerRequest {
    /** The JS callback, null once answered; the selection limit (0: none); whether to keep base64. */
    public Callback callback;
    public int selectionLimit;
    public boolean includeBase64;

    public ImagePickerRequest(Callback callback, int selectionLimit, boolean includeBase64) {
        this.callback = callback;
        this.selectionLimit = selectionLimit;
        this.includeBase64 = includeBase64;
    }
}
