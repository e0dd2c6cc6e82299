/*
 * Drives the receiving stored-procedure service end to end against a freshly seeded database. Each
 * test sends XML parameters to a procedure named with the RecebimentoSP. prefix through the
 * inherited call helper, or through error when a failure message is expected, and then reads
 * tables back with value and number to check the effects. The per-test setup seeds the rows,
 * points the print directory at a new temporary folder and empties the storage-task queue, so file
 * counts and queue sizes reflect only the running test. conferir packs the usual open, record and
 * close sequence that most tests need before exercising divergence handling, note confirmation,
 * cancellation, dock release, reads and error paths.
 */
package br.com.meldaria.mgewms.model.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;
import br.com.meldaria.mgewms.model.queue.GeradorTarefaArmazenagemQueue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * sql, call, error and value are not declared here and come from WmsTestBase; the assertions show
 * call returning the response as a JDOM Element and error returning the failure message text.
 */
class RecebimentoSPTest extends WmsTestBase {
    /**
     * Every procedure name is built as this prefix plus the method name, for example SP +
     * "processaConferencia".
     */
    static final String SP = "RecebimentoSP.";

    /**
     * A company with damage/loss/undefined addresses and a return TOP, product 10 (barcode 7890010), three docks
     * (100 DOCA01, 101 DOCA02, 102 DOCA03 of type A) and receipts 1..3 of notes 1000..1002 (10, 8 and 5 units),
     * storage addresses 201/202 for the product's group and an empty-address storage rule.
     */
    static void receivingRows() {
        // Every receipt starts with SITUACAO 0 and STATUSCONF 0 on a dock whose SITUACAO is 'L',
        // and each receipt item's QTDWMS equals its note line's QTDNEG, so a count of 10, 8 or 5
        // matches exactly. The barcode used in calls is the product's REFERENCIA. TOP 100 is the
        // TOP of all three notes, while TOP 200 is the company's return TOP, which is how the
        // tests find generated return notes. Docks 1 and 2 have TIPDOCA 'E' and dock 3 has 'A'.
        // The label and recount-map parameters point at report 1, the layout seeded in TSIRFE.
        sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (1, 'ARMAZEM LTDA', 'ARMAZEM');\n"
            + "INSERT INTO TGFEMP (CODEMP, UTILIZAWMS, USARECPARCIAL, CODENDAVARIA, CODENDPERDA, CODENDARMINDEF, TOPDEVOLUCAOWMS, SERIEDEVWMS)"
            + " VALUES (1, 'S', 'S', 300, 301, 303, 200, 'D');\n"
            + "INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL, NOMEPARC) VALUES (5, 'FORNECEDOR SA', 'FORNECEDOR');\n"
            + "INSERT INTO TGFGRU (CODGRUPOPROD, ANALITICO) VALUES (1, 'S');\n"
            + "INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA, CODVOL, CODGRUPOPROD, TIPCONTEST, TIPCONTESTWMS, LASTRO, CAMADAS)"
            + " VALUES (10, 'PARAFUSO', '7890010', 'UN', 1, 'L', 'S', 5, 2);\n"
            + "INSERT INTO TGWEND (CODEND, CODENDPAI, ENDERECO, DESCREND, CODEMP, TIPO, ANALITICO, ATIVO, BLOQUEADO, PICKING) VALUES\n"
            + " (100, 1, 'DOCA01', 'DOCA 01', 1, 'AP', 'S', 'S', 'N', 'N'), (101, 1, 'DOCA02', 'DOCA 02', 1, 'AP', 'S', 'S', 'N', 'N'),\n"
            + " (102, 1, 'DOCA03', 'DOCA 03', 1, 'AP', 'S', 'S', 'N', 'N'), (201, 1, '01.01', 'APTO 01.01', 1, 'AP', 'S', 'S', 'N', 'N'),\n"
            + " (202, 1, '01.02', 'APTO 01.02', 1, 'AP', 'S', 'S', 'N', 'N'), (300, 1, 'AVARIA', 'AVARIA', 1, 'AP', 'S', 'S', 'N', 'N'),\n"
            + " (303, 1, 'INDEF', 'INDEFINIDO', 1, 'AP', 'S', 'S', 'N', 'N');\n"
            + "INSERT INTO TGWEGP (CODEND, CODGRUPOPROD) VALUES (201, 1), (202, 1);\n"
            + "INSERT INTO TGWDCA (CODDOCA, DESCRICAO, CODEND, SITUACAO, TIPDOCA) VALUES (1, 'DOCA 01', 100, 'L', 'E'), (2, 'DOCA 02', 101, 'L', 'E'),"
            + " (3, 'DOCA 03', 102, 'L', 'A');\n"
            + "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, USARECPARCIAL, UTILIZAWMS) VALUES (100, TIMESTAMP '2024-01-01 00:00:00', 'C', 'S', 'S'),"
            + " (200, TIMESTAMP '2024-01-01 00:00:00', 'E', 'N', 'S');\n"
            + "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, TIPMOV, STATUSNOTA) VALUES\n"
            + " (1000, 555, 1, 5, 100, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-05-02 00:00:00', 'C', 'A'),\n"
            + " (1001, 556, 1, 5, 100, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-05-02 00:00:00', 'C', 'A'),\n"
            + " (1002, 557, 1, 5, 100, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-05-02 00:00:00', 'C', 'A');\n"
            + "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODVOL, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, USOPROD) VALUES\n"
            + " (1000, 1, 1, 10, 'UN', ' ', 10, 2, 20, 'R'), (1001, 1, 1, 10, 'UN', ' ', 8, 2, 16, 'R'), (1002, 1, 1, 10, 'UN', ' ', 5, 2, 10, 'R');\n"
            + "INSERT INTO TGWREC (NURECEBIMENTO, NUNOTA, CODDOCA, CODENDDOCA, SITUACAO, STATUSCONF) VALUES\n"
            + " (1, 1000, 1, 100, 0, 0), (2, 1001, 2, 101, 0, 0), (3, 1002, 3, 102, 0, 0);\n"
            + "INSERT INTO TGWRXN (NURECEBIMENTO, NUNOTA, STATUSNOTA) VALUES (1, 1000, 'N'), (2, 1001, 'N'), (3, 1002, 'N');\n"
            + "INSERT INTO TGWITER (NURECEBIMENTO, SEQUENCIA, NUNOTA, SEQNOTA, QTDWMS) VALUES (1, 1, 1000, 1, 10), (2, 1, 1001, 1, 8), (3, 1, 1002, 1, 5);\n"
            + "INSERT INTO TSIPAR (CHAVE, LOGICO, INTEIRO, TEXTO) VALUES ('wms.valida.status.nfe', 'N', NULL, NULL),"
            + " ('wms.regra.armazenagem.dev.venda', NULL, 0, NULL), ('com.utiliza.controle', 'N', NULL, NULL),"
            + " ('wms.modelo.etiqueta.palete', NULL, 1, NULL), ('wms.nome.impressora.etiqueta.palete', NULL, NULL, 'ZEBRA'),"
            + " ('wms.modelo.relatorio.mapa.recontagem', NULL, 1, NULL), ('wms.impressora.mapa.recontagem', NULL, NULL, 'LASER');\n"
            + "INSERT INTO TGWRFA (CODRFA, DESCRICAO, PADRAO, ATIVO, USAENDMANUAL, CONFIG) VALUES (1, 'PADRAO', 'S', 'S', 'N', '<config><algs>"
            + "<alg nome=\"enderecos.vazios\"><p nome=\"ativo\">S</p><p nome=\"ordenacao.selecionados\">maior.disponibilidade</p>"
            + "<p nome=\"usar.lastroxcamada\">N</p><p nome=\"armazena.palete.completo\">N</p></alg></algs></config>');\n"
            + "INSERT INTO TSIRFE (NURFE, DESCRICAO, LAYOUT) VALUES (1, 'ETIQUETA', '<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
            + " name=\"etiqueta\" pageWidth=\"200\" pageHeight=\"60\" columnWidth=\"200\" leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">"
            + "<field name=\"CODPROD\" class=\"java.lang.Object\"/><detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"200\""
            + " height=\"20\"/><textElement/><textFieldExpression class=\"java.lang.String\"><![CDATA[\"PRODUTO \" + $F{CODPROD}]]>"
            + "</textFieldExpression></textField></band></detail></jasperReport>');\n");
    }

    /** Opens receipt nuRec's conference on its dock, records qtd (+avaria damaged) of product 10 in UMA uma and closes it. */
    static String conferir(String doca, int qtd, int avaria, String uma) throws Exception {
        // The dock is found by its address text; the response entity carries the conference number
        // that both later calls of the sequence must quote.
        String nuConf = call(SP + "buscaRecebimentoDoca", "<params><idusu>0</idusu><ENDERECO>" + doca + "</ENDERECO></params>")
            .getChild("entity").getAttributeValue("NUCONFERENCIA");
        // CONTROLE is a single space, matching the ' ' stored on the note items, and QTDAVARIADA
        // is sent apart from QTDCONFERIDA; the divergence test shows a damaged unit is not part of
        // the counted quantity.
        call(SP + "insereRegistroConferencia", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA><QTDCONFERIDA>" + qtd
            + "</QTDCONFERIDA><QTDAVARIADA>" + avaria + "</QTDAVARIADA><CODBARRAS>7890010</CODBARRAS><CONTROLE> </CONTROLE><UMA>" + uma + "</UMA></params>");
        // Closing the volume is what stocks the dock address and queues the UMA for storage, as
        // the first test checks.
        call(SP + "fecharRegistroVolume", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA><UMA>" + uma + "</UMA></params>");
        return nuConf;
    }

    /**
     * Truncates the queried value with intValue, so a stored 10.0 compares as 10. A null result
     * becomes -1 instead of throwing on intValue, so a missing value surfaces as an assertion
     * mismatch.
     */
    static int number(String query) throws Exception {
        Object v = value(query);
        return v == null ? -1 : ((Number) v).intValue();
    }

    /**
     * Runs before each test in this order: seeding first, then a fresh temporary print directory
     * so the recount test can expect exactly one file, then a drain that discards any storage
     * items left in the queue so the first test can expect exactly one item.
     */
    @BeforeEach
    void rows() throws Exception {
        receivingRows();
        System.setProperty("mgewms.print.dir", Files.createTempDirectory("print").toString());
        new GeradorTarefaArmazenagemQueue().drain();
    }

    @Test
    void conferenceRecordsAddUpAndClosingTheVolumeStocksTheDockAndQueuesTheUma() throws Exception {
        // The address is sent in lower case, yet dock 1 at DOCA01 is found and occupied, so the
        // lookup does not depend on case.
        String nuConf = call(SP + "buscaRecebimentoDoca", "<params><idusu>0</idusu><ENDERECO>doca01</ENDERECO></params>")
            .getChild("entity").getAttributeValue("NUCONFERENCIA");
        assertEquals("O", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 1"));
        assertEquals(1, number("SELECT SITUACAO FROM TGWREC WHERE NURECEBIMENTO = 1"));
        // Two records of 4 and 6 units on the same open UMA add up: the conference item ends with
        // QTDECONF 10, equal to the note's 10.
        for (int qtd : new int[] {4, 6}) {
            call(SP + "insereRegistroConferencia", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA><QTDCONFERIDA>" + qtd
                + "</QTDCONFERIDA><CODBARRAS>7890010</CODBARRAS><CONTROLE></CONTROLE><UMA>U1</UMA></params>");
        }
        // verificaUMA answers 'S' because U1 already has records.
        assertEquals("S", call(SP + "verificaUMA", "<params><UMA>U1</UMA></params>").getChild("entity").getAttributeValue("POSSUIUMAINFORMADO"));
        call(SP + "fecharRegistroVolume", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA><UMA>U1</UMA></params>");

        // After the close, 10 units sit at dock address 100, the record is marked closed and
        // receipt 1 moves from SITUACAO 1 to 3.
        assertEquals(10, number("SELECT ESTOQUE FROM TGWEST WHERE CODEND = 100 AND CODPROD = 10"));
        assertEquals(10, number("SELECT QTDECONF FROM TGWCOI WHERE NUCONFERENCIA = " + nuConf));
        assertEquals("S", value("SELECT FECHADO FROM TGWRCON WHERE UMA = 'U1'"));
        assertEquals(3, number("SELECT SITUACAO FROM TGWREC WHERE NURECEBIMENTO = 1"));
        // Exactly one queue item is produced, for U1, and its first product line asks for all 10.0
        // counted units to be stored.
        List<GeradorTarefaArmazenagemQueue.QueueItem> fila = new GeradorTarefaArmazenagemQueue().drain();
        assertEquals(1, fila.size());
        assertEquals("U1", fila.get(0).getUma());
        assertEquals(10.0, fila.get(0).getItensProduto().get(0).getQtdArmazenar());

        // With the count matching, processing concludes, flags storage as still pending, moves
        // note 1000 from 'A' to 'L' and stamps DHFIM on the UMA record.
        Element resposta = call(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"1\"/></parametros>");
        assertEquals("true", resposta.getAttributeValue("concluido"));
        assertEquals("true", resposta.getAttributeValue("armazenagem_pendente"));
        assertEquals("L", value("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 1000"));
        assertTrue(value("SELECT DHFIM FROM TGWRCON WHERE UMA = 'U1'") != null);
    }

    @Test
    void aShortCountIsRecountedAndTheRestReturnedOnANewNote() throws Exception {
        // 6 good plus 1 damaged against the 8 on note 1001 is short, so the conference does not
        // conclude; the divergence then reports QTDNOTA 8.0 against QTDCONF 6.0, leaving the
        // damaged unit out.
        String nuConf = conferir("DOCA02", 6, 1, "U2");
        assertEquals("false", call(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"2\"/></parametros>").getAttributeValue("concluido"));
        Element produto = call(SP + "buscaInformacoesDivergencia", "<parametros nuRecebimento=\"2\" nuConferencia=\"" + nuConf + "\"/>")
            .getChild("divergenciaInfo").getChild("produtosDivergentes").getChild("produto");
        assertEquals("8.0", produto.getChildText("QTDNOTA"));
        assertEquals("6.0", produto.getChildText("QTDCONF"));

        // Shared header for both divergence calls; codEndOrig 101 is DOCA02's address, where
        // closing U2 stocked the goods.
        String cabecalho = "<parametros nuRecebimento=\"2\" nuConferencia=\"" + nuConf + "\" codEmp=\"1\" codEndOrig=\"101\">";
        // Only a recount is requested, with empty return and accept lists; STATUSCONF becomes 3
        // and one recount map lands in this test's print directory.
        call(SP + "tratarDivergencia", cabecalho + "<recontagem><itemRecontar CODPROD=\"10\" CONTROLE=\" \"/></recontagem><devolucao/><aceita/></parametros>");
        assertEquals(3, number("SELECT STATUSCONF FROM TGWREC WHERE NURECEBIMENTO = 2"));
        assertEquals(1, new File(System.getProperty("mgewms.print.dir")).list().length, "mapa de recontagem impresso");
        // The same lookup fails for U1 in the error-path test, which has no recount pending.
        assertEquals("2", call(SP + "buscaUMARecontagem", "<params><UMA>U2</UMA></params>").getChild("entity").getAttributeValue("NURECEBIMENTO"));
        // The recount replaces rather than adds to the first count: 7 good plus 1 damaged leaves
        // QTDECONF at 7, not 6 + 7 = 13, and finishing resets STATUSCONF to 0.
        call(SP + "envioRegistroConferenciaRecontagem", "<params><NURECEBIMENTO>2</NURECEBIMENTO><QTDCONFERIDA>7</QTDCONFERIDA>"
            + "<QTDAVARIADA>1</QTDAVARIADA><CODBARRAS>7890010</CODBARRAS><CONTROLE> </CONTROLE><UMA>U2</UMA></params>");
        call(SP + "finalizarRecontagem", "<params><NURECEBIMENTO>2</NURECEBIMENTO></params>");
        assertEquals(7, number("SELECT QTDECONF FROM TGWCOI WHERE NUCONFERENCIA = " + nuConf));
        assertEquals(0, number("SELECT STATUSCONF FROM TGWREC WHERE NURECEBIMENTO = 2"));

        // Returning the one missing unit with CODACAO 3 from item sequence 1 of note 1001 creates
        // a return-TOP note for 1 unit, lowers the receipt item's QTDWMS from 8 to 7 and marks the
        // item DEVOLVER; with 7 counted now equal to 7 expected, note 1001 is confirmed.
        call(SP + "tratarDivergencia", cabecalho + "<recontagem/><devolucao><itemDevolucao CODPROD=\"10\" CODBARRA=\"7890010\" QTDNOTA=\"8\""
            + " QTDCONTADA=\"7\" CODACAO=\"3\"><notasPedidos><notaPedido><NUNOTA>1001</NUNOTA><SEQUENCIA>1</SEQUENCIA><QTDDEV>1</QTDDEV>"
            + "</notaPedido></notasPedidos></itemDevolucao></devolucao><aceita/></parametros>");
        assertEquals(1, number("SELECT ITE.QTDNEG FROM TGFITE ITE JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA WHERE CAB.CODTIPOPER = 200"));
        assertEquals(7, number("SELECT QTDWMS FROM TGWITER WHERE NURECEBIMENTO = 2"));
        assertEquals("S", value("SELECT DEVOLVER FROM TGWCOI WHERE NUCONFERENCIA = " + nuConf));
        assertEquals("L", value("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 1001"), "7 de 7: a nota se confirma");
    }

    @Test
    void aReceiptWhoseStorageIsDoneEndsAndReleasesItsDock() throws Exception {
        conferir("DOCA01", 10, 0, "U1");
        // A finished ('F') task item moving the 10 units from the dock to address 201 is tied to
        // the UMA record; the UPDATE needs no WHERE because U1 is the only record at this point.
        sql("INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODPROD, CODENDORIGEM, CODENDDESTINO, QTDORIG, QTDDEST) VALUES (9, 1, 'F', 10, 100, 201, 10, 10);\n"
            + "UPDATE TGWRCON SET NUTAREFA = 9;\n");
        // With the linked task item finished, processing reports no storage pending, ends receipt
        // 1 with SITUACAO 6 and frees dock 1.
        assertEquals("false", call(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"1\"/></parametros>").getAttributeValue("armazenagem_pendente"));
        assertEquals(6, number("SELECT SITUACAO FROM TGWREC WHERE NURECEBIMENTO = 1"));
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 1"), "dock 1 at address 100");
    }

    @Test
    void aProductOfTheNoteThatWasNeverCountedIsADivergence() throws Exception {
        // Adds a second note item, product 11 with 3 units, and its receipt item; product 11 has
        // no TGFPRO row and is never counted.
        sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODVOL, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, USOPROD) VALUES (1000, 2, 1, 11, 'UN', ' ', 3, 2, 6, 'R');\n"
            + "INSERT INTO TGWITER (NURECEBIMENTO, SEQUENCIA, NUNOTA, SEQNOTA, QTDWMS) VALUES (1, 2, 1000, 2, 3);\n");
        conferir("DOCA01", 10, 0, "U1");
        // Product 10 matches its 10 units, but product 11 stays at 0 of 3, so processing does not
        // conclude and note 1000 keeps 'A'.
        assertEquals("false", call(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"1\"/></parametros>").getAttributeValue("concluido"));
        assertEquals("A", value("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 1000"));
    }

    @Test
    void acceptingTheDifferenceMarksTheItemAndConfirmarNotaFollowsTheCounts() throws Exception {
        // Gives the company TOPENTRADAWMS 100, the TOP of the seeded notes, before any
        // confirmation.
        sql("UPDATE TGFEMP SET TOPENTRADAWMS = 100;\n");
        // Receipt 2 is counted at 10 against the 8 on note 1001, an excess of 2.
        String nuConf = conferir("DOCA02", 10, 0, "U2");
        // Accepting needs no recount or return; the item gets ACEITARDIF 'S' and QTDEDIF 2, that
        // is 10 counted minus 8 on the note.
        call(SP + "tratarDivergencia", "<parametros nuRecebimento=\"2\" nuConferencia=\"" + nuConf + "\" codEmp=\"1\" codEndOrig=\"101\">"
            + "<recontagem/><devolucao/><aceita><itemAceita CODPROD=\"10\" CODBARRA=\"7890010\" QTDNOTA=\"8\" QTDCONTADA=\"10\"><notasPedidos>"
            + "<notaPedido><NUNOTA>1001</NUNOTA></notaPedido></notasPedidos></itemAceita></aceita></parametros>");
        assertEquals("S", value("SELECT ACEITARDIF FROM TGWCOI WHERE NUCONFERENCIA = " + nuConf));
        assertEquals(2, number("SELECT QTDEDIF FROM TGWCOI WHERE NUCONFERENCIA = " + nuConf));

        // 10 counted against 8 on the note, the 2 accepted: no divergence, the note is confirmed.
        assertEquals("true", call(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"2\"/></parametros>").getAttributeValue("concluido"));
        // confirmarNota takes a parametro root with the receipt number as an attribute, unlike
        // processaConferencia's nested recebimento element.
        assertEquals("true", call(SP + "confirmarNota", "<parametro nuRecebimento=\"2\"/>").getAttributeValue("notasConfirmadas"));
        assertEquals("L", value("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 1001"));

        // 9 counted against 10, nothing accepted: the conference fails and nothing is confirmed.
        conferir("DOCA01", 9, 0, "U1");
        // No processaConferencia call precedes this one; the failed check is still written back to
        // receipt 1.
        assertEquals("false", call(SP + "confirmarNota", "<parametro nuRecebimento=\"1\"/>").getAttributeValue("notasConfirmadas"));
        // STATUSCONF goes from 0 to 1 and SITUACAO ends at 2, while note 1000 keeps 'A'.
        assertEquals(1, number("SELECT STATUSCONF FROM TGWREC WHERE NURECEBIMENTO = 1"));
        assertEquals(2, number("SELECT SITUACAO FROM TGWREC WHERE NURECEBIMENTO = 1"));
        assertEquals("A", value("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 1000"));
    }

    @Test
    void receivingTheDamagedGoodsCountsTheReturnedDifferenceOnce() throws Exception {
        // 7 counted against 8; the one missing unit is then returned with CODACAO 4.
        String nuConf = conferir("DOCA02", 7, 0, "U2");
        call(SP + "tratarDivergencia", "<parametros nuRecebimento=\"2\" nuConferencia=\"" + nuConf + "\" codEmp=\"1\" codEndOrig=\"101\">"
            + "<recontagem/><devolucao><itemDevolucao CODPROD=\"10\" CODBARRA=\"7890010\" QTDNOTA=\"8\" QTDCONTADA=\"7\" CODACAO=\"4\"><notasPedidos>"
            + "<notaPedido><NUNOTA>1001</NUNOTA><SEQUENCIA>1</SEQUENCIA><QTDDEV>1</QTDDEV></notaPedido></notasPedidos></itemDevolucao></devolucao><aceita/></parametros>");
        // The returned unit comes off QTDWMS once, 8 to 7, so the count of 7 now matches and
        // processing concludes; taking it off twice would leave 6 against 7.
        assertEquals(7, number("SELECT QTDWMS FROM TGWITER WHERE NURECEBIMENTO = 2"));
        assertEquals("true", call(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"2\"/></parametros>").getAttributeValue("concluido"));
    }

    @Test
    void aReceiptIsEndedByReturningAllOrCancellingAndItsDockReleased() throws Exception {
        // Opens a conference on type-A dock 3 for receipt 3; the removal below quotes
        // NUCONFERENCIA 1, relying on this being the first conference created.
        call(SP + "buscaRecebimentoDoca", "<params><idusu>0</idusu><ENDERECO>DOCA03</ENDERECO></params>");
        // Removing the conference deletes it and returns receipt 3 to SITUACAO 0.
        call(SP + "removeConferencia", "<params><NUCONFERENCIA>1</NUCONFERENCIA></params>");
        assertEquals(0, number("SELECT COUNT(*) FROM TGWCON"));
        assertEquals(0, number("SELECT SITUACAO FROM TGWREC WHERE NURECEBIMENTO = 3"));

        // Returning everything ends receipt 3 without any count: a return-TOP note takes all 5
        // units of note 1002, the receipt gets SITUACAO 6 and dock 3 is freed.
        assertEquals("true", call(SP + "devolverTudo", "<parametros nuRecebimento=\"3\"/>").getAttributeValue("concluido"));
        assertEquals(6, number("SELECT SITUACAO FROM TGWREC WHERE NURECEBIMENTO = 3"));
        assertEquals(5, number("SELECT ITE.QTDNEG FROM TGFITE ITE JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA WHERE CAB.CODTIPOPER = 200"));
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 3"));

        // With 8 counted and closed, receipt 2 has stock at dock address 101 and a closed record.
        conferir("DOCA02", 8, 0, "U2");
        // Cancelling deletes the receipt row, its conference record and the dock stock, and frees
        // dock 2; the record count is 0 overall because receipt 3 never had a record.
        assertEquals("true", call(SP + "cancelarRecebimento", "<parametros><recebimento nuRecebimento=\"2\"/></parametros>").getAttributeValue("cancelado"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWREC WHERE NURECEBIMENTO = 2"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWRCON"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWEST WHERE CODEND = 101"));
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 2"));

        // A type-A dock loses its stock on release; a type-E dock with stock is refused.
        sql("INSERT INTO TGWEST (CODEMP, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES (1, ' ', 102, 10, 'UN', 3, 3), (1, ' ', 101, 10, 'UN', 2, 2);\n");
        // Dock 3 holds 3 units at address 102; after its release no stock row remains there.
        assertEquals("true", call(SP + "liberarDoca", "<parametros><doca codDoca=\"3\"/></parametros>").getAttributeValue("docaLiberada"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWEST WHERE CODEND = 102"));
        // The refusal for dock 2 and its 2 units comes back as a message key rather than text.
        assertEquals("alertDocaNaoLiberadaProdutosArmazenados", error(SP + "liberarDoca", "<parametros><doca codDoca=\"2\"/></parametros>"));
    }

    @Test
    void readsOfTheReceiptItemsAndProduct() throws Exception {
        // Reads receipt 2's note items: the quantity comes formatted with six decimals,
        // "8.000000", and PARCEIRO is the partner's NOMEPARC, not its RAZAOSOCIAL.
        Element item = call(SP + "buscaDetalheItemNota", "<parametros nuRecebimento=\"2\"/>").getChild("itensNota").getChild("itemNota");
        assertEquals("1001", item.getChildText("NUNOTA"));
        assertEquals("8.000000", item.getChildText("QTDVOLPAD"));
        assertEquals("FORNECEDOR", item.getChildText("PARCEIRO"));
        // The product is found by barcode 7890010, its REFERENCIA; UTILIZALOTE follows the
        // com.utiliza.controle parameter, 'N' as seeded and 'S' right after the update without
        // reseeding.
        Element produto = call(SP + "buscaInfoProduto", "<params><CODBARRAS>7890010</CODBARRAS></params>").getChild("entity");
        assertEquals("PARAFUSO", produto.getAttributeValue("DESCRPROD"));
        assertEquals("N", produto.getAttributeValue("UTILIZALOTE"));
        sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'com.utiliza.controle';\n");
        assertEquals("S", call(SP + "buscaInfoProduto", "<params><CODBARRAS>7890010</CODBARRAS></params>").getChild("entity").getAttributeValue("UTILIZALOTE"));
    }

    @Test
    void conferenceErrorsLeaveNothingBehind() throws Exception {
        // An unknown address fails with a message; idusu is omitted here.
        assertTrue(error(SP + "buscaRecebimentoDoca", "<params><ENDERECO>DOCA99</ENDERECO></params>").startsWith("Nenhuma doca cadastrada"));
        // With the company's USARECPARCIAL set to 'N', dock 1 offers no receipt, and the message
        // names the dock by its TGWDCA description, DOCA 01.
        sql("UPDATE TGFEMP SET USARECPARCIAL = 'N';\n");
        assertEquals("Nenhum recebimento encontrado para a doca DOCA 01", error(SP + "buscaRecebimentoDoca", "<params><ENDERECO>DOCA01</ENDERECO></params>"));
        // Dock 1 is still 'L', so occupying the dock is undone when the lookup fails.
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 1"), "rolled back");
        // Restored so the rest of the test can open dock 1.
        sql("UPDATE TGFEMP SET USARECPARCIAL = 'S';\n");

        String nuConf = conferir("DOCA01", 10, 0, "U1");
        // A barcode with no product is refused, and so is a record sent without UMA.
        assertTrue(error(SP + "insereRegistroConferencia", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA><QTDCONFERIDA>1</QTDCONFERIDA>"
            + "<CODBARRAS>999</CODBARRAS><CONTROLE> </CONTROLE><UMA>U3</UMA></params>").startsWith("Não há produto cadastrado"));
        assertTrue(error(SP + "insereRegistroConferencia", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA><CODBARRAS>7890010</CODBARRAS>"
            + "<CONTROLE> </CONTROLE></params>").contains("UMA"));
        // Its result is ignored; the call only precedes the deletion attempt on U1, which conferir
        // already closed.
        call(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"1\"/></parametros>");
        assertEquals("Não é possível remover U.M.A. que já foi fechado!", error(SP + "apagarRegistroConferencia", "<params><UMA>U1</UMA></params>"));
        // The refused deletion left U1 in place.
        assertEquals(1, number("SELECT COUNT(*) FROM TGWRCON"));
        // Receipt 2 was never counted in this test, so processing has no record to work with.
        assertEquals("O recebimento 2 não possui registro de conferência.",
            error(SP + "processaConferencia", "<parametros><recebimento nuRecebimento=\"2\"/></parametros>"));
        assertEquals("Nenhum recebimento aguardando recontagem encontrado para o UMA U1", error(SP + "buscaUMARecontagem", "<params><UMA>U1</UMA></params>"));

        // An open record is removed; an open record keeps the conference from being removed.
        call(SP + "insereRegistroConferencia", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA><QTDCONFERIDA>2</QTDCONFERIDA>"
            + "<CODBARRAS>7890010</CODBARRAS><CONTROLE> </CONTROLE><UMA>U4</UMA></params>");
        // A fresh open record U4 makes removeConferencia answer CONFERENCIA_ABERTA 'S' instead of
        // removing the conference; deleting U4 then clears that record.
        assertEquals("S", call(SP + "removeConferencia", "<params><NUCONFERENCIA>" + nuConf + "</NUCONFERENCIA></params>")
            .getChild("entity").getAttributeValue("CONFERENCIA_ABERTA"));
        call(SP + "apagarRegistroConferencia", "<params><UMA>U4</UMA></params>");
        assertEquals(0, number("SELECT COUNT(*) FROM TGWRCON WHERE UMA = 'U4'"));
    }

    @Test
    void aStartedStorageTaskBlocksTheCancellation() throws Exception {
        conferir("DOCA01", 10, 0, "U1");
        // Puts receipt 1 at SITUACAO 4 and links it and its record to task 9, whose header and
        // item are both in state 'E'.
        sql("UPDATE TGWREC SET SITUACAO = 4 WHERE NURECEBIMENTO = 1;\n"
            + "INSERT INTO TGWTAR (NUTAREFA, CODTAREFA, SITUACAO) VALUES (9, 2, 'E');\n"
            + "INSERT INTO TGWITT (NUTAREFA, SEQUENCIA, SITUACAO, CODPROD, CODENDORIGEM, CODENDDESTINO, QTDORIG, QTDDEST) VALUES (9, 1, 'E', 10, 100, 201, 10, 10);\n"
            + "UPDATE TGWRCON SET NUTAREFA = 9;\nUPDATE TGWREC SET NUTAREFA = 9;\n");
        // Cancelling is refused with a message key, and the receipt row is kept.
        assertEquals("alertTarefaArmazenagemInciada", error(SP + "cancelarRecebimento", "<parametros><recebimento nuRecebimento=\"1\"/></parametros>"));
        assertEquals(1, number("SELECT COUNT(*) FROM TGWREC WHERE NURECEBIMENTO = 1"));
    }
}
