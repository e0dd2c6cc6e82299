/*
 * Exercises the address-storage service on a small tree: street 01 with analytic apartments 2 and
 * 3, which carry level and measures, and street 02 with no children. Apartment 2 holds 40 of
 * product 10 with 5 pending entries, 3 pending exits, minimum 10 and maximum 100. Query operations
 * answer XML lists under fixed element names, and update operations are checked in TGWEND.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EnderecoArmazenagemSPTest extends WmsTestBase {
    private static final String SP = "EnderecoArmazenagemSP.";

    @BeforeEach
    void rows() {
        // Streets 1 and 4 have CODENDPAI -999999999 and the apartments point to street 1;
        // apartment 2 has NIVEL 1 and ALTURA 2, apartment 3 has NIVEL 2 and ALTURA 5.
        sql("INSERT INTO TGFVOL (CODVOL, DESCRVOL) VALUES ('UN', 'UNIDADE');\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA, CODVOL) VALUES (10, 'PARAFUSO', 'ACME', 'UN');\n"
            + "INSERT INTO TGWEND (CODEND, CODENDPAI, ENDERECO, DESCREND, TIPO, ANALITICO, ATIVO, EXCLCONF, NIVEL, ALTURA, LARGURA, PROFUNDIDADE) VALUES\n"
            + " (1, -999999999, '01', 'RUA 01', 'RU', 'N', 'S', 'N', NULL, NULL, NULL, NULL),\n"
            + " (2, 1, '01.01', 'APTO 01.01', 'AP', 'S', 'S', 'N', 1, 2, 3, 4),\n"
            + " (3, 1, '01.02', 'APTO 01.02', 'AP', 'S', 'S', 'N', 2, 5, 5, 5),\n"
            + " (4, -999999999, '02', 'RUA 02', 'RU', 'N', 'S', 'N', NULL, NULL, NULL, NULL);\n"
            + "INSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, CODPARC, ESTOQUE, ENTRADASPEND, SAIDASPEND) VALUES (1, 0, ' ', 2, 10, 'UN', 0, 40, 5, 3);\n"
            + "INSERT INTO TGWEXP (CODEND, CODPROD, CONTROLE, ESTMIN, ESTMAX) VALUES (2, 10, ' ', 10, 100);\n");
    }

    @Test
    void montaXmlEstrutura3DNestsApartmentsUnderTheirStreetWithMeasures() throws Exception {
        // Two top-level entries, one per street; street 01's second child is apartment 01.02 with
        // its level, and the street node carries no CODEND attribute.
        Element root = call(SP + "montaXmlEstrutura3D", "<config/>").getChild("root");
        assertEquals(2, root.getChildren().size());
        Element rua = (Element) root.getChildren().get(0);
        assertEquals("01", rua.getAttributeValue("ENDERECO"));
        Element apto = (Element) rua.getChildren().get(1);
        assertEquals("01.02", apto.getAttributeValue("ENDERECO"));
        assertEquals("2", apto.getAttributeValue("NIVEL"));
        assertEquals(null, rua.getAttributeValue("CODEND"));
    }

    @Test
    void buscaTarefasEnderecoListsOpenItemsWithTheAddressAsOriginOrDestination() throws Exception {
        // Item 7/1 runs from 2 to 3 in execution (E), item 7/2 from 3 back to 2 and is finished
        // (F); for address 3 only the unfinished one is listed.
        sql("INSERT INTO TGWTTA (CODTAREFA, DESCRTAREFA) VALUES (5, 'TRANSFERENCIA');\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO) VALUES (7, 5, 'A');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, CODPROD, CODENDORIGEM, CODENDDESTINO, QTDORIG, QTDDEST, CODVOLORIG, CODVOLDEST, SITUACAO) VALUES\n"
            + " (7, 1, 10, 2, 3, 4, 4, 'UN', 'UN', 'E'), (7, 2, 10, 3, 2, 1, 1, 'UN', 'UN', 'F');\n");
        Element tarefas = call(SP + "buscaTarefasEndereco", "<config CODEND=\"3\"/>").getChild("tarefas");
        assertEquals(1, tarefas.getChildren().size());
        Element tarefa = tarefas.getChild("tarefa");
        // NUMSEQ joins task and sequence with a slash, situation E comes back as its label, and
        // ENDORIGEM is the origin's ENDERECO.
        assertEquals("7/1", tarefa.getAttributeValue("NUMSEQ"));
        assertEquals("Em execução", tarefa.getAttributeValue("SITUACAO"));
        assertEquals("TRANSFERENCIA", tarefa.getAttributeValue("DESCRTAREFA"));
        assertEquals("PARAFUSO", tarefa.getAttributeValue("DESCRPROD"));
        assertEquals("01.01", tarefa.getAttributeValue("ENDORIGEM"));
    }

    @Test
    void buscaInformacoesProdutoEstoqueAndBuscaProdutosAptGiveTheStockWithMinMax() throws Exception {
        // Both operations must answer the same stock, unit description and minimum for apartment
        // 2; op is passed as the assertion message so a failure names the operation.
        for (String op : new String[] {"buscaInformacoesProdutoEstoque", "buscaProdutosApt"}) {
            Element produto = call(SP + op, "<config CODEND=\"2\"/>").getChild("produtos").getChild("produto");
            assertEquals(0, new BigDecimal("40").compareTo(new BigDecimal(produto.getAttributeValue("ESTOQUE"))), op);
            assertEquals("UNIDADE", produto.getAttributeValue("DESCRVOL"), op);
            assertEquals(0, BigDecimal.TEN.compareTo(new BigDecimal(produto.getAttributeValue("ESTMIN"))), op);
        }
    }

    @Test
    void buscaProdutosRuaListsTheStockOfTheStreetsApartments() throws Exception {
        // Street 01 lists only apartment 2, the one with stock; street 02 has no apartments, so
        // its list is empty.
        Element produtos = call(SP + "buscaProdutosRua", "<config ENDERECO=\"01\"/>").getChild("produtos");
        assertEquals(1, produtos.getChildren().size());
        assertEquals("01.01", produtos.getChild("produto").getAttributeValue("ENDERECO"));
        assertTrue(call(SP + "buscaProdutosRua", "<config ENDERECO=\"02\"/>").getChild("produtos").getChildren().isEmpty());
    }

    @Test
    void buscaUnidadePadraoProdutoAnswersTheProductsUnit() throws Exception {
        assertEquals("UN", call(SP + "buscaUnidadePadraoProduto", "<config CODPROD=\"10\"/>").getChild("produto").getAttributeValue("CODVOL"));
    }

    @Test
    void atualizaExclConfFilhosChangesTheStreetAndItsChildren() throws Exception {
        // Street 01 and its two apartments become S (three rows), while street 02 keeps N.
        call(SP + "atualizaExclConfFilhos", "<config ENDERECO=\"01\" EXCLUSIVO=\"S\"/>");
        assertEquals(3L, ((Number) value("SELECT COUNT(*) FROM TGWEND WHERE EXCLCONF = 'S'")).longValue());
        assertEquals("N", value("SELECT EXCLCONF FROM TGWEND WHERE CODEND = 4"));
    }

    @Test
    void copiaPersonalizacoesCopiesMeasuresToTheAnalyticRange() throws Exception {
        // codMedidas names the address whose values are copied over the range codOrigem 2 to
        // codDestino 3: address 3 ends with address 2's ALTURA 2 and NIVEL 1.
        call(SP + "copiaPersonalizacoes", "<config codOrigem=\"2\" codDestino=\"3\" codMedidas=\"2\"/>");
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) value("SELECT ALTURA FROM TGWEND WHERE CODEND = 3")));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) value("SELECT NIVEL FROM TGWEND WHERE CODEND = 3")));
    }

    @Test
    void requiredFieldsAndNonAnalyticOriginAreRejected() throws Exception {
        // A missing CODEND and a root element other than config are refused with messages naming
        // them.
        assertTrue(error(SP + "buscaTarefasEndereco", "<config/>").contains("CODEND"));
        assertTrue(error(SP + "buscaUnidadePadraoProduto", "<outro/>").contains("config"));
        // Here codMedidas is street 1, which is not analytic, so the copy is refused and apartment
        // 3 keeps ALTURA 5.
        String msg = error(SP + "copiaPersonalizacoes", "<config codOrigem=\"3\" codDestino=\"3\" codMedidas=\"1\"/>");
        assertTrue(msg.contains("não é um endereço analítico"), msg);
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) value("SELECT ALTURA FROM TGWEND WHERE CODEND = 3")));
    }
}
