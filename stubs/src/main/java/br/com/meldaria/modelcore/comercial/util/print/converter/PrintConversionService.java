// Stand-in for the host ERP platform: converts a filled report into the content a print job carries.
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.sps.conversion.converter.JasperPrintToExportedByteArrayConverter;

import net.sf.jasperreports.engine.JasperPrint;

public class PrintConversionService {
    private static final PrintConversionService INSTANCE = new PrintConversionService();

    public static PrintConversionService getInstance() {
        return INSTANCE;
    }

    /** Only byte[] (PDF) is a supported target. */
    public byte[] convert(JasperPrint print, Class<?> target) throws ReportException {
        if (target != byte[].class) {
            throw new IllegalArgumentException("Conversao nao suportada: " + target.getName());
        }
        return new JasperPrintToExportedByteArrayConverter().convert(print);
    }
}
