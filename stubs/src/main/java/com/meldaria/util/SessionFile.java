// Stand-in for the host ERP platform: a file kept in the HTTP session; bound under a key, it is written to mgewms.files.dir/<key>/<file name>.
package com.meldaria.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SessionFile implements HttpSessionBindingListener {

    private final String fileName;
    private final byte[] data;

    private SessionFile(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
        return new SessionFile(fileName, data);
    }

    /** Stores the bytes under the session key, so the file can be served by that key. */
    @Override
    public void valueBound(HttpSessionBindingEvent event) {
        Path dir = Paths.get(System.getProperty("mgewms.files.dir", "./data/files"), event.getName());
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve(fileName), data);
        } catch (IOException e) {
            throw new UncheckedIOException("Arquivo de sessão não gravado: " + dir.resolve(fileName), e);
        }
    }

    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
    }
}
