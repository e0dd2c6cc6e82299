package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.jdom.Element;

public class RecebimentoHelper {
	
	/**
	 * Written to STATUSCONF of the Recebimento at the end of enviarParaRecontagem.
	 */
	private static final BigDecimal CONFERENCIA_AGUARDANDO_RECONTAGEM = BigDecimalUtil.valueOf(3);
	
	
	private EntityFacade dwfEntityFacade;
	
	private WmsHelper wmsHelper;
	
	private JdbcWrapper jdbc;
	
	
	////Gera nota de devolução de acordo com a nota origem
	private Map<String, Object> gerarNotaDevolucao(BigDecimal nuNota) throws Exception {
		Map<String, Object> mapRetorno = new HashMap<>();
		JapeWrapper notaWrapper = JapeFactory.dao("CabecalhoNota");
		JapeWrapper empresaWrapper = JapeFactory.dao("EmpresaFinanceiro");

		DynamicVO cabVO = notaWrapper.findByPK(nuNota);
		DynamicVO empVO = empresaWrapper.findByPK(cabVO.asBigDecimal("CODEMP"));
		
		DynamicVO topDevolucaoVO = null;
		
		BigDecimal codTipoOperacaoDevWms = empVO.asBigDecimalOrZero("TOPDEVOLUCAOWMS");
		// A null TOPDEVOLUCAOWMS reads as zero, which falls back to the destination operation of
		// the origin note's TipoOperacao. A non-zero value uses the company's TipoOperacaoDevMerc
		// instead. Either way, a missing operation throws.
		if (codTipoOperacaoDevWms.longValue() == 0) {
			topDevolucaoVO = cabVO.asDymamicVO("TipoOperacao").asDymamicVO("TipoOperacaoDestino");
			
			if (topDevolucaoVO == null) {
				throw new Exception(I18nServerSideBundle.getString("alertTopDevolucaoMercadoriaWMSNaoConfigurada", RecebimentoHelper.class));
			}
		}else {
			topDevolucaoVO = empVO.asDymamicVO("TipoOperacaoDevMerc");
			if (topDevolucaoVO == null) {
				throw new Exception(I18nServerSideBundle.getString("alertTopDevolucaoMercadoriaWMSNaoEncontrada", RecebimentoHelper.class));
			}
		}
		
		String serieDevolucaoWMS = empVO.asString("SERIEDEVWMS");
		// The series is mandatory; null or empty stops the return before anything is invoiced.
		if (StringUtils.isEmpty(serieDevolucaoWMS)) {
			throw new Exception("Série para Devolução de Mercadorias no WMS não foi configurada nas preferência da empresa");
		}
		
		Collection<BigDecimal> notas = new ArrayList<>();
		notas.add(nuNota);
		
		CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
		cfgFat.setFaturarDestinatario(false);
		cfgFat.setFaturarTransbordo(false);
		cfgFat.setConfirmarNota(false);
		cfgFat.setTipMov("C");
		cfgFat.setTipMovDest("E");
		cfgFat.setDtFaturamento(new Timestamp(System.currentTimeMillis()));
		cfgFat.setCodTipOper(topDevolucaoVO.asBigDecimal("CODTIPOPER"));
		cfgFat.setUsaTopDestino(false);
		cfgFat.setDtEntSai(new Timestamp(System.currentTimeMillis()));
		cfgFat.setSerie(serieDevolucaoWMS);
		cfgFat.setVendedor(cabVO.asBigDecimal("CODVEND"));
		
		Collection<BigDecimal> notaDev = new ArrayList<>();
		
		StringBuffer bufMensagensRetorno = new StringBuffer();
		
		try {
			// The session property is present only while invoicing runs. The finally block removes
			// it even when fatura2 or the update throws.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			CentralFaturamento centralFaturamento = new CentralFaturamento();
			centralFaturamento.abreCabecalhoNotaOrigem(nuNota, false);
			centralFaturamento.setConfiguracaoFaturamento(cfgFat);
			// Every note returned by fatura2 gets the automatic-creation observation. An empty
			// result leaves NOTASDEV empty.
			notaDev = centralFaturamento.fatura2(notas, nuNota, jdbc);
			
			if (centralFaturamento.hasMensagens()) {
				for (String mensagem : centralFaturamento.getMensagens()) {
					// Each message is prefixed with a newline, so a non-empty text starts with
					// "\n".
					bufMensagensRetorno.append("\n").append(mensagem);
				}
			}

            for (BigDecimal nuNotaDevolucao : notaDev) {
                notaWrapper.prepareToUpdateByPK(nuNotaDevolucao)
                    .set("OBSERVACAO", I18nServerSideBundle.getString("msgNotaCriadaAutomaticamenteWMS", RecebimentoHelper.class))
                    .update();
            }

		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}
		
		mapRetorno.put("NOTASDEV", notaDev);
		// MENSAGENS holds the StringBuffer itself, not a String.
		mapRetorno.put("MENSAGENS", bufMensagensRetorno);
		
		return mapRetorno;
		
	}
	
	/**
	 * Returns one map per row, or an empty collection when the conference has no items. The result
	 * set is closed even on failure.
	 */
	public Collection<Map<String, Object>> buscaItemConferencia(BigDecimal nuConf) throws Exception  {
		
		Collection<Map<String, Object>> itensConferencia = new ArrayList<>();
		
		NativeSql sqlBuscaItensConferencia = new NativeSql(jdbc);
		sqlBuscaItensConferencia.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaItensConferencia.sql");
		sqlBuscaItensConferencia.setNamedParameter("NUCONFERENCIA", nuConf);
		
		ResultSet rsetBuscaItensConferencia= null;
		try {
			rsetBuscaItensConferencia = sqlBuscaItensConferencia.executeQuery();
			
			while (rsetBuscaItensConferencia.next()) {
				
				Map<String, Object> itemConferenciaVO = new HashMap<>();
				itemConferenciaVO.put("CODPROD", rsetBuscaItensConferencia.getBigDecimal("CODPROD"));
				itemConferenciaVO.put("CODBARRA", rsetBuscaItensConferencia.getString("CODBARRA"));
				itemConferenciaVO.put("ACEITARDIF", rsetBuscaItensConferencia.getString("ACEITARDIF"));
				itemConferenciaVO.put("RECEBERAVARIA", rsetBuscaItensConferencia.getString("RECEBERAVARIA"));
				itemConferenciaVO.put("DEVOLVER", rsetBuscaItensConferencia.getString("DEVOLVER"));
				itemConferenciaVO.put("SEQUENCIA", rsetBuscaItensConferencia.getBigDecimal("SEQUENCIA"));
				itemConferenciaVO.put("QTDECONF", rsetBuscaItensConferencia.getBigDecimal("QTDECONF"));
				itemConferenciaVO.put("QTDE", rsetBuscaItensConferencia.getBigDecimal("QTDE"));
				itemConferenciaVO.put("QTDAVARIA", rsetBuscaItensConferencia.getBigDecimal("QTDAVARIA"));
				itemConferenciaVO.put("QTDEDIF", rsetBuscaItensConferencia.getBigDecimal("QTDEDIF"));
				itemConferenciaVO.put("DHFINALCONF", rsetBuscaItensConferencia.getTimestamp("DHFINALCONF"));
				itemConferenciaVO.put("DESCRPROD", rsetBuscaItensConferencia.getString("DESCRPROD"));
				itemConferenciaVO.put("COMPLDESC", rsetBuscaItensConferencia.getString("COMPLDESC"));
				// CONTROLE is trimmed with the same call enviarParaRecontagem applies to incoming
				// CONTROLE attributes.
				itemConferenciaVO.put("CONTROLE", ComercialUtils.trimControleEstoque(rsetBuscaItensConferencia.getString("CONTROLE")));
				itemConferenciaVO.put("DTVAL", rsetBuscaItensConferencia.getTimestamp("DTVAL"));
				itemConferenciaVO.put("DTVALMIN", rsetBuscaItensConferencia.getTimestamp("DTVALMIN"));
				
				itensConferencia.add(itemConferenciaVO);
			}
			
		} finally {
			JdbcUtils.closeResultSet(rsetBuscaItensConferencia);
		}
		
		return itensConferencia;
	}
	
	/**
	 * Only prepares the query with NURECEBIMENTO bound; the caller executes and closes it.
	 */
	private NativeSql getSqlRecebimento (BigDecimal nuRecebimento) throws Exception {
    	NativeSql sqlRecebimento = new NativeSql(jdbc);
    	sqlRecebimento.loadSql(LoaderSql.class, "RecebimentoHelper_queBuscaRecebimento.sql");
    	sqlRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);
    	return sqlRecebimento;
    }
	
	public void atualizaSituacaoRecebimento(BigDecimal nuRecebimento, SituacaoRecebimentoEnum situacao) throws Exception {
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(nuRecebimento);
		
		// The enum value is stored as a BigDecimal in SITUACAO.
		BigDecimal codSituacao = BigDecimalUtil.valueOf(situacao.getValue());
		
		recebimentoWrapper.prepareToUpdate(recebimentoVO)
		  .set("SITUACAO", codSituacao)
		  .update();
	}
	
	////Envia um determinado item do recebimento para recontagem atualizando os registros conf/rec
	////e marcando o item da conferencia como recontagem
	public void enviarParaRecontagem(BigDecimal nuRecebimento, BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codEndDoca, Collection<Element> listaRecontagem) throws Exception, PersistenceException {
		JapeWrapper produtoWrapper = JapeFactory.dao("Produto");
		JapeWrapper itemTarefaWrapper = JapeFactory.dao("ItemTarefa");
		JapeWrapper recebimentoWrapper = JapeFactory.dao("Recebimento");
		
		boolean paramUtilizaControle = (boolean) MGECoreParameter.getParameter("com.utiliza.controle");
		
		boolean utilizaExplosaoLote = WmsHelper.utilizaExplosaoLote(codEmp, dwfEntityFacade);
		
		// One conference task is created per call, even when every item ends up skipped.
		PersistentLocalEntity tarefaEntity = wmsHelper.insereTarefa(WmsHelper.TipoTarefa.CONFERENCIA, null, null, nuConferencia);
		DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
		
		Map<BigDecimal, Set<BigDecimal>> produtosMapaRecontagem = null;
		
		// Sequences are given only to items that reach the task item creation. With three items
		// where the second is skipped, the task items get sequences 1 and 2.
		int sequencia = 1;
		for (Element itemRecontagem : listaRecontagem) {
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "CODPROD");
			String controle = ComercialUtils.trimControleEstoque(XMLUtils.getAttributeAsString(itemRecontagem, "CONTROLE"));

			DynamicVO produtoVO = produtoWrapper.findByPK(codProd);
			boolean utilizaControle = "S".equals(produtoVO.asString("TIPCONTESTWMS"));
			// Controle is ignored when the global parameter is off, the product's TIPCONTESTWMS is
			// not 'S', or its TIPCONTEST is 'V'.
			boolean ignoraControleProduto = !paramUtilizaControle || !utilizaControle || "V".equals(produtoVO.asString("TIPCONTEST"));
			
			//Verifica quais controles foram selecionadas na Grid
			//se a opção for (todos) ou o produto não habilita controle marca todos
			String controleParaBusca = "";
			StringBuffer where = new StringBuffer();
			where.append(" this.NUCONFERENCIA = ? ");
			where.append(" AND this.CODPROD = ? ");
			where.append(" AND this.RECONTAGEM = 'N' ");
			where.append(" AND ((? = '*') OR (CONTROLE = ?)) ");
			controleParaBusca = controle;
			// Explosão de lote forces '*' even for products that use controle. The task item below
			// still records the original controle.
			if (ignoraControleProduto || utilizaExplosaoLote) {
				controleParaBusca = "*";
			}
			
			// When existeRegistroConferencia reports true, the product only goes into the map
			// keyed by nuRecebimento and the rest of this iteration is skipped. No ItemConferencia
			// is flagged, no task item is created and sequencia does not advance. Those products
			// are handled after the loop, through the printed map and RegistroConferencia.
			if (existeRegistroConferencia(nuRecebimento)) {
				if (produtosMapaRecontagem == null) {
					produtosMapaRecontagem = new HashMap<>();
				}
				
				if (produtosMapaRecontagem.containsKey(nuRecebimento)) {
					produtosMapaRecontagem.get(nuRecebimento).add(codProd);
				} else {
					produtosMapaRecontagem.put(nuRecebimento, new HashSet<>());
					produtosMapaRecontagem.get(nuRecebimento).add(codProd);
				}
				continue;
			}

			
			Object[] params = new Object[] {nuConferencia, codProd, controleParaBusca, controleParaBusca};
			
			Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));
			
			for (PersistentLocalEntity itemConferenciaEntity : itensConferenciaEntity) {
				DynamicVO itemConferenciaVO = ((DynamicVO)itemConferenciaEntity.getValueObject());
				itemConferenciaVO.setProperty("RECONTAGEM", "S");
				itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
				
				itemConferenciaEntity.setValueObject((EntityVO)itemConferenciaVO);
			}
			
			FluidCreateVO itemTarefaCreator = itemTarefaWrapper.create();
			
			itemTarefaCreator.set("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA"));
			itemTarefaCreator.set("CODEMP", codEmp);
			// Recount items carry no local, zero quantities, and the dock address as both origin
			// and destination.
			itemTarefaCreator.set("CODLOCAL", BigDecimal.ZERO);
			itemTarefaCreator.set("CODPROD", codProd);
			itemTarefaCreator.set("CONTROLE", controle);
			itemTarefaCreator.set("SEQUENCIA", BigDecimal.valueOf(sequencia++));
			itemTarefaCreator.set("CODENDORIGEM", codEndDoca);
			itemTarefaCreator.set("CODENDDESTINO", codEndDoca);
			itemTarefaCreator.set("QTDORIG", BigDecimal.ZERO);
			itemTarefaCreator.set("QTDDEST", BigDecimal.ZERO);
			itemTarefaCreator.set("SITUACAO", "A");
			itemTarefaCreator.set("TIPTAREFA", "A");
			
			itemTarefaCreator.save();
			
		}
		
		// Printing must come before marking. processaRecontagemRegistroConferencia throws when the
		// report model or printer is missing or printing fails, so no RegistroConferencia is
		// flagged without a printed map. Both calls return at once on a null or empty map.
		processaRecontagemRegistroConferencia(produtosMapaRecontagem);
		marcaRegistroConferenciaRecontagem(produtosMapaRecontagem);
		
		DynamicVO recebimentoVO = recebimentoWrapper.findByPK(nuRecebimento);
		          
		recebimentoWrapper.prepareToUpdate(recebimentoVO)
		  .set("STATUSCONF", CONFERENCIA_AGUARDANDO_RECONTAGEM)
		  .update();
	}
	
	private void marcaRegistroConferenciaRecontagem(Map<BigDecimal, Set<BigDecimal>> produtosMapaRecontagem) throws Exception {
		if(produtosMapaRecontagem == null || produtosMapaRecontagem.isEmpty()) {
			return;
		}
		
		// One finder is reused, with its arguments reset for each receipt and product pair.
		FinderWrapper finder = new FinderWrapper("RegistroConferencia", " this.NURECEBIMENTO = ? AND this.CODPROD = ? ");
		
		for (Map.Entry<BigDecimal, Set<BigDecimal>> entry : produtosMapaRecontagem.entrySet()) {
			final BigDecimal nuRecebimento = entry.getKey();
			final Set<BigDecimal> produtos = entry.getValue();
				
			for (BigDecimal codProd : produtos) {
				
				finder.setFinderArguments(new Object[] {nuRecebimento, codProd});
				
				Collection<PersistentLocalEntity> registrosConferenciaEntity = dwfEntityFacade.findByDynamicFinder(finder);
				
				for (PersistentLocalEntity regConfEntity : registrosConferenciaEntity) {
					DynamicVO regConfVO = (DynamicVO) regConfEntity.getValueObject();
							
					// Every matching registro is flagged for recount and its QTDRECEBIDAVOLPAD is
					// reset to zero.
					regConfVO.setProperty("QTDRECEBIDAVOLPAD", BigDecimal.ZERO);
					regConfVO.setProperty("RECONTAGEM", "S");
			
					regConfEntity.setValueObject((EntityVO) regConfVO);
				}
			}
		}
	}
	
	private void processaRecontagemRegistroConferencia(Map<BigDecimal, Set<BigDecimal>> produtosMapaRecontagem) throws Exception {
		if (produtosMapaRecontagem == null || produtosMapaRecontagem.isEmpty()) {
			return;
		}
		
		Collection<Map<String, Object>> dadosMapaRecontagem = buscaDadosMapaRecontagem(produtosMapaRecontagem);
		
		// A null parameter becomes zero, and zero means no model is configured.
		BigDecimal codModeloMapaRecontagem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.modelo.relatorio.mapa.recontagem"));
		if (codModeloMapaRecontagem.longValue() == 0) {
			throw new Exception("Modelo de relatório do mapa de recontagem não configurado. Verifique as configurações do parâmetro 'CODRELRECONTA'.");
		}
		String nomeImpressora = (String) MGECoreParameter.getParameter("wms.impressora.mapa.recontagem");
		// Null and empty printer names are both rejected.
		if (StringUtils.getEmptyAsNull(nomeImpressora) == null) {
			throw new Exception("Impressora não configurada para impressão do mapa de recontagem. Verifique o parâmetro 'IMPMAPARECONTA'.");
		}
		
		
		JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(dadosMapaRecontagem);
		
		Report report = ReportManager.getInstance().getReport(codModeloMapaRecontagem, dwfEntityFacade);
		
		Map<String, Object> params = new HashMap<>();
		// The report runs on the same connection as this helper, so its queries see this
		// transaction's uncommitted changes.
		params.put("REPORT_CONNECTION", jdbc.getConnection());
		
		// The filled Jasper print is converted to bytes before being handed to the print manager.
		byte[] conteudoExportado = (byte[]) PrintConversionService.getInstance().convert(report.buildJasperPrint(params, jrDs), byte[].class);
		
		BigDecimal codUsuario = AuthenticationInfo.getCurrent().getUserID();
		String nomeUsuario = AuthenticationInfo.getCurrent().getName();
		
		// A false return from the print manager is turned into an exception.
		boolean imprimiu = imprimir(getPrintInfo(nomeImpressora, conteudoExportado, codUsuario, nomeUsuario));
		
		if (!imprimiu) {
			throw new Exception("Problemas na impressão do mapa de recontagem, verifique!");
		}
		
	}
	
	private boolean imprimir(PrintInfo printInfo) {
	  return PrintManager.getInstance().print(printInfo);
	}
	
	private PrintInfo getPrintInfo(String nomeImpressora, byte[] conteudoExportado, BigDecimal codUsuario, String nomeUsuario) {
	  return new PrintInfo(
	      conteudoExportado, 
	      DocTaste.JASPER,
	      DocType.OUTRO,
	      nomeImpressora, "Impressão etiqueta de volume ",
	      1, codUsuario,
	      nomeUsuario, null,
	      "key.mapa.rec." + UIDGenerator.getNextID());
	}

}
