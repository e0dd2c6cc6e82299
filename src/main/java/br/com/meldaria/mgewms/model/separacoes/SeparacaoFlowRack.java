/*
 * Moves the wave's pick tasks that fall in flow-rack, grouped-order or belt-zone separation areas
 * out of the shared task extract and writes one task and one separation per order for them. It
 * then re-reads the wave's open separations in grouping areas and passes them, summed by product,
 * to the grouping helper. gerarSeparacao runs this whole path and acts only for a normal wave with
 * separation by conference area. Because matched items are removed from
 * extratoTarefas.getTarefasDePega(), later rules that share the extract no longer see them. The
 * hasFlowRack flag is what SeparacaoPorPedido reads to know that flow-rack separations were
 * written.
 */
package br.com.meldaria.mgewms.model.separacoes;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.builders.WMSPicking.PegaPorEndereco;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos.ItemPedido;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.KeyOrdemEmpresaAreaSep;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.LigacaoSeparacaoInfo;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.Separacao;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.Separacao.Item;
import br.com.meldaria.mgewms.model.helpper.TipoOnda;
import br.com.meldaria.modelcore.helper.WmsHelper;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SeparacaoFlowRack extends RegrasSeparacao {

	public SeparacaoFlowRack(ExpedicaoMercadoriaHelper expedicaoHelper,
			ExtratoTarefas extratoTarefas, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		super(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
	}

	@Override
	public void gerarSeparacao() throws Exception {
		// Both conditions must hold; for any other wave type, or when the parameter is off,
		// nothing is written and the extract is left untouched.
		if (this.expedicaoHelper.isParamSeparacaoPorAreaConferencia()	&& 
			this.expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.SEPARACAO_NORMAL)) {
	
			// Separando as tarefas para processamento
			Collection<ItemPedido> tarefasSeparacaoFlowRack = new ArrayList<ExtratoProdutos.ItemPedido>();
			DynamicVO areaSepInicialVO = null;
			// An explicit iterator is used so that matched items can be removed from the extract's
			// own collection while it is being walked.
			Iterator<ItemPedido> iterator = this.extratoTarefas.getTarefasDePega().iterator();
			while (iterator.hasNext()) {
				ItemPedido itemPedido = iterator.next();
				DynamicVO areaSepVO = this.getAreaSepProduto(itemPedido);
				
				// An item qualifies only with pick type "P" and at least one of three things: a
				// belt position other than "N", a "S" order-grouping flag, or the same conference
				// area as the belt start. A null POSESTEIRASEP also counts as a belt position,
				// since "N".equals(null) is false.
				if ("P".equals(areaSepVO.asString("TIPOSEP"))  &&
					( "N".equals(areaSepVO.asString("POSESTEIRASEP")) == false || // Flow Rack
							"S".equals(areaSepVO.asString("AGRUPARPEDIDOSWMS")) || 
							this.isZonaPedido(areaSepVO) == true )) {
					
					// Every order uses one area: the first qualifying area, replaced by each later
					// one that has a belt position. For example, areas A (POSESTEIRASEP "N",
					// grouping "S"), then B ("I"), then C ("N") leave B.
					if (areaSepInicialVO == null || // Coletando o Endereço de Checkout do Item ou takt onde começa a Esteira
							"N".equals(areaSepVO.asString("POSESTEIRASEP")) == false) {
						areaSepInicialVO = areaSepVO;
					}
					
					tarefasSeparacaoFlowRack.add(itemPedido);
					iterator.remove();
				}
			}
			
			// Gravando o Flow Rack por pedido
			Map<BigDecimal, Collection<ItemPedido>> tarefasPorPedido = new HashMap<BigDecimal, Collection<ItemPedido>>();
			for (ItemPedido itemPedido : tarefasSeparacaoFlowRack) {
				if (tarefasPorPedido.containsKey(BigDecimal.valueOf(itemPedido.getNuNota()))) {
					tarefasPorPedido.get(BigDecimal.valueOf(itemPedido.getNuNota())).add(itemPedido);
				} else {
					tarefasPorPedido.put(BigDecimal.valueOf(itemPedido.getNuNota()),
							  new ArrayList<ItemPedido>(Arrays.asList(itemPedido)));
				}
			}
			for (Entry<BigDecimal, Collection<ItemPedido>> itensPorPedido : tarefasPorPedido.entrySet()) {
				// One task and one separation are written per order. With no qualifying items this
				// loop never runs, so a null areaSepInicialVO is never read.
				BigDecimal nuTarefa = this.persistirTarefaTGWTAR();
				// Dock, dock address, company, note number and load order come from the first item
				// of the order only; the other items' values are not compared.
				ItemPedido itemPedidoInfo = itensPorPedido.getValue().iterator().next();
				BigDecimal codDoca = itemPedidoInfo.getCodDoca();
				BigDecimal codEndDoca = itemPedidoInfo.getCodEndDoca();
				
				// Persistindo as informações de separação
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("NUTAREFA", nuTarefa);
				params.put("CODDOCA", codDoca);
				params.put("CODENDDOCA", codEndDoca);
				// Every order gets the separation and conference area of areaSepInicialVO,
				// whatever area its own items came from.
				params.put("CODAREASEP", areaSepInicialVO.asBigDecimal("CODAREASEP"));
				params.put("CODAREACONF", areaSepInicialVO.asBigDecimal("CODAREACONF"));
				params.put("NUNOTA", itensPorPedido.getKey());
				params.put("NUMNOTA", itemPedidoInfo.getNumNota());
				params.put("CODEMPOC", itemPedidoInfo.getCodEmp());
				params.put("ORDEMCARGA", itemPedidoInfo.getOrdemCarga());
				BigDecimal nuSeparacao = this.persistirSeparacaoTGWSEP(params);
				
				// Criando os vínculos da tarefa de separação
				BigDecimal enderecoCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(itemPedidoInfo.getCodEmp(), this.dwfEntityFacade);
				// A non-zero undefined checkout address for the company wins; only a zero value
				// falls back to the conference area's address.
				BigDecimal codEndDestino = enderecoCheckoutIndefinido.intValue() != 0 ? 
						   				   enderecoCheckoutIndefinido : 
						   				   this.getEnderecoAreaConf(areaSepInicialVO.asBigDecimal("CODAREACONF"));
		
				// The sequence restarts for each task and advances once per pega across all items
				// of the order. Items holding 2 and 3 pegas therefore give task item sequences 1
				// to 5.
				int sequencia = 1;
				for (ItemPedido itemPedido : itensPorPedido.getValue()) {
					this.persistirPedidoSeparacaoTGWSXN(nuSeparacao, itemPedido);
					for (PegaPorEndereco pega : itemPedido.getPegas()) {
						this.persistirItemPedidosSeparacaoTGWITE(nuSeparacao, itemPedido, pega);
						this.persistirItensTarefaTGWITT(pega, nuTarefa, codEndDestino, itemPedido.getCodEmp(), sequencia++);
					}
				}	
			}
		
		
		
			// The flag is set only when at least one order was written.
			if (tarefasPorPedido.size() > 0) {
				this.expedicaoHelper.setHasFlowRack(true);
			}
	
			// Agrupando as pegas que foram geradas
			this.agruparPorPedidoProduto();
		}
	}

	// Verifica se a área de conferência da área de separação é a mesma do início da esteira
	private boolean isZonaPedido(DynamicVO areaSepVO) throws Exception {
		// Every area marked as belt start is queried on each call, but only the first one returned
		// is compared. When there is none, the item is not treated as belt zone.
		Collection<DynamicVO> inicioEsteiraVO = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("AreaSeparacao", "this.POSESTEIRASEP = 'I'"));
		if (inicioEsteiraVO.isEmpty() == false) {
			return inicioEsteiraVO.iterator().next().asBigDecimal("CODAREACONF").equals(areaSepVO.asBigDecimal("CODAREACONF"));
		}
		return false;
	}
	
	/**
	 * Merges the open flow-rack separations of the current wave. Each returned row is one task
	 * item; it is marked "C" and folded into item maps per load order, company and area before the
	 * helper builds the grouped separations.
	 */
	private void agruparPorPedidoProduto() throws Exception {
		// Vamos consultar no TGWSEP pelas separações
		NativeSql queSeparacaoAgrupada = new NativeSql(this.jdbc);
		queSeparacaoAgrupada.appendSql(" SELECT SEP.NUSEPARACAO, SEP.ORDEMCARGA, SEP.CODEMPOC, ITT.NUTAREFA, ITT.SEQUENCIA, ITT.CODAREASEP ");
		queSeparacaoAgrupada.appendSql("  FROM TGWSEP SEP ");
		queSeparacaoAgrupada.appendSql(" INNER JOIN TGWITT ITT ON (ITT.NUTAREFA = SEP.NUTAREFA) ");
		queSeparacaoAgrupada.appendSql(" INNER JOIN TGWARS ARS ON (ARS.CODAREASEP = ITT.CODAREASEP) ");
		queSeparacaoAgrupada.appendSql("  WHERE ARS.AGRUPARPEDIDOSWMS = 'S' ");			// Flow Rack
		queSeparacaoAgrupada.appendSql("    AND SEP.SITUACAO = 1 ");							// Separação em aberto
		queSeparacaoAgrupada.appendSql("    AND nullValue(SEP.NUMNOTA, 0) <> 0 ");  // Nro nota diferente de zero
		queSeparacaoAgrupada.appendSql("    AND SEP.CODONDA = :CODONDA "); 					// Separação sendo processada
		queSeparacaoAgrupada.setNamedParameter("CODONDA", this.expedicaoHelper.getCODONDA());
		
		ResultSet rsSeparacaoAgrupada = null;
		try {
			// Helper para agrupar as separações
			SeparacaoAgrupadaHelper sepAgrupadaHelper = new SeparacaoAgrupadaHelper(this.dwfEntityFacade, this.jdbc);
			
			// Lista de separações que iremos "conversar"
			Map<KeyOrdemEmpresaAreaSep, Map<String, Separacao.Item>> mapTarefasPorAreaOC = new HashMap<KeyOrdemEmpresaAreaSep, Map<String,Item>>();
			Map<String, Collection<LigacaoSeparacaoInfo>> mapLigacoesSeparacaoInfo = new HashMap<String, Collection<LigacaoSeparacaoInfo>>();
			
			// One row comes back per task item of each matching separation, because TGWITT is
			// joined on the task.
			rsSeparacaoAgrupada = queSeparacaoAgrupada.executeQuery();
			while (rsSeparacaoAgrupada.next()) {
				BigDecimal nuSeparacaoFilha = rsSeparacaoAgrupada.getBigDecimal("NUSEPARACAO");
				BigDecimal nuTarefaFilha = rsSeparacaoAgrupada.getBigDecimal("NUTAREFA");
				BigDecimal seqItemTarefaFilha = rsSeparacaoAgrupada.getBigDecimal("SEQUENCIA");

				// Quero finalizar a itemtarefa que está filha da separação que vou dar merge
				PersistentLocalEntity itemTarefaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { nuTarefaFilha, seqItemTarefaFilha });
				DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();
				// Status "C" is written back to the entity. The same VO then supplies product,
				// lot, volume, addresses and quantity for the grouped item.
				itemTarefaVO.setProperty("SITUACAO", "C");
				itemTarefaEntity.setValueObject((EntityVO)itemTarefaVO);
				
				// The separation number is stored on the key as well as the three grouping values.
				KeyOrdemEmpresaAreaSep chaveMap = new KeyOrdemEmpresaAreaSep(rsSeparacaoAgrupada.getBigDecimal("ORDEMCARGA"), // Ordem de Carga
																	 		 rsSeparacaoAgrupada.getBigDecimal("CODEMPOC"),  // Empresa
																	 		 rsSeparacaoAgrupada.getBigDecimal("CODAREASEP")); // Area de separação
				chaveMap.setNuSeparacao(nuSeparacaoFilha);

				// Itens da separação agrupada
				Item itemSeparacaoAgrupada = new Separacao.Item(itemTarefaVO.asBigDecimal("CODPROD"),
																itemTarefaVO.asString("CONTROLE"),
																itemTarefaVO.asString("CODVOLORIG"),
																itemTarefaVO.asBigDecimal("CODENDORIGEM"),
																itemTarefaVO.asBigDecimal("CODENDDESTINO"));
				itemSeparacaoAgrupada.setQtd(itemTarefaVO.asBigDecimal("QTDORIG"));
				
				// Within one key, items with the same getChave() are summed. Rows of 3 and 2 for
				// the same product and lot give one item with quantity 5.
				if (mapTarefasPorAreaOC.containsKey(chaveMap) == false) {
					Map<String, Item> mapItemTarefaSepAgrupada = new HashMap<String, Separacao.Item>();
					mapItemTarefaSepAgrupada.put(itemSeparacaoAgrupada.getChave(), itemSeparacaoAgrupada);
					mapTarefasPorAreaOC.put(chaveMap, mapItemTarefaSepAgrupada);
				} else {
					// Já tenho uma tarefa para esta área + oc, não posso misturar produto + lote
					if (mapTarefasPorAreaOC.get(chaveMap).containsKey(itemSeparacaoAgrupada.getChave())) {
						
						Item itemTarefa = mapTarefasPorAreaOC.get(chaveMap).get(itemSeparacaoAgrupada.getChave()); 
						itemTarefa.setQtd(itemTarefa.getQtd().add(itemSeparacaoAgrupada.getQtd()));
						
					} else {
						mapTarefasPorAreaOC.get(chaveMap).put(itemSeparacaoAgrupada.getChave(), itemSeparacaoAgrupada);
					}
					
				}

				// Armazenar no segundo map, vamos relacionar o produto + lote com as separações e pedidos disso
				if (mapLigacoesSeparacaoInfo.containsKey(itemSeparacaoAgrupada.getChave()) == false) {
					Collection<LigacaoSeparacaoInfo> collInfo = new ArrayList<SeparacaoAgrupadaHelper.LigacaoSeparacaoInfo>();
					collInfo.add(new LigacaoSeparacaoInfo(nuSeparacaoFilha, nuTarefaFilha, seqItemTarefaFilha, itemTarefaVO.asBigDecimal("QTDORIG")));
					mapLigacoesSeparacaoInfo.put(itemSeparacaoAgrupada.getChave(), collInfo);
				} else {
					mapLigacoesSeparacaoInfo.get(itemSeparacaoAgrupada.getChave())
										    .add(new LigacaoSeparacaoInfo(nuSeparacaoFilha, nuTarefaFilha, seqItemTarefaFilha, itemTarefaVO.asBigDecimal("QTDORIG")));
				}
			}
			
			// Gerar o agrupamento por ordem de carga + empresa + area separacao para as novas separações
			sepAgrupadaHelper.processarFlowRackAgrupado(mapTarefasPorAreaOC, mapLigacoesSeparacaoInfo);
			
		} finally {
			// The result set is closed even if an entity lookup or the helper throws.
			JdbcUtils.closeResultSet(rsSeparacaoAgrupada);
		}
	}	
	
}
