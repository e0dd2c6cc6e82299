/*
 * Tests the operations of TarefasRecebimentoSP that turn counted dock stock into storage tasks: a
 * preview that rolls back, a real generation that books pending stock and prints a pallet label, a
 * save of an edited preview guarded by a dock-state token, the refusals for quantities or docks
 * that cannot be served, an address-filling algorithm and a job run through a live server. Each
 * test starts from the receiving rows seeded by RecebimentoSPTest and a conference that leaves 10
 * units of product 10 on dock address 100, as the assertions on ESTOQUE and SAIDASPEND show.
 * Printing goes to a temporary folder named by the system property mgewms.print.dir, so label
 * output can be checked by reading that folder.
 */
package br.com.meldaria.mgewms.model.services;

import static br.com.meldaria.mgewms.model.services.RecebimentoSPTest.conferir;
import static br.com.meldaria.mgewms.model.services.RecebimentoSPTest.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;
import br.com.meldaria.mgewms.model.queue.GeradorTarefaArmazenagemQueue;
import br.com.meldaria.runner.Runner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TarefasRecebimentoSPTest extends WmsTestBase {
    /**
     * Prefix only; each call appends the operation name after the dot.
     */
    private static final String SP = "TarefasRecebimentoSP.";
    /**
     * %s fills ehPrevisualizacao: "true" asks for a preview whose writes are rolled back, "false"
     * stores the tasks.
     */
    private static final String GERAR = "<tarefa nuRecebimento=\"1\" nuConferencia=\"1\" situacao=\"3\" ehPrevisualizacao=\"%s\"/>";
    /**
     * %1$s is the ESTADODOCA token returned by a preview and %2$s the quantity written to QTDORIG,
     * QTDDEST and QTDUNPAD of one task from the dock to address 201 with IDPALETE 0.
     */
    private static final String SALVAR = "<retorno NURECEBIMENTO=\"1\" SITUACAO=\"3\" ESTADODOCA=\"%1$s\"><tarefas><tarefa CODENDDEST=\"201\" CODENDVAZ=\"201\""
        + " QTDORIG=\"%2$s\" QTDDEST=\"%2$s\" QTDUNPAD=\"%2$s\" QTDESTFUTURA=\"0\" CODLOCAL=\"0\" CODEMP=\"1\" CODPROD=\"10\" IDPALETE=\"0\" CONTROLE=\" \""
        + " CODVOLORIG=\"UN\" CODVOLDEST=\"UN\" ESTRATEGIA=\"enderecos.vazios\" PERMITEPRODUTO=\"N\"/></tarefas></retorno>";
    /**
     * A fresh folder per test, so the single-file check in pdf sees only this test's label.
     */
    private Path print;

    @BeforeEach
    void rows() throws Exception {
        RecebimentoSPTest.receivingRows();
        print = Files.createTempDirectory("print");
        // The property is global and not cleared afterwards; the next test's setup overwrites it
        // before anything prints.
        System.setProperty("mgewms.print.dir", print.toString());
        conferir("DOCA01", 10, 0, "U1");
        // Drains the storage-task queue after the conference so each test starts with it empty;
        // the last test depends on this when it expects the job to leave the queue empty.
        new GeradorTarefaArmazenagemQueue().drain();
    }

    private static String pdf(Path dir) throws Exception {
        File[] files = dir.toFile().listFiles();
        // Exactly one file must exist, so a second label or a missing one fails here.
        assertEquals(1, files.length);
        // ISO-8859-1 maps each byte to one char, so a binary file decodes without error and its
        // first five bytes compare with the PDF header "%PDF-"; a file under five bytes throws in
        // substring.
        return new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").substring(0, 5);
    }

    @Test
    void gerarTarefasRecebimentoPreviewsThenStoresTheDockStockAndPrintsThePalletLabel() throws Exception {
        // Before any task, the dock lists the 10 counted units of product 10.
        Element produto = call(SP + "getProdutosDocaRecebimento", "<NURECEBIMENTO>1</NURECEBIMENTO>").getChild("PRODUTOS_CONTADOS").getChild("PRODUTO");
        assertEquals("10.000000", produto.getChildText("ESTOQUE"));

        Element tarefa = call(SP + "gerarTarefasRecebimento", String.format(GERAR, "true")).getChild("RETORNO").getChild("TAREFAS").getChild("TAREFA");
        assertEquals("201", tarefa.getAttributeValue("CODENDDEST"));
        assertEquals("10.0", tarefa.getAttributeValue("QTDDEST"));
        assertEquals("enderecos.vazios", tarefa.getAttributeValue("ESTRATEGIA"));
        // The preview proposed a task yet left TGWITT empty, which is how the rollback is
        // observed.
        assertEquals(0, number("SELECT COUNT(*) FROM TGWITT"), "a preview rolls back");

        // Enabling pallet labels only for the stored run keeps the preview from printing.
        sql("UPDATE TGFEMP SET IMPETIQPALETE = 'S';\n");
        assertEquals("TRUE", call(SP + "gerarTarefasRecebimento", String.format(GERAR, "false")).getChild("RETORNO").getAttributeValue("TAREFAS"));
        assertEquals(2, number("SELECT CODTAREFA FROM TGWTAR"));
        assertEquals(201, number("SELECT CODENDDESTINO FROM TGWITT WHERE CODENDORIGEM = 100 AND QTDDEST = 10"));
        // Stored generation books 10 as pending exit on dock 100 and 10 as pending entry on
        // address 201, and links receipt 1 to task 1.
        assertEquals(10, number("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 100"));
        assertEquals(10, number("SELECT ENTRADASPEND FROM TGWEST WHERE CODEND = 201"));
        assertEquals(1, number("SELECT NUTAREFA FROM TGWREC WHERE NURECEBIMENTO = 1"));
        assertEquals("%PDF-", pdf(print));
        // Once its stock is taken by a task, the dock no longer lists the product as counted.
        assertTrue(call(SP + "getProdutosDocaRecebimento", "<NURECEBIMENTO>1</NURECEBIMENTO>").getChild("PRODUTOS_CONTADOS").getChildren().isEmpty());

        // The reprint goes to its own folder so pdf's one-file check does not see the first label.
        Path reprint = Files.createTempDirectory("reprint");
        System.setProperty("mgewms.print.dir", reprint.toString());
        call(SP + "reimprimirEtiquetasPalete", "<itensTarefa><itemTarefa><NUTAREFA>1</NUTAREFA><SEQUENCIA>1</SEQUENCIA></itemTarefa></itensTarefa>");
        assertEquals("%PDF-", pdf(reprint));
        // Task 7 (CODTAREFA 5) has an item but no receipt row pointing to it, so the reprint is
        // refused with its number.
        sql("INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO) VALUES (7, 5, 'A');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODPROD, CODENDORIGEM, CODENDDESTINO, QTDORIG, QTDDEST) VALUES (7, 1, 'A', 10, 201, 202, 1, 1);\n");
        assertEquals("Nenhum recebimento encontrado para a tarefa 7.",
            error(SP + "reimprimirEtiquetasPalete", "<itensTarefa><itemTarefa><NUTAREFA>7</NUTAREFA><SEQUENCIA>1</SEQUENCIA></itemTarefa></itensTarefa>"));
    }

    @Test
    void salvarTarefasRecebimentoSavesThePreviewUnlessTheDockChanged() throws Exception {
        Element retorno = call(SP + "gerarTarefasRecebimento", String.format(GERAR, "true")).getChild("RETORNO");
        // A token that differs from the preview's ESTADODOCA makes the save fail, naming dock 100.
        assertTrue(error(SP + "salvarTarefasRecebimento", String.format(SALVAR, "outro", 10)).startsWith("Estoque da doca 100 foi alterado"));
        assertEquals("S", call(SP + "salvarTarefasRecebimento", String.format(SALVAR, retorno.getChildText("ESTADODOCA"), 10)).getChild("gerouTarefas").getAttributeValue("gerou"));
        assertEquals(10, number("SELECT QTDDEST FROM TGWITT WHERE CODENDDESTINO = 201"));
        assertEquals(10, number("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 100"));
    }

    @Test
    void aSavedTaskWithoutAPalletDoesNotBlockTheNextGeneration() throws Exception {
        String estado = call(SP + "gerarTarefasRecebimento", String.format(GERAR, "true")).getChild("RETORNO").getChildText("ESTADODOCA");
        // The task saved here has IDPALETE 0 and a quantity of 4 out of the 10 on the dock.
        call(SP + "salvarTarefasRecebimento", String.format(SALVAR, estado, 4));
        assertEquals("TRUE", call(SP + "gerarTarefasRecebimento", String.format(GERAR, "false")).getChild("RETORNO").getAttributeValue("TAREFAS"));
        // The saved 4 plus the 6 left on the dock and taken by the second generation give 10
        // pending on dock 100.
        assertEquals(10, number("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 100"));
    }

    @Test
    void gerarTarefasRecebimentoRefusesWhatTheDockCannotGive() throws Exception {
        String selecionado = "<tarefa nuRecebimento=\"1\" nuConferencia=\"1\" situacao=\"3\" armazenarSelecionados=\"true\" jobRegistroArmazenagem=\"true\" codigoRegistroConferencia=\"U1\">"
            + "<produtosSelecionados><dadosProduto CODPROD=\"10\" CODVOL=\"UN\" CONTROLE=\" \" QTDARMAZENAR=\"%s\"/></produtosSelecionados></tarefa>";
        // Asking 11 of the 10 on the dock is refused before anything is written.
        assertTrue(error(SP + "gerarTarefasRecebimento", String.format(selecionado, "11")).endsWith("é maior que a quantidade disponível na doca."));
        // armazenarSelecionados without produtosSelecionados fails with the missing-quantity
        // message.
        assertTrue(error(SP + "gerarTarefasRecebimento", "<tarefa nuRecebimento=\"1\" nuConferencia=\"1\" armazenarSelecionados=\"true\"/>")
            .startsWith("É necessário informar a quantidade a armazenar"));

        call(SP + "gerarTarefasRecebimento", String.format(selecionado, "4"));
        // The 4 stored is booked as pending exit; the other 6 stay available.
        assertEquals(4, number("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 100"));
        assertEquals(1, number("SELECT NUTAREFA FROM TGWRCON WHERE UMA = 'U1'"), "a partial receipt links its records to the task");
        // The destination address 201 is left blocked once a task points to it.
        assertEquals("S", value("SELECT BLOQUEADO FROM TGWEND WHERE CODEND = 201"));
        // An open pallet task of another receipt on the dock blocks the generation.
        sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODPROD, CODENDORIGEM, CODENDDESTINO, QTDORIG, QTDDEST, IDPALETE)"
            + " VALUES (9, 1, 'A', 10, 100, 202, 1, 1, 5);\n");
        // 6 is exactly what remains (10 - 4), so the refusal comes from the open task 9 with
        // pallet 5 on dock 100, not from the quantity.
        assertEquals("Já há tarefas de recebimento em aberto para a doca 100.", error(SP + "gerarTarefasRecebimento", String.format(selecionado, "6")));

        // Deleting every task item removes the block, so the next error reached is the missing
        // damage address of company 1.
        sql("DELETE FROM TGWITT;\nUPDATE TGFEMP SET CODENDAVARIA = NULL;\n");
        assertEquals("Não existe endereço de avaria configurado para a empresa 1", error(SP + "gerarTarefasRecebimento", String.format(GERAR, "false")));
    }

    @Test
    void completarEnderecosFillsEachAddressUpToItsOwnPallet() throws Exception {
        // Not a partial receipt; a pallet is 10 (5 x 2); addresses 201 and 202 hold 6 and 3 of product 10.
        sql("UPDATE TGWRFA SET CONFIG = '<config><algs><alg nome=\"completar.enderecos\"><p nome=\"ativo\">S</p>"
            + "<p nome=\"ordenacao.selecionados\">maior.disponibilidade</p></alg></algs></config>';\n"
            + "UPDATE TGFCAB SET STATUSNOTA = 'A';\nUPDATE TGFPRO SET ARMAZELOTE = 'N';\n"
            + "INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES (1, ' ', 201, 10, 'UN', 6, 6), (1, ' ', 202, 10, 'UN', 3, 3);\n");
        call(SP + "gerarTarefasRecebimento", String.format(GERAR, "false"));
        // A pallet of 10 less the 6 already in 201 leaves room for 4.
        assertEquals(4, number("SELECT QTDDEST FROM TGWITT WHERE CODENDDESTINO = 201"));
        // 202 holds 3, so it has room for 7, and receives the 6 still left of the 10; 201's stock
        // is not added to its own.
        assertEquals(6, number("SELECT QTDDEST FROM TGWITT WHERE CODENDDESTINO = 202"), "only 202's own stock counts against its pallet");
    }

    @Test
    void closingAVolumeWithTheRunnerUpMakesTheJobCreateTheStorageTask() throws Exception {
        // The server is stopped in finally so a failing job does not leave it running for later
        // tests.
        Server server = Runner.serve(0);
        try {
            // A second conference of 8 units under U2 on DOCA02, whose address the assertions show
            // as 101.
            conferir("DOCA02", 8, 0, "U2");
            runJob(new AgendadorTarefasArmazenagemJobSession());
        } finally {
            server.stop();
        }
        assertEquals(2, number("SELECT CODTAREFA FROM TGWTAR"));
        assertEquals(8, number("SELECT QTDDEST FROM TGWITT WHERE CODENDORIGEM = 101 AND CODENDDESTINO = 201"));
        assertEquals(1, number("SELECT NUTAREFA FROM TGWRCON WHERE UMA = 'U2'"));
        // The job consumed what the conference queued, so draining finds nothing.
        assertTrue(new GeradorTarefaArmazenagemQueue().drain().isEmpty());
    }
}
