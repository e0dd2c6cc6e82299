// Stand-in for the host ERP platform: a compiled report template that fills with JasperReports.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.sps.conversion.converter.JasperPrintToExportedByteArrayConverter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public class Report {
    private final JasperReport jasperReport;

    public Report(JasperReport jasperReport) {
        this.jasperReport = jasperReport;
    }

    /** Fills from a JRDataSource, or runs the report's own query on a Connection. */
    public JasperPrint buildJasperPrint(Map<String, Object> params, Object source) throws ReportException {
        try {
            if (source instanceof Connection) {
                return JasperFillManager.fillReport(jasperReport, params, (Connection) source);
            }
            return JasperFillManager.fillReport(jasperReport, params, (JRDataSource) source);
        } catch (Exception e) {
            throw new ReportException("Erro ao preencher o relatorio " + jasperReport.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Fills from the data source; the connection serves the report's subreports and queries. */
    public JasperPrint buildJasperPrint(Map<String, Object> params, JRMapCollectionDataSource ds, Connection conn) throws ReportException {
        Map<String, Object> all = new HashMap<>(params);
        all.putIfAbsent(JRParameter.REPORT_CONNECTION, conn);
        return buildJasperPrint(all, ds);
    }

    /** Fills the report and exports it to PDF. */
    public byte[] fill(Map<String, Object> params, Connection conn, JRMapCollectionDataSource ds) throws ReportException {
        return new JasperPrintToExportedByteArrayConverter().convert(buildJasperPrint(params, ds, conn));
    }
}
