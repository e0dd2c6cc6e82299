/*
 * Tests picking replenishment and stock relocation on one product (10). RessuprimentoPreventivoSP
 * proposes (montar) and confirms replenishment tasks, and several tests run twice, first under the
 * old routine and then with the parameter in NOVA_ROTINA set. The scheduled job turns TGWRAG rows
 * into tasks or drops them. RemanejamentoEstoqueSP proposes relocation tasks from JSON stock rows
 * without saving, and confirms them as transfers. With picking 20 at 4 against a maximum of 30, a
 * full refill is 26: 12 from the whole-only reserve 30 plus 14 from reserve 31.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Picking replenishment and stock relocation: RessuprimentoPreventivoSP under both routines, the
 * scheduled replenishment job and RemanejamentoEstoqueSP. Picking 20 (min 5, max 30) holds 4;
 * reserve 30 holds 12 (taken whole only) and reserve 31 holds 50 (fragmentable).
 */
class ReabastecimentoPickingTest extends WmsTestBase {
    private static final String RP = "RessuprimentoPreventivoSP.";
    private static final String RE = "RemanejamentoEstoqueSP.";
    /**
     * Switches the service to its new routine; loops insert it only on the second pass, so the
     * first pass runs the old routine.
     */
    private static final String NOVA_ROTINA = "INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('mgewms.habilita.nova.rotina.ressuprimento', 'S');";

    @BeforeEach
    void rows() {
        sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (7, 'JOAO', 1);\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA, CODVOL, TIPCONTEST, PESOLIQ, M3) VALUES (10, 'PARAFUSO', 'ACME', 'UN', 'N', 1, 0.01);\n"
            + "INSERT INTO TGFEMP (CODEMP) VALUES (1);\n"
            + "INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND, ANALITICO, ATIVO, BLOQUEADO, PICKING, EXPEDICAO, EXCLCONF, FRAGMENTAEST, PROIBIRPRODUTO, ORDEM)"
            + " VALUES (20, '01.01', 'PICKING', 'S', 'S', 'N', 'S', 'S', 'N', 'N', 'N', 1), (30, '02.01', 'PULMAO 1', 'S', 'S', 'N', 'N', 'S', 'N', 'N', 'N', 2),"
            + " (31, '02.02', 'PULMAO 2', 'S', 'S', 'N', 'N', 'S', 'N', 'S', 'N', 3);\n"
            + "INSERT INTO TGWEXP (CODEND, CODPROD, CONTROLE, CODVOL, ESTMIN, ESTMAX, ESTMINVOLPAD, ESTMAXVOLPAD, ORDEM) VALUES (20, 10, ' ', 'UN', 5, 30, 5, 30, 1);\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES"
            + " (1, ' ', 20, 10, 'UN', 4, 4), (1, ' ', 30, 10, 'UN', 12, 12), (1, ' ', 31, 10, 'UN', 50, 50);\n");
    }

    /**
     * estoquePicking must equal the picking's stored stock of 4, or montar refuses it as stale;
     * qtdRessuprir asks for 20.
     */
    private static String montar(int estoquePicking) {
        return "<parametros><param codProd=\"10\" controle=\"\" codEmp=\"1\" codVolPad=\"UN\" codVolPk=\"UN\" codEnd=\"20\" codExecutante=\"7\""
            + " estoqueUNPad=\"" + estoquePicking + "\" estMaxUNPad=\"30\" ordem=\"1\" entrPendUNPad=\"0\" qtdRessuprir=\"20\""
            + " gerarMenosQuantidadeTarefas=\"false\" apenasEstoqueAtual=\"true\"/></parametros>";
    }

    /**
     * One replenishment item from origin to picking 20, with equal quantities in UN.
     */
    private static String item(int origem, int qtd) {
        return "<param codExecutante=\"7\" codProd=\"10\" codEmp=\"1\" codLocal=\"0\" codEndOrigem=\"" + origem + "\" codEndDestino=\"20\" qtdOrigem=\""
            + qtd + "\" qtdDestino=\"" + qtd + "\" codVolOrigem=\"UN\" codVolDestino=\"UN\" controle=\"\"/>";
    }

    /**
     * Reads one TGWEST column of an address and strips trailing zeros, so 12.000 becomes "12".
     */
    private static String est(int codEnd, String col) throws Exception {
        return ((BigDecimal) value("SELECT " + col + " FROM TGWEST WHERE CODEND = " + codEnd)).stripTrailingZeros().toPlainString();
    }

    private static long count(String table) throws Exception {
        return ((Number) value("SELECT COUNT(*) FROM " + table)).longValue();
    }

    @Test
    void montarTarefaRessuprimentoProposesWholeAndFragmentedReservesUnderBothRoutines() throws Exception {
        // montar saves nothing, as the TGWTAR check shows, so both passes start from the same
        // rows.
        for (boolean nova : new boolean[] {false, true}) {
            if (nova) {
                sql(NOVA_ROTINA);
            }
            Element itens = call(RP + "montarTarefaRessuprimento", montar(4)).getChild("itensTarefaRessuprimento");
            assertEquals(2, itens.getChildren().size(), "nova " + nova);
            Element primeiro = (Element) itens.getChildren().get(0);
            Element segundo = (Element) itens.getChildren().get(1);
            assertEquals("30", primeiro.getAttributeValue("CODENDORIGEM"));
            // The 20 requested come as all 12 of the whole-only reserve 30 plus 8 cut from the
            // fragmentable reserve 31.
            assertEquals(0, new BigDecimal("12").compareTo(new BigDecimal(primeiro.getAttributeValue("QTDORIG"))));
            assertEquals("31", segundo.getAttributeValue("CODENDORIGEM"));
            assertEquals(0, new BigDecimal("8").compareTo(new BigDecimal(segundo.getAttributeValue("QTDDEST"))));
            assertEquals("JOAO", segundo.getAttributeValue("Usuario_NOMEUSU"));
            assertEquals(0, new BigDecimal("2").compareTo(new BigDecimal(itens.getAttributeValue("PESOLIQTOTAL"))));
            assertEquals("", itens.getAttributeValue("MENSAGEM_RETORNO"));
            assertEquals(0, count("TGWTAR"));
        }
    }

    @Test
    void montarTarefaRessuprimentoRefusesAStalePickingStockAndReportsProductsWithoutReserve() throws Exception {
        // Passing 3 while the picking holds 4 is refused before anything is proposed.
        assertTrue(error(RP + "montarTarefaRessuprimento", montar(3)).startsWith("Estoque do picking foi modificado"));
        // With both reserves empty nothing can be proposed; the routine returns an empty list with
        // a message instead of failing.
        sql(NOVA_ROTINA + "\nUPDATE TGWEST SET ESTOQUE = 0, ESTOQUEVOLPAD = 0 WHERE CODEND IN (30, 31);");
        Element itens = call(RP + "montarTarefaRessuprimento", montar(4)).getChild("itensTarefaRessuprimento");
        assertTrue(itens.getChildren().isEmpty());
        assertFalse(itens.getAttributeValue("MENSAGEM_RETORNO").isEmpty());
    }

    @Test
    void confirmarTarefaRessuprimentoCreatesTheTaskWithPendingStockUnderBothRoutines() throws Exception {
        for (boolean nova : new boolean[] {false, true}) {
            if (nova) {
                // Confirm does write tasks, items, executor rows and pending quantities, so the
                // second pass clears them to reuse the same checks.
                sql(NOVA_ROTINA + "\nDELETE FROM TGWITT;\nDELETE FROM TGWTAR;\nDELETE FROM TGWUXT;\n"
                    + "UPDATE TGWEST SET ENTRADASPEND = 0, ENTRPENDVOLPAD = 0, SAIDASPEND = 0, SAIDPENDVOLPAD = 0;");
            }
            // 12 + 8 = 20 enters picking 20 as pending, and each reserve gets its own pending
            // exit.
            assertEquals("true", call(RP + "confirmarTarefaRessuprimento", "<parametros>" + item(30, 12) + item(31, 8) + "</parametros>").getText());
            // Task code 4, situation A.
            assertEquals("4A", value("SELECT CODTAREFA || SITUACAO FROM TGWTAR"), "nova " + nova);
            assertEquals(2, count("TGWITT"));
            assertEquals("20", est(20, "ENTRADASPEND"));
            assertEquals("12", est(30, "SAIDASPEND"));
            assertEquals("8", est(31, "SAIDPENDVOLPAD"));
            // The executor passed in codExecutante is stored on the task's user row.
            assertEquals("7", value("SELECT CODUSUEXEC FROM TGWUXT").toString());
        }
    }

    @Test
    void confirmarTarefaRessuprimentoAddsASecondOfTheSameRouteToTheOpenItemUnderTheNewRoutine() throws Exception {
        sql(NOVA_ROTINA);
        for (int i = 0; i < 2; i++) {
            // Under the new routine the second confirm of the same route 31 to 20 adds to the open
            // item rather than creating another: 8 + 8 = 16.
            assertEquals("true", call(RP + "confirmarTarefaRessuprimento", "<parametros>" + item(31, 8) + "</parametros>").getText());
        }
        assertEquals("16", ((BigDecimal) value("SELECT QTDDEST FROM TGWITT")).stripTrailingZeros().toPlainString());
    }

    @Test
    void confirmarTarefaRessuprimentoRefusesAboveTheMaximumOrAPartialWholeOnlyReserveUnderBothRoutines() throws Exception {
        for (boolean nova : new boolean[] {false, true}) {
            if (nova) {
                sql(NOVA_ROTINA);
            }
            // 4 held plus 27 = 31 exceeds the maximum of 30, so no replenishment is needed.
            assertEquals("Não é necessário o ressuprimento no endereço 20 para o produto 10",
                error(RP + "confirmarTarefaRessuprimento", "<parametros>" + item(31, 27) + "</parametros>"));
            // Reserve 30 holds 12 and is taken whole only, so a take of 5 is refused, and the 8
            // from 31 in the same request is not kept.
            assertTrue(error(RP + "confirmarTarefaRessuprimento", "<parametros>" + item(31, 8) + item(30, 5) + "</parametros>")
                .startsWith("Não existe estoque suficiente para "), "nova " + nova);
            assertEquals(0, count("TGWTAR"));
            assertEquals("0", est(31, "SAIDASPEND"));
        }
    }

    @Test
    void agendadorReabastecimentoTurnsTheScheduledRowIntoAReplenishmentTaskUnderBothRoutines() throws Exception {
        for (boolean nova : new boolean[] {false, true}) {
            if (nova) {
                // Clears the first pass's task and pending quantities so the second pass sees the
                // picking at 4 again.
                sql(NOVA_ROTINA + "\nDELETE FROM TGWITT;\nDELETE FROM TGWTAR;\n"
                    + "UPDATE TGWEST SET ENTRADASPEND = 0, ENTRPENDVOLPAD = 0, SAIDASPEND = 0, SAIDPENDVOLPAD = 0;");
            }
            // Queues picking 20 for the job.
            sql("INSERT INTO TGWRAG (CODEMP, CODPROD, CODVOL, CONTROLE, CODEND, DHINC) VALUES (1, 10, 'UN', ' ', 20, CURRENT_TIMESTAMP);");
            runJob(new AgendadorReabastecimentoJobSession());
            assertEquals("4A", value("SELECT CODTAREFA || SITUACAO FROM TGWTAR"), "nova " + nova);
            // The job fills to the maximum: 12 from 30 and 14 from 31, 26 in all, and removes the
            // queued row.
            assertEquals("12", ((BigDecimal) value("SELECT QTDORIG FROM TGWITT WHERE CODENDORIGEM = 30")).stripTrailingZeros().toPlainString());
            assertEquals("14", ((BigDecimal) value("SELECT QTDDEST FROM TGWITT WHERE CODENDORIGEM = 31")).stripTrailingZeros().toPlainString());
            assertEquals("26", est(20, "ENTRADASPEND"));
            assertEquals(0, count("TGWRAG"));
        }
    }

    @Test
    void agendadorReabastecimentoBooksIntoThePickingTheWholeBoxesTakenFromTheReserve() throws Exception {
        // Reserve 31 now holds 5 boxes of CX, where one CX multiplies to 10 UN.
        sql("INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, DIVIDEMULTIPLICA, QUANTIDADE) VALUES (10, 'CX', ' ', 'M', 10);\n"
            + "UPDATE TGWEST SET CODVOL = 'CX', ESTOQUE = 5 WHERE CODEND = 31;\n"
            + "INSERT INTO TGWRAG (CODEMP, CODPROD, CODVOL, CONTROLE, CODEND, DHINC) VALUES (1, 10, 'UN', ' ', 20, CURRENT_TIMESTAMP);");
        runJob(new AgendadorReabastecimentoJobSession());
        // Of the 14 still needed after the 12 from 30, whole boxes are taken: 1 box leaves 31
        // (SAIDASPEND in CX) and 10 UN go into the picking, so 12 + 10 = 22 are pending there.
        assertEquals("1", est(31, "SAIDASPEND"));
        assertEquals("10", ((BigDecimal) value("SELECT QTDDEST FROM TGWITT WHERE CODENDORIGEM = 31")).stripTrailingZeros().toPlainString());
        assertEquals("22", est(20, "ENTRADASPEND"));
    }

    @Test
    void agendadorReabastecimentoDropsTheRowWithoutATaskWhenThePickingIsAboveItsMinimum() throws Exception {
        // 6 is above the minimum of 5.
        sql("UPDATE TGWEST SET ESTOQUE = 6, ESTOQUEVOLPAD = 6 WHERE CODEND = 20;");
        for (boolean nova : new boolean[] {false, true}) {
            if (nova) {
                sql(NOVA_ROTINA);
            }
            sql("INSERT INTO TGWRAG (CODEMP, CODPROD, CODVOL, CONTROLE, CODEND, DHINC) VALUES (1, 10, 'UN', ' ', 20, CURRENT_TIMESTAMP);");
            runJob(new AgendadorReabastecimentoJobSession());
            assertEquals(0, count("TGWTAR"), "nova " + nova);
            // The queued row is deleted even though no task was made.
            assertEquals(0, count("TGWRAG"));
        }
    }

    /**
     * Stock rows for reserves 30 and 31 of product 10, in the shape gerarTarefasRemanejamento
     * reads.
     */
    private static final String ESTOQUE = "[{\"CODEMP\":1,\"CODLOCAL\":0,\"CONTROLE\":\" \",\"CODEND\":30,\"CODPROD\":10,\"CODVOL\":\"UN\",\"CODPARC\":0},"
        + "{\"CODEMP\":1,\"CODLOCAL\":0,\"CONTROLE\":\" \",\"CODEND\":31,\"CODPROD\":10,\"CODVOL\":\"UN\",\"CODPARC\":0}]";

    /**
     * Preference C and no picking refill; returns the proposed task array.
     */
    private static JsonArray remanejar(String estoque) throws Exception {
        return jsonResponse(RE + "gerarTarefasRemanejamento", "{\"ESTOQUE\":" + estoque + ",\"PREFENDDESTINO\":\"C\",\"ABASTECERPICKING\":\"N\"}")
            .getAsJsonObject("responseBody").getAsJsonArray("tarefas");
    }

    @Test
    void gerarTarefasRemanejamentoGathersTheSmallerReserveIntoTheOtherAndSavesNothing() throws Exception {
        // The second round gives both reserves the same ORDEM.
        for (int ordem : new int[] {3, 2}) {
            sql("UPDATE TGWEND SET ORDEM = " + ordem + " WHERE CODEND = 31;");
            JsonArray tarefas = remanejar(ESTOQUE);
            assertEquals(1, tarefas.size(), "ordem " + ordem);
            JsonObject tarefa = tarefas.get(0).getAsJsonObject();
            assertEquals(30, tarefa.get("CODENDORIGEM").getAsInt());
            assertEquals(31, tarefa.get("CODENDDESTINO").getAsInt());
            // The smaller reserve, 30 with 12, moves whole into 31 with 50, and the proposal is
            // not saved.
            assertEquals(12, tarefa.get("QTDDEST").getAsInt());
            assertEquals("PULMAO 2", tarefa.get("EnderecoDestino_DESCREND").getAsString());
            assertEquals(0, count("TGWTAR"));
        }
    }

    @Test
    void gerarTarefasRemanejamentoMovesNoOtherProductIntoAReserveThatOneHasFilled() throws Exception {
        // Reserve 31 takes 82 kg and holds 50 of product 10 and 20 of product 11 (1 kg each), so
        // 12 kg are free: the 12 of product 10 from 30 or the 8 of product 11 from 32, not both.
        sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA, CODVOL, TIPCONTEST, PESOLIQ) VALUES (11, 'PORCA', 'ACME', 'UN', 'N', 1);\n"
            + "INSERT INTO TGWEND (CODEND, ENDERECO, DESCREND, ANALITICO, ATIVO, BLOQUEADO, PICKING, EXPEDICAO, EXCLCONF, FRAGMENTAEST, PROIBIRPRODUTO, ORDEM)"
            + " VALUES (32, '02.03', 'PULMAO 3', 'S', 'S', 'N', 'N', 'S', 'N', 'N', 'N', 4);\n"
            + "UPDATE TGWEND SET PESOMAX = 82 WHERE CODEND = 31;\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES (1, ' ', 31, 11, 'UN', 20, 20), (1, ' ', 32, 11, 'UN', 8, 8);\n");
        JsonArray tarefas = remanejar(ESTOQUE.replace("]", ",{\"CODEMP\":1,\"CODLOCAL\":0,\"CONTROLE\":\" \",\"CODEND\":31,\"CODPROD\":11,\"CODVOL\":\"UN\",\"CODPARC\":0},"
            + "{\"CODEMP\":1,\"CODLOCAL\":0,\"CONTROLE\":\" \",\"CODEND\":32,\"CODPROD\":11,\"CODVOL\":\"UN\",\"CODPARC\":0}]"));
        // Only one task fits the 12 kg left in 31, and its destination is 31.
        assertEquals(1, tarefas.size());
        assertEquals(31, tarefas.get(0).getAsJsonObject().get("CODENDDESTINO").getAsInt());
    }

    @Test
    void gerarTarefasRemanejamentoWithAbastecerPickingFirstFillsThePickingAndRollsItBack() throws Exception {
        JsonArray tarefas = jsonResponse(RE + "gerarTarefasRemanejamento", "{\"ESTOQUE\":" + ESTOQUE + ",\"PREFENDDESTINO\":\"P\",\"ABASTECERPICKING\":\"S\"}")
            .getAsJsonObject("responseBody").getAsJsonArray("tarefas");
        // Preference P with refill sends both reserves to picking 20: 12 from 30, then 14 from 31
        // to reach the maximum of 30.
        assertEquals(2, tarefas.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(20, tarefas.get(i).getAsJsonObject().get("CODENDDESTINO").getAsInt());
        }
        assertEquals(14, tarefas.get(1).getAsJsonObject().get("QTDORIG").getAsInt());
        // The proposal is rolled back, leaving no task and no pending exit.
        assertEquals(0, count("TGWTAR"));
        assertEquals("0", est(31, "SAIDASPEND"));
    }

    @Test
    void gerarTarefasRemanejamentoNeedsStockRows() throws Exception {
        // An empty stock list is refused with a status message in the JSON response.
        JsonObject resposta = jsonResponse(RE + "gerarTarefasRemanejamento", "{\"ESTOQUE\":[],\"PREFENDDESTINO\":\"C\",\"ABASTECERPICKING\":\"N\"}");
        assertEquals("Nenhuma linha de estoque selecionada para geração das tarefas de remanejamento.", resposta.get("statusMessage").getAsString());
    }

    /**
     * One relocation task of product 10 from 30 to 31 with the same quantity in UN, executed by
     * user 7.
     */
    private static String remanejamento(int qtd) {
        return "{\"TAREFASREMANEJAMENTO\":[{\"CODEMP\":1,\"CONTROLE\":\" \",\"CODPROD\":10,\"CODENDORIGEM\":30,\"CODENDDESTINO\":31,\"QTDORIG\":" + qtd
            + ",\"CODVOLORIG\":\"UN\",\"QTDDEST\":" + qtd + ",\"CODVOLDEST\":\"UN\",\"CODUSUEXEC\":7}]}";
    }

    @Test
    void confirmarTarefasRemanejamentoOpensATransferWithPendingStock() throws Exception {
        // Taking all 12 of reserve 30 is accepted.
        assertEquals("1", jsonResponse(RE + "confirmarTarefasRemanejamento", remanejamento(12)).get("status").getAsString());
        // Confirmation opens task code 5 in situation A and an open item for executor 7.
        assertEquals("5A", value("SELECT CODTAREFA || SITUACAO FROM TGWTAR"));
        assertEquals("A7", value("SELECT SITUACAO || CODUSUEXEC FROM TGWITT WHERE CODENDORIGEM = 30 AND CODENDDESTINO = 31"));
        // The exit of 12 is pending at 30 and the entry at 31.
        assertEquals("12", est(30, "SAIDASPEND"));
        assertEquals("12", est(31, "ENTRPENDVOLPAD"));
        // The transfer row of the task is open (A) with user 0.
        assertEquals("A0", value("SELECT TRA.SITUACAO || TRA.CODUSU FROM TGWTRA TRA JOIN TGWTAR TAR ON TAR.NUTAREFA = TRA.NUTAREFA"));
    }

    @Test
    void confirmarTarefasRemanejamentoTakesPartOfAFragmentableReserve() throws Exception {
        // Swaps the route so the take comes from the fragmentable 31, where part of the stock (10
        // of 50) is allowed.
        String deFracionavel = remanejamento(10).replace("\"CODENDORIGEM\":30,\"CODENDDESTINO\":31", "\"CODENDORIGEM\":31,\"CODENDDESTINO\":30");
        assertEquals("1", jsonResponse(RE + "confirmarTarefasRemanejamento", deFracionavel).get("status").getAsString());
        assertEquals("10", est(31, "SAIDASPEND"));
    }

    @Test
    void confirmarTarefasRemanejamentoRefusesNoTasksAndAQuantityOtherThanTheFreeStock() throws Exception {
        // An empty task list is refused.
        assertEquals("Nenhuma tarefa de remanejamento informada para geração das transferências!",
            jsonResponse(RE + "confirmarTarefasRemanejamento", "{\"TAREFASREMANEJAMENTO\":[]}").get("statusMessage").getAsString());
        // 5 of the 12 in whole-only reserve 30 is refused.
        assertEquals("Não existe estoque suficiente para o produto 10 no endereço 30",
            jsonResponse(RE + "confirmarTarefasRemanejamento", remanejamento(5)).get("statusMessage").getAsString());
        // Neither refusal leaves a task or a pending exit.
        assertEquals(0, count("TGWTAR"));
        assertEquals("0", est(30, "SAIDASPEND"));
    }
}
