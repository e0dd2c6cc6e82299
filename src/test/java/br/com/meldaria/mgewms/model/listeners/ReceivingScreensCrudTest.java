/*
 * Runs the receiving listeners through the CRUD service against one seed. Receipts 1 and 2 cover
 * company-1 notes 1000 and 1001 from partner 5, each with a conference by user 0. Receipt 3 covers
 * note 1002, which has no TGFCAB header and is marked C in TGWRXN. Task 7 is receipt 1's task and
 * has one item, and task 8 is tied to conference 2. The records and record helpers return the
 * response's records, or one of them by index, in response order.
 */
package br.com.meldaria.mgewms.model.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The receiving screens' listeners through the runner's CRUD service. */
class ReceivingScreensCrudTest extends WmsTestBase {
    private static final String LOAD = "CRUDServiceProvider.loadRecords";

    @BeforeEach
    void rows() {
        sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'ARMAZEM LTDA');\n"
            + "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'FORNECEDOR');\n"
            + "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA) VALUES (1000, 555, 1, 5, 'C', 'A'), (1001, 556, 1, 5, 'C', 'A');\n"
            + "INSERT INTO TGWCON (NUCONFERENCIA, NURECEBIMENTO, CODUSU, SITUACAO) VALUES (1, 1, 0, 'E'), (2, 2, 0, 'E');\n"
            + "INSERT INTO TGWREC (NURECEBIMENTO, NUNOTA, NUCONFERENCIA, NUTAREFA, CODENDDOCA, SITUACAO, STATUSCONF) VALUES\n"
            + " (1, 1000, 1, 7, 100, 3, 0), (2, 1001, 2, NULL, 101, 2, 3), (3, 1002, NULL, NULL, 102, 0, 0);\n"
            + "INSERT INTO TGWRXN (NURECEBIMENTO, NUNOTA, STATUSNOTA) VALUES (1, 1000, 'N'), (2, 1001, 'N'), (3, 1002, 'C');\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO, NUCONFERENCIA) VALUES (7, 2, 'A', NULL), (8, 1, 'A', 2);\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODPROD, CODENDORIGEM, CODENDDESTINO, QTDORIG, QTDDEST) VALUES (7, 1, 'A', 10, 100, 201, 10, 10);\n"
            + "INSERT INTO TDDCAM (NUMERO, NOME, NOMETABELA) VALUES (950, 'NURECEBIMENTO', 'TGWITT');\n");
    }

    private static List<?> records(String dataSet) throws Exception {
        return call(LOAD, dataSet).getChild("records").getChildren();
    }

    private static Element record(String dataSet, int i) throws Exception {
        return (Element) records(dataSet).get(i);
    }

    @Test
    void recebimentoAddsThePartnerKeepsPermittedCompaniesAndTheViewShowsTheRecount() throws Exception {
        // Criteria that match every receipt number.
        String todos = "<criteria expression=\"this.NURECEBIMENTO > 0\"/></dataSet>";
        // Receipt 1's note 1000 carries partner 5, whose name is added to the record.
        Element rec = record("<dataSet rootEntity=\"Recebimento\">" + todos, 0);
        assertEquals("FORNECEDOR", rec.getAttributeValue("NOMEPARC"));
        assertEquals("3", rec.getAttributeValue("SITUACAO"));
        // Receipt 2 has situation 2 and STATUSCONF 3, and the view is expected to report 23 for
        // it.
        assertEquals("23", record("<dataSet rootEntity=\"ViewRecebimento\">" + todos, 1).getAttributeValue("SITUACAO"), "divergence waiting for recount");
        assertEquals("2", record("<dataSet rootEntity=\"Recebimento\">" + todos, 1).getAttributeValue("SITUACAO"), "only the view remaps");

        // Granting user 0 only company 2 hides every receipt, since the seeded headers are of
        // company 1.
        sql("INSERT INTO TSIUEM (CODUSU, CODEMP, PERMITE) VALUES (0, 2, 'S');\n");
        assertTrue(records("<dataSet rootEntity=\"Recebimento\">" + todos).isEmpty());
    }

    @Test
    void itemTarefaShowsTheReceiptOfItsTask() throws Exception {
        // Item 7/1 belongs to task 7, receipt 1's task, so its NURECEBIMENTO is 1. The TDDCAM
        // entry for TGWITT makes that field visible.
        Element body = call(LOAD, "<dataSet rootEntity=\"ItemTarefa\" metadata=\"true\"/>");
        assertEquals("1", ((Element) body.getChild("records").getChildren().get(0)).getAttributeValue("NURECEBIMENTO"));
        assertEquals("S", body.getChild("metadata").getChild("field").getAttributeValue("visivel"));
    }

    @Test
    void managementScreensDescribeReceiptsCancelledNotesAndRecounts() throws Exception {
        // The first record is receipt 1: situation 3 is described as waiting for storage and
        // conferring user 0 shows as SUP. The company name comes from TSIEMP and SITTAREFA comes
        // from task 7.
        Element rec = record("<dataSet rootEntity=\"Recebimento\" screen=\"GerenciaWmsRecebimento\"/>", 0);
        assertEquals("Aguardando armazenagem", rec.getAttributeValue("DESCRSITUACAO"));
        assertEquals("SUP", rec.getAttributeValue("NOMEUSUCONF"));
        assertEquals("ARMAZEM LTDA", rec.getAttributeValue("RAZAOSOCIAL"));
        assertEquals("A", rec.getAttributeValue("SITTAREFA"));

        // Making task 7 the cancellation task of receipt 2's note leads the notes screen to show
        // that task and its state A.
        sql("UPDATE TGWRXN SET NUTAREFACAN = 7 WHERE NURECEBIMENTO = 2;\n");
        Element nota = record("<dataSet rootEntity=\"NotasRecebimento\"><criteria expression=\"this.NURECEBIMENTO = 2\"/></dataSet>", 0);
        assertEquals("7", nota.getAttributeValue("NUTAREFA"));
        assertEquals("A", nota.getAttributeValue("SITTAREFA"));
        // The description follows receipt 2's situation 2.
        assertEquals("Conferência com divergência", nota.getAttributeValue("DESCRSITUACAO"));
        assertEquals("", nota.getAttributeValue("NUMNOTA"), "a live note is not in TGFCAB_EXC");

        // Task 8 is of kind 1 and tied to conference 2, which belongs to receipt 2, so the recount
        // screen lists it as a receiving recount numbered 2.
        Element recontagem = record("<dataSet rootEntity=\"Tarefa\" screen=\"GerenciaWmsRecontagem\"><criteria expression=\"this.CODTAREFA = 1\"/></dataSet>", 0);
        assertEquals("Recebimento", recontagem.getAttributeValue("TIPO"));
        assertEquals("2", recontagem.getAttributeValue("NUMERO"));
    }

    @Test
    void cancelledNotesShowTheirDeletedHeaderWithinTheUsersRule() throws Exception {
        // User 9's rule allows company 1 on TGFCAB. Deleted headers exist for note 1002 (company
        // 1, number 557) and for note 1001 (company 2).
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9, 'CARLA');\nINSERT INTO TSICRT (CODUSU, TABELA, CAMPO, VALOR) VALUES (9, 'TGFCAB', 'CODEMP', 1);\n"
            + "INSERT INTO TGFCAB_EXC (NUNOTA, NUMNOTA, CODEMP, STATUSNOTA, TIPMOV) VALUES (1002, 557, 1, 'A', 'C'), (1001, 556, 2, 'A', 'C');\n");
        // The load runs as user 9 through call's user argument.
        List<?> notas = call(LOAD, "<dataSet rootEntity=\"NotasRecebimento\"/>", 9).getChild("records").getChildren();
        assertEquals(1, notas.size(), "CARLA sees company 1 only");
        assertEquals("557", ((Element) notas.get(0)).getAttributeValue("NUMNOTA"));
    }
}
