// Stand-in for the image picker library's request (com.imagepicker), under its obfuscated name.
package com.imagepicker;

import com.facebook.react.bridge.Callback;

public class b_2 {
    /** The JS callback, null once answered; d the selection limit (0: none); b keep base64. */
    public Callback c;
    public int d;
    public boolean b;

    public b_2(Callback c, int d, boolean b) {
        this.c = c;
        this.d = d;
        this.b = b;
    }
}
