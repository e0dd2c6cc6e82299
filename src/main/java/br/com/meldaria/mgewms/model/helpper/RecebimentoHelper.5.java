package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles WMS receipt steps: reading the receipt's notes, generating return notes for refused
 * material and placing conferred stock at the dock address.
 */
public class RecebimentoHelper {
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbc;
	private NativeSql sqlExisteEstoqueEndereco;

	/**
	 * Busca as notas do recebimento, com a empresa e o endereço WMS de cada uma
	 * @param nuRecebimento número do recebimento WMS
	 * @return coleção com os dados de cada nota do recebimento
	 * @throws Exception
	 */
	private Collection<Map<String, Object>> buscaNotasRecebimento(BigDecimal nuRecebimento) throws Exception {
		NativeSql sqlBuscaNotasDoRecebimento = new NativeSql(jdbc);

		sqlBuscaNotasDoRecebimento.appendSql(" SELECT ( ");
		// Uses the note's own company when EMPDESTINOWMS is zero or null.
		sqlBuscaNotasDoRecebimento.appendSql("         CASE WHEN (EMP.EMPDESTINOWMS = 0) OR (EMP.EMPDESTINOWMS IS NULL) THEN EMP.CODEMP ");
		sqlBuscaNotasDoRecebimento.appendSql("            ELSE EMP.EMPDESTINOWMS END) * 1.0 AS CODEMPWMS, ");
		// Zero and null both come back as 0, so callers see a single value for a missing WMS
		// address.
		sqlBuscaNotasDoRecebimento.appendSql("        (CASE WHEN (EMP.CODENDWMS = 0) OR (EMP.CODENDWMS IS NULL) THEN 0 "); 
		sqlBuscaNotasDoRecebimento.appendSql("              ELSE EMP.CODENDWMS END)  * 1.0 AS CODENDWMS, ");
		sqlBuscaNotasDoRecebimento.appendSql("        RXN.NUNOTA, ");
		sqlBuscaNotasDoRecebimento.appendSql("        CAB.STATUSNOTA, ");
		sqlBuscaNotasDoRecebimento.appendSql("        CAB.TIPMOV ");
		sqlBuscaNotasDoRecebimento.appendSql("   FROM TGWRXN RXN, TGFCAB CAB, TGFEMP EMP ");
		sqlBuscaNotasDoRecebimento.appendSql("  WHERE     RXN.NURECEBIMENTO = :NURECEBIMENTO ");
		sqlBuscaNotasDoRecebimento.appendSql("        AND RXN.NUNOTA = CAB.NUNOTA ");
		sqlBuscaNotasDoRecebimento.appendSql("        AND CAB.CODEMP = EMP.CODEMP ");
		
		sqlBuscaNotasDoRecebimento.setNamedParameter("NURECEBIMENTO", nuRecebimento);
		
        Collection<Map<String,Object>> notasDoRecebimento = new ArrayList<Map<String, Object>>();
		ResultSet rsetNotasDoRecebimento = null;
		try {
			rsetNotasDoRecebimento = sqlBuscaNotasDoRecebimento.executeQuery();
			
			// One map per note of the receipt; a receipt with no notes yields an empty collection.
			while (rsetNotasDoRecebimento.next()) {
				Map<String, Object> notaDoRecebimento = new HashMap<String, Object>();
				notaDoRecebimento.put("CODEMPWMS", rsetNotasDoRecebimento.getBigDecimal("CODEMPWMS"));
				notaDoRecebimento.put("CODENDWMS", rsetNotasDoRecebimento.getBigDecimal("CODENDWMS"));
				notaDoRecebimento.put("NUNOTA", rsetNotasDoRecebimento.getBigDecimal("NUNOTA"));
				notaDoRecebimento.put("STATUSNOTA", rsetNotasDoRecebimento.getString("STATUSNOTA"));
				notaDoRecebimento.put("TIPMOV", rsetNotasDoRecebimento.getString("TIPMOV"));
				notasDoRecebimento.add(notaDoRecebimento);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNotasDoRecebimento);
		}
		
		return notasDoRecebimento;
	}
	
	/**
	 * Gera a nota de devolução para as notas de Recebimento WMS com devolução(Materiais recusados)
	 * @param nuRecebimento número do recebimento
	 * @param nuConferencia número da conferência
	 * @param codEndDoca endereço da doca
	 * @param qtdDevolucaoRegistrada quantidade de devolução
	 * @param notasDoRecebimento Map com as notas do recebimento
	 * @return mensagens da geração das notas de devolução
	 * @throws Exception
	 */
	private String tratarDevolucao(BigDecimal nuRecebimento, BigDecimal nuConferencia, BigDecimal codEndDoca, int qtdDevolucaoRegistrada, Collection<Map<String, Object>> notasDoRecebimento) throws Exception {
		StringBuffer bufMensagens = new StringBuffer();
		// Controla se pelo menos uma nota de devolução foi gerada
		int qtdDevolucaoGerada = 0;
		
		// Percorre as notas para verificar se existe alguma devolução por nota
		for (Map<String, Object> item : notasDoRecebimento) {
			// Recupera a nota para verificar se existe alguma devolução
			BigDecimal nuNota = (BigDecimal) item.get("NUNOTA");
			
			// Busca as devoluções pendentes da nota na conferência
			StringBuilder where = new StringBuilder();
			where.append(" this.NUNOTA = ? ");
			where.append(" AND this.NUCONFERENCIA = ? ");
			where.append(" AND this.QTDDEVOLVER > 0 ");
			
			// Only returns still pending (QTDDEVOLVER > 0) for this note and conference trigger
			// generation.
			Collection<DynamicVO> devolucoesWMSVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DevolucaoWMS", where.toString(), new Object[]{nuNota, nuConferencia}));
			if (!devolucoesWMSVO.isEmpty()) {
				// Se ocorreu devolução para a nota, gera a nota de devolução
				
				Map<String, Object> mapDevolucoesMensagens =  gerarDevolucao(nuNota, nuConferencia, nuRecebimento);
				
				// gerarDevolucao returns the generated note numbers under NOTASDEV and a
				// StringBuffer of messages under MENSAGENS.
				@SuppressWarnings("unchecked")
				Collection<BigDecimal> nuNotasDevolucoes = (Collection<BigDecimal>) mapDevolucoesMensagens.get("NOTASDEV");
				// Messages from every note are concatenated in the order the notes were read.
				bufMensagens.append((StringBuffer) mapDevolucoesMensagens.get("MENSAGENS"));
				for (BigDecimal nuNotaDevolucao : nuNotasDevolucoes) {
					// Registra o estoque da nota de devolução no endereço da doca
					registraEstoqueNotaProduto(codEndDoca, nuNota, nuNotaDevolucao, nuRecebimento);
					// Counts generated return notes, not receipt notes; it only reaches zero when
					// gerarDevolucao returned no notes at all.
					qtdDevolucaoGerada++;
				}
			}
		}
		
		// Verifica se alguma devolução foi registrada e se não foi gerada nenhuma nota de devolução
		if (qtdDevolucaoRegistrada > 0 && qtdDevolucaoGerada == 0) {
			throw new Exception("Problemas na geração das notas de devolução, verifique e tente novamente.");
		}
		
		return bufMensagens.toString();
	}
	
	/**
	 * Efetua entrada WMS
	 * @param codEmp número da empresa
	 * @param nuConferencia número da conferência
	 * @param codEndDoca endereço da doca
	 * @param atualizacaoDtRecebimento método de cálculo da data de recebimento.
	 * @param usaConfParcial S/N
	 * @throws Exception
	 */
	private void efetuaEntradaWMS(BigDecimal codEmp, BigDecimal nuConferencia, BigDecimal codEndDoca, String atualizacaoDtRecebimento, String usaConfParcial) throws Exception	{
		// Only when partial conference is "N" must the dock be empty; any other value adds the
		// received quantity on top of existing dock stock.
		if ("N".equals(usaConfParcial)) {
			// Verificar se tem algum produto nesse local receber o estoque pode causar inconsistencia!
			
			if (existeEstoqueNoEndereco(codEndDoca)) {
				throw new Exception(I18nServerSideBundle.getString("alertExisteEstoqueRegistradoDoca", RecebimentoHelper.class));
			}
		}

		Collection<Map<String, Object>> itensConferencia = buscaItemConferencia(nuConferencia);

		// Each conferred item is stored separately at the dock, with the company given by the
		// caller.
		for (Map<String, Object> itemConferencia : itensConferencia) {
			BigDecimal codProd = (BigDecimal) itemConferencia.get("CODPROD");
			BigDecimal qtdConf = (BigDecimal) itemConferencia.get("QTDECONF");
			BigDecimal qtdAvaria = (BigDecimal) itemConferencia.get("QTDAVARIA");
			String controle = (String) itemConferencia.get("CONTROLE");
			String recebeAvaria = (String) itemConferencia.get("RECEBERAVARIA");
			Timestamp dtValidade = (Timestamp) itemConferencia.get("DTVAL");
			Timestamp dtFinalConferencia = (Timestamp) itemConferencia.get("DHFINALCONF");
			
			// Calculated per item, since each item carries its own DHFINALCONF.
			Timestamp dtRec = calculaDataRecebimento(dtFinalConferencia, atualizacaoDtRecebimento);

			efetivaEstoqueEndereco(codEmp, codEndDoca, codProd, controle, qtdConf, qtdAvaria, recebeAvaria, dtRec, dtValidade);
		}
	}
	
	private Timestamp calculaDataRecebimento(Timestamp dtFinalConferencia, String atualizacaoDtRecebimento) {
		// "N" and any value other than D, S or M return null.
		if ("N".equals(atualizacaoDtRecebimento)) {
			return null; // Não atualiza
		} else if ("D".equals(atualizacaoDtRecebimento)) {
			return dtFinalConferencia; // Diario
		} else if ("S".equals(atualizacaoDtRecebimento)) {
			// Se a data não for domingo, retroage até virar domingo
			while (TimeUtils.dayOfWeek(dtFinalConferencia).intValue() != 1) {
				dtFinalConferencia = new Timestamp(TimeUtils.add(dtFinalConferencia.getTime(), -1, 7));
			}
			
			return dtFinalConferencia; // Semanal, retroage até domingo
		} else if ("M".equals(atualizacaoDtRecebimento)) {
			// A conference finished on the 17th gives the first day of that month.
			return new Timestamp(TimeUtils.getMonthStart(dtFinalConferencia.getTime())); // Mensal, dia um do mês
		}
		
		return null;
	}
	
	/**
	 * Metódo auxiliar para verificar se já existe estoque no endereço destino para garantir
	 * que não haverá problemas
	 * @param codEnd Código do endereço
	 * @return Se existe estoque no endereço
	 * @throws Exception
	 */
	public boolean existeEstoqueNoEndereco(BigDecimal codEnd) throws Exception {
		// Built on the first call and kept in the field, so later calls on the same helper reuse
		// the statement and only rebind CODEND.
		if (sqlExisteEstoqueEndereco == null) {
			sqlExisteEstoqueEndereco = new NativeSql(jdbc);
			sqlExisteEstoqueEndereco.setReuseStatements(true);
			sqlExisteEstoqueEndereco.appendSql(" SELECT ");
			sqlExisteEstoqueEndereco.appendSql(" \t1 ");
			sqlExisteEstoqueEndereco.appendSql(" FROM TGWEST");
			sqlExisteEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND");
			// Forçar não encontrar se o estoque zerou
			sqlExisteEstoqueEndereco.appendSql(" AND (ENTRPENDVOLPAD + ESTOQUEVOLPAD) > 0");
		}
		sqlExisteEstoqueEndereco.setNamedParameter("CODEND", codEnd);
		ResultSet rsExisteEstoqueEndereco = null;
		try {
			rsExisteEstoqueEndereco = sqlExisteEstoqueEndereco.executeQuery();
			// Rows whose pending entry plus stock is zero are filtered out, so an emptied address
			// counts as free.
			if (!rsExisteEstoqueEndereco.next()) {
				return false; // Não existe, indica que não tem pendência para o endereço do produto
			}
		} finally {
			JdbcUtils.closeResultSet(rsExisteEstoqueEndereco);
			// A consulta é reutilizada, por isso seus recursos não são liberados aqui
		}
		return true;
	}
	
	/**
	 * Registra o estoque no endereço e produto recebido
	 * @param codEmp
	 * @param codEndDoca
	 * @param codProd
	 * @param controle
	 * @param estoque
	 * @param qtdAvaria
	 * @param recebeAvaria
	 * @param dtRec
	 * @param dtVal
	 * @throws Exception
	 */
	private void efetivaEstoqueEndereco(BigDecimal codEmp, BigDecimal codEndDoca, BigDecimal codProd, String controle, BigDecimal estoque, BigDecimal qtdAvaria, String recebeAvaria, Timestamp dtRec, Timestamp dtVal) throws Exception	{
		
		JapeWrapper produtoWrapper = JapeFactory.dao("Produto");
		ProdutoVO produtoVO = (ProdutoVO) produtoWrapper.findByPK(codProd).wrapInterface(ProdutoVO.class);
		
		String codVol = produtoVO.getCODVOL();
		
		BigDecimal estoqueVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, estoque, codVol, produtoVO.getCODVOL());	
		BigDecimal qtdAvariaVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdAvaria, codVol, produtoVO.getCODVOL());	
		
		WmsHelper.EstoqueEnderecoPK estoquePK = new WmsHelper.EstoqueEnderecoPK(codEmp, BigDecimal.ZERO, controle, codEndDoca, codProd, codVol, BigDecimal.ZERO);
		
		// Armazenar o estoque
		WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
		// The updater comes from a shared cache, so values from a previous call are cleared before
		// this item's values are set.
		atualizador.reset();
		
		// intValue() truncates, so a damaged quantity below 1 (for example 0.5) counts as zero and
		// is not subtracted; with RECEBERAVARIA other than "N" the damaged units stay in stock.
		if ((qtdAvaria.intValue() > 0) && "N".equals(recebeAvaria)) {
			//Produto avariado não entra em estoque
			estoque = estoque.subtract(qtdAvaria);
			estoqueVolPad = estoqueVolPad.subtract(qtdAvariaVolPad);
		}
		
		atualizador.setEstoque(estoque);
		atualizador.setEstVolPad(estoqueVolPad);
		atualizador.setDtRec(dtRec);
		// A null validity date is never passed to the updater.
		if (dtVal != null) {
			atualizador.setDtVal(dtVal);
		}
		atualizador.setPK(estoquePK);
		atualizador.adicionarEstoque();
	}
	
	/**
	 * Registra o estoque para o produto da nota de devolução gerada.
	 * 
	 * @param codEnd
	 * @param nuNota
	 * @param nuNotaDevolucao
	 * @param nuRecebimento
	 * @throws Exception
	 */
	private void registraEstoqueNotaProduto(BigDecimal codEnd, BigDecimal nuNota, BigDecimal nuNotaDevolucao, BigDecimal nuRecebimento) throws Exception {
		NativeSql queBuscaTarefasArmazenagem = null;
		DynamicVO tarefaVO = null;
		try {
			// Evaluated once per call; decides whether return stock follows the storage tasks or
			// is created directly.
			boolean usaRegistroConferencia = existeRegistroConferencia(nuRecebimento);
		
			JapeWrapper itemNotaWrapper = JapeFactory.dao("ItemNota");
			JapeWrapper estoqueNotaProdutoWms = JapeFactory.dao("EstoqueNotaProduto");
	
			Collection<DynamicVO> itensNotaRecebimento = itemNotaWrapper.find("this.NUNOTA = ?", nuNota);
	
			for (DynamicVO itemNotaRecebimentoVO : itensNotaRecebimento) {
				BigDecimal qtdDevolucao = BigDecimal.ZERO;
				BigDecimal qtdLigacao = BigDecimal.ZERO;
				
				// Items with QTDENTREGUE below 1 (intValue is zero) are skipped, including
				// fractional deliveries.
				if (itemNotaRecebimentoVO.asInt("QTDENTREGUE") > 0) {
					qtdDevolucao = itemNotaRecebimentoVO.asBigDecimal("QTDENTREGUE");
					
					// The control is trimmed before matching, and the trimmed value is also used
					// for the task query and the new task items.
					String controle = ComercialUtils.trimControleEstoque(itemNotaRecebimentoVO.asString("CONTROLE"));
					
					Collection<DynamicVO> itensNotaDevolucao = itemNotaWrapper.find(" this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.SEQUENCIA = ? ",
							nuNotaDevolucao, itemNotaRecebimentoVO.asBigDecimal("CODPROD"), controle, itemNotaRecebimentoVO.asBigDecimal("SEQUENCIA"));
					
					if (!itensNotaDevolucao.isEmpty() && qtdDevolucao.intValue() > 0) {
						for (DynamicVO itemNotaDevolucaoVO : itensNotaDevolucao) {						
							// Links the smaller of the remaining delivered quantity and the return
							// item's QTDNEG. With QTDENTREGUE 10 and two return items of QTDNEG 6,
							// the first links 6 and the second links the remaining 4.
							if (qtdDevolucao.intValue() > itemNotaDevolucaoVO.asInt("QTDNEG")){
								qtdLigacao = itemNotaDevolucaoVO.asBigDecimal("QTDNEG");
							}else{
								qtdLigacao = qtdDevolucao;
							}
							
							ProdutoVO prodVO = (ProdutoVO) itemNotaRecebimentoVO.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
							
							if (usaRegistroConferencia) {
								// Registro pela conferência - Conferência multiplas etapas
								// Registro com o numero do recebimento no TGWREC ou TGWTRA
								ResultSet rsBuscaTarefasArm = null;
								try {
									// Built once per call and reused for every item; the finally
									// at the end of the method releases it, even if no item
									// reached this point.
									if (queBuscaTarefasArmazenagem == null) {
										// Busca as tarefas de armazenagem do produto no recebimento, indicando se ainda há estoque na origem
										queBuscaTarefasArmazenagem = new NativeSql(jdbc);
										queBuscaTarefasArmazenagem.setReuseStatements(true);
										queBuscaTarefasArmazenagem.appendSql(" SELECT ITT.NUTAREFA, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.SEQUENCIA, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODPROD, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODENDORIGEM, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.QTDORIG, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODVOLORIG, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODENDDESTINO, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.QTDDEST, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODVOLDEST, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.SITUACAO, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.QTDVOLPAD, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODEMP, ");
										queBuscaTarefasArmazenagem.appendSql("        ITT.CODLOCAL, ");
										// TEMESTOQUEDOCA is 'S' only for open ('A') tasks whose
										// origin still has stock or pending outflows; every other
										// task is reversed below.
										queBuscaTarefasArmazenagem.appendSql("        (CASE WHEN ITT.SITUACAO = 'A' AND (nullValue(EST.SAIDASPEND, 0) > 0 OR nullValue(EST.ESTOQUE, 0) > 0) THEN 'S' ELSE 'N' END) AS TEMESTOQUEDOCA ");
										queBuscaTarefasArmazenagem.appendSql("   FROM TGWITT ITT ");
										// LEFT JOIN keeps tasks with no stock row at the origin;
										// nullValue treats the missing quantities as zero, so
										// those tasks come back as 'N'.
										queBuscaTarefasArmazenagem.appendSql("   LEFT JOIN TGWEST EST ON (EST.CODEND = ITT.CODENDORIGEM AND EST.CODPROD = ITT.CODPROD AND EST.CONTROLE = ITT.CONTROLE) ");
										queBuscaTarefasArmazenagem.appendSql("  WHERE ");
										queBuscaTarefasArmazenagem.appendSql("    ( ");
										queBuscaTarefasArmazenagem.appendSql("   \tEXISTS (SELECT 1 FROM TGWREC REC WHERE REC.NUTAREFA = ITT.NUTAREFA AND REC.NURECEBIMENTO = :NURECEBIMENTO) ");
										queBuscaTarefasArmazenagem.appendSql("   \t OR");
										queBuscaTarefasArmazenagem.appendSql("   \tEXISTS (SELECT 1 FROM TGWTRA TRA WHERE TRA.NUTAREFA = ITT.NUTAREFA AND TRA.NURECEBIMENTO = :NURECEBIMENTO) ");
										queBuscaTarefasArmazenagem.appendSql("    ) ");
										queBuscaTarefasArmazenagem.appendSql("    AND ITT.CODPROD = :CODPROD ");
										queBuscaTarefasArmazenagem.appendSql("    AND ITT.CONTROLE = :CONTROLE ");
									}
									
									queBuscaTarefasArmazenagem.setNamedParameter("NURECEBIMENTO", nuRecebimento);
									queBuscaTarefasArmazenagem.setNamedParameter("CODPROD", prodVO.getCODPROD());
									queBuscaTarefasArmazenagem.setNamedParameter("CONTROLE", controle);
									
									// No storage task found for the product and control means
									// nothing was moved yet, so the return stock is created
									// directly at the given address.
									rsBuscaTarefasArm = queBuscaTarefasArmazenagem.executeQuery();
									// Verifica se houve registro no rec ou tra
									if (rsBuscaTarefasArm.next()) {
										do {
											if ("N".equals(rsBuscaTarefasArm.getString("TEMESTOQUEDOCA"))) {
												/*
												 * Cria uma tarefa de transferência que leva o estoque do destino da
												 * armazenagem de volta para a sua origem.
												 */
												if (tarefaVO == null) {
													// Cria a tarefa
													BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
													tarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
													tarefaVO.setProperty("CODTAREFA", BigDecimal.valueOf(WmsHelper.TipoTarefa.TRANSFERENCIA.getCodTarefa()));
									                tarefaVO.setProperty("SITUACAO", "A");
									                tarefaVO.setProperty("CODUSU", codUsu);
									                tarefaVO.setProperty("DTALTER", TimeUtils.getNow());
									                tarefaVO.setProperty("DTTAREFA", TimeUtils.getNow());
									                // The created entity is read back so the generated
									                // NUTAREFA is available for the items and the
									                // open-transfer registration.
									                tarefaVO = (DynamicVO) dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarefaVO).getValueObject();
									                
									                WmsHelper.insereTransferenciaWmsEmAberto(tarefaVO.asBigDecimal("NUTAREFA"), codUsu, false, dwfEntityFacade);
												}
												
												// Cria o item da tarefa
												ItemTarefaVO ittVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
												ittVO.setSITUACAO("A");
												ittVO.setNUTAREFA(tarefaVO.asBigDecimal("NUTAREFA"));
												ittVO.setCODPROD(rsBuscaTarefasArm.getBigDecimal("CODPROD"));
												ittVO.setCONTROLE(controle);
												ittVO.setCODEMP(rsBuscaTarefasArm.getBigDecimal("CODEMP"));
												ittVO.setCODLOCAL(rsBuscaTarefasArm.getBigDecimal("CODLOCAL"));
												// Origin and destination are swapped, along with
												// their quantities and volumes, so stock goes from
												// the storage destination back to the original
												// address.
												ittVO.setCODENDORIGEM(rsBuscaTarefasArm.getBigDecimal("CODENDDESTINO"));
												
												// Nesta tarefa o destino original vira a origem
												ittVO.setQTDORIG(rsBuscaTarefasArm.getBigDecimal("QTDDEST"));
												ittVO.setCODVOLORIG(rsBuscaTarefasArm.getString("CODVOLDEST"));
												ittVO.setCODENDDESTINO(rsBuscaTarefasArm.getBigDecimal("CODENDORIGEM"));
												
												ittVO.setQTDDEST(rsBuscaTarefasArm.getBigDecimal("QTDORIG"));
												ittVO.setCODVOLDEST(rsBuscaTarefasArm.getString("CODVOLORIG"));
												
												dwfEntityFacade.createEntity("ItemTarefa", ittVO);
												
												// Move o estoque
												atualizaEstoquePorItemTarefa(prodVO, ittVO, false, true);
											}
										} while (rsBuscaTarefasArm.next());
									} else {
										// Sem tarefas de armazenagem para o produto, cria o estoque diretamente
										criarEstoqueProduto(codEnd, estoqueNotaProdutoWms, itemNotaRecebimentoVO, qtdLigacao, itemNotaDevolucaoVO, prodVO);
									}
								} finally {
									JdbcUtils.closeResultSet(rsBuscaTarefasArm);
								}
							} else {
								criarEstoqueProduto(codEnd, estoqueNotaProdutoWms, itemNotaRecebimentoVO, qtdLigacao, itemNotaDevolucaoVO, prodVO);
							}
							
							// Whatever was linked is consumed, so later return items for the same
							// product only receive what is left, and zero once it runs out.
							qtdDevolucao = qtdDevolucao.subtract(qtdLigacao);
						}// Fim Loop
					}
				}
			}
		} finally {
			NativeSql.releaseResources(queBuscaTarefasArmazenagem);
		}
	}
}
