/*
 * Tests the load-order (OC) release service: the area summary, release of replenishments, dock
 * change, and release or cancellation of separations. rows() seeds OC 100 of company 1 at dock 1
 * (address 50), docks 2 (free) and 3 (reserved), and area 1 spanning addresses 10 to 20, where 20
 * is an intermediate picking. It also seeds task 1000 with separation 1 and two open items of
 * product 500, 4 and 6 units, going from address 10 to the dock. Requests are XML fragments built
 * from OC and liberar(), and results are read back with value() and num().
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** LiberacaoOrdemCargaSP: summary, replenishment release, dock change and release of an OC's separations. */
class LiberacaoOrdemCargaSPTest extends WmsTestBase {
    /**
     * The OC request, used alone or embedded by liberar() inside RESUMO.
     */
    private static final String OC = "<ORDENSCARGA><oc ORDEMCARGA=\"100\" CODEMP=\"1\"/></ORDENSCARGA>";

    /**
     * The pending entry of 10 at address 50 equals the 4 + 6 units the two items carry there; the
     * dock-change test moves it.
     */
    @BeforeEach
    void rows() {
        // OC 100 at dock 1 (address 50); area 1 covers 01.01..01.09, 01.09 an intermediate picking; two items of
        // product 500 leave 01.01 (address group 7) for the dock.
        sql("INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODDOCA) VALUES (1, 100, 1);\n"
            + "INSERT INTO TGWDCA (CODDOCA, DESCRICAO, CODEND, SITUACAO) VALUES (1, 'DOCA 1', 50, 'R'), (2, 'DOCA 2', 51, 'L'), (3, 'DOCA 3', 52, 'R');\n"
            + "INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP) VALUES (1, 'AREA 1');\n"
            + "INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND, PICKINGINT) VALUES (10, '01.01', 'PICKING', 'N'),\n"
            + " (20, '01.09', 'PK INTERMEDIARIO', 'S'), (50, '09.01', 'DOCA 1', 'N'), (51, '09.02', 'DOCA 2', 'N');\n"
            + "INSERT INTO TGWEAS (CODAREASEP, CODENDINI, CODENDFIM) VALUES (1, 10, 20);\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, PESOBRUTO) VALUES (500, 'CAIXA', 'UN', 2);\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO, CODEMPOC, ORDEMCARGA) VALUES (1000, 3, 'A', 1, 100);\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA, NUMNOTA, CODEMPOC, ORDEMCARGA, CODAREASEP, CODDOCA, CODENDDOCA, LIBERADA, LIBERAREAB)\n"
            + " VALUES (1, 1000, 0, 1, 100, 1, 1, 50, 'N', 'N');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODEMP, CODLOCAL, CODPROD, CONTROLE, CODENDORIGEM, CODENDDESTINO,\n"
            + " CODVOLORIG, CODVOLDEST, QTDORIG, QTDDEST, QTDVOLPAD, CODAREASEP) VALUES\n"
            + " (1000, 1, 'A', 1, 0, 500, ' ', 10, 50, 'UN', 'UN', 4, 4, 4, 1), (1000, 2, 'A', 1, 0, 500, ' ', 10, 50, 'UN', 'UN', 6, 6, 6, 1);\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ENTRADASPEND) VALUES (1, ' ', 50, 500, 'UN', 10);\n");
    }

    /**
     * Builds a release request for area 1 alone, with the LIBERADA and LIBERAREAB flags the caller
     * wants.
     */
    private static String liberar(String liberada, String liberaReab) {
        return "<RESUMO>" + OC + "<AREASSEP><a AREASEP=\"1\" LIBERADA=\"" + liberada + "\" LIBERAREAB=\"" + liberaReab + "\"/></AREASSEP></RESUMO>";
    }

    /** A number read as plain text without trailing zeros. */
    private static String num(String query) throws Exception {
        Object v = value(query);
        // stripTrailingZeros turns 2.00 into 2, and toPlainString turns the resulting 1E+1 for ten
        // back into "10".
        return v == null ? null : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    void resumoSumsTheAreasWeightAndTasks() throws Exception {
        Element sep = call("LiberacaoOrdemCargaSP.gerarResumoSeparacao", OC).getChild("RESUMOSEPARACAO").getChild("SEPARACAO");
        assertEquals("1", sep.getAttributeValue("AREASEP"));
        assertEquals("AREA 1", sep.getAttributeValue("DESCRAREASEP"));
        // Total weight 20 = (4 + 6) units times gross weight 2; compareTo ignores scale
        // differences such as 20.000.
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(sep.getAttributeValue("PESOTOTAL"))));
        assertEquals("N", sep.getAttributeValue("LIBERADA"));
        // Only task 1000 belongs to the area.
        assertEquals("1", sep.getAttributeValue("QTDTAREFA"));
    }

    @Test
    void liberarReabastecimentosReleasesTheSeparationsAtTheOcsDock() throws Exception {
        // Separation 2 sits at dock 3, not at the dock 1 named in the request.
        sql("INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA, CODEMPOC, ORDEMCARGA, CODAREASEP, CODDOCA, LIBERAREAB) VALUES (2, 1001, 1, 100, 1, 3, 'N');");
        call("LiberacaoOrdemCargaSP.liberarReabastecimentos", "<ORDENSCARGA><oc ORDEMCARGA=\"100\" CODEMP=\"1\" CODDOCA=\"1\"/></ORDENSCARGA>");
        // Only the separation at the requested dock gets LIBERAREAB set; separation 2 keeps N.
        assertEquals("S", value("SELECT LIBERAREAB FROM TGWSEP WHERE NUSEPARACAO = 1"));
        assertEquals("N", value("SELECT LIBERAREAB FROM TGWSEP WHERE NUSEPARACAO = 2"));
    }

    @Test
    void alterarDocaMovesTheOcItsSeparationsItemsAndPendingEntry() throws Exception {
        call("LiberacaoOrdemCargaSP.alterarDocaOrdensCarga",
            "<ORDENSCARGA><oc ORDEMCARGA=\"100\" CODEMP=\"1\" CODDOCAORIG=\"1\" NROFROTA=\"7\" CODDOCADEST=\"2\"/></ORDENSCARGA>");
        assertEquals("2", num("SELECT CODDOCA FROM TGFORD WHERE ORDEMCARGA = 100"));
        assertEquals("7", value("SELECT NROFROTA FROM TGFORD WHERE ORDEMCARGA = 100"));
        // The old dock becomes free (L) and the new one reserved (R).
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 1"));
        assertEquals("R", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 2"));
        // The separation's dock address, both items' destinations and the pending entry all follow
        // dock 2's address 51, and 50's pending drops to 0.
        assertEquals("51", num("SELECT CODENDDOCA FROM TGWSEP WHERE NUSEPARACAO = 1"));
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGWITT WHERE CODENDDESTINO = 51")).longValue());
        assertEquals("10", num("SELECT ENTRADASPEND FROM TGWEST WHERE CODEND = 51"));
        assertEquals("0", num("SELECT ENTRADASPEND FROM TGWEST WHERE CODEND = 50"));
    }

    @Test
    void alterarDocaRefusesABusyDockOrAStartedTaskAndUndoesTheOc() throws Exception {
        // Dock 3 is already reserved, so it is refused.
        String msg = error("LiberacaoOrdemCargaSP.alterarDocaOrdensCarga",
            "<ORDENSCARGA><oc ORDEMCARGA=\"100\" CODEMP=\"1\" CODDOCAORIG=\"1\" NROFROTA=\"7\" CODDOCADEST=\"3\"/></ORDENSCARGA>");
        assertEquals("Doca 3 não está disponível.", msg);
        // An item in situation E counts as a started task.
        sql("UPDATE TGWITT SET SITUACAO = 'E' WHERE SEQUENCIA = 2;");
        msg = error("LiberacaoOrdemCargaSP.alterarDocaOrdensCarga",
            "<ORDENSCARGA><oc ORDEMCARGA=\"100\" CODEMP=\"1\" CODDOCAORIG=\"1\" NROFROTA=\"7\" CODDOCADEST=\"2\"/></ORDENSCARGA>");
        assertTrue(msg.contains("pois já existem tarefas iniciadas"), msg);
        // After the refusal the OC still has dock 1 and no fleet number, so the partly applied
        // change was undone.
        assertEquals("1", num("SELECT CODDOCA FROM TGFORD WHERE ORDEMCARGA = 100"));
        assertNull(value("SELECT NROFROTA FROM TGFORD WHERE ORDEMCARGA = 100"));
    }

    @Test
    void liberarSeparacoesRoutesTheItemsThroughTheIntermediatePickingInOneGroupedItem() throws Exception {
        // Linking address 10 to address group 7 is what sends the release through the intermediate
        // picking; without it the release is plain.
        sql("INSERT INTO TGWEGE (CODEND, CODGEN) VALUES (10, 7);");
        call("LiberacaoOrdemCargaSP.liberarSeparacoes", liberar("S", "N"));
        assertEquals("S", value("SELECT LIBERADA FROM TGWSEP WHERE NUSEPARACAO = 1"));
        // Releasing also sets LIBERAREAB to S even though the request asked for N.
        assertEquals("S", value("SELECT LIBERAREAB FROM TGWSEP WHERE NUSEPARACAO = 1"));
        // Task code 15 is the replenishment task opened for the OC.
        String reab = num("SELECT NUTAREFA FROM TGWTAR WHERE CODTAREFA = 15 AND ORDEMCARGA = 100 AND CODEMPOC = 1 AND SITUACAO = 'A'");
        // The separation items now leave the intermediate picking; one replenishment item of 10 brings them there.
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGWITT WHERE NUTAREFA = 1000 AND CODENDORIGEM = 20")).longValue());
        assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGWITT WHERE NUTAREFA = " + reab)).longValue());
        // The two items, 4 and 6, are grouped into one replenishment item of 10 from 10 to the
        // intermediate picking 20.
        assertEquals("10|20|10", value("SELECT CONCAT(CAST(CODENDORIGEM AS INT), '|', CAST(CODENDDESTINO AS INT), '|', CAST(QTDORIG AS INT))"
            + " FROM TGWITT WHERE NUTAREFA = " + reab));
        String seq = num("SELECT SEQUENCIA FROM TGWITT WHERE NUTAREFA = " + reab);
        // One dependency row links each of the two separation items to that single replenishment
        // item.
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGWTDP WHERE NUTAREFADEP = 1000 AND NUTAREFA = " + reab
            + " AND SEQUENCIA = " + seq)).longValue());
        // The picking expects 10 in from the replenishment and 10 out to the dock.
        assertEquals("10", num("SELECT ENTRADASPEND FROM TGWEST WHERE CODEND = 20"));
        assertEquals("10", num("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 20"));
    }

    @Test
    void liberarSeparacoesFailsWithoutAFreeIntermediatePickingAndRollsBack() throws Exception {
        // Stock of product 501 already at address 20 leaves no free intermediate picking.
        sql("INSERT INTO TGWEGE (CODEND, CODGEN) VALUES (10, 7);\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE) VALUES (1, ' ', 20, 501, 'UN', 3);");
        assertEquals("Não há picking intermediário disponível para esta ordem de carga: 100.",
            error("LiberacaoOrdemCargaSP.liberarSeparacoes", liberar("S", "N")));
        assertEquals("N", value("SELECT LIBERADA FROM TGWSEP WHERE NUSEPARACAO = 1"));
        // The failure leaves the separation unreleased and no replenishment task behind.
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGWTAR WHERE CODTAREFA = 15")).longValue());
    }

    @Test
    void liberarSeparacoesRulesOnAreasUndefinedDockAndCancellation() throws Exception {
        // An empty area list is refused.
        assertTrue(error("LiberacaoOrdemCargaSP.liberarSeparacoes", "<RESUMO>" + OC + "<AREASSEP/></RESUMO>").startsWith("Selecione pelo menos uma área"));
        // Without an address group there is no intermediate picking: a plain release.
        call("LiberacaoOrdemCargaSP.liberarSeparacoes", liberar("S", "N"));
        assertEquals("S", value("SELECT LIBERADA FROM TGWSEP WHERE NUSEPARACAO = 1"));
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGWTAR WHERE CODTAREFA = 15")).longValue());
        // Cancelling the release: refused once a task started, done while none did.
        sql("UPDATE TGWITT SET SITUACAO = 'E' WHERE SEQUENCIA = 1;");
        assertTrue(error("LiberacaoOrdemCargaSP.liberarSeparacoes", liberar("N", "N"))
            .startsWith("Não é possível cancelar a liberação da área de separação 1"));
        sql("UPDATE TGWITT SET SITUACAO = 'A' WHERE SEQUENCIA = 1;");
        call("LiberacaoOrdemCargaSP.liberarSeparacoes", liberar("N", "N"));
        assertEquals("N", value("SELECT LIBERADA FROM TGWSEP WHERE NUSEPARACAO = 1"));
        // The undefined dock (parameter) cannot be released to.
        sql("INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('wms.endereco.doca.indefinida', 1);");
        assertTrue(error("LiberacaoOrdemCargaSP.liberarSeparacoes", liberar("S", "N")).contains("pois a doca utilizada é indefinida 1"));
        assertEquals("N", value("SELECT LIBERADA FROM TGWSEP WHERE NUSEPARACAO = 1"));
    }
}
