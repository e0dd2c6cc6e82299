/*
 * Splits the wave's pick tasks by pega, moving each pega whose own separation area has type "P"
 * into a one-pega copy of its item, grouped by area. It then writes one task and one separation
 * per order within each area. Items left with no pega are removed from the shared task extract, so
 * only pegas of other area types remain there for other rules. gerarSeparacao acts only for a
 * normal wave with separation by conference area. It throws when nothing qualified and there are
 * neither flow-rack separations nor a load-order dispatch. Afterwards it regroups the wave's open
 * separations whose company or area asks for grouping by product.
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
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos.ItemPedido;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.AreaSep;
import br.com.meldaria.mgewms.model.helpper.SeparacaoAgrupadaHelper.Separacao;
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

public class SeparacaoPorPedido extends RegrasSeparacao {

	public SeparacaoPorPedido(ExpedicaoMercadoriaHelper expedicaoHelper,
			ExtratoTarefas extratoTarefas, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		super(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
	}

	@Override
	public void gerarSeparacao() throws Exception {
		// Both conditions must hold; otherwise no pega is moved and nothing is written.
		if (this.expedicaoHelper.isParamSeparacaoPorAreaConferencia()	&& 
			this.expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.SEPARACAO_NORMAL)) {
			
//			- Separação por Pedido - Normal:
//				1. Agrupamento por área de separação 
//				2. Agrupamento por pega
//				3. Agrupamento por nota
			
			// Separando as tarefas para processamento
			Map<BigDecimal, Collection<ItemPedido>> tarefasPorAreaSeparacao = new HashMap<BigDecimal, Collection<ItemPedido>>();
			
			Iterator<ItemPedido> iterator = this.extratoTarefas.getTarefasDePega().iterator();
			while (iterator.hasNext()) {
				ItemPedido itemPedido = iterator.next();

				// Separando os itens que tem separação por pedidos
				Iterator<PegaPorEndereco> ite = itemPedido.getPegas().iterator();
				while (ite.hasNext()) {
					PegaPorEndereco pega = ite.next();
					// Vamos pegar as informações de área de separação para determinar o tipo de separação
					DynamicVO areaSepVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaSeparacao", 
							new Object[] { pega.getPicking().getCodAreaSep() });
					
					if ("P".equals(areaSepVO.asString("TIPOSEP")) == true) {
						// The copy holds only this pega, keyed by its picking address, so each
						// entry in the area map carries exactly one pega.
						ItemPedido ped = (ItemPedido) itemPedido.clone();
						ped.clearPegas();
						ped.putPega(pega.getPicking().getCodEnd(), pega);
						
						if (tarefasPorAreaSeparacao.containsKey(areaSepVO.asBigDecimal("CODAREASEP"))) {
							tarefasPorAreaSeparacao.get(areaSepVO.asBigDecimal("CODAREASEP")).add(ped);
						} else {
							tarefasPorAreaSeparacao.put(areaSepVO.asBigDecimal("CODAREASEP"),
														new ArrayList<ItemPedido>(Arrays.asList(ped)));
						}
						
						// Removendo as pegas que são separadas por pedido
						ite.remove();
					}
				}
				
				// Se não tem pegas, remover da lista
				if (itemPedido.getPegas().isEmpty()) {
					// An item is dropped from the extract only once every one of its pegas has
					// moved out; items with remaining pegas stay.
					iterator.remove();
				}
			}
	
			// Separando as Tarefas de Separação por Pedido
			for (Entry<BigDecimal, Collection<ItemPedido>> areaSeparacao : tarefasPorAreaSeparacao.entrySet()) {
				// The area is looked up again from the map key to get its conference area for the
				// separation and the destination address.
				DynamicVO areaSepVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaSeparacao", areaSeparacao.getKey());
				
				// Organizando por pedido
				Map<BigDecimal, Collection<ItemPedido>> tarefasPorPedido = new HashMap<BigDecimal, Collection<ItemPedido>>();
				// Orders are grouped inside one area, so the same order with pegas in two areas
				// yields two tasks and two separations.
				for (ItemPedido itemPedido : areaSeparacao.getValue()) {
					if (tarefasPorPedido.containsKey(BigDecimal.valueOf(itemPedido.getNuNota()))) {
						tarefasPorPedido.get(BigDecimal.valueOf(itemPedido.getNuNota())).add(itemPedido);
					} else {
						tarefasPorPedido.put(BigDecimal.valueOf(itemPedido.getNuNota()),
											 new ArrayList<ItemPedido>(Arrays.asList(itemPedido)));
					}
				}
				
				// Lançando as Tarefas de Separação
				for (Entry<BigDecimal, Collection<ItemPedido>> itensPorPedido : tarefasPorPedido.entrySet()) {
					BigDecimal nuTarefa = this.persistirTarefaTGWTAR();
					// Dock, dock address, company, note number and load order come from the first
					// copy of the order only.
					ItemPedido itemPedidoInfo = itensPorPedido.getValue().iterator().next();
					BigDecimal codDoca = itemPedidoInfo.getCodDoca();
					BigDecimal codEndDoca = itemPedidoInfo.getCodEndDoca();
					
					// Persistindo as informações de separação
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("NUTAREFA", nuTarefa);
					params.put("CODDOCA", codDoca);
					params.put("CODENDDOCA", codEndDoca);
					params.put("CODAREASEP", areaSepVO.asBigDecimal("CODAREASEP"));
					params.put("CODAREACONF", areaSepVO.asBigDecimal("CODAREACONF"));
					params.put("NUNOTA", itensPorPedido.getKey());
					params.put("NUMNOTA", itemPedidoInfo.getNumNota());
					params.put("CODEMPOC", itemPedidoInfo.getCodEmp());
					params.put("ORDEMCARGA", itemPedidoInfo.getOrdemCarga());
					BigDecimal nuSeparacao = this.persistirSeparacaoTGWSEP(params);
	
					// Criando os vínculos da tarefa de separação
					BigDecimal enderecoCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(
							itemPedidoInfo.getCodEmp(), this.dwfEntityFacade);
					// A non-zero undefined checkout address for the company wins; a zero value
					// falls back to the area's conference address.
					BigDecimal codEndDestino = enderecoCheckoutIndefinido.intValue() != 0 ? 
											   enderecoCheckoutIndefinido : 
											   this.getEnderecoAreaConf(areaSepVO.asBigDecimal("CODAREACONF"));
			
					// The sequence restarts for each task and counts every pega. Since each copy
					// holds one pega, it matches the copy's position in the order: three copies
					// give 1, 2 and 3.
					int sequencia = 1;
					for (ItemPedido itemPedido : itensPorPedido.getValue()) {
						this.persistirPedidoSeparacaoTGWSXN(nuSeparacao, itemPedido);
						for (PegaPorEndereco pega : itemPedido.getPegas()) {
							this.persistirItemPedidosSeparacaoTGWITE(nuSeparacao, itemPedido, pega);
							this.persistirItensTarefaTGWITT(pega, nuTarefa, codEndDestino, itemPedido.getCodEmp(), sequencia++);
						}
					}
					
				}
			}
			
			// This check runs after the loops, which wrote nothing when the map was empty.
			// hasFlowRack is true only if SeparacaoFlowRack wrote at least one order.
			if (tarefasPorAreaSeparacao.isEmpty() && this.expedicaoHelper.hasFlowRack() == false &&
				this.expedicaoHelper.enviadoPorOC() == false) {
				throw new Exception("Os pedidos enviados não possuem separação por pedido, deve ser utilizado a opção 'Enviar para Expedição por OC'");
			}
			
			// Agrupando as pegas que foram geradas
			this.agruparPorPedidoProduto();
			
		}
	}
	

	/**
	 * Collects the wave's open separations that have a non-zero note number and whose company
	 * groups by product: either "S" directly, or "A" with the area set to "S". The query does not
	 * filter by area type or by which rule wrote the separation.
	 */
	private void agruparPorPedidoProduto() throws Exception {
		// Vamos consultar no TGWSEP pelas separações
		NativeSql queSeparacaoAgrupada = new NativeSql(this.jdbc);
		queSeparacaoAgrupada.appendSql(" SELECT SEP.NUSEPARACAO, SEP.NUTAREFA ");
		queSeparacaoAgrupada.appendSql("  FROM TGWSEP SEP ");
		queSeparacaoAgrupada.appendSql(" INNER JOIN TGFEMP EMP ON (SEP.CODEMPOC = EMP.CODEMP) ");
		queSeparacaoAgrupada.appendSql(" INNER JOIN TGWARS ARS ON (SEP.CODAREASEP = ARS.CODAREASEP) ");
		queSeparacaoAgrupada.appendSql("  WHERE (EMP.USASEPAGRUPROD = 'S' OR (EMP.USASEPAGRUPROD = 'A' AND ARS.USASEPAGRUPROD = 'S')) ");
		queSeparacaoAgrupada.appendSql("    AND SEP.SITUACAO = 1 ");							// Separação em aberto
		queSeparacaoAgrupada.appendSql("    AND nullValue(SEP.NUMNOTA, 0) <> 0 ");  // Nro nota diferente de zero
		queSeparacaoAgrupada.appendSql("    AND SEP.CODONDA = :CODONDA "); 
		queSeparacaoAgrupada.setNamedParameter("CODONDA", this.expedicaoHelper.getCODONDA());
		
		ResultSet rsSeparacaoAgrupada = null;
		try {
			// Lista de separações que iremos "conversar"
			Collection<BigDecimal> nuSeparacoes = new ArrayList<BigDecimal>();
			
			rsSeparacaoAgrupada = queSeparacaoAgrupada.executeQuery();
			while (rsSeparacaoAgrupada.next()) {

				// Finalizando todas as itemtarefas que estão ligadas a tarefa separada
				Collection<PersistentLocalEntity> itensTarefaEntity = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ?", 
														rsSeparacaoAgrupada.getBigDecimal("NUTAREFA")));
				Iterator<PersistentLocalEntity> iteItensTarefa = itensTarefaEntity.iterator();
				while (iteItensTarefa.hasNext()) {
					PersistentLocalEntity itemTarefaEntity = iteItensTarefa.next();
					DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();
					itemTarefaVO.setProperty("SITUACAO", "C");
					itemTarefaEntity.setValueObject((EntityVO)itemTarefaVO);
				}
				
				nuSeparacoes.add(rsSeparacaoAgrupada.getBigDecimal("NUSEPARACAO"));
			}
			
			// Agrupar as separações abertas
			if (nuSeparacoes.isEmpty() == false) {
				SeparacaoAgrupadaHelper sepAgrupadaHelper = new SeparacaoAgrupadaHelper(this.dwfEntityFacade, this.jdbc);
				Map<BigDecimal, AreaSep> metaAreasSep = sepAgrupadaHelper.buildMetaArea(nuSeparacoes);
				
				// Separations are built and grouped only when the helper returns area metadata for
				// them.
				if (metaAreasSep.size() > 0) {
					Map<String, Collection<Separacao>> separacaoes = sepAgrupadaHelper.buildSeparacoes(nuSeparacoes);
					sepAgrupadaHelper.agrupar(separacaoes, metaAreasSep);
				}
			}
			
		} finally {
			// The result set is closed even if an entity update or the helper throws.
			JdbcUtils.closeResultSet(rsSeparacaoAgrupada);
		}
	}	
	
}
