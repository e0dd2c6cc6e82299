// Stand-in for the host ERP platform: Java serialization of objects to bytes.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    public static byte[] getByteArray(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }
}
