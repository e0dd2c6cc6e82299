/*
 * Exercises the occurrence-stock service: retornarEstoque returns divergence or avaria stock to a
 * storage address, transfereParaPerda sends avaria stock to the loss address, and
 * gerarNotasAjusteOcorrencia turns surplus and loss stock into confirmed notes. The fixture gives
 * company 1 its special addresses (divergence 91, avaria 92, loss 93, surplus 94), storage address
 * 10, blocked address 11 and dock address 12, stock of 5 on 91 and 8 on 92, and configured notes
 * 500 and 501 whose operation types 100 and 200 the generated notes reuse. Every refusal case also
 * checks that stock, tasks and notes stay as they were.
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

/** Occurrence stock: return to storage, avaria to perda, surplus and loss adjustment notes. */
class ConsultaEstoqueOcorrenciaSPTest extends WmsTestBase {
    /**
     * Prefix; each call appends the operation name.
     */
    private static final String SP = "ConsultaEstoqueOcorrenciaSP.";

    @BeforeEach
    void rows() {
        sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USALOCAL) VALUES (10, 'PARAFUSO', 'UN', 'N');\n"
            + "INSERT INTO TGFEMP (CODEMP, CODENDDIVERG, CODENDAVARIA, CODENDPERDA, CODENDSOBRA, WMSCODENDGAR, NOTAENTSOBRAWMS, NOTASAIPERDAWMS)"
            + " VALUES (1, 91, 92, 93, 94, 95, 500, 501);\n"
            + "INSERT INTO TGWEND (CODEND, ENDERECO, TIPO, ANALITICO, ATIVO, BLOQUEADO, EXCLCONF) VALUES (10, '01.01', 'AP', 'S', 'S', 'N', 'N'),"
            + " (11, '01.02', 'AP', 'S', 'S', 'S', 'N'), (12, '09.00', 'AP', 'S', 'S', 'N', 'N'), (91, '09.01', 'AP', 'S', 'S', 'N', 'N'),"
            + " (92, '09.02', 'AP', 'S', 'S', 'N', 'N'), (93, '09.03', 'AP', 'S', 'S', 'N', 'N'), (94, '09.04', 'AP', 'S', 'S', 'N', 'N');\n"
            + "INSERT INTO TGWDCA (CODDOCA, CODEND, SITUACAO) VALUES (1, 12, 'L');\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES"
            + " (1, ' ', 91, 10, 'UN', 5, 5), (1, ' ', 92, 10, 'UN', 8, 8);\n"
            + "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST, TIPATUALWMS, NAOINCCONF) VALUES"
            + " (100, TIMESTAMP '2024-01-01 00:00:00', 'C', 'E', 'E', 'N'), (200, TIMESTAMP '2024-01-01 00:00:00', 'V', 'B', 'B', 'N');\n"
            + "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA) VALUES"
            + " (500, 1, 0, 100, TIMESTAMP '2024-01-01 00:00:00', 'C', 'L'), (501, 1, 0, 200, TIMESTAMP '2024-01-01 00:00:00', 'V', 'L');\n");
    }

    /**
     * Builds retornarEstoque params for product 10 in UN, local 0 and an empty CONTROLE, moving
     * qtd from origem to the destination address.
     */
    private static String retorno(int origem, int destino, int qtd) {
        return "<params CODEMP=\"1\" CODEND=\"" + origem + "\" CODLOCAL=\"0\" CODPROD=\"10\" CONTROLE=\"\" CODVOLEST=\"UN\" CODENDDESTINO=\""
            + destino + "\" QTDDESTINO=\"" + qtd + "\"/>";
    }

    /**
     * Builds one transfereParaPerda item; an empty qtd yields an empty QTDENVIOPERDA element,
     * which the service refuses as a quantity not informed.
     */
    private static String perda(int codEnd, String qtd) {
        return "<item><CODEND>" + codEnd + "</CODEND><CODLOCAL>0</CODLOCAL><CODPROD>10</CODPROD><CODVOL>UN</CODVOL><QTDENVIOPERDA>" + qtd
            + "</QTDENVIOPERDA><CONTROLE/><CODPARC>0</CODPARC></item>";
    }

    /**
     * Builds gerarNotasAjusteOcorrencia params with one item per address, in the given order, all
     * for product 10 in UN; the boolean is written as true or false into gerarCompensacao.
     */
    private static String ajuste(boolean compensacao, int... enderecos) {
        StringBuilder b = new StringBuilder("<params codEmp=\"1\" gerarCompensacao=\"" + compensacao + "\">");
        for (int e : enderecos) {
            b.append("<item><CODEND>").append(e).append("</CODEND><CODLOCAL>0</CODLOCAL><CODPROD>10</CODPROD><CODVOLEST>UN</CODVOLEST><CONTROLE/></item>");
        }
        return b.append("</params>").toString();
    }

    /**
     * Reads the address's TGWEST ESTOQUE; the tests assert null for an address holding no stock,
     * such as 93 before any transfer and 93 and 94 after an adjustment.
     */
    private static BigDecimal estoque(int codEnd) throws Exception {
        return (BigDecimal) value("SELECT ESTOQUE FROM TGWEST WHERE CODEND = " + codEnd);
    }

    /**
     * Compares numeric values with compareTo, so 2 and 2.000000 match; actual goes through
     * toString, so BigDecimal, Long or String results all parse.
     */
    private static void assertQtd(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
    }

    @Test
    void retornarEstoqueMovesDivergenceStockToTheAddressInAFinishedTransfer() throws Exception {
        // From divergence address 91 the 3 units move at once (5 to 2 on 91, 0 to 3 on 10), and
        // both the task item and the task end finished.
        call(SP + "retornarEstoque", retorno(91, 10, 3));
        assertQtd("2", estoque(91));
        assertQtd("3", estoque(10));
        assertEquals("F", value("SELECT SITUACAO FROM TGWITT WHERE CODENDORIGEM = 91 AND CODENDDESTINO = 10"));
        assertEquals("F", value("SELECT SITUACAO FROM TGWTAR"));
    }

    @Test
    void retornarEstoqueFromAvariaLeavesAnOpenTransferWithPendingStock() throws Exception {
        // From avaria address 92 the stock stays at 8: the 3 units are only reserved, as pending
        // exit on 92 and pending entry on 10, and the item stays open.
        call(SP + "retornarEstoque", retorno(92, 10, 3));
        assertQtd("8", estoque(92));
        assertQtd("3", value("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 92"));
        assertQtd("3", value("SELECT ENTRADASPEND FROM TGWEST WHERE CODEND = 10"));
        assertEquals("A", value("SELECT SITUACAO FROM TGWITT"));
    }

    @Test
    void retornarEstoqueRefusesOtherOriginsAndSpecialBlockedOrDockDestinations() throws Exception {
        // Origin 10 is no special address; destinations 93 (loss), 11 (blocked) and 12 (a dock
        // through TGWDCA) are each refused with their own message.
        assertTrue(error(SP + "retornarEstoque", retorno(10, 91, 1)).startsWith("Apenas ocorrências de divergência ou avaria"));
        assertEquals("Não permitido transferência para endereço de Perda.", error(SP + "retornarEstoque", retorno(91, 93, 1)));
        assertEquals("Endereço está bloqueado.", error(SP + "retornarEstoque", retorno(91, 11, 1)));
        assertEquals("Endereço de Doca não pode receber armazenagem.", error(SP + "retornarEstoque", retorno(91, 12, 1)));
        // None of the refusals moves stock or leaves a task behind.
        assertQtd("5", estoque(91));
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGWTAR")).longValue());
    }

    @Test
    void transfereParaPerdaMovesAvariaStockToTheLossAddress() throws Exception {
        // Of the 8 units on avaria 92, 6 go to loss address 93, which had no stock row, leaving 2.
        call(SP + "transfereParaPerda", "<params codEmp=\"1\">" + perda(92, "6") + "</params>");
        assertQtd("2", estoque(92));
        assertQtd("6", estoque(93));
    }

    @Test
    void transfereParaPerdaRefusesBadQuantitiesAndOriginsAndRollsBackEarlierItems() throws Exception {
        // Two items of 2 and 9 from 92, which holds 8: the second exceeds the stock, and the
        // checks after show the first item's transfer was rolled back as well.
        assertEquals("A quantidade informada para o produto 10 é maior que a quantidade em estoque. Verifique!",
            error(SP + "transfereParaPerda", "<params codEmp=\"1\">" + perda(92, "2") + perda(92, "9") + "</params>"));
        assertTrue(error(SP + "transfereParaPerda", "<params codEmp=\"1\">" + perda(92, "") + "</params>")
            .startsWith("Quantidade não informada para o produto 10."));
        assertEquals("Apenas endereços de avaria podem ser selecionados para transferência.",
            error(SP + "transfereParaPerda", "<params codEmp=\"1\">" + perda(91, "1") + "</params>"));
        assertQtd("8", estoque(92));
        assertNull(estoque(93));
        // With CODENDPERDA cleared the company has no loss address, and the refusal names company
        // 1.
        sql("UPDATE TGFEMP SET CODENDPERDA = NULL;");
        assertEquals("Empresa 1 não possui endereço de perda cadastrado. Verifique!",
            error(SP + "transfereParaPerda", "<params codEmp=\"1\">" + perda(92, "1") + "</params>"));
    }

    @Test
    void gerarNotasAjusteOcorrenciaConfirmsASurplusAndALossNoteAndZeroesBothAddresses() throws Exception {
        // Surplus address 94 holds -4 and loss address 93 holds 6; the response lists the surplus
        // note first, then the loss note.
        sql("INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES"
            + " (1, ' ', 94, 10, 'UN', -4, -4), (1, ' ', 93, 10, 'UN', 6, 6);");
        Element notas = call(SP + "gerarNotasAjusteOcorrencia", ajuste(false, 94, 93)).getChild("notas");
        Element sobra = (Element) notas.getChildren().get(0);
        Element perda = (Element) notas.getChildren().get(1);
        assertEquals("Sobra", sobra.getAttributeValue("tipo"));
        assertEquals("Perda", perda.getAttributeValue("tipo"));
        String nuSobra = sobra.getAttributeValue("nuNota");
        String nuPerda = perda.getAttributeValue("nuNota");
        // Each note takes the operation type of its configured note (100 for surplus, 200 for
        // loss) and status L; || joins type and status into one string.
        assertEquals("100L", value("SELECT CODTIPOPER || STATUSNOTA FROM TGFCAB WHERE NUNOTA = " + nuSobra));
        assertEquals("200L", value("SELECT CODTIPOPER || STATUSNOTA FROM TGFCAB WHERE NUNOTA = " + nuPerda));
        // The surplus item carries 4, the absolute value of -4, with ATUALESTOQUE 1; the loss item
        // carries 6 with -1.
        assertQtd("4", value("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = " + nuSobra));
        assertQtd("1", value("SELECT ATUALESTOQUE FROM TGFITE WHERE NUNOTA = " + nuSobra));
        assertQtd("6", value("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = " + nuPerda));
        assertQtd("-1", value("SELECT ATUALESTOQUE FROM TGFITE WHERE NUNOTA = " + nuPerda));
        // TGWENP keeps each address's signed stock against the note that settled it, while both
        // TGWEST balances are gone.
        assertQtd("-4", value("SELECT ESTOQUE FROM TGWENP WHERE CODEND = 94 AND NUNOTA = " + nuSobra));
        assertQtd("6", value("SELECT ESTOQUE FROM TGWENP WHERE CODEND = 93 AND NUNOTA = " + nuPerda));
        assertNull(estoque(93));
        assertNull(estoque(94));
    }

    @Test
    void gerarNotasAjusteOcorrenciaWithCompensationNotesOnlyTheNetOfSurplusAndLoss() throws Exception {
        sql("INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES"
            + " (1, ' ', 94, 10, 'UN', -4, -4), (1, ' ', 93, 10, 'UN', 6, 6);");
        // With compensation, surplus 4 and loss 6 net to one loss note of 6 - 4 = 2, and both
        // addresses are still cleared.
        Element notas = call(SP + "gerarNotasAjusteOcorrencia", ajuste(true, 94, 93)).getChild("notas");
        assertEquals(1, notas.getChildren().size());
        assertEquals("Perda", notas.getChild("nota").getAttributeValue("tipo"));
        assertQtd("2", value("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = " + notas.getChild("nota").getAttributeValue("nuNota")));
        assertNull(estoque(93));
        assertNull(estoque(94));

        // Equal amounts of 3 and 3 net to zero: a message instead of a note, though the surplus
        // stock is cleared all the same.
        sql("INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES"
            + " (1, ' ', 94, 10, 'UN', -3, -3), (1, ' ', 93, 10, 'UN', 3, 3);");
        assertEquals("Nenhuma nota de Perda/Sobra gerada.",
            call(SP + "gerarNotasAjusteOcorrencia", ajuste(true, 94, 93)).getChild("mensagem").getAttributeValue("text"));
        assertNull(estoque(94));
        // Three headers: notes 500 and 501 plus the net loss note of the first part, so the zero
        // net added none.
        assertEquals(3L, ((Number) value("SELECT COUNT(*) FROM TGFCAB")).longValue());
    }

    @Test
    void gerarNotasAjusteOcorrenciaRefusesOtherAddressesAndIncompleteSettings() throws Exception {
        // Address 92 is avaria, neither surplus nor loss, so the whole request is refused.
        sql("INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES (1, ' ', 94, 10, 'UN', -4, -4);");
        assertEquals("Apenas endereços de Sobra e/ou Perda devem ser selecionados para geração do ajuste.",
            error(SP + "gerarNotasAjusteOcorrencia", ajuste(false, 94, 92)));
        sql("UPDATE TGFTOP SET TIPMOV = 'V' WHERE CODTIPOPER = 100;");
        // Each later setting is broken while the earlier ones stay broken, so the messages show
        // the order of the checks: the Local setting is reported before the empty NOTAENTSOBRAWMS
        // field, which is reported before the surplus operation type not being Compra.
        assertTrue(error(SP + "gerarNotasAjusteOcorrencia", ajuste(false, 94)).contains("deve possuir o tipo de movimentação 'Compra'"));
        sql("UPDATE TGFEMP SET NOTAENTSOBRAWMS = NULL;");
        assertEquals("Campo NOTAENTSOBRAWMS nas preferências da empresa não está preenchido.",
            error(SP + "gerarNotasAjusteOcorrencia", ajuste(false, 94)));
        sql("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('com.utiliza.local', 'S');");
        assertTrue(error(SP + "gerarNotasAjusteOcorrencia", ajuste(false, 94)).startsWith("O controle de estoque fiscal utiliza Local."));
        // Only the fixture notes 500 and 501 exist, and surplus 94 still holds -4.
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGFCAB")).longValue());
        assertQtd("-4", estoque(94));
    }
}
