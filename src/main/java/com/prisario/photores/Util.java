/*
 * Holds a null-tolerant close helper; a null argument is simply skipped, so callers can pass a
 * stream that was never opened.
 */
package com.prisario.photores;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    /**
     * Closes the stream, if any. A failure to close is only logged, so it never hides the
     * caller's own result.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
