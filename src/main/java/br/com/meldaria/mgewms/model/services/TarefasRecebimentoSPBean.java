/*
 * Generates, previews, saves and reprints warehouse storage tasks for the stock sitting on a
 * receipt's dock address. gerarTarefasRecebimento reads each dock stock row, sends damaged
 * quantity to the company's damage address, can split a fraction to a floating address, runs the
 * product's storage-rule algorithms in order, and sends any remainder to an "address to define".
 * For transfers and sales returns it then adds loss tasks. It either answers with a preview and
 * cancels the service, or keeps the tasks and prints pallet labels. salvarTarefasRecebimento
 * replays a preview after checking the dock hash and revalidating each destination, and
 * reimprimirEtiquetasPalete rebuilds tasks from stored items to print labels again. Each service
 * opens a JapeSession and registers WmsHelper.CacheCenter, undoes both in its finally block, and
 * reports failures through throwsMGEExceptionRollingBack, which needs the context given by
 * setSessionContext.
 */
package br.com.meldaria.mgewms.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.helpper.GeradorTarefasArmazenamento;
import br.com.meldaria.mgewms.model.helpper.GeradorTarefasArmazenamento.Algoritmo;
import br.com.meldaria.mgewms.model.helpper.GeradorTarefasArmazenamento.RegraArmazenagem;
import br.com.meldaria.mgewms.model.helpper.GeradorTarefasArmazenamento.TarefaArmazenagem;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.helper.WmsHelper.UnidadeAlternativaInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.conversion.converter.JasperPrintToExportedByteArrayConverter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.jdom.Element;

/**
 * Beans de sessão do serviço de geração de tarefas de recebimento.
 */
public class TarefasRecebimentoSPBean implements SessionBean {

    /**
     * Session context handed in by the container through setSessionContext. It is read only by
     * throwsMGEExceptionRollingBack to mark the transaction rollback-only, so it must be set
     * before any service method fails.
     */
    private SessionContext context;

    /**
     * Maps algorithm names to the labels shown in the preview and in validation events. The static
     * block fills it once and nothing here writes to it afterwards. getDescricaoEstrategia falls
     * back to the raw name for any key it lacks.
     */
    private static Map<String, String> estrategias = new HashMap<>();
    /**
     * The same constant is the DESCRICAO and part of the primary key of the print attachment. With
     * "." and the receipt number appended, it is also the key passed to PrintInfo, so each receipt
     * has a single label attachment and print key.
     */
    private static final String CHAVE_IMPRESSAO = "chave.impressao.etiqueta.id.palete";

    static {
        estrategias.put("enderecos.vazios", "Endereços vazios");
        estrategias.put("picking", "Picking do produto");
        estrategias.put("completar.enderecos", "Completar endereços");
    }

    /**
     * Geração de tarefas de armazenamento do recebimento.
     */
    public void gerarTarefasRecebimento(ServiceContext ctx) throws MGEModelException {

        // Both are declared outside the try so the finally block can close them. They stay null if
        // opening fails, and the finally block still passes them to the close calls.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            // filtraTarefasPulmao, filtraTarefasComLastroCamadas and gerarEtiquetas take their
            // JDBC wrapper and facade from CacheCenter rather than from parameters, so this
            // registration must come before them. The finally block unregisters it.
            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

            //Informações do nó tarefa, são as configurações da tela.
            Element tarefaElem = ctx.getRequestBody().getChild("tarefa");
            //Informações profundas sobre os produtos da tarefa.
            Element produtosSelecionadosElem = tarefaElem.getChild("produtosSelecionados");

            // In selected mode only the products listed under produtosSelecionados are stored,
            // using the requested quantities, so the element is required and a missing one aborts
            // before any lock is taken.
            boolean armazenarSelecionados = XMLUtils.getAttributeAsBoolean(tarefaElem, "armazenarSelecionados");
            if (armazenarSelecionados && produtosSelecionadosElem == null) {
                throw new Exception("É necessário informar a quantidade a armazenar de pelo menos um produto do recebimento.");
            }

            // Keyed by "CODPROD:CODVOL:CONTROLE". The map is empty when the element is absent,
            // which is harmless because it is read only in selected mode.
            Map<String, ProdutoSelecionado> produtosSelecionados = getProdutosSelecionadosFromRequest(produtosSelecionadosElem);

            BigDecimal nuRecebimento = XMLUtils.getRequiredAttributeAsBigDecimal(tarefaElem, "nuRecebimento");
            // A caller that sets jobRegistroArmazenagem forces the partial-receipt path and may
            // narrow the conference records by codigoRegistroConferencia. Otherwise partial mode
            // is derived from the data by utilizaRecebimentoParcial.
            boolean ehRecebimentoParcial = XMLUtils.getAttributeAsBoolean(tarefaElem, "jobRegistroArmazenagem");
            String codigoRegistroConferencia = null;

            if (!ehRecebimentoParcial) {
                ehRecebimentoParcial = utilizaRecebimentoParcial(nuRecebimento, dwfEntityFacade);
            } else {
                codigoRegistroConferencia = XMLUtils.getAttributeAsString(tarefaElem, "codigoRegistroConferencia");
            }

            boolean ehPrevisualizacaoArmazenagem = XMLUtils.getAttributeAsBoolean(tarefaElem, "ehPrevisualizacao");

            // Real generation locks one resource name shared by every receipt, so only one
            // generation runs at a time. A preview locks a name that carries the receipt number,
            // so previews of different receipts can run together. salvarTarefasRecebimento locks
            // that same per-receipt name. A lock that cannot be acquired becomes a user message.
            try {
                if (!ehPrevisualizacaoArmazenagem) {
                    TXLock.getSingleton().lockResource("recebimento.gerarTarefasRecebimento.nurecebimento", false);
                } else {
                    TXLock.getSingleton().lockResource("recebimento.gerarTarefasRecebimento.nurecebimento:"+nuRecebimento, false);

                }
            } catch (TXLock.LockNotAcquiredException e) {
                throw new IllegalStateException("Outro usuário está gerando tarefas, por favor refaça o procedimento.");
            }

            BigDecimal nuConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(tarefaElem, "nuConferencia");
            BigDecimal situacao = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "situacao");
            Element retornoElem = new Element("RETORNO");
            // TAREFAS starts as FALSE. Only the non-preview path switches it to TRUE, and only
            // when the helper produced at least one task, so an empty dock also answers FALSE.
            retornoElem.setAttribute("TAREFAS", "FALSE");

            DynamicVO recebimentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Recebimento", nuRecebimento);

            // When the parameter is on, generation is refused if any note linked to the receipt
            // still has STATUSNOTA 'N', belongs to an operation type with NFE 'N', 'C' or 'A' and
            // a company whose NFE is not '0', and has an electronic status other than 'A'.
            if ((Boolean) MGECoreParameter.getParameter("wms.valida.status.nfe")) {
                NativeSql queVerificaNfe = new NativeSql(jdbc);
                queVerificaNfe.appendSql(" SELECT 1 ");
                queVerificaNfe.appendSql(" FROM TGWRXN RXN ");
                queVerificaNfe.appendSql(" INNER JOIN TGFCAB C ON(C.NUNOTA = RXN.NUNOTA) ");
                queVerificaNfe.appendSql(" INNER JOIN TGFEMP E ON(E.CODEMP = C.CODEMP) ");
                queVerificaNfe.appendSql(" INNER JOIN TGFTOP T ON(T.CODTIPOPER =  C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER) ");
                queVerificaNfe.appendSql(" WHERE ");
                queVerificaNfe.appendSql(" RXN.NURECEBIMENTO = :NUREC ");
                queVerificaNfe.appendSql(" AND RXN.STATUSNOTA = 'N' ");
                queVerificaNfe.appendSql(" AND T.NFE IS NOT NULL AND T.NFE IN('N','C','A') ");
                queVerificaNfe.appendSql(" AND E.NFE IS NOT NULL AND E.NFE <> '0' ");
                queVerificaNfe.appendSql(" AND (C.STATUSNFE IS NULL OR C.STATUSNFE <> 'A') ");
                queVerificaNfe.addParameter(recebimentoVO.asBigDecimal("NURECEBIMENTO"));

                ResultSet rs = queVerificaNfe.executeQuery();
                if (rs.next()) {
                    throw new Exception("Recebimento originado em uma NF-e ainda não aprovada pela SEFAZ. Não é possível gerar armazenagem antes de aprovar a nota.");
                }
            }

            // Only rows with positive available stock (ESTOQUE minus SAIDASPEND) at the dock
            // address are read. This one result set drives the do-while loop below, which makes
            // one pass per row.
            NativeSql queEstoqueDoca = new NativeSql(jdbc);
            queEstoqueDoca.appendSql(" SELECT");
            queEstoqueDoca.appendSql("	EST.CODPROD, ");
            queEstoqueDoca.appendSql("	(EST.ESTOQUE - EST.SAIDASPEND) as ESTOQUE, ");
            queEstoqueDoca.appendSql("	EST.CODVOL, ");
            queEstoqueDoca.appendSql("	EST.CONTROLE, ");
            queEstoqueDoca.appendSql("	EST.CODLOCAL, ");
            queEstoqueDoca.appendSql("	EST.CODEMP, ");
            queEstoqueDoca.appendSql("	EMP.CODENDWMS, ");
            queEstoqueDoca.appendSql("	EST.DTVAL ");
            queEstoqueDoca.appendSql(" FROM  ");
            queEstoqueDoca.appendSql("	TGWEST EST ");
            queEstoqueDoca.appendSql("	INNER JOIN TGFEMP EMP ON(EMP.CODEMP = EST.CODEMP)");
            queEstoqueDoca.appendSql(" WHERE ");
            queEstoqueDoca.appendSql("		EST.CODEND = :CODEND");
            queEstoqueDoca.appendSql("	AND	");
            queEstoqueDoca.appendSql("		EST.ESTOQUE - EST.SAIDASPEND > 0");
            queEstoqueDoca.setNamedParameter("CODEND", recebimentoVO.asBigDecimal("CODENDDOCA"));
            ResultSet rsetEstDoca = queEstoqueDoca.executeQuery();

            boolean empresaPossuiEndWms = false;

            // An empty dock skips all generation, the NF-e check aside, and the response is a
            // RETORNO with TAREFAS FALSE.
            if (rsetEstDoca.next()) {

                // Company and the WMS-address flag are read from the first dock row only and then
                // used for every row: damage address, helper, loss address and label printing.
                empresaPossuiEndWms = rsetEstDoca.getInt("CODENDWMS") > 0;
                BigDecimal codEmp = rsetEstDoca.getBigDecimal("CODEMP");


                // The damage address is required even when nothing turns out to be damaged,
                // because the check below runs before any row is processed.
                NativeSql sqlBuscarEndAvaria = new NativeSql(jdbc);
                sqlBuscarEndAvaria.appendSql(" SELECT ");
                sqlBuscarEndAvaria.appendSql("  CODENDAVARIA, ");
                sqlBuscarEndAvaria.appendSql("  FRAGMENTAESTWMS ");
                sqlBuscarEndAvaria.appendSql(" FROM TGFEMP E ");
                sqlBuscarEndAvaria.appendSql("  WHERE ");
                sqlBuscarEndAvaria.appendSql(" E.CODEMP = :CODEMP ");
                sqlBuscarEndAvaria.setNamedParameter("CODEMP", codEmp);

                ResultSet rsEndAvaria = sqlBuscarEndAvaria.executeQuery();
                BigDecimal codEndAvaria = null;
                boolean permiteEstFragmentado = false;

                if (rsEndAvaria.next()) {
                    codEndAvaria = rsEndAvaria.getBigDecimal("CODENDAVARIA");
                    // Only the exact value "S" enables fragmented stock for the helper. Null or
                    // any other value leaves it off.
                    permiteEstFragmentado = "S".equals(rsEndAvaria.getString("FRAGMENTAESTWMS"));
                }

                if (codEndAvaria == null) {
                    throw new IllegalStateException("Não existe endereço de avaria configurado para a empresa " + codEmp);
                }


                // One helper gathers every task created for all dock rows. Its
                // getTarefasArmazenagem list later feeds the preview, label printing and the
                // partial-receipt updates.
                GeradorTarefasArmazenamento tarefasHelper
                        = new GeradorTarefasArmazenamento(jdbc, recebimentoVO, codEmp, empresaPossuiEndWms,
                                situacao, permiteEstFragmentado);

                // The dock hash is taken before any task is created. The preview returns it as
                // ESTADODOCA, and salvarTarefasRecebimento compares it to a fresh hash to reject
                // saves after the dock stock has changed.
                String estadoDoca = tarefasHelper.getEstadoHashDoca(recebimentoVO.asBigDecimal("CODENDDOCA"));

                NativeSql sqlBuscarQtdAvariada = null;
                NativeSql sqlBuscaUnAlternativaConf = null;
                BigDecimal codEndPerda = null;
                boolean ehDevolucaoVenda = false;
                boolean ehTransferencia = false;

                // Only the first returned note decides the receipt type: TIPMOV "D" marks a sales
                // return and "T" a transfer. Any other value, or no notes, leaves both flags
                // false, so no loss tasks are made and the return rule is skipped.
                NativeSql queNotasRecebimento = new NativeSql(jdbc);
                queNotasRecebimento.appendSql(" SELECT CAB.TIPMOV ");
                queNotasRecebimento.appendSql("  FROM TGFCAB CAB, TGWRXN RXN ");
                queNotasRecebimento.appendSql("  WHERE RXN.NUNOTA = CAB.NUNOTA ");
                queNotasRecebimento.appendSql("   AND RXN.NURECEBIMENTO = :NURECEBIMENTO ");
                queNotasRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);

                ResultSet rsNotasRecebimento = null;

                try {
                    rsNotasRecebimento = queNotasRecebimento.executeQuery();

                    // The query has no ORDER BY, so if a receipt mixed notes of different TIPMOV,
                    // which one is read first depends on the database.
                    if (rsNotasRecebimento.next()) {
                        String tipMov = rsNotasRecebimento.getString("TIPMOV");
                        if ("D".equals(tipMov)) {
                            ehDevolucaoVenda = true;
                        } else if ("T".equals(tipMov)) {
                            ehTransferencia = true;
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsNotasRecebimento);
                }

                // The same parameter is read twice. Value 1 means returns go to picking with the
                // occupancy limit, 2 means without the limit, and any other value leaves the rule
                // order unchanged for returns.
                boolean armazenaDevPickingComLimite = ((BigDecimal) MGECoreParameter.getParameter("wms.regra.armazenagem.dev.venda")).intValue() == 1;
                boolean armazenaDevPickingSemLimite = ((BigDecimal) MGECoreParameter.getParameter("wms.regra.armazenagem.dev.venda")).intValue() == 2;
                boolean reabastecerPickingUnMultipla = MGECoreParameter.getParameterAsBoolean("wms.reabastecer.picking.und.multipla.produto");
                boolean paramUsaEndFlutuante = MGECoreParameter.getParameterAsBoolean("wms.utilizar.endereco.flutuante.recebimento");

                // The empty-address temporary table is created once per call, before the loop.
                // montarPrevisualizacaoArmazenagem later looks up destinations in it.
                criarTabelaTemporariaEnderecoVazio(jdbc, dwfEntityFacade);

                // A do-while is used because the rsetEstDoca.next() above has already moved onto
                // the first row, which must be processed as well.
                do {

                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", rsetEstDoca.getBigDecimal("CODPROD"));

                    String controle = rsetEstDoca.getString("CONTROLE");
                    String codVolDoca = rsetEstDoca.getString("CODVOL");
                    BigDecimal codLocal = rsetEstDoca.getBigDecimal("CODLOCAL");
                    Timestamp dtVal = rsetEstDoca.getTimestamp("DTVAL");
                    // The key is built from the dock row with the control trimmed by the same
                    // helper as the request entries, so a selected product matches only when
                    // product, unit and control all agree.
                    String chaveProdutoSelecionado = ProdutoSelecionado.getKey(rsetEstDoca);

                    if (!armazenarSelecionados || produtosSelecionados.containsKey(chaveProdutoSelecionado)) {

                        double qtdAvariada = 0;
                        double qtdArmazenarUNPad = 0;

                        // In selected mode the quantity is the requested one, with null read as
                        // zero. Otherwise it is the full available dock stock. Either way it is
                        // still in the dock row's unit here.
                        BigDecimal estoqueDoca = armazenarSelecionados ?
                                BigDecimalUtil.getValueOrZero(produtosSelecionados.get(chaveProdutoSelecionado).getQtdArmazenar()) :
                                rsetEstDoca.getBigDecimal("ESTOQUE");

                        // Both sides are in the dock unit. For example, asking for 30 when the
                        // dock row has 24 available aborts the whole generation.
                        if (armazenarSelecionados && estoqueDoca.doubleValue() > rsetEstDoca.getDouble("ESTOQUE")) {
                            throw new Exception("A quantidade selecionada para o produto " +
                                    WmsHelper.getDescricaoProduto(prodVO) + " é maior que a quantidade disponível na doca.");
                        }

                        // Quantities are moved into the product's standard unit before any
                        // algorithm runs. For example, 2 units of a dock volume worth 12 standard
                        // units each become 24, and when the units already match the value is
                        // copied as is.
                        if (!prodVO.asString("CODVOL").equals(codVolDoca)) {
                            qtdArmazenarUNPad = UnidadeProdutoUtils
                                    .converteQuantidadePorUnidadeVolume(
                                            prodVO,
                                            estoqueDoca,
                                            controle,
                                            codVolDoca,
                                            prodVO.asString("CODVOL")).doubleValue();

                        } else {
                            qtdArmazenarUNPad = estoqueDoca.doubleValue();
                        }

                        // The statement is built lazily on the first row and reused for the rest,
                        // with only the parameters reset for each product.
                        if (sqlBuscarQtdAvariada == null) {
                            sqlBuscarQtdAvariada = new NativeSql(jdbc);
                            sqlBuscarQtdAvariada.setReuseStatements(true);
                            sqlBuscarQtdAvariada.loadSql(LoaderSql.class, "queBuscarQtdAvariada.sql");
                        }

                        sqlBuscarQtdAvariada.setNamedParameter("CODENDAVARIA", codEndAvaria);
                        sqlBuscarQtdAvariada.setNamedParameter("NUCONFERENCIA", nuConferencia);
                        sqlBuscarQtdAvariada.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
                        // The control goes through the helper's getControle before being bound,
                        // and the alternative-unit query below binds it the same way.
                        sqlBuscarQtdAvariada.setNamedParameter("CONTROLE", tarefasHelper.getControle(controle));

                        ResultSet rsAvaria = sqlBuscarQtdAvariada.executeQuery();

                        if (rsAvaria.next()) {
                            qtdAvariada = rsAvaria.getDouble("QTDAVARIA");
                        }

                        // Closed at once because the reused statement runs again on the next row.
                        rsAvaria.close();

                        UnidadeAlternativaInfo unAlternativaInfo = null;

                        // With this parameter on, the units actually counted in the conference are
                        // gathered so picking replenishment can use the largest counted unit.
                        // unAlternativaInfo stays null otherwise, and also when the standard unit
                        // itself was counted.
                        if (reabastecerPickingUnMultipla) {
                            if (sqlBuscaUnAlternativaConf == null) {
                                sqlBuscaUnAlternativaConf = new NativeSql(jdbc);
                                sqlBuscaUnAlternativaConf.setReuseStatements(true);
                                // RIGHT JOIN keeps every counted barcode, recounts excluded. A
                                // barcode with no alternative-unit record yields the product's own
                                // CODVOL through nullValue, with null DIVIDEMULTIPLICA and
                                // QUANTIDADE, which marks the standard unit as counted.
                                sqlBuscaUnAlternativaConf.appendSql(" SELECT DISTINCT(nullValue(VOA.CODVOL, PRO.CODVOL)) AS CODVOL, VOA.DIVIDEMULTIPLICA, VOA.QUANTIDADE ");
                                sqlBuscaUnAlternativaConf.appendSql("    FROM TGFVOA VOA RIGHT JOIN ");
                                sqlBuscaUnAlternativaConf.appendSql("         (SELECT COI.CODBARRA, COI.CODPROD ");
                                sqlBuscaUnAlternativaConf.appendSql("            FROM TGWCOI COI ");
                                sqlBuscaUnAlternativaConf.appendSql("           WHERE COI.NUCONFERENCIA = :NUCONFERENCIA ");
                                sqlBuscaUnAlternativaConf.appendSql("             AND COI.CODPROD = :CODPROD ");
                                sqlBuscaUnAlternativaConf.appendSql("             AND COI.CONTROLE = :CONTROLE ");
                                sqlBuscaUnAlternativaConf.appendSql("             AND COI.RECONTAGEM = 'N') COI ON (VOA.CODBARRA = COI.CODBARRA), ");
                                sqlBuscaUnAlternativaConf.appendSql("             TGFPRO PRO ");
                                sqlBuscaUnAlternativaConf.appendSql("    WHERE PRO.CODPROD = COI.CODPROD ");

                            }

                            sqlBuscaUnAlternativaConf.setNamedParameter("NUCONFERENCIA", nuConferencia);
                            sqlBuscaUnAlternativaConf.setNamedParameter("CODPROD", prodVO.asBigDecimal("CODPROD"));
                            sqlBuscaUnAlternativaConf.setNamedParameter("CONTROLE", tarefasHelper.getControle(controle));

                            ResultSet rs = sqlBuscaUnAlternativaConf.executeQuery();
                            Map<String, UnidadeAlternativaInfo> mapUnidadesConferencia = new HashMap<>();

                            while (rs.next()) {
                                UnidadeAlternativaInfo unAltInfo = new UnidadeAlternativaInfo();
                                unAltInfo.setCodVol(rs.getString("CODVOL"));
                                unAltInfo.setDivideMultiplica(rs.getString("DIVIDEMULTIPLICA"));
                                unAltInfo.setQtd(rs.getBigDecimal("QUANTIDADE"));
                                mapUnidadesConferencia.put(unAltInfo.getCodVol(), unAltInfo);
                            }

                            rs.close();

                            // The map is keyed by unit code, so several barcodes of one unit
                            // collapse into a single entry. The last row read for that unit wins.
                            unAlternativaInfo = getMaiorUnidadeConferida(prodVO, mapUnidadesConferencia);

                        }

                        // A damage task is created only when the vertical-movement address check
                        // between dock and damage address passes. The damaged quantity is
                        // subtracted below whether or not the task was created.
                        if (qtdAvariada > 0) {
                            //insere tarefas avariados
                            if (tarefasHelper.getWmsHelper().validaDisponibilidadeEnderecosMovimentacaoVertical(recebimentoVO.asBigDecimal("CODENDDOCA"), codEndAvaria, prodVO.asBigDecimal("CODPROD"), codEmp, jdbc)) {
                                // Every task in this file is written as the same pair:
                                // insereItemTarefa followed by registrarTarefa. The boolean
                                // argument after codLocal in registrarTarefa is true only on this
                                // damage call.
                                tarefasHelper.insereItemTarefa(codEndAvaria, prodVO, qtdAvariada, qtdAvariada, prodVO.asString("CODVOL"), controle, codLocal, prodVO.asString("CODVOL"), null);
                                tarefasHelper.registrarTarefa(codEndAvaria, prodVO, qtdAvariada, qtdAvariada, prodVO.asString("CODVOL"), prodVO.asString("CODVOL"), controle, null, codLocal, true, " ", null);
                            }
                        }

                        // For example, 24 standard units with 4 damaged leave 20 units for the
                        // algorithms.
                        qtdArmazenarUNPad -= qtdAvariada;

                        //insere tarefa do endereçador flutuante.
                        if ("S".equals(prodVO.asString("UTILIZAENDFLUT")) && paramUsaEndFlutuante) {
                            BigDecimal codEndFlututante = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp)).asBigDecimalOrZero("WMSCODENDFLUT");
                            qtdArmazenarUNPad = insereTarefaEnderecoFlutuante(tarefasHelper, prodVO, controle, codLocal, qtdArmazenarUNPad, codEndFlututante);
                        }

                        // buscarRegraArmazenagemProduto is called only when something is left
                        // after damage and the floating split.
                        if (qtdArmazenarUNPad > 0) {
                            RegraArmazenagem regraArmazenagem = tarefasHelper.buscarRegraArmazenagemProduto(rsetEstDoca.getBigDecimal("CODPROD"));
                            // For sales returns under value 1 or 2, tratarDevolucaoParaPicking
                            // moves or inserts the picking algorithm at the head of this rule's
                            // algorithm list.
                            if (ehDevolucaoVenda && (armazenaDevPickingComLimite || armazenaDevPickingSemLimite)) {
                                tratarDevolucaoParaPicking(regraArmazenagem);
                            }

                            Iterator<Algoritmo> ite = regraArmazenagem.getAlgoritmos().iterator();
                            Algoritmo algoritmo;

                            // Algorithms run in list order. Each returns the quantity still left,
                            // and the loop stops as soon as nothing remains or the list ends.
                            while (qtdArmazenarUNPad > 0 && ite.hasNext()) {

                                algoritmo = ite.next();

                                // Partial receipts skip picking and completar.enderecos, so only
                                // the empty-address algorithm can place their stock. Algorithm
                                // names not tested here are passed over. The picking call removes
                                // the occupancy limit only for sales returns under value 2.
                                if (algoritmo.getNome().equals("picking") && !ehRecebimentoParcial) {
                                    qtdArmazenarUNPad = tarefasHelper.armazenaPicking(algoritmo, qtdArmazenarUNPad, controle, codLocal, prodVO,
                                            codVolDoca, dtVal, ehDevolucaoVenda && armazenaDevPickingSemLimite, unAlternativaInfo);
                                } else if (algoritmo.getNome().equals("enderecos.vazios")) {
                                    qtdArmazenarUNPad = tarefasHelper.armazenaEnderecosVazios(algoritmo, qtdArmazenarUNPad, controle, codLocal, prodVO, codVolDoca);
                                } else if (algoritmo.getNome().equals("completar.enderecos") && !ehRecebimentoParcial) {
                                    qtdArmazenarUNPad = tarefasHelper.armazenaCompletaEnderecos(algoritmo, qtdArmazenarUNPad, controle, codLocal, prodVO,
                                            codVolDoca, dtVal);
                                }

                            }

                            // Whatever the algorithms could not place goes to the company's
                            // CODENDARMINDEF as one task. When that address is zero or unset, no
                            // task is made and the remainder stays on the dock.
                            if (qtdArmazenarUNPad > 0) {
                                DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{
                                    codEmp
                                });

                                BigDecimal codEndArmIndefinido = empVO.asBigDecimalOrZero("CODENDARMINDEF");

                                if (codEndArmIndefinido.intValue() > 0) {
                                    tarefasHelper.insereItemTarefa(codEndArmIndefinido, prodVO, qtdArmazenarUNPad, qtdArmazenarUNPad, prodVO.asString("CODVOL"), controle, codLocal, prodVO.asString("CODVOL"), null);
                                    tarefasHelper.registrarTarefa(codEndArmIndefinido, prodVO, qtdArmazenarUNPad, qtdArmazenarUNPad, prodVO.asString("CODVOL"), prodVO.asString("CODVOL"), controle, null, codLocal, false, "Endereço a Definir", null);
                                }
                            }
                        }

                    }
                } while (rsetEstDoca.next());

                // Loss tasks are built only for transfers and sales returns. They are read from
                // the conference, not from dock stock, and use local zero.
                if (ehTransferencia || ehDevolucaoVenda) {
                    //Gerar as tarefas de perda
                    NativeSql quePerda = new NativeSql(jdbc, LoaderSql.class, "quePerda.sql");
                    quePerda.setNamedParameter("NUCONFERENCIA", nuConferencia);
                    ResultSet rsPerda = quePerda.executeQuery();

                    // Encerra na primeira linha sem diferença positiva
                    while (rsPerda.next() && rsPerda.getDouble("QTDEDIF") > 0) {
                        double qtdPerda = rsPerda.getDouble("QTDEDIF");

                        //Vai buscar apenas uma vez o endereço de perda
                        if (codEndPerda == null) {
                            // The loss address is fetched once per call from the first dock row's
                            // company. A zero or missing address aborts the whole generation on
                            // the first loss row.
                            codEndPerda = tarefasHelper.getWmsHelper().getEnderecosEspeciais(codEmp).getCodEndPerda();
                        }

                        if (BigDecimalUtil.getValueOrZero(codEndPerda).longValue() == 0) {
                            throw new IllegalStateException("Armazenagem não pode ser concluída.\n" +
                                    "Existe perda de alguns produtos e o endereço de perda não foi definido no cadastro de empresas.");
                        }

                        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", rsPerda.getBigDecimal("CODPROD"));

                        // Loss items use insereItemTarefaPerda, and the registrarTarefa overload
                        // gets a trailing true. Both are used only for loss destinations here and
                        // in salvarTarefasRecebimento.
                        tarefasHelper.insereItemTarefaPerda(codEndPerda, prodVO, qtdPerda, qtdPerda, prodVO.asString("CODVOL"), rsPerda.getString("CONTROLE"), BigDecimal.ZERO, prodVO.asString("CODVOL"), null);
                        tarefasHelper.registrarTarefa(codEndPerda, prodVO, qtdPerda, qtdPerda, prodVO.asString("CODVOL"), prodVO.asString("CODVOL"), rsPerda.getString("CONTROLE"), null, BigDecimal.ZERO, false, " ", null, true);
                    }

                    rsPerda.close();

                }

                // Runs in preview and in real generation alike. Any row from the pallet query
                // aborts with a message about open tasks on this dock, and the caller rolls back.
                validaIdPalete(recebimentoVO.asBigDecimal("NURECEBIMENTO"), recebimentoVO.asBigDecimal("CODENDDOCA"), jdbc);

                // A preview with tasks puts its XML in the body and then throws
                // ServiceCanceledException(true), ending the call without the RETORNO element. A
                // preview that produced no tasks falls through and answers TAREFAS FALSE.
                if (ehPrevisualizacaoArmazenagem) {
                    if (!tarefasHelper.getTarefasArmazenagem().isEmpty()) {
                        ctx.getBodyElement().addContent(montarPrevisualizacaoArmazenagem(tarefasHelper, jdbc, recebimentoVO, estadoDoca));
                        throw new ServiceCanceledException(true);
                    }
                } else {
                    if (!tarefasHelper.getTarefasArmazenagem().isEmpty()) {
                        retornoElem.setAttribute("TAREFAS", "TRUE");
                        // Labels are printed only for tasks to non-picking addresses whose product
                        // and origin unit pass the lastro/camadas query. That set can be empty,
                        // and then only the PDF-less print call and attachment path are still run
                        // by imprimeEtiquetasPalete.
                        if (WmsHelper.usaImpressaoEtiquetaPalete(codEmp, dwfEntityFacade)) {
                            Collection<TarefaArmazenagem> tarefasGerarEtiquetas = filtraTarefasPulmao(tarefasHelper.getTarefasArmazenagem());
                            tarefasGerarEtiquetas = filtraTarefasComLastroCamadas(tarefasGerarEtiquetas);
                            Collection<ImpressaoSolicitada> impressoes = imprimeEtiquetasPalete(nuRecebimento,
                                codEmp, tarefasGerarEtiquetas, jdbc, dwfEntityFacade, tarefasHelper.getWmsHelper());
                            if (!impressoes.isEmpty()) {
                                retornoElem.addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoes));
                            }
                        }
                    }


                    // In a partial receipt each destination address of a generated task is marked
                    // BLOQUEADO "S". Conference records that have no task yet are then linked to
                    // the helper's task number.
                    if (ehRecebimentoParcial && !tarefasHelper.getTarefasArmazenagem().isEmpty()) {
                        for (TarefaArmazenagem tarefaAramazenagem : tarefasHelper.getTarefasArmazenagem()) {

                            PersistentLocalEntity entityEndereco = dwfEntityFacade.findEntityByPrimaryKey("EnderecoArmazenagem", tarefaAramazenagem.getCodEndDest());
                            DynamicVO enderecoVO = (DynamicVO) entityEndereco.getValueObject();
                            enderecoVO.setProperty("BLOQUEADO", "S");
                            entityEndereco.setValueObject((EntityVO) enderecoVO);
                        }

                        Collection<PersistentLocalEntity> registrosConferencia;
                        Object[] paramsRegistroConf;
                        String whereRegistroConf;
                        // An empty or null code links every unlinked record of the receipt. A code
                        // narrows the update to the records whose UMA equals it.
                        if (StringUtils.getEmptyAsNull(codigoRegistroConferencia) != null) {
                            paramsRegistroConf = new Object[]{nuRecebimento, codigoRegistroConferencia};
                            whereRegistroConf = " this.NUTAREFA IS NULL AND this.NURECEBIMENTO = ? AND this.UMA = ? ";
                        } else {
                            whereRegistroConf = " this.NUTAREFA IS NULL AND this.NURECEBIMENTO = ? ";
                            paramsRegistroConf = new Object[]{nuRecebimento};
                        }

                        registrosConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroConferencia", whereRegistroConf, paramsRegistroConf));

                        for (PersistentLocalEntity regConfEntity : registrosConferencia) {
                            DynamicVO regConfVO = (DynamicVO) regConfEntity.getValueObject();
                            regConfVO.setProperty("NUTAREFA", tarefasHelper.getNutarefa());
                            regConfEntity.setValueObject((EntityVO) regConfVO);
                        }
                    }
                }
            }

            // Reached only when nothing was thrown, so a preview with tasks never adds this
            // element.
            ctx.getBodyElement().addContent(retornoElem);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            // Cleanup runs in reverse order of setup: cache registration, JDBC session, then the
            // Jape session. It runs on success, failure and cancellation alike.
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns true only when the receipt has conference records and none of its linked notes has
     * STATUSNOTA other than "L". A receipt with records but no linked notes also gives true, and
     * one without records gives false.
     */
    private boolean utilizaRecebimentoParcial(BigDecimal nuRecebimento, EntityFacade dwfEntityFacade) throws Exception {
        Collection<?> registrosConferencia;
        registrosConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroConferencia", " this.NURECEBIMENTO = ? ", nuRecebimento));
        if (!registrosConferencia.isEmpty()) {
            //Existem registros da conferencia, agora verifica se todas as notas do recebimento estão liberadas.
            Collection<CabecalhoNotaVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper ("CabecalhoNota", "EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? AND this.NUNOTA = RXN.NUNOTA) AND this.STATUSNOTA <> 'L' ", new Object[]{nuRecebimento}), CabecalhoNotaVO.class);
            return notas.isEmpty(); //se todas as notas estão liberadas, então existe registro de recebimento parcial.
        }

        return false;

    }

    /**
     * The standard quantity is converted to the first unit left after the standard unit is removed
     * from buscaUnidadesVolume. Any fractional part, converted back to standard units, goes to the
     * floating address, and the whole-unit share is returned. For example, 130 units with a
     * 12-unit box give 10.833 boxes, so about 10 units go floating and 120 is returned.
     */
    private double insereTarefaEnderecoFlutuante(GeradorTarefasArmazenamento tarefasHelper, DynamicVO prodVO, String controle, BigDecimal codLocal, double qtdArmazenarUNPad, BigDecimal codEndFlututante) throws Exception {
        if (codEndFlututante.longValue() != 0) {
            List<String> unidades = WmsHelper.buscaUnidadesVolume(prodVO, false, false);
            String maiorUNAlternativa = null;

            // A null list leaves the alternative unit null, and an empty list after removing the
            // standard unit gives "". Both skip the split below.
            if (unidades != null) {
                unidades.remove(prodVO.asString("CODVOL"));
                maiorUNAlternativa = !unidades.isEmpty() ? unidades.iterator().next() : "";
            }

            if (StringUtils.getEmptyAsNull(maiorUNAlternativa) != null) {
                ProdutoVO produtoVOWrap = (ProdutoVO) prodVO.wrapInterface(ProdutoVO.class);
                BigDecimal qtdUNAlternativa = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVOWrap, BigDecimal.valueOf(qtdArmazenarUNPad), produtoVOWrap.getCODVOL(), maiorUNAlternativa);
                // longValue truncates, so the difference is the fractional part of a positive
                // quantity, for example 10.833 - 10 = 0.833.
                double qtdDiferencaUNAlternativa = qtdUNAlternativa.doubleValue() - qtdUNAlternativa.longValue();

                if (qtdDiferencaUNAlternativa > 0) {
                    double qtdDiferencaUNPadrao = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVOWrap, BigDecimal.valueOf(qtdDiferencaUNAlternativa), maiorUNAlternativa, produtoVOWrap.getCODVOL()).doubleValue();
                    tarefasHelper.insereItemTarefa(codEndFlututante, prodVO, qtdDiferencaUNPadrao, qtdDiferencaUNPadrao, prodVO.asString("CODVOL"), controle, codLocal, prodVO.asString("CODVOL"), null);
                    tarefasHelper.registrarTarefa(codEndFlututante, prodVO, qtdDiferencaUNPadrao, qtdDiferencaUNPadrao, prodVO.asString("CODVOL"), prodVO.asString("CODVOL"), controle, null, codLocal, false, "Endereço Flutuante", null);
                    qtdArmazenarUNPad -= qtdDiferencaUNPadrao;
                }
            }
        }

        return qtdArmazenarUNPad;
    }

    /**
     * Retorna as informações da maior unidade conferida. Se a unidade padrão do produto possui algum registro de
     * conferencia, retorna NULL, pois nesse caso sempre a unidade padrão deve ser usada. Caso contrario, retorna a
     * primeira unidade alternativa do produto que possui registro de conferencia.
     */
    private UnidadeAlternativaInfo getMaiorUnidadeConferida(DynamicVO produtoVO,
                                                            Map<String, UnidadeAlternativaInfo> unidadesConferencia) throws Exception {
        UnidadeAlternativaInfo maiorUnidadeConferencia = null;
        String unPadrao = produtoVO.asString("CODVOL");

        // The map's keys come from the conference query, where the product's own CODVOL stands for
        // the standard unit. Any counted standard unit makes the method return null. "First" means
        // the first unit in buscaUnidadesVolume's order that appears in the map.
        if (!unidadesConferencia.containsKey(unPadrao)) {
            List<String> unidadesAlternativas = WmsHelper.buscaUnidadesVolume(produtoVO, false, false);
            if (unidadesAlternativas != null) {
                if (unidadesAlternativas.contains(unPadrao)) {
                    unidadesAlternativas.remove(unPadrao);
                }

                Iterator unidadesIterator = unidadesAlternativas.iterator();

                while (unidadesIterator.hasNext()) {
                    String unidadeAlternativa = (String) unidadesIterator.next();
                    if (unidadesConferencia.containsKey(unidadeAlternativa)) {
                        maiorUnidadeConferencia = unidadesConferencia.get(unidadeAlternativa);
                        break;
                    }
                }
            }
        }

        return maiorUnidadeConferencia;
    }

    /**
     * Only dialect 1 gets the session table "#TGWENDVAZ". Other dialects create nothing here, and
     * the preview then queries the name TGWENDVAZ as written.
     */
    private void criarTabelaTemporariaEnderecoVazio(JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
        // Cria a tabela temporária de endereços vazios, somente no dialeto 1.
        int dialeto = dwfEntityFacade.getDSDescriptor().getDialect();
        if (dialeto == 1) {
            Connection c = jdbc.getConnection();
            Statement stmt = c.createStatement();
            //Force drop (precisa tratar o erro para ignorar)
            String nomeTabelaTemp = "#TGWENDVAZ";
            try {
                // A failing DROP, for example when the table does not exist yet, is ignored so the
                // CREATE below always runs on a fresh table.
                stmt.executeUpdate("DROP TABLE " + nomeTabelaTemp);
            } catch (SQLException e) {
            }

            StringBuffer sql = new StringBuffer();
            sql.append(" CREATE TABLE ");
            sql.append(nomeTabelaTemp);
            sql.append(" (CODEND INT, CODPROD INT) ");
            stmt.executeUpdate(sql.toString());
            stmt.close();
        }
    }

    /**
     * Each dadosProduto child becomes one entry. CODPROD, CODVOL and QTDARMAZENAR are required and
     * CONTROLE is optional. A repeated key keeps the last entry read.
     */
    private Map<String, ProdutoSelecionado> getProdutosSelecionadosFromRequest(Element produtosSelecionadosElem)
            throws Exception {
        Map<String, ProdutoSelecionado> produtosSelecionados = new HashMap<>();

        if (produtosSelecionadosElem == null) return produtosSelecionados;

        @SuppressWarnings("unchecked")
        List<Element> produtos = produtosSelecionadosElem.getChildren("dadosProduto");

        for (Iterator<Element> ite = produtos.iterator(); ite.hasNext(); ) {

            Element produtoElement = ite.next();

            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(produtoElement, "CODPROD");
            String codVol = XMLUtils.getRequiredAttributeAsString(produtoElement, "CODVOL");
            String controle = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(produtoElement, "CONTROLE"));
            BigDecimal qtdArmazenar = XMLUtils.getRequiredAttributeAsBigDecimal(produtoElement, "QTDARMAZENAR");

            ProdutoSelecionado produto = new ProdutoSelecionado(codProd, qtdArmazenar, controle, codVol);

            produtosSelecionados.put(produto.getKey(), produto);

        }

        return produtosSelecionados;
    }

    @SuppressWarnings("unchecked")
    private Collection<TarefaArmazenagem> filtraTarefasComLastroCamadas(Collection<TarefaArmazenagem> tarefasArmazenagem) throws Exception {
        Collection<TarefaArmazenagem> tarefasComLastroCamadas = new ArrayList<>();

        NativeSql queTemLastroCamadas = new NativeSql(WmsHelper.CacheCenter.getJdbc());
        queTemLastroCamadas.setReuseStatements(true);
        queTemLastroCamadas.loadSql(LoaderSql.class, "queTemLastroCamadas.sql");

        for (TarefaArmazenagem tarefaArmazenagem : tarefasArmazenagem) {

            ResultSet rset = null;

            try {

                queTemLastroCamadas.setNamedParameter("CODPROD", tarefaArmazenagem.getProdVO().asBigDecimal("CODPROD"));
                queTemLastroCamadas.setNamedParameter("CODVOL", tarefaArmazenagem.getCodVolOrig());
                rset = queTemLastroCamadas.executeQuery();

                if (rset.next()) {
                    tarefasComLastroCamadas.add(tarefaArmazenagem);
                }

            } finally {
                JdbcUtils.closeResultSet(rset);
            }
        }

        return tarefasComLastroCamadas;
    }

    @SuppressWarnings("unchecked")
    private Collection<TarefaArmazenagem> filtraTarefasPulmao(Collection<TarefaArmazenagem> tarefasArmazenagem) throws Exception {
        Collection<TarefaArmazenagem> tarefasParaPulmao = new ArrayList<>();
        NativeSql queEndPulmao = new NativeSql(WmsHelper.CacheCenter.getJdbc());
        queEndPulmao.setReuseStatements(true);
        queEndPulmao.appendSql("SELECT 1 FROM TGWEND WHERE CODEND = :CODEND AND PICKING <> 'S'");

        for (TarefaArmazenagem tarefaArmazenagem : tarefasArmazenagem) {

            ResultSet rset = null;

            try {

                queEndPulmao.setNamedParameter("CODEND", tarefaArmazenagem.getCodEndDest());
                rset = queEndPulmao.executeQuery();

                if (rset.next()) {
                    tarefasParaPulmao.add(tarefaArmazenagem);
                }

            } finally {
                JdbcUtils.closeResultSet(rset);
            }
        }

        return tarefasParaPulmao;

    }

    /**
     * Imprime etiquetas do recebimento.
     */
    public void reimprimirEtiquetasPalete(ServiceContext ctx) throws MGEModelException {

        // Expects an itensTarefa element whose itemTarefa children carry NUTAREFA and SEQUENCIA.
        // Each stored item is rebuilt as a TarefaArmazenagem and grouped by receipt, and then one
        // label document is produced for each receipt. No lock is taken, and the tasks are only
        // read.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

            Element itensTarefaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "itensTarefa");
            List<?> itensTarefa = itensTarefaElement.getChildren("itemTarefa");

            Map<BigDecimal, Collection<TarefaArmazenagem>> tarefasArmazenagemPorRecebimento = new HashMap<>();
            Map<BigDecimal, BigDecimal> recebimentoPorTarefa = new HashMap<>();

            NativeSql queRecebimento = new NativeSql(jdbc);
            queRecebimento.loadSql(LoaderSql.class, "queRecebimentoTarefa.sql");
            queRecebimento.setReuseStatements(true);

            for (Iterator<?> ite = itensTarefa.iterator(); ite.hasNext(); ) {

                Element itemTarefaElement = (Element) ite.next();

                BigDecimal nuTarefa = XMLUtils.getRequiredContentChildAsBigDecimal(itemTarefaElement, "NUTAREFA");
                BigDecimal sequencia = XMLUtils.getRequiredContentChildAsBigDecimal(itemTarefaElement, "SEQUENCIA");

                // The product value object comes from the item's Produto reference, and the
                // destination from WmsHelper.getEnderecoFinalTarefa instead of a single column.
                DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
                DynamicVO prodVO = ittVO.asDymamicVO("Produto");

                TarefaArmazenagem tarefa = new TarefaArmazenagem(
                        ittVO.asBigDecimal("CODENDORIGEM"), WmsHelper.getEnderecoFinalTarefa(ittVO), ittVO.asDouble("QTDORIG"),
                        ittVO.asDouble("QTDDEST"),
                        ittVO.asDouble("QTDVOLPAD"),
                        ittVO.asString("CODVOLORIG"), ittVO.asString("CODVOLDEST"),
                        prodVO,
                        ittVO.asBigDecimal("CODEMP"), ittVO.asBigDecimal("IDPALETE"),
                        ittVO.asBigDecimal("CODLOCAL"), ittVO.asString("CONTROLE"),
                        null, null, null, null, false);

                // Several items usually share one task number, so each task's receipt is looked up
                // once and cached in recebimentoPorTarefa. An unknown task aborts the reprint.
                BigDecimal nuRecebimento = recebimentoPorTarefa.get(nuTarefa);
                if (nuRecebimento == null) {

                    queRecebimento.setNamedParameter("NUTAREFA", nuTarefa);
                    ResultSet rset = null;

                    try {
                        rset = queRecebimento.executeQuery();
                        if (rset.next()) {
                            nuRecebimento = rset.getBigDecimal(1);
                        }

                    } finally {
                        JdbcUtils.closeResultSet(rset);
                    }

                    if (nuRecebimento == null) {
                        throw new Exception("Nenhum recebimento encontrado para a tarefa " + nuTarefa + ".");
                    }

                    recebimentoPorTarefa.put(nuTarefa, nuRecebimento);
                }

                if (!tarefasArmazenagemPorRecebimento.containsKey(nuRecebimento)) {
                    tarefasArmazenagemPorRecebimento.put(nuRecebimento, new ArrayList<TarefaArmazenagem>());
                }

                tarefasArmazenagemPorRecebimento.get(nuRecebimento).add(tarefa);
            }

            Collection<ImpressaoSolicitada> impressoes = new ArrayList<>();

            for (Iterator<Entry<BigDecimal, Collection<TarefaArmazenagem>>> ite = tarefasArmazenagemPorRecebimento.entrySet().iterator(); ite.hasNext(); ) {

                Entry<BigDecimal, Collection<TarefaArmazenagem>> entry = ite.next();
                BigDecimal nuRecebimento = entry.getKey();
                Collection<TarefaArmazenagem> tarefasArmazenagem = entry.getValue();
                // The same two filters as in generation apply, so a reprint selects labels under
                // the same rules.
                tarefasArmazenagem = filtraTarefasPulmao(tarefasArmazenagem);
                tarefasArmazenagem = filtraTarefasComLastroCamadas(tarefasArmazenagem);

                if (tarefasArmazenagem.isEmpty()) continue;

                // Company comes from the first task of the group. The five-argument overload
                // passes a null helper, so gerarEtiquetas creates its own WmsHelper for the
                // current user.
                impressoes.addAll(imprimeEtiquetasPalete(nuRecebimento,
                        tarefasArmazenagem.iterator().next().getCodEmp(), tarefasArmazenagem, jdbc, dwfEntityFacade));
            }

            Element retornoElem = new Element("RETORNO");

            if (!impressoes.isEmpty()) {
                retornoElem.addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoes));
            }

            ctx.getBodyElement().addContent(retornoElem);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Método imprimir etiqueta palete.
     */
    private Collection<ImpressaoSolicitada> imprimeEtiquetasPalete(BigDecimal nuRecebimento,
                                                                   BigDecimal codEmp, Collection<TarefaArmazenagem> tarefasArmazenagem, JdbcWrapper jdbc, EntityFacade dwfEntityFacade)
            throws Exception, ReportException, IOException {
        // Delegates with a null WmsHelper.
        return imprimeEtiquetasPalete(nuRecebimento, codEmp, tarefasArmazenagem, jdbc, dwfEntityFacade, null);
    }

    /**
     * All tasks of one receipt become a single Jasper document sent to the configured label
     * printer. When PrintManager reports no direct print, the serialized JasperPrint is stored as
     * the receipt's print attachment and returned as an ImpressaoSolicitada for the client. A
     * direct print returns an empty collection.
     */
    private Collection<ImpressaoSolicitada> imprimeEtiquetasPalete(BigDecimal nuRecebimento,
                                                                   BigDecimal codEmp, Collection<TarefaArmazenagem> tarefasArmazenagem, JdbcWrapper jdbc, EntityFacade dwfEntityFacade, WmsHelper wmsHelper)
            throws Exception, ReportException, IOException {

        // Report parameters describe the dock, taken from the receipt's EnderecoArmazenagem
        // reference. Per-task data travels in the data source built by gerarEtiquetas.
        String nomeImpressora = (String) MGECoreParameter.getParameter("wms.nome.impressora.etiqueta.palete");

        BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
        String userName = AuthenticationInfo.getCurrent().getName();
        Collection<ImpressaoSolicitada> impressoes = new ArrayList<>();

        DynamicVO recVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Recebimento", nuRecebimento);

        Map<String, Object> parametros = new HashMap<String, Object>();
        parametros.put("NURECEBIMENTO", nuRecebimento);
        parametros.put("CODENDDOCA", recVO.asBigDecimal("CODENDDOCA"));
        parametros.put("ENDERECODOCA", recVO.asString("EnderecoArmazenagem.ENDERECO"));
        parametros.put("DESCRENDDOCA", recVO.asString("EnderecoArmazenagem.DESCREND"));

        JasperPrint jasperPrint = gerarEtiquetas(parametros, tarefasArmazenagem, wmsHelper);
        JasperPrintToExportedByteArrayConverter conveter = new JasperPrintToExportedByteArrayConverter();
        byte[] conteudoExportado = conveter.convert(jasperPrint);
        PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.OUTRO, nomeImpressora, "Impressão etiqueta palete recebimento " + nuRecebimento, 1, userId, userName, codEmp,
                CHAVE_IMPRESSAO + "." + nuRecebimento);

        // Only false triggers the attachment path. The converted bytes are used for the direct
        // print, and the serialized JasperPrint object for the attachment.
        boolean imprimiu = PrintManager.getInstance().print(printInfo);

        if (!imprimiu) {
            byte[] conteudo = ObjectSerializer.getByteArray(jasperPrint);
            impressoes.add(incluirAnexoParaImpressao(nuRecebimento, nomeImpressora, conteudo, dwfEntityFacade));
        }

        return impressoes;
    }

    /**
     * Builds one data-source row per task. The map keys are the field names the label model reads:
     * product, quantities and units on both sides, lastro and camadas read as zero when unset, and
     * origin and destination addresses. The vertical-movement address is added only when the
     * helper finds one. The model number comes from a parameter, and zero or unset aborts before
     * any row is built.
     */
    @SuppressWarnings("unchecked")
    private JasperPrint gerarEtiquetas(Map<String, Object> params,
                                       Collection<TarefaArmazenagem> tarefasArmazenagem, WmsHelper wmsHelper) throws Exception {

        //Código do modelo de impressão
        BigDecimal nuModelo = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.modelo.etiqueta.palete"));

        if (nuModelo.intValue() == 0) {
            throw new Exception("Não foi encontrado o modelo para impressão da etiqueta para pálete.");
        }

        Collection<Map<String, Object>> colunas = new ArrayList<>();

        for (TarefaArmazenagem tarefaArm : tarefasArmazenagem) {

            Map<String, Object> etiqueta = new HashMap<>();
            BigDecimal codProd = tarefaArm.getProdVO().asBigDecimal("CODPROD");
            etiqueta.put("CODPROD", codProd);
            etiqueta.put("DESCRPROD", tarefaArm.getProdVO().asString("DESCRPROD"));
            etiqueta.put("COMPLDESC", StringUtils.getEmptyAsNull(tarefaArm.getProdVO().asString("COMPLDESC")));
            etiqueta.put("QTDUNDEST", BigDecimal.valueOf(tarefaArm.getQtdUNDest()));
            etiqueta.put("CODVOLDEST", tarefaArm.getCodVolDest());
            etiqueta.put("QTDUNORIG", BigDecimal.valueOf(tarefaArm.getQtdUNOrig()));
            etiqueta.put("CODVOLORIG", tarefaArm.getCodVolOrig());
            etiqueta.put("LASTRO", tarefaArm.getProdVO().asBigDecimalOrZero("LASTRO"));
            etiqueta.put("CAMADAS", tarefaArm.getProdVO().asBigDecimalOrZero("CAMADAS"));
            etiqueta.put("CONTROLE", ComercialUtils.trimControleEstoque(tarefaArm.getControle()));
            etiqueta.put("CODENDORIG", tarefaArm.getCodEndOrig());
            etiqueta.put("CODENDDEST", tarefaArm.getCodEndDest());

            DynamicVO endOrigVO = (DynamicVO) WmsHelper.CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", tarefaArm.getCodEndOrig());
            etiqueta.put("ENDERECOORIG", endOrigVO.asString("ENDERECO"));
            etiqueta.put("DESCRENDORIG", endOrigVO.asString("DESCREND"));

            DynamicVO endDestVO = (DynamicVO) WmsHelper.CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", tarefaArm.getCodEndDest());
            etiqueta.put("ENDERECODEST", endDestVO.asString("ENDERECO"));
            etiqueta.put("DESCRENDDEST", endDestVO.asString("DESCREND"));

            // The helper is created lazily on the first task and then reused, because the
            // parameter variable itself is reassigned.
            if (wmsHelper == null) {
                wmsHelper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
            }

            DynamicVO endMovVerticalVO = wmsHelper.buscaEnderecoMovimentacaoVertical(tarefaArm.getCodEndOrig(), tarefaArm.getCodEndDest(), codProd, tarefaArm.getCodEmp());

            if (endMovVerticalVO != null) {
                etiqueta.put("ENDERECOVERTICAL", endMovVerticalVO.asString("ENDERECO"));
                etiqueta.put("DESCRENDVERTICAL", endMovVerticalVO.asString("DESCREND"));
            }

            colunas.add(etiqueta);
        }

        // The report is filled with the CacheCenter connection, so it sees uncommitted tasks
        // written in the same transaction.
        Report modeloImpressao = ReportManager.getInstance().getReport(nuModelo, WmsHelper.CacheCenter.getInstance().getEntityFacade());
        JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(colunas);
        return modeloImpressao.buildJasperPrint(params, jrDs, WmsHelper.CacheCenter.getJdbc().getConnection());
    }

    /**
     * Upserts the receipt's print attachment, keyed by receipt number, type "I", CHAVE_IMPRESSAO
     * and two zero key fields. An existing one gets its printer, user, time and content
     * overwritten. A FinderException means none exists, so a new one is created with the same
     * values.
     */
    private ImpressaoSolicitada incluirAnexoParaImpressao(BigDecimal nuRecebimento, String impressora, byte[] conteudo, EntityFacade dwfEntityFacade)
            throws Exception {
        try {

            //Caso já exista, deve atualizar o conteudo
            PersistentLocalEntity anexoEntity = dwfEntityFacade.findEntityByPrimaryKey("Anexo", new Object[]{nuRecebimento, "I", CHAVE_IMPRESSAO, BigDecimal.ZERO, BigDecimal.ZERO});
            // ARQUIVO holds the printer name rather than a file name, and CONTEUDO holds the
            // serialized JasperPrint.
            DynamicVO anexoVO = (DynamicVO) anexoEntity.getValueObject();

            anexoVO.setProperty("ARQUIVO", impressora);
            anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            anexoVO.setProperty("CONTEUDO", conteudo);

            anexoEntity.setValueObject((EntityVO) anexoVO);

        } catch (FinderException e) {

            //Cria o anexo de impressao.
            DynamicVO newAnexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");

            newAnexoVO.setProperty("TIPO", "I");
            newAnexoVO.setProperty("CODATA", nuRecebimento);
            newAnexoVO.setProperty("DESCRICAO", CHAVE_IMPRESSAO);
            newAnexoVO.setProperty("ARQUIVO", impressora);
            newAnexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            newAnexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            newAnexoVO.setProperty("CONTEUDO", conteudo);

            dwfEntityFacade.createEntity("Anexo", (EntityVO) newAnexoVO);
        }

        return new ImpressaoSolicitada(nuRecebimento, CHAVE_IMPRESSAO, impressora, "I");
    }

    /**
     * Changes the rule's algorithm list in place so picking runs first. For example
     * [enderecos.vazios, picking, completar.enderecos] becomes [picking, enderecos.vazios,
     * completar.enderecos]. Without picking, a new one is put at the head with a 100% occupancy
     * limit and active "S".
     */
    private void tratarDevolucaoParaPicking(RegraArmazenagem regraArmazenagem) {
        List<Algoritmo> listAlgoritmo = regraArmazenagem.getAlgoritmos();
        boolean existePicking = false;
        int idx = 0;

        Iterator<Algoritmo> ite = listAlgoritmo.iterator();
        while (ite.hasNext()) {
            Algoritmo algoritmo = ite.next();

            if ("picking".equals(algoritmo.getNome())) {
                existePicking = true;
                break;
            }

            idx++;
        }

        // idx counts the algorithms ahead of the first "picking". It is left at the list size when
        // there is none, but then existePicking is false and idx is not used.
        if (existePicking) {
            if (idx > 0) {
                Algoritmo pa = listAlgoritmo.remove(idx);
                listAlgoritmo.add(0, pa);
            }
        } else {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("perc.max.ocupacao", "100");
            paramsMap.put("ativo", "S");
            listAlgoritmo.add(0, new Algoritmo("picking", paramsMap));
        }
    }

    /**
     * Fails as soon as the query returns any row for this dock and receipt. Callers run it after
     * their tasks are written, inside the same transaction.
     */
    private void validaIdPalete(BigDecimal nuRecebimento, BigDecimal codEndDoca, JdbcWrapper jdbc) throws Exception {
        NativeSql queValidaIdPalete = new NativeSql(jdbc);
        queValidaIdPalete.loadSql(LoaderSql.class, "queValidaIdPalete.sql");
        queValidaIdPalete.setNamedParameter("CODENDDOCA", codEndDoca);
        queValidaIdPalete.setNamedParameter("NURECEBIMENTO", nuRecebimento);

        ResultSet rset = null;

        try {
            rset = queValidaIdPalete.executeQuery();
            if (rset.next()) {
                throw new Exception("Já há tarefas de recebimento em aberto para a doca " + codEndDoca + ".");
            }

        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Builds RETORNO with three parts: TAREFAS, one TAREFA element per generated task; DETALHES,
     * one element per product and control with the total placed in standard units and the quantity
     * left unaddressed; and ESTADODOCA, the dock hash. The TAREFA attributes, including CODENDVAZ,
     * QTDESTFUTURA and PERMITEPRODUTO, are exactly what salvarTarefasRecebimento reads back.
     */
    private Element montarPrevisualizacaoArmazenagem(
            GeradorTarefasArmazenamento tarefasHelpper,
            JdbcWrapper jdbc, DynamicVO recebimentoVO, String estadoDoca) throws Exception {

        Element retornoElem = new Element("RETORNO");
        Element tarefasArmazenagemElem = new Element("TAREFAS");
        Element detalhesArmazenagemElem = new Element("DETALHES");
        Element estadoDocaElem = new Element("ESTADODOCA");

        estadoDocaElem.addContent(estadoDoca);

        NativeSql sqlBuscarQtdNaoEnder = null;
        NativeSql sqlBuscaEndTabelaTemporaria = null;


        Map<String, BigDecimal> totalizacaoProdutos = new HashMap<String, BigDecimal>();
        Map<BigDecimal, DynamicVO> produtosMapVO = new HashMap<BigDecimal, DynamicVO>();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        for (Iterator<TarefaArmazenagem> ite = tarefasHelpper.getTarefasArmazenagem().iterator(); ite.hasNext(); ) {

            TarefaArmazenagem tarefaArmazenagem = ite.next();
            BigDecimal codProd = tarefaArmazenagem.getProdVO().asBigDecimal("CODPROD");

            // The key is "CODPROD:CONTROLE". It is split later at the first colon, so a control
            // containing colons comes back whole.
            String chaveProd = codProd + ":" + tarefaArmazenagem.getControle();

            if (totalizacaoProdutos.containsKey(chaveProd)) {
                totalizacaoProdutos.put(chaveProd,
                        totalizacaoProdutos.get(chaveProd).add(BigDecimal.valueOf(tarefaArmazenagem.getQtdUNPad())));
            } else {
                totalizacaoProdutos.put(chaveProd, BigDecimal.valueOf(tarefaArmazenagem.getQtdUNPad()));
            }

            if (!produtosMapVO.containsKey(codProd)) {
                produtosMapVO.put(codProd, tarefaArmazenagem.getProdVO());
            }

            Element tarefaArmazenagemElem = new Element("TAREFA");

            tarefaArmazenagemElem.setAttribute("CODPROD", tarefaArmazenagem.getProdVO().asBigDecimal("CODPROD").toString());
            tarefaArmazenagemElem.setAttribute("CODENDDEST", tarefaArmazenagem.getCodEndDest().toString());
            tarefaArmazenagemElem.setAttribute("CODVOLORIG", tarefaArmazenagem.getCodVolOrig().toString());
            tarefaArmazenagemElem.setAttribute("COMPLDESC", StringUtils.getNullAsEmpty(tarefaArmazenagem.getProdVO().asString("COMPLDESC")));
            tarefaArmazenagemElem.setAttribute("CONTROLE", tarefaArmazenagem.getControle());
            tarefaArmazenagemElem.setAttribute("CODVOLDEST", tarefaArmazenagem.getCodVolDest().toString());
            tarefaArmazenagemElem.setAttribute("QTDORIG", String.valueOf(tarefaArmazenagem.getQtdUNOrig()));
            tarefaArmazenagemElem.setAttribute("QTDDEST", String.valueOf(tarefaArmazenagem.getQtdUNDest()));
            tarefaArmazenagemElem.setAttribute("QTDUNPAD", String.valueOf(tarefaArmazenagem.getQtdUNPad()));
            tarefaArmazenagemElem.setAttribute("CODEMP", String.valueOf(tarefaArmazenagem.getCodEmp().toString()));
            tarefaArmazenagemElem.setAttribute("CONTROLE", tarefaArmazenagem.getControle());
            tarefaArmazenagemElem.setAttribute("CODLOCAL", BigDecimalUtil.getValueOrZero(tarefaArmazenagem.getCodLocal()).toString());
            tarefaArmazenagemElem.setAttribute("IDPALETE", BigDecimalUtil.getValueOrZero(tarefaArmazenagem.getIdPalete()).toString());
            tarefaArmazenagemElem.setAttribute("DESCRPROD", tarefaArmazenagem.getProdVO().asString("DESCRPROD"));
            tarefaArmazenagemElem.setAttribute("DESCRENDDEST", tarefaArmazenagem.getDescrEndDest());
            tarefaArmazenagemElem.setAttribute("ESTRATEGIA", tarefaArmazenagem.getEstrategia());
            tarefaArmazenagemElem.setAttribute("ESTRATEGIADESC", getDescricaoEstrategia(tarefaArmazenagem.getEstrategia()));
            tarefaArmazenagemElem.setAttribute("EHAVARIA", tarefaArmazenagem.ehAvaria() ? "S" : "N");
            tarefaArmazenagemElem.setAttribute("PERMITEPRODUTO", tarefaArmazenagem.permiteQualquerProduto() ? "S" : "N");

            // Built once and reused. In dialect 1 the table name is rewritten to the "#" session
            // table created by criarTabelaTemporariaEnderecoVazio.
            if (sqlBuscaEndTabelaTemporaria == null) {
                sqlBuscaEndTabelaTemporaria = new NativeSql(jdbc);
                sqlBuscaEndTabelaTemporaria.setReuseStatements(true);
                sqlBuscaEndTabelaTemporaria.appendSql(" SELECT CODEND FROM TGWENDVAZ WHERE CODEND = :CODEND ");

                if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
                    StringUtils.replaceString("TGWENDVAZ", "#TGWENDVAZ", sqlBuscaEndTabelaTemporaria.getSqlBuf(), true);
                }
            }

            // CODENDVAZ is set only when the destination is listed in the empty-address table. On
            // save, a matching CODENDVAZ lets an enderecos.vazios task skip the TGWEST check.
            sqlBuscaEndTabelaTemporaria.setNamedParameter("CODEND", tarefaArmazenagem.getCodEndDest());

            ResultSet rs = null;

            try {
                rs = sqlBuscaEndTabelaTemporaria.executeQuery();
                if (rs.next()) {
                    tarefaArmazenagemElem.setAttribute("CODENDVAZ", rs.getString("CODEND"));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }

            // Only completar.enderecos tasks carry a non-zero QTDESTFUTURA: the first matching
            // stock row's standard stock plus pending entries at the destination, read while the
            // tasks of this call are already written. It is 0 for the other strategies.
            double qtdEstFutura = 0d;
            if ("completar.enderecos".equals(tarefaArmazenagem.getEstrategia())) {
                if (tarefaArmazenagem.getDtValDoca() != null) {
                    tarefaArmazenagemElem.setAttribute("DTVALDOCA", df.format(tarefaArmazenagem.getDtValDoca()));
                }

                Collection<DynamicVO> colEstVO = tarefasHelpper.buscarEstoqueEnderecoPorUnidade(tarefaArmazenagem.getCodEndDest(), tarefaArmazenagem.getProdVO().asBigDecimal("CODPROD"),
                        tarefaArmazenagem.getControle(), tarefaArmazenagem.getCodEmp(), tarefaArmazenagem.getCodVolDest(), tarefaArmazenagem.getProdVO().asString("TIPCONTEST"));
                if (!colEstVO.isEmpty()) {
                    DynamicVO estVO = colEstVO.iterator().next();
                    qtdEstFutura += estVO.asDouble("ESTOQUEVOLPAD") + estVO.asDouble("ENTRPENDVOLPAD");
                }
            }

            // Its validity date, when present, is sent as dd/MM/yyyy so the save can check dates
            // again.
            tarefaArmazenagemElem.setAttribute("QTDESTFUTURA", String.valueOf(qtdEstFutura));

            tarefasArmazenagemElem.addContent(tarefaArmazenagemElem);
        }

        retornoElem.addContent(tarefasArmazenagemElem);

        for (Iterator<Entry<String, BigDecimal>> ite1 = totalizacaoProdutos.entrySet().iterator(); ite1.hasNext(); ) {

            Entry<String, BigDecimal> totalProdEntry = ite1.next();
            // Rebuilds product and control from the key. The product's value object was kept in
            // produtosMapVO under the same CODPROD.
            BigDecimal codProd = new BigDecimal(
                    totalProdEntry.getKey().substring(0, totalProdEntry.getKey().indexOf(":")));
            String controle = StringUtils.getNullAsEmpty(
                    totalProdEntry.getKey().substring(totalProdEntry.getKey().indexOf(":") + 1, totalProdEntry.getKey().length()));
            BigDecimal qtdEnderecada = totalProdEntry.getValue();
            DynamicVO produtoVO = produtosMapVO.get(codProd);

            if (sqlBuscarQtdNaoEnder == null) {
                sqlBuscarQtdNaoEnder = new NativeSql(jdbc);
                sqlBuscarQtdNaoEnder.setReuseStatements(true);
                sqlBuscarQtdNaoEnder.loadSql(LoaderSql.class, "queBuscarQtdNaoEnderecada.sql");
            }

            sqlBuscarQtdNaoEnder.setNamedParameter("CODENDDOCA", recebimentoVO.asBigDecimal("CODENDDOCA"));
            sqlBuscarQtdNaoEnder.setNamedParameter("CODPROD", codProd);
            sqlBuscarQtdNaoEnder.setNamedParameter("CONTROLE", controle);

            ResultSet rs = sqlBuscarQtdNaoEnder.executeQuery();
            Element detalheArmazenagemElem = new Element("DETALHE");

            detalheArmazenagemElem.setAttribute("CODPROD", codProd.toString());
            detalheArmazenagemElem.setAttribute("DESCRPROD", produtoVO.asString("DESCRPROD"));
            detalheArmazenagemElem.setAttribute("COMPLDESC", StringUtils.getNullAsEmpty(produtoVO.asString("COMPLDESC")));

            detalheArmazenagemElem.setAttribute("CODVOL", produtoVO.asString("CODVOL"));
            detalheArmazenagemElem.setAttribute("QTDENDERECADA", qtdEnderecada.toString());
            detalheArmazenagemElem.setAttribute("CONTROLE", controle);

            // QTDNAOEND is left out when the query returns no row for this product and control.
            if (rs.next()) {
                detalheArmazenagemElem.setAttribute("QTDNAOEND", rs.getBigDecimal("RESIDUO").toString());
            }

            detalhesArmazenagemElem.addContent(detalheArmazenagemElem);

            rs.close();
        }
        retornoElem.addContent(detalhesArmazenagemElem);

        // ESTADODOCA is appended last and must come back unchanged in the save request.
        retornoElem.addContent(estadoDocaElem);

        return retornoElem;
    }

    /**
     * Unknown strategy names are shown as they are.
     */
    private String getDescricaoEstrategia(String estrategia) {
        String result = estrategias.get(estrategia);

        return result == null ? estrategia : result;
    }

    /**
     * Geração de tarefas de armazenamento do recebimento.
     */
    public void salvarTarefasRecebimento(ServiceContext ctx) throws MGEModelException {

        // Saves the tasks of a preview that the client sends back under retorno/tarefas. Each task
        // is checked again against current data before it is written. A failed check either raises
        // a client validation event or, for ignored products, is skipped.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

            Element retornoElem = ctx.getRequestBody().getChild("retorno");
            Element tarefasElem = retornoElem.getChild("tarefas");

            BigDecimal nuRecebimento = XMLUtils.getAttributeAsBigDecimal(retornoElem, "NURECEBIMENTO");
            boolean ignorarValidacaoArmazenagem = XMLUtils.getAttributeAsBoolean(retornoElem, "IGNORARVALIDACAO");

            try {
                // Uses the per-receipt lock name that a preview of this receipt also uses.
                TXLock.getSingleton().lockResource("recebimento.gerarTarefasRecebimento.nurecebimento:"+nuRecebimento, false);
            } catch (TXLock.LockNotAcquiredException e) {
                throw new IllegalStateException("Outro usuário está gerando tarefas para o recebimento " + nuRecebimento + ", por favor refaça o procedimento.");
            }

            BigDecimal situacao = XMLUtils.getAttributeAsBigDecimal(retornoElem, "SITUACAO");
            String estadoDoca = XMLUtils.getAttributeAsString(retornoElem, "ESTADODOCA");

            DynamicVO recVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Recebimento", nuRecebimento);
            BigDecimal codEndDoca = recVO.asBigDecimal("CODENDDOCA");

            // The helper starts with company zero and without the WMS-address and fragmentation
            // options. The company is set from each task's CODEMP before that task is written.
            GeradorTarefasArmazenamento geradorTarefas = new GeradorTarefasArmazenamento(jdbc, recVO, BigDecimal.ZERO,
                    false, situacao, false);

            String estadoAtualDoca = geradorTarefas.getEstadoHashDoca(codEndDoca);

            // Any change to dock stock since the preview changes the hash, and the save is refused
            // as a whole.
            if (!estadoDoca.equals(estadoAtualDoca)) {
                throw new IllegalStateException("Estoque da doca " + codEndDoca + " foi alterado " +
                        "enquanto você visualizava as tarefas. Refaça o processo de geração das tarefas!");
            }

            NativeSql sqlValidaEndVazio = null;
            NativeSql sqlValidaPicking = null;

            // CODPROD values of products the user chose to skip. Their failed validations skip the
            // task silently instead of raising a new event.
            Element ignoradosElem = retornoElem.getChild("ignorados");
            Set<BigDecimal> setProdutosIgnorados = new HashSet<BigDecimal>();

            if (ignoradosElem != null) {
                for (Iterator<Element> ite = ignoradosElem.getChildren().iterator(); ite.hasNext(); ) {
                    Element produtoElem = ite.next();
                    setProdutosIgnorados.add(XMLUtils.getAttributeAsBigDecimal(produtoElem, "CODPROD"));
                }
            }

            Element gerouTarefasElem = new Element("gerouTarefas");

            BigDecimal codEndPerda = null;

            // Tasks are handled in request order. A task that fails validation is dropped with
            // continue when allowed, and the others are still saved.
            for (Iterator<Element> ite = tarefasElem.getChildren().iterator(); ite.hasNext(); ) {

                Element tarefaElem = ite.next();
                BigDecimal codEndDestino = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "CODENDDEST");
                BigDecimal codEndVazio = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "CODENDVAZ");
                BigDecimal qtdOrig = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "QTDORIG");
                BigDecimal qtdDest = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "QTDDEST");
                BigDecimal qtdDestUnPad = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "QTDUNPAD");
                BigDecimal qtdEstFutura = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "QTDESTFUTURA");
                BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "CODLOCAL");
                BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "CODEMP");
                BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "CODPROD");
                BigDecimal idPalete = XMLUtils.getAttributeAsBigDecimal(tarefaElem, "IDPALETE");
                Timestamp dtValDoca = XMLUtils.getAttributeAsTimestamp(tarefaElem, "DTVALDOCA");

                String controle = XMLUtils.getAttributeAsString(tarefaElem, "CONTROLE");
                String codVolOrig = XMLUtils.getAttributeAsString(tarefaElem, "CODVOLORIG");
                String codVolDest = XMLUtils.getAttributeAsString(tarefaElem, "CODVOLDEST");

                String estrategia = XMLUtils.getAttributeAsString(tarefaElem, "ESTRATEGIA");

                String permiteQualquerProduto = XMLUtils.getAttributeAsString(tarefaElem, "PERMITEPRODUTO");

                // The control is normalized by the helper once, and that form is used for every
                // check and write below.
                controle = geradorTarefas.getControle(controle);
                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

                if ("enderecos.vazios".equals(estrategia)) {
                    // When the preview saw this destination in the empty-address table, no check
                    // is run. Otherwise the address must have no TGWEST row at all.
                    if (codEndVazio == null || codEndVazio.intValue() != codEndDestino.intValue()) {
                        if (sqlValidaEndVazio == null) {
                            sqlValidaEndVazio = new NativeSql(jdbc);
                            sqlValidaEndVazio.setReuseStatements(true);
                            sqlValidaEndVazio.appendSql(" SELECT 1 ");
                            sqlValidaEndVazio.appendSql("  FROM TGWEST EST");
                            sqlValidaEndVazio.appendSql(" WHERE EST.CODEND = :CODEND");
                        }

                        // postClientEventValidacaoArmazenagem always throws, so continue is
                        // reached only for ignored products or when IGNORARVALIDACAO is set.
                        if (!endVazioEhValido(sqlValidaEndVazio, jdbc, codEndDestino)) {
                            if (!setProdutosIgnorados.contains(codProd) && !ignorarValidacaoArmazenagem) {
                                postClientEventValidacaoArmazenagem(setProdutosIgnorados, produtoVO, estrategia,
                                        controle, qtdDest, codEndDestino.toString(), codVolDest);
                            }
                            continue;
                        }
                    }
                } else if ("picking".equals(estrategia)) {
                    if (sqlValidaPicking == null) {
                        sqlValidaPicking = new NativeSql(jdbc);
                        sqlValidaPicking.setReuseStatements(true);
                        sqlValidaPicking.loadSql(LoaderSql.class, "queBuscaPicking.sql");
                    }

                    // The check uses the standard-unit quantity QTDUNPAD, while the task is
                    // written with QTDDEST and QTDORIG.
                    if (!pickingEhValido(geradorTarefas, codProd, jdbc, sqlValidaPicking, controle, codLocal, codEndDestino, qtdDestUnPad.doubleValue())) {
                        if (!setProdutosIgnorados.contains(codProd) && !ignorarValidacaoArmazenagem) {
                            postClientEventValidacaoArmazenagem(setProdutosIgnorados, produtoVO, estrategia, controle, qtdDest, codEndDestino.toString(), codVolDest);
                        }
                        continue;
                    }
                } else if ("completar.enderecos".equals(estrategia)) {
                    // The check passes only when the destination's stock outlook matches the
                    // preview, or when the destination is empty and PERMITEPRODUTO is "S".
                    if (!completaEndEhValido(geradorTarefas, codEndDestino, controle, codEmp, codVolDest, qtdEstFutura.doubleValue(), qtdDestUnPad.doubleValue(), dtValDoca, produtoVO, permiteQualquerProduto, dwfEntityFacade)) {
                        if (!setProdutosIgnorados.contains(codProd) && !ignorarValidacaoArmazenagem) {
                            postClientEventValidacaoArmazenagem(setProdutosIgnorados, produtoVO, estrategia, controle, qtdDest, codEndDestino.toString(), codVolDest);
                        }
                        continue;
                    }
                }

                geradorTarefas.setCodEmp(codEmp);
                // Looked up once with the company of the first task that passes validation. Every
                // saved task needs a loss address configured, loss or not, or the save is aborted.
                if (codEndPerda == null) {
                    codEndPerda = geradorTarefas.getWmsHelper().getEnderecosEspeciais(codEmp).getCodEndPerda();
                }

                if (BigDecimalUtil.getValueOrZero(codEndPerda).longValue() == 0) {
                    throw new IllegalStateException("Armazenagem não pode ser concluída.\nExiste perda de alguns produtos e o endereço de perda não foi definido no cadastro de empresas.");
                }

                // A task counts as a loss task exactly when its destination is the loss address.
                // It is then written with insereItemTarefaPerda and without a pallet id.
                boolean isPerda = codEndPerda.longValue() == codEndDestino.longValue();

                if (isPerda) {
                    geradorTarefas.insereItemTarefaPerda(codEndDestino, produtoVO, qtdDest.doubleValue(), qtdOrig.doubleValue(), codVolDest, controle, codLocal, codVolOrig, null);
                } else {
                    geradorTarefas.insereItemTarefa(codEndDestino, produtoVO, qtdDest.doubleValue(), qtdOrig.doubleValue(), codVolDest, controle, codLocal, codVolOrig, idPalete);
                }

                geradorTarefas.registrarTarefa(codEndDestino, produtoVO, qtdDest.doubleValue(), qtdOrig.doubleValue(), codVolDest, codVolOrig, controle, idPalete, codLocal, false, estrategia, dtValDoca, isPerda);

                // Set on the first saved task and left alone afterwards. When nothing is saved the
                // element goes back empty.
                if (gerouTarefasElem.getAttribute("gerou") == null) {
                    gerouTarefasElem.setAttribute("gerou", "S");
                }
            }

            // Runs once after all tasks are written, as generation does.
            validaIdPalete(recVO.asBigDecimal("NURECEBIMENTO"), codEndDoca, jdbc);

            if (!geradorTarefas.getTarefasArmazenagem().isEmpty()) {

                // Label printing uses the company of the first saved task for the whole receipt.
                BigDecimal codEmp = geradorTarefas.getTarefasArmazenagem().iterator().next().getCodEmp();

                if (WmsHelper.usaImpressaoEtiquetaPalete(codEmp, dwfEntityFacade)) {
                    Collection<TarefaArmazenagem> tarefasGerarEtiquetas = filtraTarefasPulmao(geradorTarefas.getTarefasArmazenagem());
                    tarefasGerarEtiquetas = filtraTarefasComLastroCamadas(tarefasGerarEtiquetas);
                    Collection<ImpressaoSolicitada> impressoes = imprimeEtiquetasPalete(nuRecebimento, codEmp,
                            tarefasGerarEtiquetas, jdbc, dwfEntityFacade, geradorTarefas.getWmsHelper());

                    if (!impressoes.isEmpty()) {
                        gerouTarefasElem.addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoes));
                    }
                }
            }
            ctx.getBodyElement().addContent(gerouTarefasElem);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists the dock products of a receipt as a PRODUTOS_CONTADOS element with one PRODUTO per
     * query row. Each carries seven child elements copied from same-named columns. It only reads
     * data, does not register CacheCenter, and reports errors without marking rollback.
     */
    public void getProdutosDocaRecebimento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            BigDecimal nuRecebimento = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(), "NURECEBIMENTO");

            NativeSql queProdutosContados = new NativeSql(jdbc);
            queProdutosContados.loadSql(LoaderSql.class, "queProdutosDocaRecebimento.sql");
            queProdutosContados.setNamedParameter("NURECEBIMENTO", nuRecebimento);

            Element produtosContadosElement = new Element("PRODUTOS_CONTADOS");

            ResultSet rset = null;

            try {
                rset = queProdutosContados.executeQuery();

                while (rset.next()) {
                    Element produtoElement = new Element("PRODUTO");
                    produtosContadosElement.addContent(produtoElement);
                    XMLUtils.addContentElement(produtoElement, "CODPROD", rset);
                    XMLUtils.addContentElement(produtoElement, "DESCRPROD", rset);
                    XMLUtils.addContentElement(produtoElement, "COMPLDESC", rset);
                    XMLUtils.addContentElement(produtoElement, "REFERENCIA", rset);
                    XMLUtils.addContentElement(produtoElement, "CONTROLE", rset);
                    XMLUtils.addContentElement(produtoElement, "CODVOL", rset);
                    XMLUtils.addContentElement(produtoElement, "ESTOQUE", rset);
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            ctx.getBodyElement().addContent(produtosContadosElement);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Sends the failed task and the current ignored set to the client as a validation event. It
     * then always cancels the service with ServiceCanceledException, so the caller never returns
     * from this call.
     */
    private void postClientEventValidacaoArmazenagem(Set<BigDecimal> ignorados, DynamicVO prodVO, String estrategia, String controle, BigDecimal qtdDest, String endDest, String unDest) {
        Element produtoElem = new Element("PRODUTO");

        produtoElem.setAttribute("CODPROD", prodVO.asBigDecimal("CODPROD").toString());
        produtoElem.setAttribute("DESCRPROD", prodVO.asString("DESCRPROD"));
        produtoElem.setAttribute("ESTRATEGIADESC", getDescricaoEstrategia(estrategia));
        produtoElem.setAttribute("QTD", qtdDest.toString());
        produtoElem.setAttribute("CONTROLE", controle);
        produtoElem.setAttribute("UNIDADE", unDest);
        produtoElem.setAttribute("COMPLEMENTO", StringUtils.getNullAsEmpty(prodVO.asString("COMPLDESC")));
        produtoElem.setAttribute("ENDDEST", endDest);


        // Echoes back every product already ignored in this request, alongside the product that
        // just failed.
        Element eleIgnorados = new org.jdom.Element("ignorados");

        for (BigDecimal b : ignorados) {
            Element el = new org.jdom.Element("PRODUTO");
            el.setAttribute("CODPROD", b.toString());
            eleIgnorados.addContent(el);
        }

        Element validacaoElem = new Element("validacao");

        validacaoElem.addContent(produtoElem);
        validacaoElem.addContent(eleIgnorados);

        ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.validacao.armazenagem", validacaoElem);

        throw new ServiceCanceledException(true);

    }

    /**
     * An address counts as empty only when TGWEST has no row for it at all. A row with zero stock
     * still makes it invalid.
     */
    private boolean endVazioEhValido(NativeSql sqlValidaEndVazio, JdbcWrapper jdbc, BigDecimal codEnd) throws Exception {
        sqlValidaEndVazio.setNamedParameter("CODEND", codEnd);
        ResultSet rs = sqlValidaEndVazio.executeQuery();

        boolean enderecoEhValido = !rs.next();

        rs.close();

        return enderecoEhValido;
    }

    /**
     * When the product's rule has no picking algorithm, the method returns true without running
     * any query.
     */
    private boolean pickingEhValido(GeradorTarefasArmazenamento geradorTarefas, BigDecimal codProd, JdbcWrapper jdbc, NativeSql sqlValidaPicking, String controle, BigDecimal codLocal, BigDecimal codEndDestino, double qtdDest) throws Exception {
        // O picking é inválido se a ocupação atual passar do percentual máximo do algoritmo de picking
        // ou se a quantidade disponível no endereço não comportar a quantidade da tarefa.
        boolean enderecoEhValido = true;

        RegraArmazenagem regraArmazenagem = geradorTarefas.buscarRegraArmazenagemProduto(codProd);

        Algoritmo algoritmoPicking = geradorTarefas.getAlgoritmoByName("picking", regraArmazenagem);

        if (algoritmoPicking != null) {
            double percMaxOcupacao = algoritmoPicking.getParamAsDouble("perc.max.ocupacao");
            sqlValidaPicking.setNamedParameter("CODPROD", codProd);
            sqlValidaPicking.setNamedParameter("CONTROLE", controle);
            sqlValidaPicking.setNamedParameter("CODLOCAL", codLocal);
            sqlValidaPicking.setNamedParameter("CODEND", codEndDestino);
            ResultSet rs = sqlValidaPicking.executeQuery();

            if (rs.next()) {
                double qtdDispUNPad = rs.getDouble("QTDDISPVOLPAD");
                double estoqueUNPad = rs.getDouble("ESTOQUEVOLPAD");
                double estoqueMaxUNPad = rs.getDouble("ESTMAXVOLPAD");

                // For example, stock 80 of a maximum 100 is 80%, which fails a 70% limit. A limit
                // of 0 skips the occupancy test, leaving only the available-quantity test against
                // qtdDest.
                if ((percMaxOcupacao > 0 && ((estoqueUNPad / estoqueMaxUNPad) * 100) > percMaxOcupacao)
                        || qtdDispUNPad < qtdDest) {
                    enderecoEhValido = false;
                }

            } else {
                // No picking row for this product, control, location and address makes the
                // destination invalid.
                enderecoEhValido = false;
            }

            rs.close();
        }

        return enderecoEhValido;
    }

    /**
     * Checks that the destination's stock outlook still equals the one shown in the preview. For
     * control type "L" the task quantity is added to the preview's value first. For example, with
     * type L, preview 50, task 10 and current stock plus pending 50: 60 equals 10 + 50, so the
     * task is valid. The validity dates of destination and dock go through WmsHelper.validarDtVal
     * before the comparison.
     */
    private boolean completaEndEhValido(GeradorTarefasArmazenamento geradorTarefas, BigDecimal codEndDest, String controle, BigDecimal codEmp, String codVolDest, double qtdEstFuturaAnterior, double qtdDest, Timestamp dtValDoca, DynamicVO prodVO, String permiteQualquerProduto, EntityFacade dwfEntityFacada) throws Exception {
        double qtdEstFutura = qtdDest;

        if ("L".equals(prodVO.asString("TIPCONTEST"))) {
            qtdEstFuturaAnterior += qtdDest;
        }

        Timestamp dtValDest = null;

        Collection<DynamicVO> colEstVO = geradorTarefas.buscarEstoqueEnderecoPorUnidade(codEndDest, prodVO.asBigDecimal("CODPROD"), controle, codEmp, codVolDest, prodVO.asString("TIPCONTEST"));

        if (!colEstVO.isEmpty()) {
            DynamicVO estVO = colEstVO.iterator().next();
            qtdEstFutura += estVO.asDouble("ESTOQUEVOLPAD") + estVO.asDouble("ENTRPENDVOLPAD");
            dtValDest = estVO.asTimestamp("DTVAL");

            WmsHelper.validarDtVal(dtValDest, dtValDoca, prodVO, codEndDest, true, dwfEntityFacada);

            // Compared as doubles, so the two totals must match exactly.
            return qtdEstFuturaAnterior == qtdEstFutura;
        } else if ("S".equals(permiteQualquerProduto)) {
            return true;
        }

        return false;
    }

    /**
     * Contrato dos Enterprise Java Beans Session.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * The stored context is what throwsMGEExceptionRollingBack marks rollback-only.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Marks the container transaction rollback-only before rethrowing, so the tasks, attachments
     * and address blocks written by the failing call are discarded together.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        this.context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Selected-product entry of a generation request. Its key is "CODPROD:CODVOL:CONTROLE", for
     * example "10:UN:L1", and it must match the key ProdutoSelecionado.getKey(ResultSet) builds
     * from a dock row.
     */
    private static class ProdutoSelecionado {
        private BigDecimal codProd;
        private BigDecimal qtdArmazenar;
        private String codVol;
        private String controle;

        public ProdutoSelecionado(BigDecimal codProd, BigDecimal qtdArmazenar, String controle, String codVol) {
            this.codProd = codProd;
            this.qtdArmazenar = qtdArmazenar;
            // The control is trimmed here, and getKey(ResultSet) trims the dock row's CONTROLE
            // the same way.
            this.controle = ComercialUtils.trimControleEstoque(controle);
            this.codVol = codVol;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getQtdArmazenar() {
            return qtdArmazenar;
        }

        public void setQtdArmazenar(BigDecimal qtdArmazenar) {
            this.qtdArmazenar = qtdArmazenar;
        }

        public String getControle() {
            return controle;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public String getCodVol() {
            return codVol;
        }

        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }

        public String getKey() {
            return ProdutoSelecionado.getKey(codProd, codVol, controle);
        }

        /**
         * Plain string concatenation, so a null unit or control appears as "null" in the key.
         */
        public static String getKey(BigDecimal codProd, String codVol, String controle) {
            return codProd.toString() + ":" + codVol + ":" + controle;
        }

        /**
         * Reads the same three columns the dock stock query returns and trims the control the same
         * way the constructor does.
         */
        public static String getKey(ResultSet rset) throws Exception {
            BigDecimal codProd = rset.getBigDecimal("CODPROD");
            String codVol = rset.getString("CODVOL");
            String controle = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));

            return ProdutoSelecionado.getKey(codProd, codVol, controle);
        }
    }
}
