// Stand-in for the host ERP platform: exports a filled JasperPrint to PDF bytes.
package br.com.meldaria.sps.conversion.converter;

import br.com.meldaria.modelcore.util.ReportException;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class JasperPrintToExportedByteArrayConverter {
    public byte[] convert(JasperPrint print) throws ReportException {
        try {
            return JasperExportManager.exportReportToPdf(print);
        } catch (Exception e) {
            throw new ReportException("Erro ao exportar o relatorio para PDF: " + e.getMessage(), e);
        }
    }
}
