// Stand-in for the host ERP platform: prints a job by writing its PDF into the folder of setting mgewms.print.dir.
package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PrintManager {
    private static final PrintManager INSTANCE = new PrintManager();

    public static PrintManager getInstance() {
        return INSTANCE;
    }

    /** Writes one file per job; false when the file cannot be written. */
    public boolean print(PrintInfo info) {
        try {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("mgewms.print.dir", "./data/print")));
            String prefix = String.valueOf(info.printKey).replaceAll("[^A-Za-z0-9._-]", "_") + "-";
            Files.write(Files.createTempFile(dir, prefix, ".pdf"), info.content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
