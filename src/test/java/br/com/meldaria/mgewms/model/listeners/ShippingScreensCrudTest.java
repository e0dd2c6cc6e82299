/*
 * Runs the shipping listeners through the CRUD service against one seed of two related
 * separations, with their notes and items, product units, checkout and load-order rows. load sends
 * a dataSet for an entity and screen as a given user and keys the records by one attribute, in
 * response order. attrs joins chosen attributes with "|" so one assertion checks several fields. A
 * later record with the same key replaces an earlier one, and a missing attribute appears as
 * "null".
 */
package br.com.meldaria.mgewms.model.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.mgewms.WmsTestBase;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The shipping screens' listeners through the runner's CRUD service. */
class ShippingScreensCrudTest extends WmsTestBase {
    private static final String LOAD = "CRUDServiceProvider.loadRecords";

    /**
     * Beyond the comment below: note 102 is company 2 and belongs to separation 2, and task 3000
     * is the cancellation task of note 100. For product 500, which keeps one decimal, 1 CX is 12
     * UN. Note 100's item 1 is in CX with QTDNEG 24.04 and item 2 is in UN with 7. Separation 1
     * has UMA1 at checkout 60, and load order 100 uses dock 1.
     */
    @BeforeEach
    void rows() {
        // Separation 1 (task 1000, conferred by JOAO, notes 100 cancelled and 101 normal) is the child of separation 2
        // (task 2000, finished); the child's item 1 was cut (C) and its mother item is being executed.
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (1, 'JOAO', 1);\n"
            + "INSERT INTO TGWCON (NUCONFERENCIA, CODUSU, SITUACAO, DESTFINAL) VALUES (5, 1, 'F', 'DOCA');\n"
            + "INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP) VALUES (1, 'AREA 1'), (4, 'AGRUPADA');\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO, PRIORIDADE) VALUES (1000, 3, 'E', 5), (2000, 3, 'F', 3);\n"
            + "INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND, ENDMOVVERTICAL) VALUES (50, '09.01', 'DOCA 1', 'N'), (60, '08.01', 'CHECKOUT 1', 'N');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODEMP, CODENDDESTINO, CODAREASEP, CODUSUEXEC) VALUES\n"
            + " (1000, 1, 'C', 1, 50, 1, NULL), (1000, 2, 'A', 1, 50, 4, NULL), (2000, 1, 'E', 1, 50, 1, 1), (3000, 1, 'A', 1, 50, 1, NULL);\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA, NUCONFERENCIA, CODAREASEP, SITUACAO, PRIORIDADE) VALUES\n"
            + " (1, 1000, 5, 1, 1, 5), (2, 2000, NULL, 1, 2, 3);\n"
            + "INSERT INTO TGWSXN (NUNOTA, NUSEPARACAO, STATUSNOTA, NUTAREFACAN) VALUES (100, 1, 'C', 3000), (101, 1, 'N', NULL), (102, 2, 'N', NULL);\n"
            + "INSERT INTO TGWSVAR (NUSEPFILHA, SEQITTFILHA, NUSEPMAE, SEQITTMAE) VALUES (1, 1, 2, 1);\n"
            + "INSERT INTO TGFCAB (NUNOTA, CODEMP) VALUES (100, 1), (101, 1), (102, 2);\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, DECQTD) VALUES (500, 'CAIXA', 'UN', 1);\n"
            + "INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, DIVIDEMULTIPLICA, QUANTIDADE) VALUES (500, 'CX', ' ', 'M', 12);\n"
            + "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, CONTROLE, QTDNEG) VALUES (100, 1, 500, 'CX', ' ', 24.04), (100, 2, 500, 'UN', ' ', 7);\n"
            + "INSERT INTO TGWEAX (NUSEPARACAO, CODENDCHECKOUT, CODUMA) VALUES (1, 60, 'UMA1');\n"
            + "INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODDOCA) VALUES (1, 100, 1);\n");
    }

    /** The records of a screen, keyed by the given column, as user codUsu. */
    private static Map<String, Element> load(String screen, String entity, String key, String criteria, int codUsu) throws Exception {
        // The call runs as codUsu, so that user's company rules apply to the records returned.
        Element body = call(LOAD, "<dataSet rootEntity=\"" + entity + "\" screen=\"" + screen + "\">" + criteria + "</dataSet>", codUsu);
        Map<String, Element> records = new LinkedHashMap<>();
        for (Object r : body.getChild("records").getChildren()) {
            Element record = (Element) r;
            // The LinkedHashMap keeps response order, which the keySet assertions compare as text.
            records.put(record.getAttributeValue(key), record);
        }
        return records;
    }

    private static String attrs(Element record, String... names) {
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            s.append(s.length() > 0 ? "|" : "").append(record.getAttributeValue(name));
        }
        return s.toString();
    }

    @Test
    void separacaoShowsConferenceTaskDestinationCancellationAndMother() throws Exception {
        Map<String, Element> seps = load("Separacao", "Separacao", "NUSEPARACAO", "", 0);
        // Separation 1 shows conference 5 by JOAO, area 1, task 1000 in state E and destination 50
        // (09.01). CANCELADA is Parcial because note 100 is cancelled and note 101 is not. Its
        // mother is separation 2, which is finished.
        assertEquals("1|JOAO|F|AREA 1|E|1|09.01|Parcial|2|Separacao Finalizada|Não há", attrs(seps.get("1"), "CODUSUCONF",
            "NOMEUSUCONF", "SITCONF", "NOMEAREASEP", "SITTAREFA", "CODEMP", "ENDDESTINO", "CANCELADA", "NUSEPMAESVAR", "SITMAE", "HASDEPENDENCIA"));
        // Separation 2's only note, 102, is not cancelled, and the separation has no mother.
        assertEquals("Não|Não há|101", attrs(seps.get("2"), "CANCELADA", "SITMAE", "DESCRSITUACAO"));
        // A user with a rule on the notes' company sees only the separations with such a note.
        sql("INSERT INTO TSICRT (CODUSU, TABELA, CAMPO, VALOR) VALUES (1, 'TGFCAB', 'CODEMP', 2);");
        // User 1's rule allows only company 2, and only separation 2 has a company-2 note. The two
        // other screens apply the same rule.
        assertEquals("[2]", load("Separacao", "Separacao", "NUSEPARACAO", "", 1).keySet().toString());
        assertEquals("[2]", load("GerenciaWmsSeparacaoBalcao", "Separacao", "NUSEPARACAO", "", 1).keySet().toString());
        assertEquals("[2]", load("GerenciaWmsSeparacaoCancelada", "Separacao", "NUSEPARACAO", "", 1).keySet().toString());
    }

    @Test
    void separacaoUpdateLowersTheMothersAndHerTasksPriority() throws Exception {
        String save = "<dataSet rootEntity=\"Separacao\"><key><field name=\"NUSEPARACAO\" type=\"N\">1</field></key>"
            + "<values><field name=\"PRIORIDADE\" type=\"N\">%d</field></values></dataSet>";
        // Raising the daughter's priority to 9 leaves the mother and task 2000 at 3.
        call("CRUDServiceProvider.saveRecord", String.format(save, 9));
        assertEquals("3|3", value("SELECT CONCAT(CAST(S.PRIORIDADE AS INT), '|', CAST(T.PRIORIDADE AS INT)) FROM TGWSEP S JOIN TGWTAR T ON T.NUTAREFA = S.NUTAREFA WHERE S.NUSEPARACAO = 2"));
        // Lowering the daughter's priority to 1 lowers both the mother separation and her task to
        // 1.
        call("CRUDServiceProvider.saveRecord", String.format(save, 1));
        assertEquals("1|1", value("SELECT CONCAT(CAST(S.PRIORIDADE AS INT), '|', CAST(T.PRIORIDADE AS INT)) FROM TGWSEP S JOIN TGWTAR T ON T.NUTAREFA = S.NUTAREFA WHERE S.NUSEPARACAO = 2"));
        // The daughter keeps the value that was saved.
        assertEquals("1", value("SELECT CAST(PRIORIDADE AS INT) FROM TGWSEP WHERE NUSEPARACAO = 1").toString());
    }

    @Test
    void balcaoAndCanceladaScreensAddTheirFields() throws Exception {
        Map<String, Element> balcao = load("GerenciaWmsSeparacaoBalcao", "Separacao", "NUSEPARACAO", "", 0);
        // Separation 1 has notes 100 and 101, hence TEM_MULTI_NOTA S. Separation 2 has only 102.
        assertEquals("JOAO|E|09.01|S|Parcial", attrs(balcao.get("1"), "NOMEUSUCONF", "SITTAREFA", "ENDDESTINO", "TEM_MULTI_NOTA", "CANCELADA"));
        assertEquals("N|Não", attrs(balcao.get("2"), "TEM_MULTI_NOTA", "CANCELADA"));
        Map<String, Element> canceladas = load("GerenciaWmsSeparacaoCancelada", "Separacao", "NUSEPARACAO", "", 0);
        // Only separation 1 has a cancelled note, 100, and that note has a cancellation task.
        assertEquals("1|JOAO|S", attrs(canceladas.get("1"), "CODUSUCONF", "NOMEUSUCONF", "AGUARDRETORN"));
        assertEquals("N", canceladas.get("2").getAttributeValue("AGUARDRETORN"));
    }

    @Test
    void itemScreensConvertQuantitiesAndShowAreas() throws Exception {
        Map<String, Element> itens = load("ItemNota", "ItemNota", "SEQUENCIA", "", 0);
        // Item 1 is in CX: 24.04 / 12 = 2.003333 once scaled to six places. Item 2 is in UN and
        // stays 7.
        assertEquals(0, new BigDecimal("2.003333").compareTo(new BigDecimal(itens.get("1").getAttributeValue("QTDNEG")).setScale(6, java.math.RoundingMode.HALF_UP)));
        assertEquals(0, new BigDecimal("7").compareTo(new BigDecimal(itens.get("2").getAttributeValue("QTDNEG"))));
        // Tasks-and-notes rounds to the product's decimals (1) before converting: 24.0 UN = 2 CX.
        Map<String, Element> notas = load("GerenciaWmsTarefasNotas", "ItemNota", "SEQUENCIA", "", 0);
        // 24.04 rounds to 24.0 at one decimal, and 24.0 / 12 = 2.
        assertEquals(0, new BigDecimal("2").compareTo(new BigDecimal(notas.get("1").getAttributeValue("QTDNEG"))));

        String task1000 = "<criteria expression=\"this.NUTAREFA = ?\"><parameter type=\"N\">1000</parameter></criteria>";
        Map<String, Element> itt = load("ItemTarefaExpedicao", "ItemTarefa", "SEQUENCIA", task1000, 0);
        // Item 1000/1 was cut and has no executor, yet it shows E, executor 1 and area 1, the
        // values of its mother item 2000/1 through TGWSVAR. Item 2 shows its own area 4.
        assertEquals("E|1|1|AREA 1", attrs(itt.get("1"), "SITUACAO", "CODUSUEXEC", "CODAREASEP", "NOMEAREASEP"));
        assertEquals("A|AGRUPADA", attrs(itt.get("2"), "SITUACAO", "NOMEAREASEP"));
        Map<String, Element> dep = load("GerenciaWmsDependenciasExpedicao", "ItemTarefa", "SEQUENCIA", task1000, 0);
        // Item 1 is typed Própria, and item 2, in area 4, is typed Sep.Agrupada.
        assertEquals("Própria|Sep.Agrupada", attrs(dep.get("1"), "TIPO") + "|" + attrs(dep.get("2"), "TIPO"));
    }

    @Test
    void checkoutScreensShowTheUmaAreaAndKeepTheUsersCompanies() throws Exception {
        Element uma = load("GerenciaWmsUMA", "EnderecoAuxiliar", "CODUMA", "", 0).get("UMA1");
        // UMA1 sits at checkout address 60, and its area is the one of separation 1.
        assertEquals("CHECKOUT 1|1|AREA 1", attrs(uma, "DESCREND", "CODAREASEP", "NOMEAREASEP"));
        String some = "<criteria expression=\"this.NUNOTA > ?\"><parameter type=\"N\">0</parameter></criteria>";
        // User 0 sees all three note headers.
        assertEquals("[100, 101, 102]", load("ConsultaCheckouts", "CabecalhoNota", "NUNOTA", some, 0).keySet().toString());
        sql("INSERT INTO TSICRT (CODUSU, TABELA, CAMPO, VALOR) VALUES (1, 'EMPRESA', 'CODEMP', 2);");
        // A rule on EMPRESA that limits user 1 to company 2 leaves only note 102.
        assertEquals("[102]", load("ConsultaCheckouts", "CabecalhoNota", "NUNOTA", some, 1).keySet().toString());
        // The load-order release screen lists the orders as they are.
        assertEquals("1", load("LiberacaoOrdemCarga", "OrdemCarga", "ORDEMCARGA", "", 0).get("100").getAttributeValue("CODDOCA"));
    }
}
