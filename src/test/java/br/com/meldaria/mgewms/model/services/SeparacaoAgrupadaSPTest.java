package br.com.meldaria.mgewms.model.services;

import static br.com.meldaria.mgewms.model.services.RecebimentoSPTest.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import java.time.Duration;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Grouping released separations of one area and load order into a mother separation (one trolley). */
class SeparacaoAgrupadaSPTest extends WmsTestBase {
    private static final String SP = "SeparacaoAgrupadaSP.gerarSeparacaoAgrupada";
    private static final String SEPARACOES = "<separacoes><separacao NUSEPARACAO=\"11\"/><separacao NUSEPARACAO=\"12\"/></separacoes>";

    @BeforeEach
    void rows() {
        // The company defers to the area (A); area 2 groups up to 4 trolleys of 100 kg / 1 m3.
        // Separations 11 and 12 (load order 600) pick 2 and 3 of product 2000 (0.5 kg each).
        sql("""
INSERT INTO TGFEMP (CODEMP, UTILIZAWMS, USASEPAGRUPROD) VALUES (1, 'S', 'A');
INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP, CODAREACONF, TIPOSEP, USASEPAGRUPROD, QTCHECKSEP, PESMAXSEPAGRU, VOLCHECKSEPROD, QTPEDSEPAGR) VALUES (2, 'AREA PEDIDO', 2, 'P', 'S', 4, 100, 1, 0);
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, PESOBRUTO, M3) VALUES (2000, 'PORCA', 'UN', 0.5, 0.01);
INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO, CODUSU) VALUES (21, 3, 'A', 0), (22, 3, 'A', 0);
INSERT INTO TGWSEP (NUSEPARACAO, CODONDA, NUTAREFA, NUNOTA, NUMNOTA, CODEMPOC, ORDEMCARGA, CODAREASEP, CODDOCA, CODENDDOCA, SITUACAO) VALUES
 (11, 1, 21, 5004, 44, 1, 600, 2, 1, 90, 1), (12, 1, 22, 5005, 45, 1, 600, 2, 1, 90, 1);
INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, TIPTAREFA, CODEMP, CODLOCAL, CODPROD, CONTROLE, CODENDORIGEM, CODENDDESTINO, CODVOLORIG, CODVOLDEST, QTDORIG, QTDDEST, QTDVOLPAD) VALUES
 (21, 1, 'A', 'A', 1, 0, 2000, ' ', 11, 33, 'UN', 'UN', 2, 2, 2), (22, 1, 'A', 'A', 1, 0, 2000, ' ', 11, 33, 'UN', 'UN', 3, 3, 3);
""");
    }

    @Test
    void gerarSeparacaoAgrupadaMergesTheSeparationsIntoAMotherWithOneItemPerProduct() throws Exception {
        Element mae = call(SP, SEPARACOES).getChild("separacoesAgrupadas").getChild("separacao");
        assertEquals("13", mae.getAttributeValue("NUSEPARACAO"));
        assertEquals(2, mae.getChildren("filha").size());
        assertEquals(2, number("SELECT COUNT(*) FROM TGWSEP WHERE NUSEPMAE = 13"));
        assertEquals(5, number("SELECT I.QTDORIG FROM TGWSEP S JOIN TGWITT I ON I.NUTAREFA = S.NUTAREFA WHERE S.NUSEPARACAO = 13 AND I.SITUACAO = 'A' AND I.CODENDORIGEM = 11"));
        assertEquals(600, number("SELECT T.ORDEMCARGA FROM TGWTAR T JOIN TGWSEP S ON S.NUTAREFA = T.NUTAREFA WHERE S.NUSEPARACAO = 13"));
        assertEquals(5, number("SELECT SUM(QTDFILHA) FROM TGWSVAR WHERE NUSEPMAE = 13 AND SEQITTMAE = 1"));
        assertEquals(2, number("SELECT COUNT(*) FROM TGWQCK WHERE NUSEPMAE = 13"));
        // The daughters' items are closed, so the goods are picked once.
        assertEquals(5, number("SELECT SUM(QTDORIG) FROM TGWITT WHERE SITUACAO = 'A'"));
    }

    @Test
    void gerarSeparacaoAgrupadaWithNoVolumeLimitGroupsByWeightAlone() throws Exception {
        // A volume limit of 0 is off: each separation takes one 100 kg trolley, and both fit in 4.
        sql("UPDATE TGWARS SET VOLCHECKSEPROD = 0;\n");
        Element mae = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> call(SP, SEPARACOES)).getChild("separacoesAgrupadas").getChild("separacao");
        assertEquals(2, mae.getChildren("filha").size());
    }

    @Test
    void gerarSeparacaoAgrupadaWithNoTrolleyFailsInsteadOfLooping() throws Exception {
        // Zero trolleys per cart: no separation fits on an empty one, so the grouping stops with an error.
        sql("UPDATE TGWARS SET QTCHECKSEP = 0;\n");
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> error(SP, SEPARACOES)).contains("Falha no agrupamento"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSEP WHERE NUSEPMAE IS NOT NULL OR NUSEPARACAO > 12"));
    }

    @Test
    void gerarSeparacaoAgrupadaLeavesAloneWhatExceedsATrolleyOrIsNotReleased() throws Exception {
        // 1 trolley of 1 kg: separation 12 (1.5 kg) cannot go on one, 11 alone is not a group.
        sql("UPDATE TGWARS SET QTCHECKSEP = 1, PESMAXSEPAGRU = 1;\n");
        List<?> separacoes = call(SP, SEPARACOES).getChild("separacoesAgrupadas").getChildren("separacao");
        assertEquals(2, separacoes.size());
        assertTrue(((Element) separacoes.get(0)).getChildren("filha").isEmpty());
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSEP WHERE NUSEPMAE IS NOT NULL OR NUSEPARACAO > 12"));
        assertEquals(2, number("SELECT COUNT(*) FROM TGWITT WHERE SITUACAO = 'A'"));

        // Not released (SITUACAO 0) or in an area that does not group: nothing to group.
        sql("UPDATE TGWARS SET QTCHECKSEP = 4, PESMAXSEPAGRU = 100;\nUPDATE TGWSEP SET SITUACAO = 0;\n");
        assertTrue(call(SP, SEPARACOES).getChild("separacoesAgrupadas").getChildren().isEmpty());
        assertTrue(error(SP, "<separacoes><separacao/></separacoes>").contains("NUSEPARACAO"));
    }
}
