/*
 * Runs the separation scheduling job and reads the TGWFSEP queue back, checking that only open
 * items of separations not cancelled are queued, that a TSIPAR flag switches the queueing on, and
 * that the run interval or, in event mode, the separation's DTALTER decides when later items are
 * picked up. Each run goes through runJob with a new job session, and the first test calls
 * executarAgora on the shared sync instance before its first run.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.mgewms.WmsTestBase;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AgendadorTarefaSeparacaoJob: feeds the separation-task queue (TGWFSEP) through STP_ADD_TAREFA_TGWFSEP. */
class AgendadorTarefaSeparacaoJobTest extends WmsTestBase {

    /**
     * Items 1000/3 (finished), 1001/1 (cancelled separation) and 1002/1 (no TGWSEP row) are the
     * ones that must never reach the queue.
     */
    @BeforeEach
    void rows() {
        // Task 1000 (separation 1): items 1 and 2 open, 3 finished; task 1001 belongs to a cancelled separation;
        // task 1002 is no separation.
        sql("INSERT INTO TGWSEP (NUSEPARACAO, NUTAREFA, CANCELADA, DTALTER) VALUES (1, 1000, 'N', TIMESTAMP '2090-01-01 10:00:00'),\n"
            + " (2, 1001, 'S', TIMESTAMP '2090-01-01 10:00:00');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODVOLPESO, CODVOLDEST) VALUES (1000, 1, 'A', 'KG', 'UN'),\n"
            + " (1000, 2, 'A', 'KG', 'CX'), (1000, 3, 'F', 'KG', 'UN'), (1001, 1, 'A', 'KG', 'UN'), (1002, 1, 'A', 'KG', 'UN');\n");
    }

    /**
     * Builds one 'task/sequence:CODVOLDEST' entry per queued row, ordered by task then sequence
     * and joined by commas, for example 1000/1:UN,1000/2:CX; LISTAGG over no rows yields null,
     * which the empty-queue assertion relies on.
     */
    private static String queued() throws Exception {
        return (String) value("SELECT LISTAGG(CONCAT(CAST(NUTAREFA AS INT), '/', CAST(SEQUENCIA AS INT), ':', CODVOLDEST), ',')"
            + " WITHIN GROUP (ORDER BY NUTAREFA, SEQUENCIA) FROM TGWFSEP");
    }

    @Test
    void theJobQueuesTheOpenItemsOfLiveSeparationsOncePerInterval() throws Exception {
        AgendadorTarefaSeparacaoJobBean.AgendadorSync.getInstance().executarAgora();
        runJob(new AgendadorTarefaSeparacaoJobSession());
        // Without the 'wms.utiliza.nova.busca.tarefa' flag set to S, the run queues nothing.
        assertEquals(null, queued());
        sql("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('wms.utiliza.nova.busca.tarefa', 'S');");
        runJob(new AgendadorTarefaSeparacaoJobSession());
        assertEquals("1000/1:UN,1000/2:CX", queued());
        // Within the (default 5 minute) interval a new item waits for the next run.
        sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO) VALUES (1000, 4, 'A');");
        // Item 1000/4 is open and its separation is live, yet this run leaves the queue as it was.
        runJob(new AgendadorTarefaSeparacaoJobSession());
        assertEquals("1000/1:UN,1000/2:CX", queued());
    }

    @Test
    void inEventModeTheJobRunsOnlyForANewerSeparation() throws Exception {
        sql("INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('wms.utiliza.nova.busca.tarefa', 'S');\n"
            + "INSERT INTO TSIPAR (CHAVE, INTEIRO) VALUES ('wms.intervalo.agendador.tarefas.separacao', -1);");
        runJob(new AgendadorTarefaSeparacaoJobSession());
        assertEquals("1000/1:UN,1000/2:CX", queued());
        sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODVOLDEST) VALUES (1000, 4, 'A', 'UN');");
        runJob(new AgendadorTarefaSeparacaoJobSession());
        assertEquals("1000/1:UN,1000/2:CX", queued());
        // Once the separation's DTALTER moves forward, the next run adds item 4.
        sql("UPDATE TGWSEP SET DTALTER = TIMESTAMP '2090-01-02 10:00:00' WHERE NUSEPARACAO = 1;");
        runJob(new AgendadorTarefaSeparacaoJobSession());
        assertEquals("1000/1:UN,1000/2:CX,1000/4:UN", queued());
    }
}
