// Stand-in for the host ERP platform: loads a report template (jrxml) from TSIRFE and compiles it with JasperReports.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sf.jasperreports.engine.design.JRJdk13Compiler;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public Report getReport(BigDecimal nuRfe, EntityFacade facade) throws ReportException {
        String layout;
        JdbcWrapper jdbc = null;
        try {
            jdbc = facade.getJdbcWrapper();
            jdbc.openSession();
            PreparedStatement ps = jdbc.getPreparedStatement("SELECT LAYOUT FROM TSIRFE WHERE NURFE = ?");
            ps.setBigDecimal(1, nuRfe);
            try (ps; ResultSet rs = ps.executeQuery()) {
                layout = rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            throw new ReportException("Erro ao ler o modelo de relatorio " + nuRfe + ": " + e.getMessage(), e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        if (layout == null) {
            throw new ReportException("Modelo de relatorio " + nuRfe + " nao encontrado (TSIRFE).", null);
        }
        // The in-process javac compiler: the default JDT (ecj 4.6) cannot read the Java 17 class library.
        try {
            return new Report(new JRJdk13Compiler().compileReport(JRXmlLoader.load(new ByteArrayInputStream(layout.getBytes(StandardCharsets.UTF_8)))));
        } catch (Exception e) {
            throw new ReportException("Erro ao compilar o modelo de relatorio " + nuRfe + ": " + e.getMessage(), e);
        }
    }
}
