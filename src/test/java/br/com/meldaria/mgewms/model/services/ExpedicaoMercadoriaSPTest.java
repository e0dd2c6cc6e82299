/*
 * Drives the shipping service on a fixture of company 1 using WMS: three picking addresses in
 * separation areas 1 (lot), 2 (per order) and 3 (flow rack), conference checkouts 30 to 33,
 * divergence and return addresses, dock 1 and counter dock 2, and product 1000 ordered on
 * load-order notes 5001 and 5002 and counter-sale note 5003. Tests generate waves with
 * gerarOndaSeparacao and read the TGWSEP separations, TGWITT task items and TGWEST pending
 * quantities they leave. Calls that stop for the user's answer come back as client events read
 * through event. Cuts, cancelling, dock release, reversal, conference divergences and label
 * printing each start from a wave, with direct SQL standing for the picker's or checker's work.
 */
package br.com.meldaria.mgewms.model.services;

import static br.com.meldaria.mgewms.model.services.RecebimentoSPTest.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgewms.WmsTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipping service: the separation wave with each separation rule, cuts, cancelling and
 * reversing separations, docks, conference divergences and separation labels.
 */
class ExpedicaoMercadoriaSPTest extends WmsTestBase {
    private static final String SP = "ExpedicaoMercadoriaSP.";
    /** Load order 500 (dock 1): notes 5001 (5) and 5002 (3) of product 1000; counter-sale note 5003 (4). */
    private static final String ONDA_OC = "<parametros separacaoPorOC=\"S\" ORDEMCARGA=\"500\" CODEMP=\"1\"/>";
    /** Label model 7: one line per label with the task and the product. */
    private static final String ETIQUETA = """
INSERT INTO TSIRFE (NURFE, DESCRICAO, LAYOUT) VALUES (7, 'ETIQUETA SEPARACAO', '<?xml version="1.0" encoding="UTF-8"?>
<jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="etiquetaSeparacao" pageWidth="283" pageHeight="100" columnWidth="263" leftMargin="10" rightMargin="10" topMargin="10" bottomMargin="10">
<parameter name="NUTAREFA" class="java.math.BigDecimal"/>
<parameter name="CODPROD" class="java.math.BigDecimal"/>
<queryString><![CDATA[SELECT DESCRPROD FROM TGFPRO WHERE CODPROD = $P{CODPROD}]]></queryString>
<field name="DESCRPROD" class="java.lang.String"/>
<detail><band height="20"><textField><reportElement x="0" y="0" width="263" height="20"/><textElement/><textFieldExpression class="java.lang.String"><![CDATA["Tarefa " + $P{NUTAREFA} + " " + $F{DESCRPROD}]]></textFieldExpression></textField></band></detail>
</jasperReport>');
""";

    @BeforeEach
    void rows() {
        // Picking 10 is area 1's only address and holds 50 of product 1000; notes 5001 and 5002
        // order 5 + 3 = 8 of it, the total most wave assertions use. Checkouts 30 to 33 have
        // EXCLCONF S and belong to conference areas 1 (30), 2 (33) and 3 (31 and 32); divergence
        // address 80 is blocked. Operation type 11, used only by note 5003, sets SEPBALCAO and
        // WMSDOCASEPBALCAO to S.
        sql("""
INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('com.utiliza.controle', 'N');
INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (1, 'EMPRESA UM', 'EMP1');
INSERT INTO TGFEMP (CODEMP, UTILIZAWMS, USASEPAGRUPROD, TRATOCWMS, TIPOCORTEWMS, CORTEFALTAWMS, CODENDDIVERG, CODENDRETEXP) VALUES (1, 'S', 'N', 'N', 'N', 'N', 80, 81);
INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (100, 'CLIENTE CEM'), (200, 'CLIENTE DUZENTOS');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, UTILIZAWMS, TIPATUALWMS, SEPBALCAO, ENVGARANTIA, MOVENDFLUTUANTE, WMSDOCASEPBALCAO, VALIDAAGRUPMIN)
  VALUES (10, TIMESTAMP '2020-01-01 00:00:00', 'P', 'A', 'S', 'N', 'N', 'N', 'N', 'N'),
         (11, TIMESTAMP '2020-01-01 00:00:00', 'P', 'A', 'S', 'S', 'N', 'N', 'S', 'N');
INSERT INTO TGWEND (CODEND, CODENDPAI, ENDERECO, DESCREND, CODEMP, TIPO, ANALITICO, ATIVO, BLOQUEADO, PICKING, EXCLCONF) VALUES
 (10, 0, '01.01', 'PICKING 01.01', 1, 'AP', 'S', 'S', 'N', 'S', 'N'),
 (11, 0, '01.02', 'PICKING 01.02', 1, 'AP', 'S', 'S', 'N', 'S', 'N'),
 (12, 0, '02.01', 'PICKING 02.01', 1, 'AP', 'S', 'S', 'N', 'S', 'N'),
 (20, 0, '05.01', 'PULMAO 05.01', 1, 'AP', 'S', 'S', 'N', 'N', 'N'),
 (30, 0, '08.01', 'CHECKOUT 08.01', 1, 'AP', 'S', 'S', 'N', 'N', 'S'),
 (31, 0, '08.02', 'CHECKOUT 08.02', 1, 'AP', 'S', 'S', 'N', 'N', 'S'),
 (32, 0, '08.03', 'CHECKOUT 08.03', 1, 'AP', 'S', 'S', 'N', 'N', 'S'),
 (33, 0, '08.04', 'CHECKOUT 08.04', 1, 'AP', 'S', 'S', 'N', 'N', 'S'),
 (80, 0, '09.01', 'DIVERGENCIA', 1, 'AP', 'S', 'S', 'S', 'N', 'N'),
 (81, 0, '09.02', 'RETORNO EXPEDICAO', 1, 'AP', 'S', 'S', 'N', 'N', 'N'),
 (90, 0, '99.01', 'DOCA 1', 1, 'AP', 'S', 'S', 'N', 'N', 'N'),
 (91, 0, '99.02', 'DOCA 2 BALCAO', 1, 'AP', 'S', 'S', 'N', 'N', 'N');
INSERT INTO TGWDCA (CODDOCA, DESCRICAO, CODEND, SITUACAO, BALCAO) VALUES (1, 'DOCA 1', 90, 'L', 'N'), (2, 'DOCA BALCAO', 91, 'L', 'S');
INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP, CODAREACONF, TIPOSEP, AGRUPARPEDIDOSWMS, POSESTEIRASEP, USASEPAGRUPROD, IMPRESSORAETQSEP) VALUES
 (1, 'AREA LOTE', 1, 'L', 'N', 'N', 'N', 'ZEBRA1'),
 (2, 'AREA PEDIDO', 2, 'P', 'N', 'N', 'N', 'ZEBRA1'),
 (3, 'AREA FLOWRACK', 3, 'P', 'N', 'I', 'N', 'ZEBRA1');
INSERT INTO TGWEAS (CODAREASEP, CODENDINI, CODENDFIM) VALUES (1, 10, 10), (2, 11, 11), (3, 12, 12);
INSERT INTO TGWEAC (CODAREACONF, CODENDINI, CODENDFIM) VALUES (1, 30, 30), (2, 33, 33), (3, 31, 32);
INSERT INTO TGFVOL (CODVOL, DESCRVOL) VALUES ('UN', 'UNIDADE');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, REFERENCIA, CODVOL, TIPCONTEST, CODAREASEP, DECQTD) VALUES
 (1000, 'PARAFUSO', '7891000', 'UN', 'N', 1, 0),
 (2000, 'PORCA', '7892000', 'UN', 'N', 2, 0),
 (3000, 'ARRUELA', '7893000', 'UN', 'N', 3, 0);
INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, CODBARRA, QUANTIDADE) VALUES
 (1000, 'UN', ' ', '7891000', 1), (2000, 'UN', ' ', '7892000', 1), (3000, 'UN', ' ', '7893000', 1);
INSERT INTO TGWEXP (CODEND, CODPROD, CONTROLE, CODVOL, ESTMAX) VALUES (10, 1000, ' ', 'UN', 100), (11, 2000, ' ', 'UN', 100), (12, 3000, ' ', 'UN', 100);
INSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, CODPARC, ESTOQUE, ESTOQUEVOLPAD) VALUES
 (1, 0, ' ', 10, 1000, 'UN', 0, 50, 50),
 (1, 0, ' ', 11, 2000, 'UN', 0, 30, 30),
 (1, 0, ' ', 12, 3000, 'UN', 0, 20, 20);
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODDOCA, ENVIOWMS) VALUES (1, 500, 1, 'N');
INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, ORDEMCARGA) VALUES
 (5001, 0, 1, 100, 10, TIMESTAMP '2020-01-01 00:00:00', 'P', 'L', 500),
 (5002, 0, 1, 200, 10, TIMESTAMP '2020-01-01 00:00:00', 'P', 'L', 500),
 (5003, 0, 1, 200, 11, TIMESTAMP '2020-01-01 00:00:00', 'P', 'L', 0);
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODVOL, CONTROLE, QTDNEG, QTDENTREGUE, QTDWMS, VLRUNIT, VLRTOT) VALUES
 (5001, 1, 1, 1000, 'UN', ' ', 5, 0, 0, 2, 10),
 (5002, 1, 1, 1000, 'UN', ' ', 3, 0, 0, 2, 6),
 (5003, 1, 1, 1000, 'UN', ' ', 4, 0, 0, 2, 8);""");
    }

    /** The client event of a call that the service cancelled to ask the user something. */
    private static Element event(String service, String body) throws Exception {
        // Requires status 1 even from a call stopped to ask the user; on failure the statusMessage
        // becomes the assertion text, and only the first clientEvent is returned.
        Element response = response(SP + service, body);
        assertEquals("1", response.getAttributeValue("status"), response.getChildText("statusMessage"));
        return response.getChild("clientEvents").getChild("clientEvent");
    }

    /**
     * Builds a notas element with one nota per number, for waves given explicit notes instead of a
     * load order.
     */
    private static String notas(int... nuNotas) {
        StringBuilder sb = new StringBuilder("<notas>");
        for (int nuNota : nuNotas) {
            sb.append("<nota>").append(nuNota).append("</nota>");
        }
        return sb.append("</notas>").toString();
    }

    /** The picker finishes the wave's task 1: qtd units leave picking 10 and sit on dock 90. */
    private static void executaTarefa(int qtd) {
        // Finishes every item of task 1 and moves qtd from picking 10 to dock 90 by hand, clearing
        // the pending quantities the wave set; the update on 90 relies on the wave having already
        // created that row with its pending entry.
        sql("UPDATE TGWITT SET SITUACAO = 'F' WHERE NUTAREFA = 1;\n"
            + "UPDATE TGWEST SET ESTOQUE = ESTOQUE - " + qtd + ", ESTOQUEVOLPAD = ESTOQUEVOLPAD - " + qtd + ", SAIDASPEND = 0, SAIDPENDVOLPAD = 0 WHERE CODEND = 10;\n"
            + "UPDATE TGWEST SET ESTOQUE = " + qtd + ", ESTOQUEVOLPAD = " + qtd + ", ENTRADASPEND = 0, ENTRPENDVOLPAD = 0 WHERE CODEND = 90;\n");
    }

    @Test
    void gerarOndaSeparacaoByLoadOrderGroupsItsNotesByProductIntoOneTaskToTheDock() throws Exception {
        // The first wave gets CODONDA 1 and one separation in lot area 1 bound for dock 1's
        // address 90. Both notes' 5 + 3 units merge into one task item of 8, reserved as 8 pending
        // out on 10 and 8 pending in on 90. The load order is marked sent and dock 1 becomes R.
        assertEquals("1", call(SP + "gerarOndaSeparacao", ONDA_OC).getAttributeValue("CODONDA"));
        assertEquals(1, number("SELECT COUNT(*) FROM TGWSEP WHERE CODONDA = 1 AND ORDEMCARGA = 500 AND CODAREASEP = 1 AND CODDOCA = 1 AND CODENDDOCA = 90"));
        assertEquals(2, number("SELECT COUNT(*) FROM TGWSXN WHERE NUSEPARACAO = 1"));
        assertEquals(8, number("SELECT SUM(QTDWMS) FROM TGWITE WHERE NUSEPARACAO = 1"));
        assertEquals(8, number("SELECT QTDORIG FROM TGWITT WHERE NUTAREFA = 1 AND CODENDORIGEM = 10 AND CODENDDESTINO = 90"));
        assertEquals(8, number("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 10"));
        assertEquals(8, number("SELECT ENTRADASPEND FROM TGWEST WHERE CODEND = 90"));
        assertEquals("S", value("SELECT ENVIOWMS FROM TGFORD WHERE ORDEMCARGA = 500"));
        assertEquals("R", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 1"));
    }

    @Test
    void gerarOndaSeparacaoGivesEachLotAreaOnlyItsOwnPicks() throws Exception {
        // Note 5001's 5 units come 4 from picking 13 (lot area 4) and 1 from picking 10 (lot area 1).
        sql("""
INSERT INTO TGWEND (CODEND, CODENDPAI, ENDERECO, DESCREND, CODEMP, TIPO, ANALITICO, ATIVO, BLOQUEADO, PICKING, EXCLCONF) VALUES (13, 0, '03.01', 'PICKING 03.01', 1, 'AP', 'S', 'S', 'N', 'S', 'N');
INSERT INTO TGWARS (CODAREASEP, NOMEAREASEP, CODAREACONF, TIPOSEP) VALUES (4, 'AREA LOTE 2', 1, 'L');
INSERT INTO TGWEAS (CODAREASEP, CODENDINI, CODENDFIM) VALUES (4, 13, 13);
INSERT INTO TGWEXP (CODEND, CODPROD, CONTROLE, CODVOL, ESTMAX) VALUES (13, 1000, ' ', 'UN', 100);
INSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, CODPARC, ESTOQUE, ESTOQUEVOLPAD) VALUES (1, 0, ' ', 13, 1000, 'UN', 0, 4, 4);
UPDATE TGWEST SET ESTOQUE = 4, ESTOQUEVOLPAD = 4 WHERE CODEND = 10;
""");
        // Picking 10 now holds 4 and picking 13, in lot area 4, holds 4, so the 8 units must come
        // from both areas.
        call(SP + "gerarOndaSeparacao", ONDA_OC);
        // Counts mismatches: an area-4 separation with an item not from 13, or another area's
        // separation with an item from 13; zero means each lot area got only its own picks, and
        // the sum shows all 8 units assigned.
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSEP S JOIN TGWITT I ON I.NUTAREFA = S.NUTAREFA WHERE (S.CODAREASEP = 4) <> (I.CODENDORIGEM = 13)"));
        assertEquals(8, number("SELECT SUM(QTDORIG) FROM TGWITT"));
    }

    @Test
    void gerarOndaSeparacaoWithConferenceAreasAsksTheDockThenMakesFlowRackAndPerOrderSeparations() throws Exception {
        // Enables conference-area separation and adds load order 501 with no dock: note 5004
        // orders 6 of product 2000 (area 2) and 2 of 3000 (area 3), and note 5005 orders 1 of
        // 3000.
        sql("""
INSERT INTO TSIPAR (CHAVE, LOGICO) VALUES ('wms.separacao.area.conferencia', 'S');
INSERT INTO TGFORD (CODEMP, ORDEMCARGA, ENVIOWMS) VALUES (1, 501, 'N');
INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, ORDEMCARGA) VALUES
 (5004, 44, 1, 100, 10, TIMESTAMP '2020-01-01 00:00:00', 'P', 'L', 501), (5005, 45, 1, 200, 10, TIMESTAMP '2020-01-01 00:00:00', 'P', 'L', 501);
INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODVOL, CONTROLE, QTDNEG, QTDENTREGUE, QTDWMS, VLRUNIT, VLRTOT) VALUES
 (5004, 1, 1, 2000, 'UN', ' ', 6, 0, 0, 1, 6), (5004, 2, 1, 3000, 'UN', ' ', 2, 0, 0, 1, 2), (5005, 1, 1, 3000, 'UN', ' ', 1, 0, 0, 1, 1);
""");
        // The load order has no dock: the user is asked for one and nothing is written.
        Element doca = event("gerarOndaSeparacao", "<parametros>" + notas(5004, 5005) + "</parametros>");
        // The event type names the dock-selection dialog, and its response lists the load order
        // that needs a dock.
        assertEquals("br.com.meldaria.mgewms.expedicao.selecaoDocas", doca.getAttributeValue("type"));
        assertEquals("501", doca.getChild("response").getChild("docas").getChild("doca").getAttributeValue("ORDEMCARGA"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSEP"));

        // The second call answers with dock 1 for load order 501 inside a docas element.
        call(SP + "gerarOndaSeparacao", "<parametros>" + notas(5004, 5005)
            + "<docas><doca CODDOCA=\"1\" ORDEMCARGA=\"501\" CODEMPOC=\"1\"/></docas></parametros>");
        // Flow rack (area 3): one separation per note, each to its own free checkout of conference area 3.
        assertEquals(1, number("SELECT COUNT(*) FROM TGWSEP S JOIN TGWITT I ON I.NUTAREFA = S.NUTAREFA WHERE S.CODAREASEP = 3 AND S.NUNOTA = 5004 AND I.CODPROD = 3000 AND I.QTDORIG = 2 AND I.CODENDDESTINO IN (31, 32)"));
        assertEquals(1, number("SELECT COUNT(*) FROM TGWSEP S JOIN TGWITT I ON I.NUTAREFA = S.NUTAREFA WHERE S.CODAREASEP = 3 AND S.NUNOTA = 5005 AND I.QTDORIG = 1 AND I.CODENDDESTINO IN (31, 32)"));
        // Two distinct destinations: each flow-rack note took a different checkout of 31 and 32.
        assertEquals(2, number("SELECT COUNT(DISTINCT I.CODENDDESTINO) FROM TGWSEP S JOIN TGWITT I ON I.NUTAREFA = S.NUTAREFA WHERE S.CODAREASEP = 3"));
        // Per order (area 2): note 5004's product 2000 to conference area 2's checkout 33.
        assertEquals(6, number("SELECT I.QTDORIG FROM TGWSEP S JOIN TGWITT I ON I.NUTAREFA = S.NUTAREFA WHERE S.CODAREASEP = 2 AND S.NUNOTA = 5004 AND S.NUMNOTA = 44 AND I.CODENDORIGEM = 11 AND I.CODENDDESTINO = 33"));
        // The chosen dock is saved on load order 501, while its ENVIOWMS stays N on this path,
        // unlike the load-order wave.
        assertEquals(1, number("SELECT CODDOCA FROM TGFORD WHERE ORDEMCARGA = 501"));
        assertEquals("N", value("SELECT ENVIOWMS FROM TGFORD WHERE ORDEMCARGA = 501"));
    }

    @Test
    void gerarOndaSeparacaoOfACounterSaleTakesAFreeCounterDock() throws Exception {
        // Note 5003's operation type 11 sends it to a free counter dock: dock 2 (address 91,
        // BALCAO S), with load order 0 and area 0. The 4 units run from picking 10 to 91, the dock
        // is written on the note, and dock 2 becomes R.
        call(SP + "gerarOndaSeparacao", "<parametros>" + notas(5003) + "</parametros>");
        assertEquals(1, number("SELECT COUNT(*) FROM TGWSEP WHERE CODDOCA = 2 AND CODENDDOCA = 91 AND ORDEMCARGA = 0 AND CODAREASEP = 0"));
        assertEquals(4, number("SELECT QTDORIG FROM TGWITT WHERE CODENDORIGEM = 10 AND CODENDDESTINO = 91"));
        assertEquals(2, number("SELECT CODDOCA FROM TGFCAB WHERE NUNOTA = 5003"));
        assertEquals("R", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 2"));
    }

    @Test
    void gerarOndaSeparacaoSetsAsideOrRejectsNotesItCannotSend() throws Exception {
        // A note not confirmed (STATUSNOTA A) stops the wave with a list of note numbers and
        // message keys for the user, and the load order stays unsent.
        sql("UPDATE TGFCAB SET STATUSNOTA = 'A' WHERE NUNOTA = 5002;\n");
        Element pedidos = event("gerarOndaSeparacao", ONDA_OC);
        assertEquals("br.com.meldaria.mgewms.expedicao.validarPedidos", pedidos.getAttributeValue("type"));
        Element mensagem = pedidos.getChild("mensagens").getChild("mensagem");
        assertEquals("5002", mensagem.getChildText("NUNOTA"));
        assertEquals("msgNFdeveEstaConfirmada", mensagem.getChildText("MENSAGEM"));
        assertEquals("N", value("SELECT ENVIOWMS FROM TGFORD WHERE ORDEMCARGA = 500"));

        sql("UPDATE TGFCAB SET STATUSNOTA = 'L' WHERE NUNOTA = 5002;\nDELETE FROM TGFVOA WHERE CODPROD = 1000;\n");
        // Each later refusal is set up on top of the earlier ones, so the messages show the order
        // of the checks: operation type without WMS, then load order already sent, then a product
        // without barcode; the first two name note 5001.
        assertTrue(error(SP + "gerarOndaSeparacao", ONDA_OC).startsWith("msgProdutoSemCodBarra: 1000, PARAFUSO"));
        sql("UPDATE TGFORD SET ENVIOWMS = 'S';\n");
        assertEquals("msgOCJaEnviada: 5001", error(SP + "gerarOndaSeparacao", ONDA_OC));
        sql("UPDATE TGFTOP SET UTILIZAWMS = 'N';\n");
        assertEquals("msgNaoExisteConfiguracaoParaControleWMS: 5001", error(SP + "gerarOndaSeparacao", ONDA_OC));

        // Nothing left to send of a load order not yet closed: the user is offered to close it.
        sql("UPDATE TGFTOP SET UTILIZAWMS = 'A';\nUPDATE TGFORD SET ENVIOWMS = 'N';\nUPDATE TGFITE SET QTDWMS = QTDNEG WHERE NUNOTA = 5001;\n");
        // With QTDWMS equal to QTDNEG, note 5001 has nothing left to send, and the event carries
        // load order 500 for encerrarOC.
        Element encerrar = event("gerarOndaSeparacao", "<parametros>" + notas(5001) + "</parametros>");
        assertEquals("br.com.meldaria.mgewms.expedicao.encerrarOC", encerrar.getAttributeValue("type"));
        assertEquals("500", encerrar.getChild("response").getChildText("ORDEMCARGA"));
        // Accepting the offer closes load order 500 by setting ENVIOWMS to S.
        call(SP + "encerrarOC", "<params CODEMPOC=\"1\" ORDEMCARGA=\"500\"/>");
        assertEquals("S", value("SELECT ENVIOWMS FROM TGFORD WHERE ORDEMCARGA = 500"));
    }

    @Test
    void gerarOndaSeparacaoOfANoteAlreadyInASeparationOffersToCloseTheLoadOrder() throws Exception {
        // The first wave for 5001 alone sets its QTDWMS to the full 5; asking again finds nothing
        // to send and offers to close instead, leaving the single separation.
        call(SP + "gerarOndaSeparacao", "<parametros>" + notas(5001) + "</parametros>");
        assertEquals(5, number("SELECT QTDWMS FROM TGFITE WHERE NUNOTA = 5001"));
        Element encerrar = event("gerarOndaSeparacao", "<parametros>" + notas(5001) + "</parametros>");
        assertEquals("br.com.meldaria.mgewms.expedicao.encerrarOC", encerrar.getAttributeValue("type"));
        assertEquals(1, number("SELECT COUNT(*) FROM TGWSEP"));
    }

    @Test
    void corteProdutoSeparacaoCutsWhatTheStockLacksThenTheWaveSendsTheRest() throws Exception {
        // Note 5001 now asks for 60 against 50 on picking 10, and 5002's item is gone, so the wave
        // stops with a cut of 60 - 50 = 10 and writes nothing.
        sql("UPDATE TGFITE SET QTDNEG = 60, VLRTOT = 120 WHERE NUNOTA = 5001;\nDELETE FROM TGFITE WHERE NUNOTA = 5002;\n");
        Element corte = event("gerarOndaSeparacao", ONDA_OC);
        assertEquals("br.com.meldaria.mgewms.expedicao.cortePedidos", corte.getAttributeValue("type"));
        Element pedido = corte.getChild("response").getChild("corteItensPedidos").getChild("produto").getChild("pedidos").getChild("pedido");
        assertEquals(10, Double.valueOf(pedido.getChildText("QTDCORTE")).intValue());
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSEP"));

        // The two format slots fill QTDNECESSARIA and QTDCORTE.
        String cortar = "<pedidos><pedido NUNOTA=\"5001\" SEQUENCIA=\"1\" QTDNECESSARIA=\"%s\" QTDCORTE=\"%s\" CODMOTCORTE=\"3\" BACKORDER=\"S\"/></pedidos>";
        // A needed quantity of 50 differs from the item's 60 and is refused naming product, note
        // and sequence; cutting 61 of 60 exceeds the need; cutting 0 is accepted but reports no
        // cut.
        assertEquals("msgAlteracaoQtdProdutoPedido: 1000, 5001, 1", error(SP + "corteProdutoSeparacao", String.format(cortar, 50, 10)));
        assertTrue(error(SP + "corteProdutoSeparacao", String.format(cortar, 60, 61)).startsWith("A quantidade de corte não pode ser superior"));
        assertEquals("false", call(SP + "corteProdutoSeparacao", String.format(cortar, 60, 0)).getAttributeValue("realizouCorte"));
        // Cutting 10 records QTDCONFERIDA 10 on the item and a TGWHCO row with reason 3; with
        // BACKORDER S, a new note numbered above 5003 and with no load order receives the 10
        // units.
        assertEquals("true", call(SP + "corteProdutoSeparacao", String.format(cortar, 60, 10)).getAttributeValue("realizouCorte"));
        assertEquals(10, number("SELECT QTDCONFERIDA FROM TGFITE WHERE NUNOTA = 5001"));
        assertEquals(3, number("SELECT CODMOTCORTE FROM TGWHCO WHERE NUNOTA = 5001 AND QTDCORTE = 10"));
        assertEquals(10, number("SELECT I.QTDNEG FROM TGFITE I JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA WHERE C.NUNOTA > 5003 AND C.ORDEMCARGA IS NULL AND I.CODPROD = 1000"));

        // The wave run again now sends the remaining 60 - 10 = 50.
        call(SP + "gerarOndaSeparacao", ONDA_OC);
        assertEquals(50, number("SELECT QTDORIG FROM TGWITT WHERE CODENDORIGEM = 10"));
    }

    @Test
    void cancelaSeparacaoRemovesAnUnstartedSeparationAndFreesStockLoadOrderAndDock() throws Exception {
        // Both refusals happen before any wave exists.
        assertEquals("Separação não informada para cancelamento", error(SP + "cancelaSeparacao", "<params/>"));
        assertEquals("Ordem de carga inválida", error(SP + "cancelaSeparacoesOC", "<params ORDEMCARGA=\"0\" CODEMP=\"1\"/>"));
        call(SP + "gerarOndaSeparacao", ONDA_OC);
        // An unstarted separation is deleted with its note links, WMS items, task items and task,
        // so the five counts sum to 0; pending out on 10 returns to 0, load order 500 is unsent
        // again and dock 1 is free.
        call(SP + "cancelaSeparacao", "<params NUSEPARACAO=\"1\"/>");
        assertEquals(0, number("SELECT (SELECT COUNT(*) FROM TGWSEP) + (SELECT COUNT(*) FROM TGWSXN) + (SELECT COUNT(*) FROM TGWITE) + (SELECT COUNT(*) FROM TGWITT) + (SELECT COUNT(*) FROM TGWTAR)"));
        assertEquals(0, number("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 10"));
        assertEquals("N", value("SELECT ENVIOWMS FROM TGFORD WHERE ORDEMCARGA = 500"));
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 1"));
    }

    @Test
    void cancelaSeparacoesByLoadOrderOrNoteOnlyFlagASeparationWhoseTaskStarted() throws Exception {
        call(SP + "gerarOndaSeparacao", ONDA_OC);
        // With the item set to E, cancelling by load order keeps the separation, flagged CANCELADA
        // S with SITUACAO 2, and its task item stays.
        sql("UPDATE TGWITT SET SITUACAO = 'E';\n");
        call(SP + "cancelaSeparacoesOC", "<params ORDEMCARGA=\"500\" CODEMP=\"1\"/>");
        assertEquals("S", value("SELECT CANCELADA FROM TGWSEP WHERE NUSEPARACAO = 1"));
        assertEquals(2, number("SELECT SITUACAO FROM TGWSEP WHERE NUSEPARACAO = 1"));
        assertEquals(1, number("SELECT COUNT(*) FROM TGWITT"));

        // Note 5003's counter separation has not started, so cancelling by note removes its link
        // and frees counter dock 2.
        call(SP + "gerarOndaSeparacao", "<parametros>" + notas(5003) + "</parametros>");
        call(SP + "cancelaSeparacaoPorNuNota", "<params NUNOTA=\"5003\"/>");
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSXN WHERE NUNOTA = 5003"));
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 2"));
    }

    @Test
    void liberarDocaFreesADockOnlyWhenNothingElseHoldsIt() throws Exception {
        // Both docks start reserved, and counter dock 2's address 91 holds 1 unit of stock.
        sql("UPDATE TGWDCA SET SITUACAO = 'R';\nINSERT INTO TGWEST (CODEMP, CODLOCAL, CONTROLE, CODEND, CODPROD, CODVOL, ESTOQUE, ESTOQUEVOLPAD) VALUES (1, 0, ' ', 91, 1000, 'UN', 1, 1);\n");
        // Dock 2 stays reserved, as does dock 1 when asked without a load order; dock 1 is freed
        // only when the request also names load order 500 and its company.
        assertEquals("false", call(SP + "liberarDoca", "<params CODDOCA=\"2\"/>").getAttributeValue("docaLiberada"));
        assertEquals("false", call(SP + "liberarDoca", "<params CODDOCA=\"1\"/>").getAttributeValue("docaLiberada"));
        assertEquals("true", call(SP + "liberarDoca", "<params CODDOCA=\"1\" CODEMPOC=\"1\" ORDEMCARGA=\"500\"/>").getAttributeValue("docaLiberada"));
        assertEquals("L", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 1"));
        assertEquals("R", value("SELECT SITUACAO FROM TGWDCA WHERE CODDOCA = 2"));
    }

    @Test
    void estornarExpedicaoWMSBringsThePickedGoodsBackFromTheDock() throws Exception {
        // After the wave, executaTarefa moves the 8 units to dock 90; separation SITUACAO 3, and
        // then QTDCHECKOUTS 1, each block the reversal with their own message.
        call(SP + "gerarOndaSeparacao", ONDA_OC);
        executaTarefa(8);
        sql("UPDATE TGWSEP SET SITUACAO = 3;\n");
        assertEquals("msgConferenciaChkAndamento", error(SP + "estornarExpedicaoWMS", "<params NUNOTA=\"5001\"/>"));
        sql("UPDATE TGWSEP SET SITUACAO = 2, QTDCHECKOUTS = 1;\n");
        assertEquals("msgNotaPertenceSepAgrupada: 5001", error(SP + "estornarExpedicaoWMS", "<params NUNOTA=\"5001\"/>"));

        sql("UPDATE TGWSEP SET QTDCHECKOUTS = NULL;\n");
        // The reversal opens a task item under a task with CODTAREFA 5 to carry the 8 units from
        // dock 90 back to picking 10, reserves them as pending exit on 90, and removes the
        // separation and note 5001's link.
        call(SP + "estornarExpedicaoWMS", "<params NUNOTA=\"5001\"/>");
        assertEquals(8, number("SELECT I.QTDORIG FROM TGWITT I JOIN TGWTAR T ON T.NUTAREFA = I.NUTAREFA WHERE T.CODTAREFA = 5 AND I.CODENDORIGEM = 90 AND I.CODENDDESTINO = 10 AND I.SITUACAO = 'A'"));
        assertEquals(8, number("SELECT SAIDASPEND FROM TGWEST WHERE CODEND = 90"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSEP"));
        assertEquals(0, number("SELECT COUNT(*) FROM TGWSXN WHERE NUNOTA = 5001"));
    }

    @Test
    void buscaProdutoDivergenciaAndConfirmarTratativaRecountOrCutWhatTheConferenceMissed() throws Exception {
        // Wave for note 5001 alone (5 units), then executed to dock 90; conference 70 counts 3
        // units and the separation points to it with SITUACAO 4.
        call(SP + "gerarOndaSeparacao", "<parametros>" + notas(5001) + "</parametros>");
        executaTarefa(5);
        sql("""
INSERT INTO TGWCON (NUCONFERENCIA, CODUSU, SITUACAO) VALUES (70, 0, 'A');
UPDATE TGWSEP SET NUCONFERENCIA = 70, SITUACAO = 4;
INSERT INTO TGWCOI (NUCONFERENCIA, CODPROD, CODBARRA, SEQUENCIA, RECONTAGEM, CODVOLUME, CONTROLE, QTDECONF, QTDAVARIA, RECEBERAVARIA, CODUSU)
  VALUES (70, 1000, '7891000', 1, 'N', 0, ' ', 3, 0, 'N', 0);
""");
        String params = "<parametros nuSeparacao=\"1\" nuConferencia=\"70\">";
        // Counted 3 against ordered 5 gives the less-than-note key, with quantities as decimal
        // text (5.0 and 3.0); a count of 6 gives the greater-than key and a count of 5 lists
        // nothing.
        Element produto = call(SP + "buscaProdutoDivergencia", params + "</parametros>").getChild("produtosDivergencia").getChild("produto");
        assertEquals("msgQtdMenorQueNotaFiscal", produto.getChildText("DESCRERRO"));
        assertEquals("5.0", produto.getChildText("QTDNEG"));
        assertEquals("3.0", produto.getChildText("QTDCONFERIDA"));
        sql("UPDATE TGWCOI SET QTDECONF = 6;\n");
        assertEquals("msgQtdMaiorQueNotaFiscal", call(SP + "buscaProdutoDivergencia", params + "</parametros>").getChild("produtosDivergencia").getChild("produto").getChildText("DESCRERRO"));
        sql("UPDATE TGWCOI SET QTDECONF = 5;\n");
        assertTrue(call(SP + "buscaProdutoDivergencia", params + "</parametros>").getChild("produtosDivergencia").getChildren().isEmpty());
        // A body without a parametros element is refused with a message naming the missing
        // element.
        assertEquals("Elemento obrigatório 'parametros' não informado em 'requestBody'.", error(SP + "buscaProdutoDivergencia", "<x/>"));

        // Cut: the 2 units not counted leave the dock for the divergence address; the note item and the WMS item follow.
        sql("UPDATE TGWCOI SET QTDECONF = 3;\n");
        // The cut of 5 - 3 = 2 moves those units from dock 90 (5 to 3) to divergence address 80,
        // sets the note item's QTDCONFERIDA to 2 and leaves 3 on the WMS item; the count line gets
        // RECEBERAVARIA S and STATUSCONF becomes 0.
        String corte = "<corte><itemCorte CODPROD=\"1000\" CONTROLE=\" \" QTDNEG=\"5\" QTDCONFERIDA=\"3\"/></corte>";
        call(SP + "confirmarTratativa", params + corte + "</parametros>");
        assertEquals(2, number("SELECT ESTOQUE FROM TGWEST WHERE CODEND = 80"));
        assertEquals(3, number("SELECT ESTOQUE FROM TGWEST WHERE CODEND = 90"));
        assertEquals(2, number("SELECT QTDCONFERIDA FROM TGFITE WHERE NUNOTA = 5001"));
        assertEquals(3, number("SELECT QTDWMS FROM TGWITE WHERE NUSEPARACAO = 1"));
        assertEquals("S", value("SELECT RECEBERAVARIA FROM TGWCOI"));
        assertEquals(0, number("SELECT STATUSCONF FROM TGWSEP"));

        // Recount: a conference task on the separation's destination, and the separation awaits it.
        call(SP + "confirmarTratativa", params + "<recontagem><itemRecontar CODPROD=\"1000\" CONTROLE=\" \"/></recontagem></parametros>");
        // The recount task has CODTAREFA 1, belongs to conference 70 and runs from dock 90 to 90;
        // the count line is flagged RECONTAGEM S and STATUSCONF becomes 3.
        assertEquals(1, number("SELECT COUNT(*) FROM TGWTAR T JOIN TGWITT I ON I.NUTAREFA = T.NUTAREFA WHERE T.CODTAREFA = 1 AND T.NUCONFERENCIA = 70 AND I.CODENDORIGEM = 90 AND I.CODENDDESTINO = 90"));
        assertEquals("S", value("SELECT RECONTAGEM FROM TGWCOI"));
        assertEquals(3, number("SELECT STATUSCONF FROM TGWSEP"));
        // While the recount is pending, the product is listed with the recount key and a new cut
        // is refused.
        assertEquals("msgProdutoEnviadoRecontagem", call(SP + "buscaProdutoDivergencia", params + "</parametros>").getChild("produtosDivergencia").getChild("produto").getChildText("DESCRERRO"));
        assertEquals("Exitem tarefas de Recontagem que devem ser executadas para gerar o Corte.", error(SP + "confirmarTratativa", params + corte + "</parametros>"));
    }

    @Test
    void impressaoEtiquetaSeparacaoPrintsOneLabelPerPickedUnitWithTheCompanysModel(@TempDir Path dir) throws Exception {
        // The print file is looked for in the directory given by this system property; the finally
        // block clears it so later tests do not write there.
        System.setProperty("mgewms.print.dir", dir.toString());
        sql(ETIQUETA);
        call(SP + "gerarOndaSeparacao", ONDA_OC);
        String imprimir = "<params NUSEPARACAO=\"1\"><area CODAREASEP=\"1\"/></params>";
        // With no label model set on the company, nothing prints.
        assertEquals("0", call(SP + "impressaoEtiquetaSeparacao", imprimir).getChild("quantidade").getAttributeValue("quantidadeEtiquetas"));
        sql("UPDATE TGFEMP SET MODETIQSEPWMS = 7;\n");
        assertEquals("0", call(SP + "impressaoEtiquetaSeparacao", "<params NUSEPARACAO=\"1\"><area CODAREASEP=\"2\"/></params>").getChild("quantidade").getAttributeValue("quantidadeEtiquetas"));
        // With model 7, area 2 has no items in separation 1 and prints 0, while area 1 prints 8,
        // one label per unit of its 8-unit item, in exactly one file whose name starts with the
        // print key and separation 1.
        assertEquals("8", call(SP + "impressaoEtiquetaSeparacao", imprimir).getChild("quantidade").getAttributeValue("quantidadeEtiquetas"));
        try (var files = Files.list(dir)) {
            assertEquals(1, files.filter(f -> f.getFileName().toString().startsWith("chave.impressao.etiqueta.separacao.1")).count());
        } finally {
            System.clearProperty("mgewms.print.dir");
        }
    }

    @Test
    void impressaoEtiquetaSeparacaoOfAMotherPrintsItsDaughtersClosedItems(@TempDir Path dir) throws Exception {
        System.setProperty("mgewms.print.dir", dir.toString());
        sql(ETIQUETA + "UPDATE TGFEMP SET MODETIQSEPWMS = 7;\n");
        call(SP + "gerarOndaSeparacao", ONDA_OC);
        // Grouping made separation 1 a daughter of mother 2 and closed its task items.
        sql("INSERT INTO TGWSVAR (NUSEPFILHA, SEQITTFILHA, NUSEPMAE, SEQITTMAE, QTDFILHA) VALUES (1, 1, 2, 1, 8);\n"
            + "UPDATE TGWITT SET SITUACAO = 'C' WHERE NUTAREFA = 1;\n");
        try {
            // Printing for mother separation 2 counts the 8 units of daughter 1's closed items
            // reached through the TGWSVAR link.
            assertEquals("8", call(SP + "impressaoEtiquetaSeparacao", "<params NUSEPARACAO=\"2\"><area CODAREASEP=\"1\"/></params>").getChild("quantidade").getAttributeValue("quantidadeEtiquetas"));
        } finally {
            System.clearProperty("mgewms.print.dir");
        }
    }
}
