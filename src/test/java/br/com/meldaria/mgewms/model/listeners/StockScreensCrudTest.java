/*
 * Loads records through the CRUD service's loadRecords and checks the attributes that the stock
 * screens' listeners add or change: occurrence stock shown as absolute quantities, a preventive
 * replenishment suggestion, task product and load-order columns, and a transfer's task data and
 * user name. Each test seeds rows with sql, sends a dataSet request naming the root entity (and,
 * in three of the four, the screen) and reads the returned record attributes, most through first.
 */
package br.com.meldaria.mgewms.model.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.mgewms.WmsTestBase;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** The stock screens' listeners through the runner's CRUD service. */
class StockScreensCrudTest extends WmsTestBase {
    /**
     * Service name shared by every load; the dataSet XML sent with it picks the entity, the screen
     * and any criteria.
     */
    private static final String LOAD = "CRUDServiceProvider.loadRecords";

    /**
     * Returns the first child of the response's records element; get(0) throws
     * IndexOutOfBoundsException on an empty result, so each test must seed at least one row the
     * screen returns.
     */
    private static Element first(String dataSet) throws Exception {
        return (Element) call(LOAD, dataSet).getChild("records").getChildren().get(0);
    }

    @Test
    void consultaEstoqueOcorrenciaShowsOccurrenceStockAsAbsoluteQuantities() throws Exception {
        // Both stored quantities are negative (-4 and -40); the screen is expected to show them
        // without sign, with six decimals.
        sql("INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES (1, ' ', 94, 10, 'CX', -4, -40);");
        Element record = first("<dataSet rootEntity=\"EstoqueEndereco\" screen=\"ConsultaEstoqueOcorrencia\"/>");
        assertEquals("4.000000", record.getAttributeValue("ESTOQUE"));
        assertEquals("40.000000", record.getAttributeValue("ESTOQUEVOLPAD"));
    }

    @Test
    void ressuprimentoPreventivoSuggestsTheMissingQuantityBoundedByTheReserveStock() throws Exception {
        // Picking address 20 holds 4 with 6 pending entries, against ESTMIN 5 and ESTMAX 30;
        // reserve address 30 holds 50 with 10 pending exits. The expected 20 fits a missing
        // quantity of 30 - 4 - 6 = 20, bounded by the reserve's 50 - 10 = 40.
        sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (10, 'PARAFUSO', 'UN');\n"
            + "INSERT INTO TGFEMP (CODEMP) VALUES (1);\n"
            + "INSERT INTO TGWEND (CODEND, PICKING) VALUES (20, 'S'), (30, 'N');\n"
            + "INSERT INTO TGWEXP (CODEND, CODPROD, CONTROLE, ESTMIN, ESTMAX) VALUES (20, 10, ' ', 5, 30);\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD, ENTRADASPEND, SAIDPENDVOLPAD) VALUES"
            + " (1, ' ', 20, 10, 'UN', 4, 4, 6, 0), (1, ' ', 30, 10, 'UN', 50, 50, 0, 10);");
        String screen = "<dataSet rootEntity=\"RessuprimentoPreventivo\" screen=\"RessuprimentoPreventivo\"/>";
        Element record = first(screen);
        assertEquals("20.000000", record.getAttributeValue("ESTRESSUPUNPK"));
        assertEquals("20.000000", record.getAttributeValue("SUGESTAOUNPK"));
        assertEquals("20.000000", record.getAttributeValue("SUGESTAOUNPAD"));
        // Only the reserve's pending exits change: 50 - 38 = 12 now bounds the missing 20, so the
        // suggestion drops to 12.
        sql("UPDATE TGWEST SET SAIDPENDVOLPAD = 38 WHERE CODEND = 30;");
        assertEquals("12.000000", first(screen).getAttributeValue("SUGESTAOUNPK"));
    }

    @Test
    void reabastecimentoScreensShowTheTasksProductAndTheCorrectiveOnesLoadOrder() throws Exception {
        // Task 1 has items for products 10 and 11, task 2 one item for product 10. Task 2 reaches
        // a load order only through the chain TGWTDP (task 3 depends on task 2's item 1),
        // separation 5 of task 3, its TGWSXN link to note 700 and that note's ORDEMCARGA 77.
        sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA) VALUES (10, 'PARAFUSO', 'P-10'), (11, 'PORCA', 'P-11');\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO) VALUES (1, 4, 'A'), (2, 15, 'A'), (3, 2, 'A');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, CODPROD) VALUES (1, 1, 10), (1, 2, 11), (2, 1, 10);\n"
            + "INSERT INTO TGWTDP (NUTAREFADEP, SEQUENCIADEP, NUTAREFA, SEQUENCIA) VALUES (3, 1, 2, 1);\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA) VALUES (5, 3);\n"
            + "INSERT INTO TGWSXN (NUNOTA, NUSEPARACAO) VALUES (700, 5);\n"
            + "INSERT INTO TGFCAB (NUNOTA, ORDEMCARGA) VALUES (700, 77);");
        // Task 1 has two items; the expected PORCA and 11 belong to its second item, sequence 2.
        Element preventivo = first("<dataSet rootEntity=\"Tarefa\" screen=\"GerenciaWmsReabastecimento\"><criteria expression=\"this.CODTAREFA = 4\"/></dataSet>");
        assertEquals("PORCA", preventivo.getAttributeValue("DESCRPROD"));
        assertEquals("11", preventivo.getAttributeValue("CODPROD"));
        // ORDER BY inside the criteria expression fixes the record order, so index 0 is task 1 and
        // index 1 is task 2.
        Element records = call(LOAD, "<dataSet rootEntity=\"Tarefa\" screen=\"GerenciaWmsReabastecimentoCorretivo\">"
            + "<criteria expression=\"this.CODTAREFA IN (4, 15) ORDER BY this.NUTAREFA\"/></dataSet>").getChild("records");
        // Task 1 has no chain to a note, so its ORDEMCARGA comes back as an empty string rather
        // than a missing attribute.
        assertEquals("", ((Element) records.getChildren().get(0)).getAttributeValue("ORDEMCARGA"));
        Element corretivo = (Element) records.getChildren().get(1);
        // 77 comes from note 700 through the dependency, separation and note-link rows, and
        // REFERENCIA comes from product 10 of task 2's item.
        assertEquals("77", corretivo.getAttributeValue("ORDEMCARGA"));
        assertEquals("P-10", corretivo.getAttributeValue("REFERENCIA"));
    }

    @Test
    void transferenciaScreenShowsTheTasksSituationPriorityAndTheUsersName() throws Exception {
        // The task's SITUACAO E and PRIORIDADE 3 must show as SITTAREFA and PRIORIDADE, apart from
        // the transfer's own SITUACAO A, and CODUSU 7 must resolve to the user's name.
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (7, 'JOAO');\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO, PRIORIDADE) VALUES (1, 5, 'E', 3);\n"
            + "INSERT INTO TGWTRA (NUTRANSFERENCIA, NUTAREFA, SITUACAO, CODUSU) VALUES (1, 1, 'A', 7);");
        // This dataSet names only the root entity, with no screen attribute.
        Element record = first("<dataSet rootEntity=\"TransferenciaWMS\"/>");
        assertEquals("E", record.getAttributeValue("SITTAREFA"));
        assertEquals("3", record.getAttributeValue("PRIORIDADE"));
        assertEquals("JOAO", record.getAttributeValue("NOMEUSU"));
    }
}
