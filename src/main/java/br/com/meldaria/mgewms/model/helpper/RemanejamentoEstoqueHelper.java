/*
 * Turns selected pulmão stock lines into proposed relocation tasks as JSON, and later turns such a
 * JSON array into saved task records. gerarTarefasRemanejamento can first gather replenishment
 * items for picking addresses that hold the same product and controle. It then fills in the
 * selected lines from the database and runs a ProcessadorRemanejamentoEstoque over them and their
 * candidate destination addresses. Both item sources are flattened to the same JSON keys, so the
 * array can be passed back to confirmarTarefasRemanejamento. That method checks each origin's
 * stock, creates one Tarefa header with its ItemTarefa rows, and records pending exits and
 * entries. Native queries are built lazily into fields and reused across loop iterations.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.builders.ProcessadorRemanejamentoEstoque;
import br.com.meldaria.mgewms.model.builders.ProcessadorRemanejamentoEstoque.InfoEndereco;
import br.com.meldaria.mgewms.model.builders.ProcessadorRemanejamentoEstoque.InfoEstoqueProduto;
import br.com.meldaria.mgewms.model.builders.ProcessadorRemanejamentoEstoque.ItemTarefaRemanejamento;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.helper.WmsHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.FinderException;

public class RemanejamentoEstoqueHelper {

	/**
	 * jdbc runs the native queries and is handed to RessuprimentoHelperNew; dwfEntityFacade serves
	 * every entity lookup and creation in this class.
	 */
	private JdbcWrapper jdbc;
	private EntityFacade dwfEntityFacade;
	/**
	 * Each query field stays null until first use, is built once with statement reuse on, and then
	 * only has its named parameters reset.
	 */
	private NativeSql queBuscaEnderecosCompletar;
	private NativeSql queBuscaInfoEstoque;
	private NativeSql quePickingMenorUnid;
	private NativeSql sqlValidaEstoque;

	/**
	 * Only stores the two collaborators; no query is built until a method needs it.
	 */
	public RemanejamentoEstoqueHelper(JdbcWrapper jdbc, EntityFacade dwfEntityFacade) {
		this.jdbc = jdbc;
		this.dwfEntityFacade = dwfEntityFacade;
	}

	/**
	 * Replenishment items come first in the array, and only when abastecerPicking is set;
	 * relocation items follow. ordemCapacidade only selects how destination addresses are ordered.
	 * The caller's list is changed in place: lines with no matching stock row are removed. A list
	 * that is empty, or that empties this way, makes the call throw.
	 */
	public JsonArray gerarTarefasRemanejamento(List<InfoEstoqueProduto> listInfoEstoquePulmao, boolean ordemCapacidade, boolean abastecerPicking) throws Exception {
		JsonArray tarefas = new JsonArray();
		List<ItemTarefaVO> listItensTarefa = new ArrayList<>();
		if(abastecerPicking) {
			List<InfoEstoqueProduto> listInfoEstoquePicking = getInfoEstoquePicking(listInfoEstoquePulmao);
			for (InfoEstoqueProduto infoEstPicking : listInfoEstoquePicking) {
				// When the picking line has no stored stock record, this yields an in-memory one
				// with zero quantities, so the replenishment helper always gets a VO.
				EstoqueEnderecoVO estReceptorVO = getEstoqueEndereco(infoEstPicking, dwfEntityFacade);
			    DynamicVO enderecoVO = (DynamicVO)  estReceptorVO.getEnderecoArmazenagem();
				// A new RessuprimentoHelperNew is built for each picking line, sharing this
				// class's facade and jdbc.
				RessuprimentoHelperNew ressuprimentoHelper = new RessuprimentoHelperNew(dwfEntityFacade, this.jdbc);
			    RessuprimentoHelperNew.RessuprimentoInfoParameter ressuprimentoInfo = ressuprimentoHelper.buildRessuprimentoInfo(estReceptorVO, enderecoVO);
			    listItensTarefa.addAll( ressuprimentoHelper.processarReabastecimento(ressuprimentoInfo) );
			}
		}
		// The replenishment items are converted before the processor runs, which keeps them ahead
		// of the relocation items in the result.
		tarefas.addAll( buildJsonArrayFromItensTarefaVO(listItensTarefa) );
		
		ProcessadorRemanejamentoEstoque processadorRemanejamento = getProcessadorRemanejamentoEstoque(listInfoEstoquePulmao, ordemCapacidade);
		tarefas.addAll( buildJsonArrayFromItensTarefa(processadorRemanejamento.getItensTarefaRemanejamentoGerados()) );
		
		return tarefas;
	}
	
	/**
	 * Writes the same keys as buildJsonArrayFromItensTarefa so confirmarTarefasRemanejamento can
	 * read either kind. Related fields are read by dotted property path, and String.valueOf turns
	 * an absent one into the text "null". QTDDEST is copied as the item holds it, without
	 * conversion.
	 */
	private JsonArray buildJsonArrayFromItensTarefaVO(List<ItemTarefaVO> itensTarefa) {
		JsonArray tarefas = new JsonArray();

		for (ItemTarefaVO ittVO : itensTarefa) {
			JsonObject itemObj = new JsonObject();
			itemObj.addProperty("CODEMP", ittVO.getCODEMP());
			itemObj.addProperty("CONTROLE", ittVO.getCONTROLE());
			itemObj.addProperty("CODPROD", ittVO.getCODPROD());
			itemObj.addProperty("CODENDORIGEM", ittVO.getCODENDORIGEM());
			itemObj.addProperty("CODENDDESTINO", ittVO.getCODENDDESTINO());
			itemObj.addProperty("QTDORIG", ittVO.getQTDORIG());
			itemObj.addProperty("QTDDEST", ittVO.getQTDDEST());
			itemObj.addProperty("CODVOLORIG", ittVO.getCODVOLORIG());
			itemObj.addProperty("CODVOLDEST", ittVO.getCODVOLDEST());
			itemObj.addProperty("EnderecoDestino_DESCREND", String.valueOf(ittVO.getProperty("EnderecoDestino.DESCREND")));
			itemObj.addProperty("EnderecoDestino_ENDERECO", String.valueOf(ittVO.getProperty("EnderecoDestino.ENDERECO")));
			itemObj.addProperty("EnderecoOrigem_DESCREND", String.valueOf(ittVO.getProperty("EnderecoOrigem.DESCREND")));
			itemObj.addProperty("EnderecoOrigem_ENDERECO", String.valueOf(ittVO.getProperty("EnderecoOrigem.ENDERECO")));
			itemObj.addProperty("Produto_MARCA", String.valueOf(ittVO.getProperty("Produto.MARCA")));
			itemObj.addProperty("Produto_DESCRPROD", String.valueOf(ittVO.getProperty("Produto.DESCRPROD")));
			tarefas.add(itemObj);
		}
		
		return tarefas;
		
	}
	
	

	/**
	 * Each item costs one Produto lookup by primary key, which supplies brand, description and the
	 * unit conversion.
	 */
	private JsonArray buildJsonArrayFromItensTarefa(List<ItemTarefaRemanejamento> itensTarefa) throws Exception {
		JsonArray tarefas = new JsonArray();

		for (ItemTarefaRemanejamento itemTarefa : itensTarefa) {
			JsonObject itemObj = new JsonObject();
			ProdutoVO produtoVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemTarefa.getCodProd(), ProdutoVO.class);
			itemObj.addProperty("CODEMP", itemTarefa.getCodEmp());
			itemObj.addProperty("CONTROLE", itemTarefa.getControle());
			itemObj.addProperty("CODPROD", itemTarefa.getCodProd());
			itemObj.addProperty("CODENDORIGEM", itemTarefa.getCodEndOrigem());
			itemObj.addProperty("CODENDDESTINO", itemTarefa.getCodEndDestino());
			itemObj.addProperty("QTDORIG", itemTarefa.getQtdOrig());
			itemObj.addProperty("CODVOLORIG", itemTarefa.getCodVolOrig());
			// Equal volume codes keep QTDDEST equal to QTDORIG, so 12 stays 12. Different codes
			// let the product's conversion compute it.
			BigDecimal qtdDestino = itemTarefa.getQtdOrig();
			if (! itemTarefa.getCodVolOrig().equals(itemTarefa.getCodVolDest())) {
				qtdDestino = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefa.getQtdOrig(), itemTarefa.getCodVolOrig(), itemTarefa.getCodVolDest());
			}
			itemObj.addProperty("QTDDEST", qtdDestino);
			itemObj.addProperty("CODVOLDEST", itemTarefa.getCodVolDest());
			itemObj.addProperty("EnderecoDestino_DESCREND", itemTarefa.getDescrEndDestino());
			itemObj.addProperty("EnderecoDestino_ENDERECO", itemTarefa.getEnderecoDestino());
			itemObj.addProperty("EnderecoOrigem_DESCREND", itemTarefa.getDescrEndorigem());
			itemObj.addProperty("EnderecoOrigem_ENDERECO", itemTarefa.getEnderecoOrigem());
			itemObj.addProperty("Produto_MARCA", produtoVO.getMARCA());
			itemObj.addProperty("Produto_DESCRPROD", produtoVO.getDESCRPROD());
			tarefas.add(itemObj);
		}

		return tarefas;
	}

	/**
	 * Fills in each selected line, drops lines with no stock row, and queries candidate
	 * destination addresses once per product and controle. It then loads addresses and lines into
	 * a new processor and generates its tasks. The null or empty check runs before any query, so
	 * nothing is opened on empty input.
	 */
	private ProcessadorRemanejamentoEstoque getProcessadorRemanejamentoEstoque(List<InfoEstoqueProduto> listInfoEstoquePulmao, boolean ordemCapacidade) throws Exception {
		if (listInfoEstoquePulmao == null || listInfoEstoquePulmao.isEmpty()) {
			throw new Exception("Nenhuma linha de estoque selecionada para geração das tarefas de remanejamento.");
		}
		ProcessadorRemanejamentoEstoque processadorRemanejamento = new ProcessadorRemanejamentoEstoque();

		ResultSet rsInfoEnd = null;
		ResultSet rsInfoEstoque = null;
		try {
			// Available stock is stock minus pending exits, both in the base unit and in the
			// volpad column. With ESTOQUE 100 and SAIDASPEND 30, the line receives 70.
			if (queBuscaInfoEstoque == null) {
				queBuscaInfoEstoque = new NativeSql(this.jdbc);
				queBuscaInfoEstoque.setReuseStatements(true);
				queBuscaInfoEstoque.appendSql(" SELECT (EST.ESTOQUEVOLPAD - EST.SAIDPENDVOLPAD) AS ESTOQUEVOLPAD, ");
				queBuscaInfoEstoque.appendSql("    	   (EST.ESTOQUE - EST.SAIDASPEND) AS ESTOQUE, ");
				queBuscaInfoEstoque.appendSql(" 	   EST.CODVOL, ");
				queBuscaInfoEstoque.appendSql(" 	   PRO.PESOBRUTO, ");
				queBuscaInfoEstoque.appendSql(" 	   PRO.PESOLIQ, ");
				queBuscaInfoEstoque.appendSql(" 	   PRO.M3, ");
				queBuscaInfoEstoque.appendSql(" 	   PRO.CODGRUPOPROD, ");
				queBuscaInfoEstoque.appendSql(" 	   ED.DESCREND, ");
				queBuscaInfoEstoque.appendSql(" 	   ED.ENDERECO ");
				queBuscaInfoEstoque.appendSql("  FROM TGWEST EST  ");
				queBuscaInfoEstoque.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = EST.CODPROD) ");
				queBuscaInfoEstoque.appendSql(" INNER JOIN TGWEND ED ON (ED.CODEND = EST.CODEND) ");
				queBuscaInfoEstoque.appendSql(" WHERE EST.CODEMP = :CODEMP  ");
				queBuscaInfoEstoque.appendSql("   AND EST.CODLOCAL = :CODLOCAL ");
				queBuscaInfoEstoque.appendSql("   AND EST.CONTROLE = :CONTROLE  ");
				queBuscaInfoEstoque.appendSql("   AND EST.CODEND = :CODEND  ");
				queBuscaInfoEstoque.appendSql("   AND EST.CODPROD = :CODPROD  ");
				queBuscaInfoEstoque.appendSql("   AND EST.CODVOL = :CODVOL  ");
				queBuscaInfoEstoque.appendSql("   AND EST.CODPARC = :CODPARC ");
			}
			// An explicit iterator allows removal during the loop. A removed line is gone from the
			// caller's list too, so the address loop and the processor see only lines that were
			// found.
			Iterator<InfoEstoqueProduto> iterator = listInfoEstoquePulmao.iterator();
			while (iterator.hasNext()) {
				InfoEstoqueProduto infoEstoqueProduto = iterator.next();
				queBuscaInfoEstoque.setNamedParameter("CODEMP", infoEstoqueProduto.getCodEmp());
				queBuscaInfoEstoque.setNamedParameter("CODLOCAL", infoEstoqueProduto.getCodLocal());
				// This lookup passes the controle through WmsHelper.getControle; the address
				// queries below bind the raw value.
				queBuscaInfoEstoque.setNamedParameter("CONTROLE", WmsHelper.getControle(infoEstoqueProduto.getControle()));
				queBuscaInfoEstoque.setNamedParameter("CODEND", infoEstoqueProduto.getCodEnd());
				queBuscaInfoEstoque.setNamedParameter("CODPROD", infoEstoqueProduto.getCodProd());
				queBuscaInfoEstoque.setNamedParameter("CODVOL", infoEstoqueProduto.getCodVol());
				queBuscaInfoEstoque.setNamedParameter("CODPARC", infoEstoqueProduto.getCodParc());
				rsInfoEstoque = queBuscaInfoEstoque.executeQuery();
				// Only the first matching row is read; the key binds company, local, controle,
				// address, product, volume and partner.
				if (rsInfoEstoque.next()) {
					infoEstoqueProduto.setEstUNPad(rsInfoEstoque.getBigDecimal("ESTOQUEVOLPAD"));
					infoEstoqueProduto.setEstoque(rsInfoEstoque.getBigDecimal("ESTOQUE"));
					infoEstoqueProduto.setCodVolEst(rsInfoEstoque.getString("CODVOL"));
					infoEstoqueProduto.setPesoBruto(rsInfoEstoque.getDouble("PESOBRUTO"));
					infoEstoqueProduto.setPesoLiquido(rsInfoEstoque.getDouble("PESOLIQ"));
					infoEstoqueProduto.setMetroCubico(rsInfoEstoque.getDouble("M3"));
					infoEstoqueProduto.setCodGrupoProd(rsInfoEstoque.getBigDecimal("CODGRUPOPROD"));
					infoEstoqueProduto.setDescrEndereco(rsInfoEstoque.getString("DESCREND"));
					infoEstoqueProduto.setEndereco(rsInfoEstoque.getString("ENDERECO"));
				} else {
					iterator.remove();
				}
			}

			
			// The SQL text comes from a resource loaded through LoaderSql rather than from inline
			// appends.
			if (this.queBuscaEnderecosCompletar == null) {
				this.queBuscaEnderecosCompletar = new NativeSql(this.jdbc , LoaderSql.class, "RemanejamentoEstoqueHelper_queBuscaEnderecosCompletar.sql");
				this.queBuscaEnderecosCompletar.setReuseStatements(true);
			}
			
			// Lines that share a product and controle share one address query. Two lines for
			// product 10, controle "A", at different addresses trigger the query once. Their
			// addresses are all added to the same processor.
			Set<String> setProdutoControle = new HashSet<String>();
			for(InfoEstoqueProduto infoEstoque : listInfoEstoquePulmao) {
				if (setProdutoControle.contains(infoEstoque.getKeyProdutoControle())) {
					continue;
				}
				// With capacity ordering, TIPORDEM is CAPACIDADE and ORDEMPICKING is zero.
				// Otherwise TIPORDEM is PROX and ORDEMPICKING comes from the picking-order query.
				if (ordemCapacidade) {
					this.queBuscaEnderecosCompletar.setNamedParameter("TIPORDEM", "CAPACIDADE");
					this.queBuscaEnderecosCompletar.setNamedParameter("ORDEMPICKING", BigDecimal.ZERO );
				} else {
					if(quePickingMenorUnid == null) {
						this.quePickingMenorUnid = new NativeSql(jdbc, LoaderSql.class, "quePickingMenorUnid.sql");
						this.quePickingMenorUnid.setReuseStatements(true);
					}
					this.quePickingMenorUnid.setNamedParameter("CODPROD", infoEstoque.getCodProd());
					this.quePickingMenorUnid.setNamedParameter("CONTROLE", infoEstoque.getControle());
					this.quePickingMenorUnid.setNamedParameter("CODLOCAL", infoEstoque.getCodLocal());
					
					// The picking-order result is closed in the finally even if binding the
					// parameters below fails.
					ResultSet rsOrdemPicking = this.quePickingMenorUnid.executeQuery();
					try {
					this.queBuscaEnderecosCompletar.setNamedParameter("TIPORDEM", "PROX");
					// No row or a null ORDEM both give zero, so ORDEMPICKING is never bound as
					// null.
					this.queBuscaEnderecosCompletar.setNamedParameter("ORDEMPICKING", rsOrdemPicking.next() ? BigDecimalUtil.getValueOrZero(rsOrdemPicking.getBigDecimal("ORDEM")) : BigDecimal.ZERO );
					} finally {
						JdbcUtils.closeResultSet(rsOrdemPicking);
					}
				}
				
				// The weight limit uses the larger of gross and net weight. Bruto 12.5 and liquido
				// 12.0 bind 12.5.
				this.queBuscaEnderecosCompletar.setNamedParameter("PESOMAXPROD", Math.max(infoEstoque.getPesoBruto(), infoEstoque.getPesoLiquido()) );
				this.queBuscaEnderecosCompletar.setNamedParameter("M3MAXPROD", infoEstoque.getMetroCubico());
				this.queBuscaEnderecosCompletar.setNamedParameter("CODPROD", infoEstoque.getCodProd());
				this.queBuscaEnderecosCompletar.setNamedParameter("CONTROLE", infoEstoque.getControle());
				this.queBuscaEnderecosCompletar.setNamedParameter("CODGRUPOPROD", infoEstoque.getCodGrupoProd() );
				rsInfoEnd = this.queBuscaEnderecosCompletar.executeQuery();
				while(rsInfoEnd.next()) {
					// Each returned row becomes one candidate address carrying its weight and
					// volume capacity and its ordering value.
					InfoEndereco infoEndereco = new InfoEndereco(rsInfoEnd.getBigDecimal("CODEND"), rsInfoEnd.getDouble("CAPACIDADE_PESO"), rsInfoEnd.getDouble("CAPACIDADE_M3"), rsInfoEnd.getLong("ORDEM"));
					infoEndereco.setDescrEndereco(rsInfoEnd.getString("DESCREND"));
					infoEndereco.setEndereco(rsInfoEnd.getString("ENDERECO"));
					// A null or empty CODVOL on the address row falls back to the stock line's
					// volume, so "" becomes the line's CODVOL.
					infoEndereco.setCodVol(StringUtils.getEmptyAsNull(rsInfoEnd.getString("CODVOL")) == null ? infoEstoque.getCodVol() : rsInfoEnd.getString("CODVOL") );
					processadorRemanejamento.addInfoEndereco(infoEndereco);
				}
				setProdutoControle.add(infoEstoque.getKeyProdutoControle());
			}

			// Lines are added after all addresses, and only those that survived the stock lookup
			// remain.
			processadorRemanejamento.addAllInfoEstoqueProduto(listInfoEstoquePulmao);
		} finally {
			// The result sets are closed and the three queries released whether the enrichment
			// succeeds or throws.
			JdbcUtils.closeResultSet(rsInfoEstoque);
			JdbcUtils.closeResultSet(rsInfoEnd);
			NativeSql.releaseResources(queBuscaInfoEstoque);
			NativeSql.releaseResources(queBuscaEnderecosCompletar);
			NativeSql.releaseResources(quePickingMenorUnid);
		}

		// Generation runs after the finally, on the data already held by the processor, with no
		// open result sets.
		processadorRemanejamento.gerarTarefasRemanejamento();

		return processadorRemanejamento;
	}

	/**
	 * For each distinct product and controle, returns every stock-by-address row whose address
	 * appears in TGWEXP, one InfoEstoqueProduto per row. The key joins the two with ":", so
	 * product 10 and controle "A" give "10:A" and are searched once.
	 */
	private List<InfoEstoqueProduto> getInfoEstoquePicking(List<InfoEstoqueProduto> listInfoEstoquePulmao) throws Exception {
		Set<String> produtoControle = new HashSet<String>();
		List<InfoEstoqueProduto> listInfoEstoquePicking = new ArrayList<>();

		for (InfoEstoqueProduto infoEstPulmao : listInfoEstoquePulmao) {
			String prodKeyEst = infoEstPulmao.getCodProd() + ":" + infoEstPulmao.getControle();
			if (! produtoControle.contains(prodKeyEst)) {
				produtoControle.add(prodKeyEst);
				// "this" refers to the EstoqueEndereco entity; the EXISTS keeps only addresses
				// that have a TGWEXP row.
				String where = " this.CODPROD = ? AND this.CONTROLE = ? AND EXISTS (SELECT 1 FROM TGWEXP EXP WHERE EXP.CODEND = this.CODEND) ";
				Collection<DynamicVO> produtoEnderecos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco", where, new Object[] {infoEstPulmao.getCodProd(), infoEstPulmao.getControle()}));
				for (DynamicVO produtoEnderecoVO : produtoEnderecos) {
					listInfoEstoquePicking.add(new InfoEstoqueProduto(produtoEnderecoVO) );	
				}
			}
		}
		return listInfoEstoquePicking;
	}

	/**
	 * Looks the stock record up by the line's key. If it is not found, builds a default
	 * EstoqueEndereco carrying the line's company, product, volume, controle and address.
	 * CODLOCAL, CODPARC and all six quantity fields are set to zero. The parameter shadows the
	 * field of the same name, and callers pass that field.
	 */
	private EstoqueEnderecoVO getEstoqueEndereco(InfoEstoqueProduto infoEstoque , EntityFacade dwfEntityFacade) throws Exception {
        EstoqueEnderecoVO estoqueVO = null;
        try {
        	estoqueVO = (EstoqueEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco", infoEstoque.getKeyEstoqueEndereco(), EstoqueEnderecoVO.class);
        } catch (FinderException ignored) {
        	estoqueVO = (EstoqueEnderecoVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco" , EstoqueEnderecoVO.class);
        	estoqueVO.setProperty( "CODEMP", infoEstoque.getCodEmp() );
        	estoqueVO.setProperty( "CODPROD", infoEstoque.getCodProd() );
        	estoqueVO.setProperty( "CODVOL", infoEstoque.getCodVol() );
        	estoqueVO.setProperty( "CONTROLE", infoEstoque.getControle() );
        	estoqueVO.setProperty( "CODLOCAL", BigDecimal.ZERO );
        	estoqueVO.setProperty( "CODEND", infoEstoque.getCodEnd() );
        	estoqueVO.setProperty( "CODPARC", BigDecimal.ZERO );
        	estoqueVO.setProperty( "ESTOQUE", BigDecimal.ZERO );
        	estoqueVO.setProperty( "ESTOQUEVOLPAD", BigDecimal.ZERO );
        	estoqueVO.setProperty( "ENTRADASPEND", BigDecimal.ZERO );
        	estoqueVO.setProperty( "ENTRPENDVOLPAD", BigDecimal.ZERO );
        	estoqueVO.setProperty( "SAIDASPEND", BigDecimal.ZERO );
        	estoqueVO.setProperty( "SAIDPENDVOLPAD", BigDecimal.ZERO );
        	
        	// The default instance is filled through the DAO as a detached value object; no
        	// createEntity call is made here.
        	dwfEntityFacade.getDAOInstance("EstoqueEndereco").populateDeattachedValueObject(estoqueVO , null , true);
        }
        return estoqueVO;
		
	}
	
	/**
	 * Rejects a null or empty array. Then it creates one header and, per element, checks origin
	 * stock, builds an ItemTarefa, updates pending stock, saves the item and inserts the vertical
	 * movement. The first element that fails the check throws and ends the loop. The cache center
	 * is unregistered on every path.
	 */
	public void confirmarTarefasRemanejamento(JsonArray tarefasRemanejamento) throws Exception {
		WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
		if ((tarefasRemanejamento == null) || (tarefasRemanejamento.size() <= 0)) {
			throw new Exception("Nenhuma tarefa de remanejamento informada para geração das transferências!");
		}
		
		try {
			// The cache must be registered before atualizaEstoque runs, because both pending-stock
			// updates take their AtualizadorEstoque from CacheCenter.getInstance().
			WmsHelper.CacheCenter.registryInstance(this.dwfEntityFacade);
		    WmsHelper.CacheCenter.getInstance().putJdbcOnCache(this.dwfEntityFacade.getJdbcWrapper());

			// All items of this call share this single NUTAREFA.
			BigDecimal nuTarefa = insereCabecalhoTarefa();
			
			for (JsonElement tarefaElement : tarefasRemanejamento) {
				JsonObject jsObjectTarefa = tarefaElement.getAsJsonObject();
				BigDecimal codProd = JsonUtils.getBigDecimal(jsObjectTarefa, "CODPROD");
				BigDecimal codEndOrigem = JsonUtils.getBigDecimal(jsObjectTarefa, "CODENDORIGEM");
				// The check runs before anything is written for this element, so its pending
				// quantities and ItemTarefa are not touched when stock falls short.
				if (!temEstoqueDisponivelPulmao(jsObjectTarefa)) {
					throw new Exception("Não existe estoque suficiente para o produto " + codProd + " no endereço " + codEndOrigem);
				}

				DynamicVO itemTarefaVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
				itemTarefaVO.setProperty("NUTAREFA", nuTarefa);
				itemTarefaVO.setProperty("CODEMP", JsonUtils.getBigDecimal(jsObjectTarefa, "CODEMP"));
				// CODLOCAL is fixed at zero. Neither JSON builder in this class writes CODUSUEXEC,
				// so that value is present only if the caller adds it.
				itemTarefaVO.setProperty("CODLOCAL", BigDecimal.ZERO);
				itemTarefaVO.setProperty("CODPROD", codProd);
				itemTarefaVO.setProperty("CODUSUEXEC", JsonUtils.getBigDecimal(jsObjectTarefa, "CODUSUEXEC"));
				itemTarefaVO.setProperty("CODENDORIGEM", codEndOrigem);
				itemTarefaVO.setProperty("QTDORIG", JsonUtils.getBigDecimal(jsObjectTarefa, "QTDORIG"));
				itemTarefaVO.setProperty("CODVOLORIG", JsonUtils.getString(jsObjectTarefa, "CODVOLORIG"));
				itemTarefaVO.setProperty("CODENDDESTINO", JsonUtils.getBigDecimal(jsObjectTarefa, "CODENDDESTINO"));
				itemTarefaVO.setProperty("QTDDEST", JsonUtils.getBigDecimal(jsObjectTarefa, "QTDDEST"));
				itemTarefaVO.setProperty("CODVOLDEST", JsonUtils.getString(jsObjectTarefa, "CODVOLDEST"));
				itemTarefaVO.setProperty("CONTROLE", JsonUtils.getString(jsObjectTarefa, "CONTROLE"));
				// Pending quantities are updated before the ItemTarefa is created from the same
				// VO.
				atualizaEstoque(itemTarefaVO);
				this.dwfEntityFacade.createEntity("ItemTarefa", (EntityVO)itemTarefaVO);
				helper.insereMovimentacaoVertical(itemTarefaVO);
			}

			// The transfer is opened once, after every item is saved, for the whole header.
			WmsHelper.insereTransferenciaWmsEmAberto(nuTarefa, AuthenticationInfo.getCurrent().getUserID(), false, this.dwfEntityFacade);
		} finally {
			WmsHelper.CacheCenter.unregistry();
		}
	}



	/**
	 * Pending exits are recorded on the origin first, then pending entries on the destination.
	 */
	private void atualizaEstoque(DynamicVO itemTarefaVO) throws Exception {
		atualizaSaidasPendentes(itemTarefaVO);
		atualizaEntradasPendentes(itemTarefaVO);
	}
	
	/**
	 * Creates a header of the transfer task type with situation "A", the current user, and the
	 * current time as both task and change date. NUTAREFA is read from the VO returned by
	 * createEntity, not from the one built here.
	 */
	private BigDecimal insereCabecalhoTarefa() throws Exception {
		DynamicVO tarVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
		tarVO.setProperty("CODTAREFA", BigDecimal.valueOf(WmsHelper.TipoTarefa.TRANSFERENCIA.getCodTarefa()));
		tarVO.setProperty("SITUACAO", "A");
		tarVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		tarVO.setProperty("DTALTER", TimeUtils.getNow());
		tarVO.setProperty("DTTAREFA", TimeUtils.getNow());
		tarVO = (DynamicVO)dwfEntityFacade.createEntity("Tarefa", (EntityVO)tarVO).getValueObject();
		return tarVO.asBigDecimal("NUTAREFA");
	}

	
	
	private void atualizaSaidasPendentes(DynamicVO itemTarefaVO) throws Exception {
		// The true flag here and false in atualizaEntradasPendentes are the only difference in how
		// the key is built from the same item.
		WmsHelper.EstoqueEnderecoPK estoquePK = new WmsHelper.EstoqueEnderecoPK(itemTarefaVO, true);
		DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoquePK.getCodProd());
	
		BigDecimal qtdOrig = itemTarefaVO.asBigDecimal("QTDORIG");
		// QTDORIG is converted from the key's volume to the product's CODVOL to give the volpad
		// pending exit.
		BigDecimal qtdOrigVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdOrig, estoquePK.getControle(), estoquePK.getCodVol(), prodVO.asString("CODVOL"));
		
		WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
		// The same cached instance serves both updates, so reset precedes each set of values.
		atualizador.reset();
		atualizador.setPK(estoquePK);
		atualizador.setSaiPend(qtdOrig);
		atualizador.setSaiPendVolPad(qtdOrigVolPad);
		atualizador.adicionarEstoque();
	}
	
	private void atualizaEntradasPendentes(DynamicVO itemTarefaVO) throws Exception {
		WmsHelper.EstoqueEnderecoPK estoquePK = new WmsHelper.EstoqueEnderecoPK(itemTarefaVO, false);
		DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoquePK.getCodProd());
	
		// QTDDEST is converted from the destination key's volume to the product's CODVOL for the
		// volpad pending entry.
		BigDecimal qtdDest = itemTarefaVO.asBigDecimal("QTDDEST");
		BigDecimal qtdDestVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdDest, estoquePK.getControle(), estoquePK.getCodVol(), prodVO.asString("CODVOL"));
	
		WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
		atualizador.reset();
		atualizador.setPK(estoquePK);
		atualizador.setEntPend(qtdDest);
		atualizador.setEntPendVolPad(qtdDestVolPad);
		atualizador.adicionarEstoque();
	}
	
	
	/**
	 * Returns true only when the origin address has PICKING 'N', EXCLCONF 'N' and EXPEDICAO 'S'.
	 * It must also hold a stock row for the item's product, controle and origin volume that meets
	 * the quantity rule.
	 */
	private boolean temEstoqueDisponivelPulmao(JsonObject jsObjectTarefa) throws Exception {
		if ( this.sqlValidaEstoque == null ) {
			this.sqlValidaEstoque = new NativeSql( this.jdbc );
			this.sqlValidaEstoque.setReuseStatements(true);

			this.sqlValidaEstoque.appendSql(" SELECT 1 FROM TGWEND ED WHERE");
			this.sqlValidaEstoque.appendSql(" ED.PICKING = 'N' AND ");
			this.sqlValidaEstoque.appendSql("  ED.EXCLCONF = 'N' AND  ");
			this.sqlValidaEstoque.appendSql("  ED.EXPEDICAO = 'S' AND  ");
			this.sqlValidaEstoque.appendSql("  ED.CODEND = :CODEND AND  ");
			this.sqlValidaEstoque.appendSql("  	EXISTS (  ");
			this.sqlValidaEstoque.appendSql("  		SELECT 1 FROM TGWEST EST  ");
			this.sqlValidaEstoque.appendSql("  			WHERE EST.CODEND = ED.CODEND  ");
			this.sqlValidaEstoque.appendSql("  			AND EST.CODPROD = :CODPROD ");
			this.sqlValidaEstoque.appendSql("  			AND EST.CONTROLE = :CONTROLE ");
			this.sqlValidaEstoque.appendSql("  			AND EST.CODVOL = :CODVOL ");
			// A fragmentable address (FRAGMENTAEST 'S') passes when the available amount
			// (ESTOQUE - SAIDASPEND) covers QTDORIG; any other only when it equals QTDORIG. For
			// example, with 100 in stock and 30 pending, QTDORIG 50 passes only on a fragmentable one.
			this.sqlValidaEstoque.appendSql("  			AND (((EST.ESTOQUE - EST.SAIDASPEND) >= :QTDORIGEM AND ED.FRAGMENTAEST = 'S') OR ((EST.ESTOQUE - EST.SAIDASPEND) = :QTDORIGEM))");
			this.sqlValidaEstoque.appendSql("  	)  ");
		}
		       
		this.sqlValidaEstoque.setNamedParameter("CODEND", JsonUtils.getBigDecimal(jsObjectTarefa, "CODENDORIGEM") );
		this.sqlValidaEstoque.setNamedParameter("CODPROD", JsonUtils.getBigDecimal(jsObjectTarefa, "CODPROD") );
		this.sqlValidaEstoque.setNamedParameter("CONTROLE", JsonUtils.getString(jsObjectTarefa, "CONTROLE") );
		this.sqlValidaEstoque.setNamedParameter("CODVOL", JsonUtils.getString(jsObjectTarefa, "CODVOLORIG") );
		this.sqlValidaEstoque.setNamedParameter("QTDORIGEM", JsonUtils.getBigDecimal(jsObjectTarefa, "QTDORIG") );
		// One row is enough to pass; the result set is closed once it has been read.
		ResultSet rs = this.sqlValidaEstoque.executeQuery();

		boolean existeEstoque = false;
		if (rs.next()) {
			existeEstoque = true;
		}
		JdbcUtils.closeResultSet(rs);
		
		return existeEstoque;
	}

	
}
