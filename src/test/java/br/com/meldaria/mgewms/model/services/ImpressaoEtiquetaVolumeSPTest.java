/*
 * Tests the volume-label service and the job that prints pending labels, using the printing and
 * preview output as well as the database rows. rows() seeds company 1 with label model 1, whose
 * layout is the bundled JRXML template. It also seeds area 1 with printer ZEBRA1, area 2 with no
 * printer, and labels 1 and 2 of note 100 in separation 1. Direct calls go through the base
 * class's call/error helpers. Preview and template download are posted through post(), which
 * starts an embedded Jetty server with sessions on first use, and stop() shuts it down after each
 * test. Printed PDFs and session files are looked up under the per-test temp directory, and
 * printed() and pdfText() read them.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.dao.Database;
import br.com.meldaria.mgewms.WmsTestBase;
import br.com.meldaria.runner.ServiceDispatcher;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ImpressaoEtiquetaVolumeSP (template, preview, print) and the job that prints the unprinted labels. */
class ImpressaoEtiquetaVolumeSPTest extends WmsTestBase {
    /**
     * Classpath resource that rows() stores as the layout of model 1, and that the download test
     * compares byte for byte with the file kept in the session.
     */
    private static final String TEMPLATE = "/br/com/meldaria/mgewms/model/templates/modeloEtiquetaVolume.jrxml";
    /**
     * Selects labels 1 and 2 through repeated IDREV elements.
     */
    private static final String LABELS_1_2 = "<params><IDREV>1</IDREV><IDREV>2</IDREV></params>";

    /**
     * JUnit gives each test a fresh directory, so the print and files folders start empty and the
     * counts from printed() cover only the current test.
     */
    @TempDir
    Path dir;
    /**
     * Null until the first post() in a test, then reused by later posts in that test.
     */
    private Server server;

    @BeforeEach
    void rows() throws Exception {
        // The tests look for printed files under dir/print and session files under dir/files, so
        // both properties are set before any service runs.
        System.setProperty("mgewms.print.dir", dir.resolve("print").toString());
        System.setProperty("mgewms.files.dir", dir.resolve("files").toString());
        // Company 1 prints with label model 1; area 1 has printer ZEBRA1, area 2 none. Note 100 (order 555) of
        // partner 10, carrier 20, has labels 1 and 2 in separation 1.
        sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'EMPRESA TESTE');\n"
            + "INSERT INTO TGFEMP (CODEMP, MODETQVOL) VALUES (1, 1);\n"
            + "INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP, IMPRESSORAETQVOL) VALUES (1, 'AREA 1', 'ZEBRA1'), (2, 'AREA 2', NULL);\n"
            + "INSERT INTO TGFPAR (CODPARC, NOMEPARC, NOMEEND, NUMEND, NOMEBAI, NOMECID, UF) VALUES\n"
            + " (10, 'CLIENTE UM', 'RUA A', '12', 'CENTRO', 'CIDADE', 'SP'), (20, 'TRANSPORTES X', 'RUA B', '1', 'BAIRRO', 'CIDADE', 'SP');\n"
            + "INSERT INTO TGWDCA (CODDOCA, DESCRICAO, CODEND, SITUACAO) VALUES (1, 'DOCA 1', 50, 'R');\n"
            + "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODPARCTRANSP, ORDEMCARGA, CODDOCA) VALUES (100, 555, 1, 10, 20, 100, 1);\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA, CODAREASEP, CODDOCA) VALUES (1, 1000, 1, 1), (2, 1001, 2, 1);\n"
            + "INSERT INTO TGWREV (IDREV, NUSEPARACAO, NUNOTA, SEQETIQUETA, CODUSUCONF, DHINC) VALUES\n"
            + " (1, 1, 100, 1, 0, LOCALTIMESTAMP), (2, 1, 100, 2, 0, LOCALTIMESTAMP);\n");
        // The layout is the whole JRXML text, read as UTF-8 and bound as a parameter; NURFE 1 is
        // the model that TGFEMP.MODETQVOL points to for company 1.
        try (InputStream in = getClass().getResourceAsStream(TEMPLATE);
                PreparedStatement ps = Database.connection().prepareStatement("INSERT INTO TSIRFE (NURFE, DESCRICAO, LAYOUT) VALUES (1, 'Etiqueta de volume', ?)")) {
            ps.setString(1, IOUtils.toString(in, StandardCharsets.UTF_8));
            ps.execute();
            Database.commit();
        } finally {
            // Runs in finally so the connection is released even when reading the template or the
            // insert fails.
            Database.release();
        }
    }

    @AfterEach
    void stop() throws Exception {
        // Only tests that used post() started a server.
        if (server != null) {
            server.stop();
        }
    }

    /** The response body of a call posted over HTTP (the calls that keep a file in the HTTP session). */
    private Element post(String serviceName, String requestBody) throws Exception {
        if (server == null) {
            // Port 0 lets the OS choose a free port; the real port is read back from the connector
            // before each request.
            server = new Server(0);
            // SESSIONS gives requests an HttpSession, which the service needs in order to keep the
            // preview PDF or template key there.
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.addServlet(new ServletHolder(new HttpServlet() {
                @Override
                protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                    // The service name comes from the query string and the raw body is passed
                    // through unchanged; the request object itself is handed on so the service can
                    // reach the session.
                    response.getWriter().write(ServiceDispatcher.call(request.getParameter("serviceName"),
                        IOUtils.toString(request.getReader()), BigDecimal.ZERO, request));
                }
            }), "/mgewms/service.sbr");
            server.setHandler(context);
            server.start();
        }
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + port + "/mgewms/service.sbr?serviceName=" + serviceName).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // Wraps the body in the serviceRequest/requestBody envelope; an empty body, as in the
        // template download, gives an empty requestBody element.
        http.getOutputStream().write(("<serviceRequest><requestBody>" + requestBody + "</requestBody></serviceRequest>").getBytes(StandardCharsets.UTF_8));
        Element response = new SAXBuilder().build(new StringReader(IOUtils.toString(http.getInputStream(), StandardCharsets.UTF_8))).getRootElement();
        // Status "1" is success; on any other status the response's statusMessage becomes the
        // assertion message.
        assertEquals("1", response.getAttributeValue("status"), response.getChildText("statusMessage"));
        return response.getChild("responseBody");
    }

    private File[] printed() {
        // listFiles returns null while the print directory does not exist, which happens when
        // nothing was printed, so it maps to an empty array and length checks give 0.
        File[] files = dir.resolve("print").toFile().listFiles();
        return files == null ? new File[0] : files;
    }

    /** The decoded content streams of a PDF file (pages and the forms a merged preview draws them from), after checking the header. */
    private static String pdfText(Path pdf) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf);
        // Latin-1 maps each byte to one char, so the first four bytes compare exactly against the
        // PDF header.
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
        PdfReader reader = new PdfReader(bytes);
        StringBuilder text = new StringBuilder();
        // Visits each indirect object from 1 to the xref size minus one, keeping non-image
        // streams. This includes page contents and any form XObjects a merged preview draws from,
        // so text checks do not depend on how pages are built.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            if (object instanceof PRStream && !PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE))) {
                // Latin-1 keeps literal strings such as CLIENTE UM readable inside the content
                // operators.
                text.append(new String(PdfReader.getStreamBytes((PRStream) object), StandardCharsets.ISO_8859_1));
            }
        }
        return text.toString();
    }

    @Test
    void imprimirEtiquetasPrintsOnePdfAndStampsTheLabels() throws Exception {
        Element qtd = call("ImpressaoEtiquetaVolumeSP.imprimirEtiquetas", LABELS_1_2).getChild("quantidade");
        assertEquals("2", qtd.getAttributeValue("quantidadeEtiquetas"));
        // Printing stamps DHIMPRESSAO on both selected labels.
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGWREV WHERE DHIMPRESSAO IS NULL")).longValue());
        // Both labels go into a single PDF, with one page per label, as the page count checks
        // next.
        assertEquals(1, printed().length);
        assertEquals(2, new PdfReader(printed()[0].getPath()).getNumberOfPages());
        String text = pdfText(printed()[0].toPath());
        assertTrue(text.contains("CLIENTE UM") && text.contains("Volume 1") && text.contains("Volume 2") && text.contains("TRANSPORTES X"), text);
    }

    @Test
    void previsualizarEtiquetasKeepsAPdfInTheSessionWithoutStamping() throws Exception {
        // The preview returns a key, and the PDF lives at files/<key>/etiqueta_volume.pdf.
        String key = post("ImpressaoEtiquetaVolumeSP.previsualizarEtiquetas", LABELS_1_2).getChild("chave").getAttributeValue("valor");
        Path pdf = dir.resolve("files").resolve(key).resolve("etiqueta_volume.pdf");
        assertEquals(2, new PdfReader(Files.readAllBytes(pdf)).getNumberOfPages());
        assertTrue(pdfText(pdf).contains("CLIENTE UM"));
        // Unlike printing, the preview leaves both labels unstamped and writes nothing to the
        // print directory.
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGWREV WHERE DHIMPRESSAO IS NULL")).longValue());
        assertEquals(0, printed().length);
    }

    @Test
    void baixarModeloPadraoKeepsTheBundledTemplateInTheSession() throws Exception {
        String key = post("ImpressaoEtiquetaVolumeSP.baixarModeloPadrao", "").getChildText("chaveModeloPadrao");
        // The key starts with the template file name, and the file keeps that name inside the
        // key's folder.
        assertTrue(key.startsWith("modeloEtiquetaVolume.jrxml_"), key);
        try (InputStream in = getClass().getResourceAsStream(TEMPLATE)) {
            assertArrayEquals(IOUtils.toByteArray(in), Files.readAllBytes(dir.resolve("files").resolve(key).resolve("modeloEtiquetaVolume.jrxml")));
        }
    }

    @Test
    void labelsNeedASelectionAModelAndAPrinter() throws Exception {
        // An empty selection is refused, with a different message for preview and for print.
        assertEquals("Nenhuma etiqueta selecionada para pré-visualização.", error("ImpressaoEtiquetaVolumeSP.previsualizarEtiquetas", "<params/>"));
        assertEquals("Nenhuma etiqueta selecionada para impressão.", error("ImpressaoEtiquetaVolumeSP.imprimirEtiquetas", "<params/>"));
        // Label 3 belongs to separation 2, whose area 2 has no printer; the message names company
        // 1, the company of note 100.
        sql("INSERT INTO TGWREV (IDREV, NUSEPARACAO, NUNOTA, SEQETIQUETA, CODUSUCONF) VALUES (3, 2, 100, 3, 0);");
        assertEquals("Impressora para impressão de etiquetas não configurada para a empresa 1",
            error("ImpressaoEtiquetaVolumeSP.imprimirEtiquetas", "<params><IDREV>3</IDREV></params>"));
        // With no model for company 1, labels 1 and 2 fail on the model even though area 1 has a
        // printer.
        sql("UPDATE TGFEMP SET MODETQVOL = NULL;");
        assertEquals("Modelo de etiqueta de volume não encontrato para a empresa 1", error("ImpressaoEtiquetaVolumeSP.imprimirEtiquetas", LABELS_1_2));
        // None of the three failed calls stamped a label or left a printed file.
        assertEquals(3L, ((Number) value("SELECT COUNT(*) FROM TGWREV WHERE DHIMPRESSAO IS NULL")).longValue());
        assertEquals(0, printed().length);
    }

    @Test
    void theJobPrintsEachSeparationsRecentUnprintedLabelsAndSkipsTheUnconfigured() throws Exception {
        // Label 3: area without printer; label 4: older than five days; label 5: printed already.
        sql("INSERT INTO TGWREV (IDREV, NUSEPARACAO, NUNOTA, SEQETIQUETA, CODUSUCONF, DHINC, DHIMPRESSAO) VALUES\n"
            + " (3, 2, 100, 3, 0, LOCALTIMESTAMP, NULL), (4, 1, 100, 4, 0, DATEADD(DAY, -6, LOCALTIMESTAMP), NULL),\n"
            + " (5, 1, 100, 5, 0, LOCALTIMESTAMP, TIMESTAMP '2024-01-01 10:00:00');");
        runJob(new AgendadorImpressaoEtiquetasJobSession());
        // Label 3 stays pending because its area has no printer, and label 4 because it is six
        // days old against the five-day window. Label 5 was already stamped, and labels 1 and 2
        // were printed.
        assertEquals("3,4", value("SELECT LISTAGG(CAST(IDREV AS INT), ',') WITHIN GROUP (ORDER BY IDREV) FROM TGWREV WHERE DHIMPRESSAO IS NULL"));
        assertNotNull(value("SELECT DHIMPRESSAO FROM TGWREV WHERE IDREV = 2"));
        // Separation 1's two recent labels give one PDF, which includes volume 2.
        assertEquals(1, printed().length);
        assertTrue(pdfText(printed()[0].toPath()).contains("Volume 2"));
        // Only PDFs are left in the print directory.
        assertNull(Stream.of(printed()).filter(f -> !f.getName().endsWith(".pdf")).findAny().orElse(null));
    }

    @Test
    void theJobKeepsTheLabelsItPrintedBeforeASeparationThatFails() throws Exception {
        // Separation 3 (label 6) is of company 2, whose label model 9 does not exist.
        sql("INSERT INTO TGFEMP (CODEMP, MODETQVOL) VALUES (2, 9);\n"
            + "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC) VALUES (200, 556, 2, 10);\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA, CODAREASEP) VALUES (3, 1002, 1);\n"
            + "INSERT INTO TGWREV (IDREV, NUSEPARACAO, NUNOTA, SEQETIQUETA, CODUSUCONF, DHINC) VALUES (6, 3, 200, 1, 0, LOCALTIMESTAMP);");
        // Separation 3 fails on the missing model 9, and the job's exception comes out of runJob
        // wrapped in InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> runJob(new AgendadorImpressaoEtiquetasJobSession()));
        // Only label 6 is still pending: the stamps on labels 1 and 2, and their PDF, survive the
        // later failure.
        assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGWREV WHERE DHIMPRESSAO IS NULL")).longValue());
        assertEquals(1, printed().length);
    }
}
