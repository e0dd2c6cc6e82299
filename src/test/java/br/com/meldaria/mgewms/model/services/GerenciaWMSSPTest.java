/*
 * Tests the warehouse service's actions against tables seeded in an in-test database: picking and
 * saving task executors, saving item priorities, cancelling transfers and replenishments,
 * summarising tasks by kind and listing handling units. Each test seeds rows through the base
 * class's sql helper. It then calls one action by joining the SP prefix to its name, with a JSON
 * body, and checks either the JSON answer or the table state read back through rows(String). The
 * @BeforeEach seeding supplies the users, product and addresses that the tests share. The helpers
 * names, tipos and kinds turn JSON arrays into lists of strings, so that one assertion can compare
 * a whole answer.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GerenciaWMSSPTest extends WmsTestBase {
    /**
     * Service name plus the dot separator; each test appends the action name to it to build the
     * first argument of jsonCall and jsonError.
     */
    private static final String SP = "GerenciaWMSSP.";

    @BeforeEach
    void rows() {
        // User 7 has an access limit in 2001, which is already past; the executor tests rely on
        // this to keep him out. Product 10 weighs 2 and measures 0.5 per unit, the factors behind
        // the weight and volume figures in the task summary. The address descriptions come back in
        // buscaUMAs, and addresses 101 to 103 are the bounds of the separation areas.
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, DTLIMACESSO) VALUES (5, 'ANA', NULL), (6, 'BIA', NULL),\n"
            + " (7, 'CAIO', TIMESTAMP '2001-01-01 00:00:00'), (8, 'DANI', NULL);\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, PESOBRUTO, M3) VALUES (10, 'PARAFUSO', 'UN', 2, 0.5);\n"
            + "INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND) VALUES (101, '01.01', 'APTO 01.01'), (102, '01.02', 'APTO 01.02'),\n"
            + " (103, '02.01', 'APTO 02.01');\n");
    }

    /**
     * Keeps the array's own order, so an assertion on the result checks order as well as
     * membership; for example {CODUSU:5, NOMEUSU:"ANA"} becomes "5:ANA".
     */
    private static List<String> names(JsonArray users) {
        List<String> names = new ArrayList<>();
        for (JsonElement user : users) {
            names.add(user.getAsJsonObject().get("CODUSU").getAsString() + ":" + user.getAsJsonObject().get("NOMEUSU").getAsString());
        }
        return names;
    }

    /**
     * Runs a single-value query through the base class and compares its text form, so decimal
     * columns keep their scale, as in "0.000000" below.
     */
    private static String rows(String query) throws Exception {
        return String.valueOf(value(query));
    }

    @Test
    void buscaExecutantesTarefaSplitsAssignedAndAvailableUsers() throws Exception {
        // TGWUSU registers each user for one task code, while TGWUXT holds the executors already
        // on key 100, one for type E and one for type R.
        sql("INSERT INTO TGWUSU (CODUSU, CODTAREFA) VALUES (5, 2), (6, 1), (7, 7), (8, 3);\n"
            + "INSERT INTO TGWUXT (CHAVE, TIPTAREFA, CODUSUEXEC) VALUES (100, 'E', 5), (100, 'R', 6);\n");
        JsonObject result = jsonCall(SP + "buscaExecutantesTarefa", "{\"CHAVE\":[100],\"CODTAREFA\":2,\"TIPTAREFA\":\"E\"}");
        // Only the type-E row is listed, so user 6's type-R row on the same key does not count;
        // user 5, being assigned, is also absent from the available list.
        assertEquals(List.of("5:ANA"), names(result.getAsJsonArray("executantes")));
        // Code 2 admits 1 and 7 too; 7 is past its access limit, 8 registered for code 3 only.
        assertEquals(List.of("6:BIA"), names(result.getAsJsonArray("executantesDisponivel")));
    }

    @Test
    void buscaExecutantesTarefaWithSeveralKeysOrTheAreaParameterFiltersAvailableUsers() throws Exception {
        sql("INSERT INTO TGWUSU (CODUSU, CODTAREFA) VALUES (5, 3), (6, 8), (8, 3);\n"
            + "INSERT INTO TGWUXT (CHAVE, TIPTAREFA, CODUSUEXEC) VALUES (100, 'E', 5);\n");
        // With two keys the assigned list comes back empty, even though key 100 has user 5 as its
        // E executor.
        JsonObject result = jsonCall(SP + "buscaExecutantesTarefa", "{\"CHAVE\":[100,101],\"CODTAREFA\":3,\"TIPTAREFA\":\"E\"}");
        assertEquals(0, result.getAsJsonArray("executantes").size());
        // User 5 is offered again, and user 6 shows up although he is registered only for code 8,
        // so code 3 admits code-8 registrations as well.
        assertEquals(List.of("5:ANA", "6:BIA", "8:DANI"), names(result.getAsJsonArray("executantesDisponivel")));

        // With the area parameter, a type-E task offers only users of an area whose range holds an origin.
        sql("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('wms.separacao.area.conferencia', 'S');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, CODENDORIGEM) VALUES (20, 1, 102);\n"
            + "INSERT INTO TGWEAS (CODAREASEP, CODENDINI, CODENDFIM) VALUES (1, 101, 102), (2, 103, 103);\n"
            + "INSERT INTO TGWUAS (CODAREASEP, CODUSUSEP) VALUES (1, 8), (2, 6);\n");
        // Task 20's item starts at 102, which falls in area 1 (101 to 102), and user 8 is that
        // area's only member; user 6 is only in area 2 (103) and user 5 is in no area.
        result = jsonCall(SP + "buscaExecutantesTarefa", "{\"CHAVE\":[100,101],\"CODTAREFA\":3,\"TIPTAREFA\":\"E\",\"NUTAREFA\":20}");
        assertEquals(List.of("8:DANI"), names(result.getAsJsonArray("executantesDisponivel")));
    }

    @Test
    void salvaExecutantesTarefaReplacesTheExecutorsOfOneKey() throws Exception {
        sql("INSERT INTO TGWUXT (CHAVE, TIPTAREFA, CODUSUEXEC) VALUES (100, 'E', 5), (200, 'E', 5);\n");
        // ARRAYEXECUTANTE lists the new users for the keys in CHAVE; REMOVEREXECUTANTE false with
        // a single key still replaces the key's old executor 5.
        jsonCall(SP + "salvaExecutantesTarefa", "{\"CHAVE\":[100],\"TIPTAREFA\":\"E\",\"ARRAYEXECUTANTE\":[{\"CODUSU\":6},{\"CODUSU\":8}],"
            + "\"REMOVEREXECUTANTE\":false,\"NUTAREFA\":[20],\"SITTAREFA\":\"A\"}");
        assertEquals("6,8", rows("SELECT LISTAGG(CODUSUEXEC, ',') WITHIN GROUP (ORDER BY CODUSUEXEC) FROM TGWUXT WHERE CHAVE = 100"));
        // Both new rows take the NUTAREFA and SITTAREFA from the body and the TIPTAREFA of the
        // call, and have CODUSU 0.
        assertEquals("2", rows("SELECT COUNT(*) FROM TGWUXT WHERE CHAVE = 100 AND NUTAREFA = 20 AND SITTAREFA = 'A' AND CODUSU = 0 AND TIPTAREFA = 'E'"));
        // Key 200 also had executor 5 and keeps it, so the replacement stays within the keys sent.
        assertEquals("1", rows("SELECT COUNT(*) FROM TGWUXT WHERE CHAVE = 200"));
    }

    @Test
    void salvaExecutantesTarefaKeepsTheExecutorsOfAnotherTaskTypeWithTheSameKey() throws Exception {
        sql("INSERT INTO TGWUXT (CHAVE, TIPTAREFA, CODUSUEXEC) VALUES (100, 'E', 5), (100, 'R', 5);\n");
        jsonCall(SP + "salvaExecutantesTarefa", "{\"CHAVE\":[100],\"TIPTAREFA\":\"E\",\"ARRAYEXECUTANTE\":[{\"CODUSU\":6}],"
            + "\"REMOVEREXECUTANTE\":false,\"NUTAREFA\":[20]}");
        // The type-R row of the same key survives with its user 5; only the type-E executor became
        // 6.
        assertEquals("E6,R5", rows("SELECT LISTAGG(TIPTAREFA || CODUSUEXEC, ',') WITHIN GROUP (ORDER BY TIPTAREFA) FROM TGWUXT"));
    }

    @Test
    void salvaExecutantesTarefaWithSeveralKeysAddsOrReplacesAndChecksTheArea() throws Exception {
        sql("INSERT INTO TGWUXT (CHAVE, TIPTAREFA, CODUSUEXEC) VALUES (100, 'E', 5), (101, 'E', 5);\n");
        String body = "{\"CHAVE\":[100,101],\"TIPTAREFA\":\"E\",\"ARRAYEXECUTANTE\":[{\"CODUSU\":6},{\"CODUSU\":8}],"
            + "\"REMOVEREXECUTANTE\":%s,\"NUTAREFA\":[20,21]}";
        jsonCall(SP + "salvaExecutantesTarefa", String.format(body, "false"));
        // Six rows are the two old ones plus two users on each of the two keys, so with several
        // keys and REMOVEREXECUTANTE false the old executors stay and the new ones are added.
        assertEquals("6", rows("SELECT COUNT(*) FROM TGWUXT"));

        // Removing first; with the area parameter a user goes only to keys whose task lies in one of his areas.
        sql("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('wms.separacao.area.conferencia', 'S');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, CODENDORIGEM) VALUES (20, 1, 102), (21, 1, 103);\n"
            + "INSERT INTO TGWEAS (CODAREASEP, CODENDINI, CODENDFIM) VALUES (1, 101, 102), (2, 103, 103);\n"
            + "INSERT INTO TGWUAS (CODAREASEP, CODUSUSEP) VALUES (1, 8), (2, 6), (2, 8);\n");
        jsonCall(SP + "salvaExecutantesTarefa", String.format(body, "true"));
        // Keys pair with NUTAREFA by position. For key 100, task 20 starts at 102, which is in
        // area 1, so only user 8 goes there. For key 101, task 21 starts at 103, which is in area
        // 2 with users 6 and 8. The earlier six rows are gone.
        assertEquals("100:8,101:6,101:8", rows("SELECT LISTAGG(CHAVE || ':' || CODUSUEXEC, ',') WITHIN GROUP (ORDER BY CHAVE, CODUSUEXEC) FROM TGWUXT"));
    }

    @Test
    void savePrioridadeItemTarefaSavesAndLowersTheMotherItem() throws Exception {
        // TGWSVAR links item 1 of separation 1 (task 20) as the child of item 1 of separation 2
        // (task 21); item 21/2 has no link and works as a control.
        sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, PRIORIDADE) VALUES (20, 1, 9), (21, 1, 5), (21, 2, 5);\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA) VALUES (1, 20), (2, 21);\n"
            + "INSERT INTO TGWSVAR (NUSEPFILHA, SEQITTFILHA, NUSEPMAE, SEQITTMAE) VALUES (1, 1, 2, 1);\n");
        JsonObject result = jsonCall(SP + "savePrioridadeItemTarefa",
            "{\"entityName\":\"ItemTarefa\",\"records\":[{\"pk\":{\"NUTAREFA\":20,\"SEQUENCIA\":1},\"values\":{\"PRIORIDADE\":2}}]}");
        // The answer echoes the saved record with its new PRIORIDADE.
        assertEquals("2", result.getAsJsonArray("records").get(0).getAsJsonObject().get("PRIORIDADE").getAsString());
        // The child's 2 is lower than the mother's 5, so item 21/1 drops to 2, while the unlinked
        // 21/2 keeps 5.
        assertEquals("2,2,5", rows("SELECT LISTAGG(PRIORIDADE, ',') WITHIN GROUP (ORDER BY NUTAREFA, SEQUENCIA) FROM TGWITT"));

        // A higher child priority leaves the mother as it is.
        jsonCall(SP + "savePrioridadeItemTarefa",
            "{\"entityName\":\"ItemTarefa\",\"records\":[{\"pk\":{\"NUTAREFA\":20,\"SEQUENCIA\":1},\"values\":{\"PRIORIDADE\":7}}]}");
        assertEquals("7,2,5", rows("SELECT LISTAGG(PRIORIDADE, ',') WITHIN GROUP (ORDER BY NUTAREFA, SEQUENCIA) FROM TGWITT"));
    }

    @Test
    void savePrioridadeDependenciasSetsThePriorityOfTheDependencyItem() throws Exception {
        sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, PRIORIDADE) VALUES (20, 1, 9), (21, 1, 5);\n"
            + "INSERT INTO TGWTDP (NUTAREFADEP, SEQUENCIADEP, NUTAREFA, SEQUENCIA) VALUES (20, 1, 21, 1);\n");
        // The value goes to the item named by the key's NUTAREFA and SEQUENCIA (21/1); the item
        // named by NUTAREFADEP and SEQUENCIADEP (20/1) is only the other end of the dependency.
        JsonObject result = jsonCall(SP + "savePrioridadeDependencias", "{\"entityName\":\"TarefaDependente\",\"records\":[{\"pk\":"
            + "{\"NUTAREFADEP\":20,\"SEQUENCIADEP\":1,\"NUTAREFA\":21,\"SEQUENCIA\":1},\"values\":{\"ItemTarefa.PRIORIDADE\":1}}]}");
        assertEquals(0, result.getAsJsonArray("records").size());
        // Ordered by task, task 20 keeps 9 and task 21 takes 1; the answer's records array is
        // empty.
        assertEquals("9,1", rows("SELECT LISTAGG(PRIORIDADE, ',') WITHIN GROUP (ORDER BY NUTAREFA) FROM TGWITT"));
    }

    /** Transfer task 30 (transfer 1) with one open item moving 4 UN from 101 to 102, its pending stock and rows. */
    private static void transferencia() {
        // The stock rows mirror the item: address 101 holds 10 with 4 pending out, and 102 has 4
        // pending in, matching QTDORIG and QTDDEST of 4 from 101 to 102.
        sql("INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO) VALUES (30, 5, 'A');\n"
            + "INSERT INTO TGWTRA (NUTRANSFERENCIA, NUTAREFA, SITUACAO) VALUES (1, 30, 'A');\n"
            + "INSERT INTO TGWITR (NUTRANSFERENCIA) VALUES (1);\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODEMP, CODLOCAL, CONTROLE, CODPROD, CODENDORIGEM, CODENDDESTINO,"
            + " CODVOLORIG, CODVOLDEST, QTDORIG, QTDDEST, QTDVOLPAD) VALUES (30, 1, 'A', 1, 0, ' ', 10, 101, 102, 'UN', 'UN', 4, 4, 4);\n"
            + "INSERT INTO TGWTRAN (NUTAREFA, SEQUENCIA) VALUES (30, 1);\n"
            + "INSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD, SAIDASPEND, SAIDPENDVOLPAD, ENTRADASPEND, ENTRPENDVOLPAD)"
            + " VALUES (1, 0, ' ', 101, 10, 'UN', 10, 10, 4, 4, 0, 0), (1, 0, ' ', 102, 10, 'UN', 0, 0, 0, 0, 4, 4);\n");
    }

    @Test
    void cancelaTransferenciaRemovesTheTaskAndReversesThePendingStock() throws Exception {
        transferencia();
        jsonCall(SP + "cancelaTransferencia", "{\"NUTAREFA\":[30]}");
        for (String table : new String[] {"TGWTAR", "TGWTRA", "TGWITR", "TGWITT", "TGWTRAN"}) {
            // The third argument names the table in the failure message, so a failing assertion
            // shows which table still has rows.
            assertEquals("0", rows("SELECT COUNT(*) FROM " + table), table);
        }
        // The 4 pending out at 101 and the 4 pending in at 102 are both reversed, so the sum is
        // zero.
        assertEquals("0.000000", rows("SELECT SUM(SAIDASPEND) + SUM(ENTRADASPEND) FROM TGWEST"));
    }

    @Test
    void cancelaTransferenciaRefusesReceiptTransfersStartedItemsAndPendingDependencies() throws Exception {
        transferencia();
        // Each step below removes the cause from the step before it, so each error message comes
        // from one cause alone.
        sql("UPDATE TGWTRA SET NURECEBIMENTO = 9;\n");
        assertTrue(jsonError(SP + "cancelaTransferencia", "{\"NUTAREFA\":[30]}").startsWith("Transferência vinculada a um recebimento"));
        sql("UPDATE TGWTRA SET NURECEBIMENTO = NULL;\nUPDATE TGWITT SET SITUACAO = 'E';\n");
        assertTrue(jsonError(SP + "cancelaTransferencia", "{\"NUTAREFA\":[30]}").startsWith("Apenas Transferências abertas"));
        sql("UPDATE TGWITT SET SITUACAO = 'A';\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO) VALUES (31, 1, 'E');\n"
            + "INSERT INTO TGWTDP (NUTAREFADEP, SEQUENCIADEP, NUTAREFA, SEQUENCIA) VALUES (31, 1, 30, 1);\n");
        assertTrue(jsonError(SP + "cancelaTransferencia", "{\"NUTAREFA\":[30]}").startsWith("Existem dependências da tarefa pendentes"));
        assertEquals("1", rows("SELECT COUNT(*) FROM TGWTAR"));
        // After three refusals the task and the 4 pending out at 101 are unchanged, so a refused
        // cancel writes nothing.
        assertEquals("4.000000", rows("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 101"));
    }

    /** Replenishment task 40 with two open items moving 3 and 2 UN from 101 to 102, and their pending stock. */
    private static void reabastecimento() {
        // The two items move 3 and 2, which makes 5 pending out at 101 and 5 pending in at 102.
        sql("INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO) VALUES (40, 4, 'A');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODEMP, CODLOCAL, CONTROLE, CODPROD, CODENDORIGEM, CODENDDESTINO,"
            + " CODVOLORIG, CODVOLDEST, QTDORIG, QTDDEST, QTDVOLPAD) VALUES (40, 1, 'A', 1, 0, ' ', 10, 101, 102, 'UN', 'UN', 3, 3, 3),\n"
            + " (40, 2, 'A', 1, 0, ' ', 10, 101, 102, 'UN', 'UN', 2, 2, 2);\n"
            + "INSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD, SAIDASPEND, SAIDPENDVOLPAD, ENTRADASPEND, ENTRPENDVOLPAD)"
            + " VALUES (1, 0, ' ', 101, 10, 'UN', 10, 10, 5, 5, 0, 0), (1, 0, ' ', 102, 10, 'UN', 0, 0, 0, 0, 5, 5);\n");
    }

    @Test
    void cancelaReabastecimentoRemovesTheOpenItemsAndTheTask() throws Exception {
        reabastecimento();
        jsonCall(SP + "cancelaReabastecimento", "{\"NUTAREFA\":[40]}");
        assertEquals("0", rows("SELECT COUNT(*) FROM TGWITT"));
        assertEquals("0", rows("SELECT COUNT(*) FROM TGWTAR"));
        // 5 - 3 - 2 leaves nothing pending at either address.
        assertEquals("0.000000", rows("SELECT SUM(SAIDASPEND) + SUM(ENTRADASPEND) FROM TGWEST"));
    }

    @Test
    void cancelaItemReabastecimentoRemovesOnlyTheSentItems() throws Exception {
        reabastecimento();
        jsonCall(SP + "cancelaItemReabastecimento", "{\"NUTAREFA\":40,\"SEQUENCIA\":[2]}");
        assertEquals("1", rows("SELECT LISTAGG(SEQUENCIA, ',') FROM TGWITT"));
        assertEquals("1", rows("SELECT COUNT(*) FROM TGWTAR"));
        // Only item 2's quantity of 2 is reversed, so 101 goes from 5 to 3 pending out, and the
        // task stays because item 1 remains.
        assertEquals("3.000000", rows("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 101"));
    }

    @Test
    void cancelingReplenishmentRefusesDependedTasksItemsInTransitAndStartedTasks() throws Exception {
        reabastecimento();
        // Task 90 has no items, yet its dependency rows alone block cancelling the items it points
        // at.
        sql("INSERT INTO TGWTDP (NUTAREFADEP, SEQUENCIADEP, NUTAREFA, SEQUENCIA) VALUES (90, 1, 40, 1), (90, 2, 40, 2);\n");
        assertTrue(jsonError(SP + "cancelaReabastecimento", "{\"NUTAREFA\":[40]}").startsWith("Tarefa não pode ser cancelada"));
        // Cancelling only item 1 is refused as well, because item 1 is one of the items depended
        // on.
        assertTrue(jsonError(SP + "cancelaItemReabastecimento", "{\"NUTAREFA\":40,\"SEQUENCIA\":[1]}").startsWith("Tarefa não pode ser cancelada"));

        sql("DELETE FROM TGWTDP WHERE SEQUENCIADEP = 2;\nINSERT INTO TGWTRAN (NUTAREFA, SEQUENCIA) VALUES (40, 2);\n");
        // This compares the whole message rather than a prefix, so the text has to match exactly.
        assertEquals("Existem itens da tarefa está em trânsito não pode ser cancelada",
            jsonError(SP + "cancelaItemReabastecimento", "{\"NUTAREFA\":40,\"SEQUENCIA\":[2]}"));

        // With the transit and dependency rows gone, the only obstacle left is that every item is
        // in state E.
        sql("DELETE FROM TGWTRAN;\nDELETE FROM TGWTDP;\nUPDATE TGWITT SET SITUACAO = 'E';\n");
        assertEquals("Reabastecimento fechado ou em execução não pode ser cancelado.", jsonError(SP + "cancelaReabastecimento", "{\"NUTAREFA\":[40]}"));
        assertEquals("Reabastecimento fechado ou em execução não pode ser cancelado.",
            jsonError(SP + "cancelaItemReabastecimento", "{\"NUTAREFA\":40,\"SEQUENCIA\":[1,2]}"));
        // Both items remain after the refused whole-task and per-item cancels.
        assertEquals("2", rows("SELECT COUNT(*) FROM TGWITT"));
    }

    /** One task of each kind (R receipt, E separation, B replenishment, T transfer, I count, W recount), company 1, May 2024. */
    private static void todasTarefas() {
        // Task 56 is dated June and falls outside the May range, and task 54 with its item is in
        // state F. Task 50 is the only one with two items, 4 and 6 units, and item 50/1 is
        // depended on by item 52/1.
        sql("INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO, ORDEMCARGA, DTTAREFA) VALUES\n"
            + " (50, 2, 'A', NULL, TIMESTAMP '2024-05-10 08:00:00'), (51, 3, 'A', 7, TIMESTAMP '2024-05-10 09:00:00'),\n"
            + " (52, 4, 'A', NULL, TIMESTAMP '2024-05-11 10:00:00'), (53, 5, 'A', NULL, TIMESTAMP '2024-05-11 10:00:00'),\n"
            + " (54, 6, 'F', NULL, TIMESTAMP '2024-05-12 10:00:00'), (55, 1, 'A', NULL, TIMESTAMP '2024-05-12 10:00:00'),\n"
            + " (56, 4, 'A', NULL, TIMESTAMP '2024-06-01 10:00:00');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, CODEMP, CODPROD, QTDVOLPAD, SITUACAO) VALUES (50, 1, 1, 10, 4, 'A'), (50, 2, 1, 10, 6, 'A'),\n"
            + " (51, 1, 1, 10, 1, 'A'), (52, 1, 1, 10, 1, 'A'), (53, 1, 1, 10, 1, 'A'), (54, 1, 1, 10, 1, 'F'), (55, 1, 1, 10, 1, 'A'),\n"
            + " (56, 1, 1, 10, 1, 'A');\n"
            + "INSERT INTO TGWREC (NURECEBIMENTO, NUTAREFA, SITUACAO) VALUES (1, 50, 1);\n"
            + "INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA, SITUACAO) VALUES (1, 51, 6);\n"
            + "INSERT INTO TGWTRA (NUTRANSFERENCIA, NUTAREFA, SITUACAO) VALUES (1, 53, 'A');\n"
            + "INSERT INTO TGWTDP (NUTAREFADEP, SEQUENCIADEP, NUTAREFA, SEQUENCIA) VALUES (50, 1, 52, 1);\n");
    }

    /** The kinds answered, sorted; with the figures when the answer is given in full. */
    private static List<String> tipos(JsonObject result) {
        List<String> tipos = new ArrayList<>();
        for (JsonElement e : result.getAsJsonArray("result")) {
            StringBuilder tipo = new StringBuilder(e.getAsJsonObject().get("TIPOTAREFA").getAsString());
            // stripTrailingZeros and toPlainString turn, say, 20.000 into "20" and 0.500 into
            // "0.5", so the expected strings do not depend on the column scale.
            for (String n : new String[] {"QTD", "OC", "ITENS", "PESO", "M3", "DEPENDENTES", "PREDECESSORAS"}) {
                tipo.append(':').append(e.getAsJsonObject().get(n).getAsBigDecimal().stripTrailingZeros().toPlainString());
            }
            tipos.add(tipo.toString());
        }
        // Natural order, so the order of the answer does not affect the comparison.
        tipos.sort(null);
        return tipos;
    }

    @Test
    void buscaTodasTarefasSummarisesEveryKindItsLettersSelect() throws Exception {
        todasTarefas();
        JsonObject result = jsonCall(SP + "buscaTodasTarefas", "{\"CODEMP\":1,\"DTINI\":\"01/05/2024\",\"DTFIM\":\"31/05/2024\","
            + "\"CONCLUIDA\":\"S\",\"DEPENDENTE\":\"N\",\"POSSUIAUTORIZACAO\":[\"R\",\"E\",\"B\",\"T\",\"I\",\"W\"]}");
        // Kind: tasks, load orders, items, weight, volume, dependent tasks, tasks depended on.
        assertEquals(List.of("B:1:0:1:2:0.5:1:0", "E:1:1:1:2:0.5:0:0", "I:1:0:1:2:0.5:0:0", "R:1:0:2:20:5:0:1", "T:1:0:1:2:0.5:0:0",
            "W:1:0:1:2:0.5:0:0"), tipos(result));
    }

    private static String kinds(JsonObject result) {
        // Keeps only the first letter of each sorted entry, so the list prints as, for example,
        // "[B, R, T, W]".
        return tipos(result).stream().map(t -> t.substring(0, 1)).toList().toString();
    }

    @Test
    void buscaTodasTarefasLeavesOutFinishedTasksAndKeepsOnlyDependentOnesWhenAsked() throws Exception {
        todasTarefas();
        // The authorisation list here groups the letters into two entries, "RE" and "BTIW",
        // instead of one letter each.
        String body = "{\"CODEMP\":1,\"DTINI\":\"01/05/2024\",\"DTFIM\":\"31/05/2024\",\"CONCLUIDA\":\"%s\",\"DEPENDENTE\":\"%s\","
            + "\"POSSUIAUTORIZACAO\":[\"RE\",\"BTIW\"]}";
        assertEquals("[B, R, T, W]", kinds(jsonCall(SP + "buscaTodasTarefas", String.format(body, "N", "N"))));
        // With DEPENDENTE S only B remains, the kind whose task depends on another; R, which is
        // depended on, is left out.
        assertEquals("[B]", kinds(jsonCall(SP + "buscaTodasTarefas", String.format(body, "S", "S"))));
        // Company 2 has no tasks, so the answer is empty; this body also omits CONCLUIDA and
        // DEPENDENTE.
        assertEquals(0, jsonCall(SP + "buscaTodasTarefas", "{\"CODEMP\":2,\"DTINI\":\"01/05/2024\",\"DTFIM\":\"31/05/2024\","
            + "\"POSSUIAUTORIZACAO\":[\"R\",\"E\",\"B\",\"T\",\"I\",\"W\"]}").getAsJsonArray("result").size());
    }

    @Test
    void buscaUMAsListsTheSeparationsUnitsWithCheckoutAndUser() throws Exception {
        // Separation 61's unit UMA9 is a control that must not show up for separation 60.
        sql("INSERT INTO TGWEAX (NUSEPARACAO, CODENDCHECKOUT, CODUMA, CODUSU, DHINI, DHFIM) VALUES\n"
            + " (60, 101, 'UMA2', 5, TIMESTAMP '2024-05-10 09:30:00', TIMESTAMP '2024-05-10 09:45:10'),\n"
            + " (60, 102, 'UMA1', 6, TIMESTAMP '2024-05-10 08:00:00', TIMESTAMP '2024-05-10 08:10:00'),\n"
            + " (61, 101, 'UMA9', 5, TIMESTAMP '2024-05-10 08:00:00', TIMESTAMP '2024-05-10 08:10:00'),\n"
            + " (60, 103, 'UMA3', 6, TIMESTAMP '2024-05-10 10:00:00', NULL);\n");
        JsonArray result = jsonCall(SP + "buscaUMAs", "{\"NUSEPARACAO\":60}").getAsJsonArray("result");
        // UMA3, still being handled (no DHFIM), is left out.
        assertEquals(2, result.size());
        // Index 1 holds UMA2, so UMA1, which started earlier at checkout 102, comes first.
        JsonObject uma = result.get(1).getAsJsonObject();
        assertEquals("UMA2", uma.get("CODUMA").getAsString());
        // The description comes from checkout address 101 in TGWEND, and DESCRUSU from user 5's
        // NOMEUSU.
        assertEquals("APTO 01.01", uma.get("DESCREND").getAsString());
        // Timestamps come back as day/month/year text with seconds.
        assertEquals("10/05/2024 09:30:00", uma.get("DHINI").getAsString());
        assertEquals("10/05/2024 09:45:10", uma.get("DHFIM").getAsString());
        assertEquals("ANA", uma.get("DESCRUSU").getAsString());
        // A separation with no units gives an empty result array.
        assertEquals(0, jsonCall(SP + "buscaUMAs", "{\"NUSEPARACAO\":62}").getAsJsonArray("result").size());
    }
}
