// Stand-in for the host ERP platform: stream helpers.
package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;

public final class FileAndStreamUtils {

    private FileAndStreamUtils() {
    }

    /** All bytes of the stream, which is then closed; no stream gives null. */
    public static byte[] readBytes(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }
}
