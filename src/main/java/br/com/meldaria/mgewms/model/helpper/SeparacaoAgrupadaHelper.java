/*
 * Merges warehouse picking orders (Separacao) that share a load order and company into larger
 * mother picking orders, and writes them through the entity facade. Callers first load the
 * separations with buildSeparacoes, keyed by "ORDEMCARGA:CODEMPOC", and the per-area limits with
 * buildMetaArea, then pass both results to agrupar. agrupar splits each load order by area and
 * packs separations into SuperUMA bins, visiting them item key by item key, under a UMA-count
 * limit and an orders-per-bin limit. Each bin of two or more becomes a mother Separacao with
 * summed items, and gravarSeparacoesMaes creates its task, separation, items and link rows.
 * processarFlowRackAgrupado writes mothers from maps the caller has built, and both writers move
 * task dependencies from child items to mother items through alterarLigacaoTarefaDependente.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.FinderException;

public class SeparacaoAgrupadaHelper {
	
	/**
	 * Used for every entity lookup, creation and update: tasks, task items, separations, link rows
	 * and dependencies.
	 */
	private EntityFacade dwfEntityFacade;
	/**
	 * Connection wrapper handed to each NativeSql query built here.
	 */
	private JdbcWrapper jdbc;
	
	/**
	 * Leaves both collaborators null, yet every public method here queries or writes through them,
	 * so real work needs the two-argument constructor.
	 */
	public SeparacaoAgrupadaHelper() {}
	
	public SeparacaoAgrupadaHelper(EntityFacade dwfEntityFacade, JdbcWrapper jdbc) {
		super();
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
	}
	
	/**
	 * Returns, for all load orders together, the separations as they stand after grouping: mother
	 * separations built here carry number ZERO in memory and hold their children, while the others
	 * are returned as they came in. Every area code met in an area with more than one separation
	 * must be a key of metaArea, because its limits are read without a null check. Writing happens
	 * per load order, so an exception in a later load order comes after earlier ones were already
	 * written.
	 */
	public Collection<Separacao> agrupar(Map<String, Collection<Separacao>> inputSeparacoesPorOC, Map<BigDecimal, AreaSep> metaArea) throws Exception {
		Collection<Separacao> result = new ArrayList<>();
		for (Entry<String, Collection<Separacao>> entrySepOC : inputSeparacoesPorOC.entrySet()) {
			Collection<Separacao> inputSeparacoes = entrySepOC.getValue();
			// Buckets this load order's separations by area code. The HashMap gives no fixed area
			// order, so the order of the resulting separations can vary from run to run.
			Map<BigDecimal, Collection<Separacao>> sepPorArea = new HashMap<>();
			for (Separacao sep : inputSeparacoes) {
				Collection<Separacao> porArea = sepPorArea.get(sep.codAreaSep);
				if (porArea == null) {
					sepPorArea.put(sep.codAreaSep, porArea = new ArrayList<>());
				}
				porArea.add(sep);
			}
			
			Collection<Separacao> separacoesResultantes = new ArrayList<>();
			Iterator<Entry<BigDecimal, Collection<Separacao>>> ite = sepPorArea.entrySet().iterator();
			while (ite.hasNext()) {
				Entry<BigDecimal, Collection<Separacao>> entry = ite.next();
				AreaSep aSep = metaArea.get(entry.getKey());
				// Works on a copy so that removing oversized separations below does not alter the
				// per-area bucket.
				Collection<Separacao> separacoes = new ArrayList<>(entry.getValue());
				
				if (separacoes.size() > 1) {
					// Whole-cart capacity is the number of UMAs per cart times the limit of one
					// UMA; for example 4 UMAs of 0.5 m3 and 20 kg give 2.0 m3 and 80 kg.
					double m3MaxCarrinho = aSep.qtdMaxUMA.doubleValue() * aSep.m3MaxUMA.doubleValue();
					double pesoMaxCarrinho = aSep.qtdMaxUMA.doubleValue() * aSep.pesoMaxUMA.doubleValue();
					
					Iterator<Separacao> ite2 = separacoes.iterator();
					while(ite2.hasNext()) {
						Separacao sep = ite2.next();
						
						// A cart limit of zero or less switches that test off. A separation above
						// either cart limit can't share a cart, so it goes to the result ungrouped
						// and is taken out of packing.
						if ((m3MaxCarrinho > 0 && m3MaxCarrinho < sep.m3TotalItens.doubleValue()) || 
							(pesoMaxCarrinho > 0 && pesoMaxCarrinho < sep.pesoTotalItens.doubleValue())) {
							separacoesResultantes.add(sep);
							ite2.remove();
						}
						// UMAs needed is the ceiling of the larger of volume/UMA volume and
						// weight/UMA weight, where a ratio whose limit is not positive counts as
						// 0. Example: 1.2 m3 against 0.5 gives 2.4, 30 kg against 20 gives 1.5, so
						// ceil(2.4) = 3. It is also set on the removed oversized separations, and
						// it is 0 when both limits are off.
						sep.qtdUMANecessario = (int) Math.ceil(Math.max(aSep.m3MaxUMA.signum() > 0 ? sep.m3TotalItens.doubleValue()/aSep.m3MaxUMA.doubleValue() : 0, 
								aSep.pesoMaxUMA.signum() > 0 ? sep.pesoTotalItens.doubleValue()/aSep.pesoMaxUMA.doubleValue() : 0));
						
					}
					
					// Greedy packing into bins, followed by conversion of each bin into one
					// resulting separation.
					Collection<SuperUMA> lstSuperUMAs = montaUMAs(aSep, separacoes);
					
					separacoesResultantes.addAll(gerarSeparacoesPorUMA(lstSuperUMAs));
					
				} else { //Não dá pra agrupar as poucas separações encontradas nessa área
					separacoesResultantes.addAll(separacoes);
				}
			}
			
			// Persists this load order's result before the next entry is processed. The in-memory
			// mothers keep number ZERO, because the generated numbers are not copied back.
			gravarSeparacoesMaes(separacoesResultantes);
			result.addAll(separacoesResultantes);
		}
				
		return result;
	}
	
	/**
	 * Separations without children only have their task items set back to SITUACAO "A". Each one
	 * with children gets a new mother task and a mother separation cloned from its first child.
	 * Every child is then pointed at the mother and receives a checkout row, and one mother item
	 * is created per summed item, linked to each matching child item.
	 */
	private void gravarSeparacoesMaes(Collection<Separacao> separacoes) throws Exception {
		// One statement serves every mother item in the loop. Its named parameters are set anew on
		// each use, and it is released in the outer finally.
		NativeSql sqlBuscaVinculoItemSepFilha = new NativeSql(jdbc);
		sqlBuscaVinculoItemSepFilha.appendSql(" SELECT SEP.NUSEPARACAO, ITT.NUTAREFA, ITT.SEQUENCIA, ITT.QTDORIG ");
		sqlBuscaVinculoItemSepFilha.appendSql(" FROM TGWSEP SEP  ");
		sqlBuscaVinculoItemSepFilha.appendSql(" INNER JOIN TGWITT ITT ON (SEP.NUTAREFA = ITT.NUTAREFA) ");
		// Child items are found through NUSEPMAE, so each child must already point to the mother
		// before this query runs for that mother's items.
		sqlBuscaVinculoItemSepFilha.appendSql(" WHERE SEP.NUSEPMAE = :NUSEPMAE ");
		sqlBuscaVinculoItemSepFilha.appendSql("   AND ITT.CODPROD = :CODPROD ");
		sqlBuscaVinculoItemSepFilha.appendSql("   AND ITT.CONTROLE = :CONTROLE ");
		sqlBuscaVinculoItemSepFilha.appendSql("   AND ITT.CODVOLORIG = :CODVOLORIG ");
		sqlBuscaVinculoItemSepFilha.appendSql("   AND ITT.CODENDORIGEM = :CODENDORIGEM ");
		try {
		
		for (Separacao separacao : separacoes) {
			// Covers separations that came through agrupar unchanged (single in their area,
			// oversized, or alone in a bin), where the child collection is null.
			if (separacao.getSeparacoesFilhas() == null || separacao.getSeparacoesFilhas().isEmpty()) {
				
				Collection<PersistentLocalEntity> itensTarefaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = (SELECT SEP.NUTAREFA FROM TGWSEP SEP WHERE SEP.NUSEPARACAO = ? )", new Object[] { separacao.getNuSeparacao() }));
				for (PersistentLocalEntity itemTarefaEntity : itensTarefaEntity) {
					DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();
					itemTarefaVO.setProperty("SITUACAO", "A");
					itemTarefaEntity.setValueObject(itemTarefaVO);
				}
				
				continue; //Separação que não foi agrupada: só reativa os itens da tarefa.
			} 
			
			// The first child serves as template: the mother task copies its company and load
			// order, and the mother separation copies all its other columns.
			DynamicVO modeloSepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", separacao.getSeparacoesFilhas().iterator().next().nuSeparacao);
			
			DynamicVO cabTarefaMaeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
			cabTarefaMaeVO.setProperty("CODTAREFA", BigDecimal.valueOf(3L));                               
			cabTarefaMaeVO.setProperty("SITUACAO", "A");
			cabTarefaMaeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			cabTarefaMaeVO.setProperty("DTALTER", TimeUtils.getNow());
			cabTarefaMaeVO.setProperty("DTTAREFA", TimeUtils.getNow());
			cabTarefaMaeVO.setProperty("CODEMPOC", modeloSepVO.asBigDecimal("CODEMPOC"));
			cabTarefaMaeVO.setProperty("ORDEMCARGA", modeloSepVO.asBigDecimal("ORDEMCARGA"));
			// The created entity is read back to get the generated NUTAREFA, which the mother
			// separation and the mother items need.
			cabTarefaMaeVO = (DynamicVO) dwfEntityFacade.createEntity("Tarefa", (EntityVO) cabTarefaMaeVO).getValueObject();
			
			DynamicVO novaSepMae = modeloSepVO.buildClone();
			// Number, note and note number are cleared, so the clone becomes a new row and is not
			// tied to the child's note.
			novaSepMae.setProperty("NUSEPARACAO", null);
			novaSepMae.setProperty("NUNOTA", null);
			novaSepMae.setProperty("NUMNOTA", null);
			novaSepMae.setProperty("NUTAREFA", cabTarefaMaeVO.asBigDecimal("NUTAREFA"));
			// QTDCHECKOUTS holds the UMA total of the whole bin, as set by gerarSeparacoesMaes'
			// producer gerarSeparacoesPorUMA.
			novaSepMae.setProperty("QTDCHECKOUTS", BigDecimal.valueOf(separacao.qtdUMANecessario));
			novaSepMae = (DynamicVO) dwfEntityFacade.createEntity("Separacao", (EntityVO) novaSepMae).getValueObject();
			
			DynamicVO modeloItemTarefaVO = null;
			Map<String, List<LigacaoSeparacaoInfo>> mapLigacoesSeparacaoInfo = new HashMap<String, List<LigacaoSeparacaoInfo>>();
			for (Separacao separacaoFilha : separacao.getSeparacoesFilhas()) {
				PersistentLocalEntity entitySepFilha = dwfEntityFacade.findEntityByPrimaryKey("Separacao", separacaoFilha.nuSeparacao);
				DynamicVO sepFilhaVO = (DynamicVO)  entitySepFilha.getValueObject();
				// Sets the link that the matching query above relies on.
				sepFilhaVO.setProperty("NUSEPMAE", novaSepMae.asBigDecimal("NUSEPARACAO"));
				entitySepFilha.setValueObject(sepFilhaVO);
				
				Collection<PersistentLocalEntity> itensTarefaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ?", new Object[] { sepFilhaVO.asBigDecimal("NUTAREFA") }));
				// The template is a clone of the first item of each child's task. After the loop
				// it holds the last child's first item, and every mother item inherits that item's
				// other columns.
				modeloItemTarefaVO = ((DynamicVO) itensTarefaEntity.iterator().next().getValueObject()).buildClone();
			
				Separacao.Item itemTarefaFilha = new Separacao.Item(modeloItemTarefaVO.asBigDecimal("CODPROD"), modeloItemTarefaVO.asString("CONTROLE"), modeloItemTarefaVO.asString("CODVOLORIG"), modeloItemTarefaVO.asBigDecimal("CODENDORIGEM"));
				if (!mapLigacoesSeparacaoInfo.containsKey(itemTarefaFilha.getChave())) {
					List<LigacaoSeparacaoInfo> listInfo = new ArrayList<LigacaoSeparacaoInfo>();
					listInfo.add(new LigacaoSeparacaoInfo(null, modeloItemTarefaVO.asBigDecimal("NUTAREFA"), modeloItemTarefaVO.asBigDecimal("SEQUENCIA"), null));
					
					mapLigacoesSeparacaoInfo.put(itemTarefaFilha.getChave(), listInfo);
				} else {
					mapLigacoesSeparacaoInfo.get(itemTarefaFilha.getChave()).add(new LigacaoSeparacaoInfo(null, modeloItemTarefaVO.asBigDecimal("NUTAREFA"), modeloItemTarefaVO.asBigDecimal("SEQUENCIA"), null));
				}
				
				// One row per child keeps that child's own UMA need next to the mother number,
				// while the mother itself stores the bin total.
				DynamicVO qtdCheckoutsSepVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("QuantidadeCheckoutSeparacao");
				qtdCheckoutsSepVO.setProperty("NUSEPARACAO", separacaoFilha.getNuSeparacao());
				qtdCheckoutsSepVO.setProperty("NUSEPMAE", novaSepMae.asBigDecimal("NUSEPARACAO"));
				qtdCheckoutsSepVO.setProperty("QTDCHECKOUTS", BigDecimal.valueOf(separacaoFilha.getQtdUMANecessario()));
				dwfEntityFacade.createEntity("QuantidadeCheckoutSeparacao", (EntityVO) qtdCheckoutsSepVO);
			}
			// Moves the template to the mother task and clears the sequence. The sequence read
			// back after each creation is the one written into the link rows and dependencies.
			modeloItemTarefaVO.setProperty("NUTAREFA", cabTarefaMaeVO.asBigDecimal("NUTAREFA"));
			modeloItemTarefaVO.setProperty("SEQUENCIA", null);
			
			// These items are the ones summed by key in gerarSeparacoesPorUMA, so one mother item
			// stands for the same key across all children.
			for (Separacao.Item itemTarefa : separacao.itens) {
				DynamicVO novoItemTarefaVO = (DynamicVO) modeloItemTarefaVO.buildClone();
				novoItemTarefaVO.setProperty("CODPROD", itemTarefa.codProd); 
				novoItemTarefaVO.setProperty("CODENDORIGEM", itemTarefa.codEndOrig);
				// Origin and destination quantity and volume are both set to the summed values,
				// for example 5 + 3 = 8 when two children pick the same key.
				novoItemTarefaVO.setProperty("QTDORIG", itemTarefa.qtd);
				novoItemTarefaVO.setProperty("CODVOLORIG", itemTarefa.vol);
				novoItemTarefaVO.setProperty("QTDDEST", itemTarefa.qtd);
				novoItemTarefaVO.setProperty("CODVOLDEST", itemTarefa.vol);
				novoItemTarefaVO.setProperty("CONTROLE", itemTarefa.controle);
				novoItemTarefaVO.setProperty("SITUACAO", "A");
				novoItemTarefaVO = (DynamicVO) dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) novoItemTarefaVO).getValueObject();
				
				// Child items are matched by product, controle, volume and origin address. Every
				// match gets a link row to this mother item and has its dependencies moved to it.
				sqlBuscaVinculoItemSepFilha.setNamedParameter("NUSEPMAE", novaSepMae.asBigDecimal("NUSEPARACAO"));
				sqlBuscaVinculoItemSepFilha.setNamedParameter("CODPROD", itemTarefa.codProd);
				sqlBuscaVinculoItemSepFilha.setNamedParameter("CONTROLE", itemTarefa.controle);
				sqlBuscaVinculoItemSepFilha.setNamedParameter("CODVOLORIG", itemTarefa.vol);
				sqlBuscaVinculoItemSepFilha.setNamedParameter("CODENDORIGEM", itemTarefa.codEndOrig);
				ResultSet rsetBuscaVinculoItemSepFilha = sqlBuscaVinculoItemSepFilha.executeQuery();
				try {
				while (rsetBuscaVinculoItemSepFilha.next()) {
					// qtdFilha records how much of the mother item belongs to this child item,
					// taken from the child's QTDORIG.
					LigacaoSeparacaoInfo ligacaoSeparacaoInfo = new LigacaoSeparacaoInfo(rsetBuscaVinculoItemSepFilha.getBigDecimal("NUSEPARACAO"), rsetBuscaVinculoItemSepFilha.getBigDecimal("NUTAREFA"), rsetBuscaVinculoItemSepFilha.getBigDecimal("SEQUENCIA"), rsetBuscaVinculoItemSepFilha.getBigDecimal("QTDORIG"));
				
					DynamicVO ligSeparacaoAgrupadaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LigacaoSeparacaoAgrupada");
					ligSeparacaoAgrupadaVO.setProperty("NUSEPMAE", novaSepMae.asBigDecimal("NUSEPARACAO"));
					ligSeparacaoAgrupadaVO.setProperty("SEQITTMAE", novoItemTarefaVO.asBigDecimal("SEQUENCIA"));
					ligSeparacaoAgrupadaVO.setProperty("NUSEPFILHA", ligacaoSeparacaoInfo.nuSeparacaoFilha);
					ligSeparacaoAgrupadaVO.setProperty("SEQITTFILHA", ligacaoSeparacaoInfo.seqIttFilha);
					ligSeparacaoAgrupadaVO.setProperty("QTDFILHA", ligacaoSeparacaoInfo.qtdFilha);
					dwfEntityFacade.createEntity("LigacaoSeparacaoAgrupada", (EntityVO) ligSeparacaoAgrupadaVO);
					
					// Points tasks that depended on the child item at the new mother item instead.
					alterarLigacaoTarefaDependente(ligacaoSeparacaoInfo, novoItemTarefaVO.asBigDecimal("NUTAREFA"), novoItemTarefaVO.asBigDecimal("SEQUENCIA"));
				}
				} finally {
					JdbcUtils.closeResultSet(rsetBuscaVinculoItemSepFilha);
				}
			}
		}
		} finally {
			NativeSql.releaseResources(sqlBuscaVinculoItemSepFilha);
		}
	}
	
	/**
	 * Fills bins first-fit in rounds. Each round walks item keys, the most shared first, and their
	 * unplaced separations, lightest first, and adds a separation when the bin's UMAs in use plus
	 * its need stay within qtdMaxUMA. Example with capacity 4 and needs A=1, B=2, C=2 in list
	 * order: A brings the bin to 1 and B to 3, C is skipped (5 > 4); the next round places
	 * nothing, so the bin is closed and C starts a new bin in the round after.
	 */
	private Collection<SuperUMA> montaUMAs(AreaSep aSep, Collection<Separacao> separacoes) {
		// A separation can sit in several key lists, so the alocada flag is what stops it from
		// being placed twice.
		List<ProdutoOnda> lstPorProduto = agruparProdutos(separacoes);
		
		SuperUMA superUMA = null;
		Collection<SuperUMA> lstSuperUMAs = new ArrayList<>();						
		// A value of zero or less puts no cap on separations per bin, because the cap test needs
		// it to be positive.
		int maximoPedidosPorUMA = aSep.qtdMaxPedUMA.intValue();
		while (!lstPorProduto.isEmpty()) {
			int qtdMergedOnThisIteration = 0;
			produtos:
			for (ProdutoOnda po : lstPorProduto) {
				// Bins are opened lazily, at the start of a round or after the previous bin was
				// closed, and are added to the result immediately.
				if (superUMA == null) {
					superUMA = new SuperUMA(aSep);
					lstSuperUMAs.add(superUMA);
				}
			
				Iterator<Separacao> ite2 = po.lSep.iterator();
				while (ite2.hasNext()){
					Separacao sep = ite2.next();
					// Skips separations already placed in any bin and those whose need would push
					// the bin past qtdMaxUMA.
					if ((sep.alocada) || (superUMA.qtdUMAEmUso + sep.qtdUMANecessario) > aSep.qtdMaxUMA.intValue())
						continue;
					superUMA.lSep.add(sep);
					superUMA.qtdUMAEmUso += sep.qtdUMANecessario;
					qtdMergedOnThisIteration++;
					sep.alocada = true;
					
					if (maximoPedidosPorUMA > 0 && superUMA.lSep.size() >= maximoPedidosPorUMA) {
						superUMA = null; //Cria outra super UMA já a caminho...
						// Leaving the outer loop ends the round, so the next round opens a new bin
						// and walks the keys again from the first one.
						break produtos; 
					}
				}
			} 
			
			if (qtdMergedOnThisIteration == 0) { //Significa que:
				if (superUMA.lSep.isEmpty()) { //Nenhuma separação conseguiu ser encaixada em uma UMA vazia... isso é um problema porque vai dar loop
					throw new IllegalStateException("Falha no agrupamento de separações: Nenhuma separação agrupada em uma rodada.");
				} else {               //Nem pode haver mais UMAs ou espaço na mesma para encaixar outra... mas a lista de produtos não tá vazia.
					superUMA = null; //Forçando superUMA null vai reiniciar e criar outra já a caminho
				}
			}
			
			// Drops keys whose separations are all placed; the loop ends once every separation is
			// in some bin.
			removeProdutosJaAlocadas(lstPorProduto);
		}
		
		return lstSuperUMAs;
	}
	
	/**
	 * Builds one resulting separation per bin. A bin of one returns its separation unchanged and
	 * an empty bin yields nothing. A bin of two or more yields a new mother Separacao with number
	 * ZERO, the bin's UMA total, the bin's list as its children, and items summed by key.
	 */
	private Collection<Separacao> gerarSeparacoesPorUMA(Collection<SuperUMA> lstSuperUMAs) {
		Collection<Separacao> result = new ArrayList<>();
		
		for (SuperUMA sUma : lstSuperUMAs) {
			Separacao sep = null;
			
			if (sUma.lSep.size() == 1) {
				sep = sUma.lSep.iterator().next();
				// Clears the flag set during packing, so the returned separation is reported as
				// unallocated again.
				sep.alocada = false;
				result.add(sep);
				continue;
			} else if (sUma.lSep.isEmpty()) {
				continue;
			}
			
			sep = new Separacao(BigDecimal.ZERO);
			sep.codAreaSep = sUma.areaSep.cod;
			sep.qtdUMANecessario = sUma.qtdUMAEmUso;
			// The children collection is the bin's own list object, not a copy.
			sep.separacoesFilhas = sUma.lSep;
			result.add(sep);
			
			sep.pesoTotalItens = BigDecimal.ZERO;
			sep.m3TotalItens = BigDecimal.ZERO;
			
			Map<String, Separacao.Item> mItens = new HashMap<>();
			for (Separacao sepFilha : sUma.lSep) {
				for (Separacao.Item itemSep : sepFilha.itens) {
					Separacao.Item itemAgrupado = mItens.get(itemSep.getChave());
					if (itemAgrupado == null) {
						itemAgrupado = new Separacao.Item(itemSep.codProd, itemSep.controle, itemSep.vol, itemSep.codEndOrig);
						itemAgrupado.qtd = BigDecimal.ZERO;
						itemAgrupado.peso = BigDecimal.ZERO;
						itemAgrupado.m3 = BigDecimal.ZERO;
						mItens.put(itemAgrupado.getChave(), itemAgrupado);
					}
					
					// Items with the same key merge across children; for example quantities 5 and
					// 3 of the same key give one item of 8, with weight and volume added the same
					// way.
					itemAgrupado.qtd = itemAgrupado.qtd.add(itemSep.qtd);
					itemAgrupado.peso = itemAgrupado.peso.add(itemSep.peso);
					itemAgrupado.m3 = itemAgrupado.m3.add(itemSep.m3);
					
					// Totals are summed again from the children's items instead of being copied
					// from the children's totals.
					sep.pesoTotalItens = sep.pesoTotalItens.add(itemSep.peso);
					sep.m3TotalItens = sep.m3TotalItens.add(itemSep.m3); 
				}
			}
			
			// Item order comes from a HashMap, so mother items are created in no fixed order.
			sep.itens = new ArrayList<>(mItens.values());
			
		}
		return result;
	}
	
	/**
	 * Removes a key entry once every separation in its list is placed. Separations placed through
	 * another key count as well.
	 */
	private void removeProdutosJaAlocadas(List<ProdutoOnda> lstPorProduto) {
		Iterator<ProdutoOnda> ite = lstPorProduto.iterator();
		while (ite.hasNext()) {
			ProdutoOnda po = ite.next();
			
			int mergedCount = 0;
			for (Separacao sep : po.lSep) {
				if (sep.alocada)
					++mergedCount;
			}
			
			if (mergedCount >= po.lSep.size())
				ite.remove();
		}
	}

	/**
	 * Builds one entry per item key (product, controle, volume and origin address), each listing
	 * the separations that contain the key. Entries are sorted by how many separations share the
	 * key, largest first; within an entry, separations are sorted by total weight ascending, then
	 * by total volume ascending. Example: a key found in A, B and C comes before a key found only
	 * in B.
	 */
	private static List<ProdutoOnda> agruparProdutos(Collection<Separacao> separacoes) {
		
		Map<String, ProdutoOnda> porProduto = new HashMap<>();
		
		Iterator<Separacao> ite = separacoes.iterator();
		while (ite.hasNext()) {
			Separacao sep = ite.next();
			for (Separacao.Item item : sep.itens) {
				String chaveProduto = item.getChave();
				ProdutoOnda po = porProduto.get(chaveProduto);
				if (po == null) {
					porProduto.put(chaveProduto, po = new ProdutoOnda());
				}
				
				// A separation holding two items with the same key is listed once for that key.
				if (!po.mSep.containsKey(sep.nuSeparacao)) {
					po.mSep.put(sep.nuSeparacao, sep);
					po.lSep.add(sep);
				}
			}
		}
		
		List<ProdutoOnda> result = new ArrayList<>(porProduto.values());
		Collections.sort(result, new Comparator<ProdutoOnda>() {
			public int compare(ProdutoOnda o1, ProdutoOnda o2) {
				// Descending order, since the second count is subtracted from the first.
				return o2.mSep.size() - o1.mSep.size();
			}
		});
		
		Comparator<Separacao> sepOrder = new Comparator<Separacao>() {
			public int compare(Separacao o1, Separacao o2) {
				// Compares through double values; equal weight and volume give 0, and the stable
				// sort then keeps the input order.
				if (o1.pesoTotalItens.doubleValue() < o2.pesoTotalItens.doubleValue()) {
					return -1;
				} else if (o1.pesoTotalItens.doubleValue() > o2.pesoTotalItens.doubleValue()) {
					return +1;
				} else {
					if (o1.m3TotalItens.doubleValue() < o2.m3TotalItens.doubleValue()) {
						return -1;
					} else if (o1.m3TotalItens.doubleValue() > o2.m3TotalItens.doubleValue()) {
						return +1;
					}
					
					return 0;
				}
			}
		};
		
		for (ProdutoOnda po : result) {
			Collections.sort(po.lSep, sepOrder);
		}
		
		return result;
	}
	
	/**
	 * Reads the grouping limits per area for the given separations. Each limit comes from the
	 * load-order company when its USASEPAGRUPROD is 'S', otherwise from the area. Only separations
	 * with grouping enabled, SITUACAO 1 and a non-zero note number count. GROUP BY merges
	 * identical rows, but an area that yields two different limit sets keeps only the last row
	 * read, since the map is keyed by area code.
	 */
	public Map<BigDecimal, AreaSep> buildMetaArea(Collection<BigDecimal> nuSeparacoes) throws Exception {
		Map<BigDecimal, AreaSep> metaArea = new HashMap<>();
		
		NativeSql queBuscaInfoAreaSep = new NativeSql(jdbc);
		queBuscaInfoAreaSep.appendSql("SELECT ");
		queBuscaInfoAreaSep.appendSql("\t\tX.CODAREASEP,");
		queBuscaInfoAreaSep.appendSql("\t\tX.QTCHECKSEP,");
		queBuscaInfoAreaSep.appendSql("\t\tX.PESMAXSEPAGRU,");
		queBuscaInfoAreaSep.appendSql("\t\tX.QTPEDSEPAGR,");
		queBuscaInfoAreaSep.appendSql("\t\tX.VOLCHECKSEPROD");
		queBuscaInfoAreaSep.appendSql("\t\tFROM(");
		queBuscaInfoAreaSep.appendSql("\t\t\tSELECT SEP.CODAREASEP, ");
		queBuscaInfoAreaSep.appendSql("\t\t\t  CASE WHEN EMP.USASEPAGRUPROD = 'S' THEN EMP.QTCHECKSEP ELSE ARS.QTCHECKSEP END AS QTCHECKSEP, ");
		queBuscaInfoAreaSep.appendSql("\t\t\t  CASE WHEN EMP.USASEPAGRUPROD = 'S' THEN EMP.PESMAXSEPAGRU ELSE ARS.PESMAXSEPAGRU END AS PESMAXSEPAGRU, ");
		queBuscaInfoAreaSep.appendSql("\t\t\t  CASE WHEN EMP.USASEPAGRUPROD = 'S' THEN EMP.QTPEDSEPAGR ELSE ARS.QTPEDSEPAGR END AS QTPEDSEPAGR, ");
		queBuscaInfoAreaSep.appendSql("\t\t\t  CASE WHEN EMP.USASEPAGRUPROD = 'S' THEN EMP.VOLCHECKSEPROD ELSE ARS.VOLCHECKSEPROD END AS VOLCHECKSEPROD ");
		queBuscaInfoAreaSep.appendSql("\t\t\tFROM TGWSEP SEP ");
		queBuscaInfoAreaSep.appendSql("\t\t\t  INNER JOIN TGFEMP EMP ON (SEP.CODEMPOC = EMP.CODEMP) ");
		queBuscaInfoAreaSep.appendSql("\t\t\t  INNER JOIN TGWARS ARS ON (SEP.CODAREASEP = ARS.CODAREASEP) ");
		queBuscaInfoAreaSep.appendSql("\t\t\tWHERE ");
		queBuscaInfoAreaSep.appendSql("\t\t\t (EMP.USASEPAGRUPROD = 'S' OR (EMP.USASEPAGRUPROD = 'A' AND ARS.USASEPAGRUPROD = 'S')) ");
		// Placeholder that is replaced by an IN clause over nuSeparacoes once the text is
		// complete.
		queBuscaInfoAreaSep.appendSql("\t\t\t AND /*IN_SEP.NUSEPARACAO*/  ");
		queBuscaInfoAreaSep.appendSql("\t\t\t AND SEP.SITUACAO = 1  ");
		queBuscaInfoAreaSep.appendSql("\t\t\t AND nullValue(SEP.NUMNOTA, 0) <> 0  ");
		queBuscaInfoAreaSep.appendSql("\t\t) X ");
		queBuscaInfoAreaSep.appendSql("\t\tGROUP BY X.CODAREASEP,X.QTCHECKSEP,X.PESMAXSEPAGRU,X.QTPEDSEPAGR,X.VOLCHECKSEPROD ");

		// The replacement edits the statement's own SQL buffer, so it must happen before
		// executeQuery.
		StringUtils.replaceString("/*IN_SEP.NUSEPARACAO*/", SQLUtils.buildINClauseByValues("SEP.NUSEPARACAO", nuSeparacoes), queBuscaInfoAreaSep.getSqlBuf(), true);

		ResultSet rs = null;
		try {
			rs = queBuscaInfoAreaSep.executeQuery();
			while (rs.next()) {
				// Column to field mapping: PESMAXSEPAGRU is the UMA weight limit, VOLCHECKSEPROD
				// the UMA volume limit, QTCHECKSEP the UMA count per cart and QTPEDSEPAGR the
				// separations-per-bin limit.
				AreaSep p = new AreaSep(rs.getBigDecimal("CODAREASEP"), rs.getBigDecimal("PESMAXSEPAGRU"), rs.getBigDecimal("VOLCHECKSEPROD"),
						rs.getBigDecimal("QTCHECKSEP"), rs.getBigDecimal("QTPEDSEPAGR"));
				metaArea.put(p.cod, p);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queBuscaInfoAreaSep);
		}

		return metaArea;
	}
	
	/**
	 * Reads one row per task item of the given separations and rebuilds the Separacao objects, one
	 * per separation number, each holding its items and totals. Separations are grouped under the
	 * key "ORDEMCARGA:CODEMPOC", for example "1234:1". Here the grouping switch is read from the
	 * company on the task item, whereas buildMetaArea reads it from the separation's load-order
	 * company. Rows come ordered by load order, but the HashMap result keeps no order among keys.
	 */
	public Map<String, Collection<Separacao>> buildSeparacoes(Collection<BigDecimal> nuSeparacoes) throws Exception {
		NativeSql queBuscaSeparacoes = new NativeSql(jdbc);
		queBuscaSeparacoes.appendSql(" SELECT SEP.NUSEPARACAO, ");
		queBuscaSeparacoes.appendSql("    SEP.CODAREASEP, ");
		queBuscaSeparacoes.appendSql("    SEP.ORDEMCARGA, ");
		queBuscaSeparacoes.appendSql("    SEP.CODEMPOC, ");
		queBuscaSeparacoes.appendSql("    ITT.CODPROD, ");
		queBuscaSeparacoes.appendSql("    ITT.CONTROLE, ");
		queBuscaSeparacoes.appendSql("    ITT.QTDORIG, ");
		queBuscaSeparacoes.appendSql("    ITT.CODENDORIGEM, ");
		queBuscaSeparacoes.appendSql("    ITT.CODVOLORIG, ");
		// Weight and volume of an item are its standard volume quantity times the product's gross
		// weight or m3.
		queBuscaSeparacoes.appendSql("    nullValue(ITT.QTDVOLPAD * PRO.PESOBRUTO, 0) AS PESOBRUTO, ");
		queBuscaSeparacoes.appendSql("    nullValue(ITT.QTDVOLPAD * PRO.M3, 0) AS M3 ");
		queBuscaSeparacoes.appendSql(" FROM TGWSEP SEP ");
		queBuscaSeparacoes.appendSql("     INNER JOIN TGWITT ITT ON (SEP.NUTAREFA = ITT.NUTAREFA) ");
		queBuscaSeparacoes.appendSql("     INNER JOIN TGFEMP EMP ON (ITT.CODEMP = EMP.CODEMP) ");
		queBuscaSeparacoes.appendSql("     INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITT.CODPROD) ");
		queBuscaSeparacoes.appendSql(" \t   INNER JOIN TGWARS ARS ON (SEP.CODAREASEP = ARS.CODAREASEP) ");
		queBuscaSeparacoes.appendSql(" WHERE (EMP.USASEPAGRUPROD = 'S' ");
		queBuscaSeparacoes.appendSql("    OR (EMP.USASEPAGRUPROD = 'A' AND ARS.USASEPAGRUPROD = 'S')) ");
		queBuscaSeparacoes.appendSql(" \t AND /*IN_SEP.NUSEPARACAO*/ ");
		queBuscaSeparacoes.appendSql(" \t AND SEP.SITUACAO = 1 --ENVIADO PARA SEPARAÇÃO ");
		queBuscaSeparacoes.appendSql(" \t AND nullValue(SEP.NUMNOTA, 0) <> 0 ");
		queBuscaSeparacoes.appendSql(" \t ORDER BY SEP.ORDEMCARGA ");

		StringUtils.replaceString("/*IN_SEP.NUSEPARACAO*/", SQLUtils.buildINClauseByValues("SEP.NUSEPARACAO", nuSeparacoes), queBuscaSeparacoes.getSqlBuf(), true);

		ResultSet rs = null;
		Map<String, Collection<Separacao>> mapSeparacoesPorOC = new HashMap<>();
		try {
			rs = queBuscaSeparacoes.executeQuery();
			Map<BigDecimal, Separacao> mapSeparacao = new HashMap<>();
			while (rs.next()) {
				BigDecimal nuSeparacao = rs.getBigDecimal("NUSEPARACAO");
				// Both parts are concatenated as BigDecimal strings, so a null part appears as
				// "null" in the key.
				String ordemCarga = rs.getBigDecimal("ORDEMCARGA") + ":" + rs.getBigDecimal("CODEMPOC");
				Separacao sep;
				
				// The first row of a separation creates it and adds it to its load-order list.
				// Later rows reuse the same object, so each separation appears in one list only
				// once.
				if (!mapSeparacao.containsKey(nuSeparacao)) {
					sep = new Separacao(nuSeparacao);
					sep.setCodAreaSep(rs.getBigDecimal("CODAREASEP"));
					mapSeparacao.put(nuSeparacao, sep);

					if (!mapSeparacoesPorOC.containsKey(ordemCarga)) {
						Collection<Separacao> separacoes = new ArrayList<Separacao>();
						separacoes.add(sep);
						mapSeparacoesPorOC.put(ordemCarga, separacoes);
					} else {
						mapSeparacoesPorOC.get(ordemCarga).add(sep);
					}
				} else {
					sep = mapSeparacao.get(nuSeparacao);
				}

				Separacao.Item item = new Separacao.Item(rs.getBigDecimal("CODPROD"), rs.getString("CONTROLE"), rs.getString("CODVOLORIG"), rs.getBigDecimal("CODENDORIGEM"));
				item.setQtd(rs.getBigDecimal("QTDORIG"));
				item.setPeso(rs.getBigDecimal("PESOBRUTO"));
				item.setM3(rs.getBigDecimal("M3"));
				// addItem adds weight and volume to the totals. A null product weight or volume
				// is read as zero.
				sep.addItem(item);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queBuscaSeparacoes);
		}
		
		return mapSeparacoesPorOC;
	}
	
	/**
	 * Writes one mother task and separation per key, cloned from the separation whose number the
	 * caller set on the key. One mother item is created per summed item, with destination address,
	 * area, company and CODLOCAL 0 set explicitly. Each item is linked to the child items listed
	 * under its key in mapLigacoesSeparacaoInfo, and their dependencies are moved. Unlike
	 * gravarSeparacoesMaes, it neither sets QTDCHECKOUTS nor points the children's NUSEPMAE at the
	 * mother. Every item key must have an entry in the link map, since the collection fetched for
	 * it is iterated without a null check.
	 */
	public void processarFlowRackAgrupado(Map<KeyOrdemEmpresaAreaSep, Map<String, Separacao.Item>> mapTarefasPorAreaOC, Map<String, Collection<LigacaoSeparacaoInfo>> mapLigacoesSeparacaoInfo) throws Exception {
		for (Entry<KeyOrdemEmpresaAreaSep, Map<String, Separacao.Item>> entryTarefasPorAreaOC : mapTarefasPorAreaOC.entrySet()) {
			KeyOrdemEmpresaAreaSep keyMapOrdemEmpresaArea = entryTarefasPorAreaOC.getKey();
			// The template number is set on the key by the caller; the constructor does not set
			// it.
			DynamicVO modeloSepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", keyMapOrdemEmpresaArea.getNuSeparacao());
			
			DynamicVO cabTarefaMaeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
			cabTarefaMaeVO.setProperty("CODTAREFA", BigDecimal.valueOf(3L));                               
			cabTarefaMaeVO.setProperty("SITUACAO", "A");
			cabTarefaMaeVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			cabTarefaMaeVO.setProperty("DTALTER", TimeUtils.getNow());
			cabTarefaMaeVO.setProperty("DTTAREFA", TimeUtils.getNow());
			cabTarefaMaeVO.setProperty("CODEMPOC", modeloSepVO.asBigDecimal("CODEMPOC"));
			cabTarefaMaeVO.setProperty("ORDEMCARGA", modeloSepVO.asBigDecimal("ORDEMCARGA"));
			cabTarefaMaeVO = (DynamicVO) dwfEntityFacade.createEntity("Tarefa", (EntityVO) cabTarefaMaeVO).getValueObject();
			
			// The clone is cleared the same way as in gravarSeparacoesMaes, so the mother gets its
			// own number and no note.
			DynamicVO novaSepMae = modeloSepVO.buildClone();
			novaSepMae.setProperty("NUSEPARACAO", null);
			novaSepMae.setProperty("NUNOTA", null);
			novaSepMae.setProperty("NUMNOTA", null);
			novaSepMae.setProperty("NUTAREFA", cabTarefaMaeVO.asBigDecimal("NUTAREFA"));
			novaSepMae = (DynamicVO) dwfEntityFacade.createEntity("Separacao", (EntityVO) novaSepMae).getValueObject();
			
			Map<String, Separacao.Item> mapItemTarefaAgrupado = entryTarefasPorAreaOC.getValue();
			for (Entry<String, Separacao.Item> entryItemTarefa : mapItemTarefaAgrupado.entrySet()) {
				Separacao.Item itemTarefaAgrupado = entryItemTarefa.getValue();
				// Starts from the default item, not from a child item, so every column not set
				// here keeps its default.
				DynamicVO novoItemTarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
				novoItemTarefaVO.setProperty("NUTAREFA", cabTarefaMaeVO.asBigDecimal("NUTAREFA"));
				novoItemTarefaVO.setProperty("CODPROD", itemTarefaAgrupado.codProd); 
				novoItemTarefaVO.setProperty("CODENDORIGEM", itemTarefaAgrupado.codEndOrig);
				novoItemTarefaVO.setProperty("QTDORIG", itemTarefaAgrupado.qtd);
				novoItemTarefaVO.setProperty("CODVOLORIG", itemTarefaAgrupado.vol);
				novoItemTarefaVO.setProperty("QTDDEST", itemTarefaAgrupado.qtd);
				novoItemTarefaVO.setProperty("CODVOLDEST", itemTarefaAgrupado.vol);
				novoItemTarefaVO.setProperty("CODENDDESTINO", itemTarefaAgrupado.codEndDest);
				novoItemTarefaVO.setProperty("CONTROLE", itemTarefaAgrupado.controle);
				novoItemTarefaVO.setProperty("CODAREASEP", keyMapOrdemEmpresaArea.codAreaSep);
				novoItemTarefaVO.setProperty("CODEMP", keyMapOrdemEmpresaArea.codEmpOC);
				novoItemTarefaVO.setProperty("CODLOCAL", BigDecimal.ZERO);
				novoItemTarefaVO.setProperty("SITUACAO", "A");
				novoItemTarefaVO = (DynamicVO) dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) novoItemTarefaVO).getValueObject();
				
				Collection<LigacaoSeparacaoInfo> ligacoesSeparacaoInfo = mapLigacoesSeparacaoInfo.get(itemTarefaAgrupado.getChave());
				// Link data comes from the caller, so QTDFILHA is whatever quantity the caller
				// recorded per child item.
				for (LigacaoSeparacaoInfo ligacaoSeparacaoInfo : ligacoesSeparacaoInfo) {
					DynamicVO ligSeparacaoAgrupadaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LigacaoSeparacaoAgrupada");
					ligSeparacaoAgrupadaVO.setProperty("NUSEPFILHA", ligacaoSeparacaoInfo.nuSeparacaoFilha);
					ligSeparacaoAgrupadaVO.setProperty("SEQITTFILHA", ligacaoSeparacaoInfo.seqIttFilha);
					ligSeparacaoAgrupadaVO.setProperty("NUSEPMAE", novaSepMae.asBigDecimal("NUSEPARACAO"));
					ligSeparacaoAgrupadaVO.setProperty("SEQITTMAE", novoItemTarefaVO.asBigDecimal("SEQUENCIA"));
					ligSeparacaoAgrupadaVO.setProperty("QTDFILHA", ligacaoSeparacaoInfo.qtdFilha);
					dwfEntityFacade.createEntity("LigacaoSeparacaoAgrupada", (EntityVO) ligSeparacaoAgrupadaVO);
					
					alterarLigacaoTarefaDependente(ligacaoSeparacaoInfo, novoItemTarefaVO.asBigDecimal("NUTAREFA"), novoItemTarefaVO.asBigDecimal("SEQUENCIA"));
				}				
			}
		}
	}
	
	/**
	 * Finds the dependency rows that point at the child item and moves them to the mother item.
	 * When the same dependent item already depends on the mother item, the child's row is deleted
	 * instead, so there is no duplicate. Example: items of two children both needed by task 500,
	 * sequence 1: the first row is repointed, the second finds that row and is removed.
	 */
	private void alterarLigacaoTarefaDependente(LigacaoSeparacaoInfo ligacaoSeparacaoInfo, BigDecimal nuTarefaMae, BigDecimal seqItemtarefaMae) throws Exception {
		Collection<PersistentLocalEntity> tarefasDependentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TarefaDependente", " this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ? " , new Object[] { ligacaoSeparacaoInfo.nuTarefaFilha, ligacaoSeparacaoInfo.seqIttFilha}));
		for (PersistentLocalEntity tarefasDepEntity : tarefasDependentes) {
			DynamicVO tarefaDependenteVO = (DynamicVO)tarefasDepEntity.getValueObject();
			try {
				// The lookup uses the mother task, mother sequence, dependent task and dependent
				// sequence as key; a FinderException from it is read as "no such row yet".
				dwfEntityFacade.findEntityByPrimaryKeyAsVO("TarefaDependente", new Object[] {nuTarefaMae, seqItemtarefaMae, tarefaDependenteVO.asBigDecimal("NUTAREFA"), tarefaDependenteVO.asBigDecimal("SEQUENCIA")});
				tarefasDepEntity.remove();
			} catch(FinderException e) {
				tarefaDependenteVO.setProperty("NUTAREFADEP", nuTarefaMae);
				tarefaDependenteVO.setProperty("SEQUENCIADEP", seqItemtarefaMae);
				tarefasDepEntity.setValueObject(tarefaDependenteVO);
			}
		}
	}
	
	/**
	 * Grouping limits of one area as read by buildMetaArea; fields are read directly by agrupar
	 * and montaUMAs.
	 */
	public static class AreaSep {
		BigDecimal cod;
		/**
		 * Weight limit of one UMA; zero or less switches the weight test off.
		 */
		BigDecimal pesoMaxUMA;
		/**
		 * Volume limit of one UMA, passed in through the constructor's maxUMA parameter.
		 */
		BigDecimal m3MaxUMA;
		/**
		 * UMAs per cart: a bin may hold separations whose needs add up to this value at most.
		 */
		BigDecimal qtdMaxUMA;
		/**
		 * Largest number of separations in one bin; zero or less means no cap.
		 */
		BigDecimal qtdMaxPedUMA;

		public AreaSep(BigDecimal cod, BigDecimal pesoMaxUMA, BigDecimal maxUMA, BigDecimal qtdMaxUMA, BigDecimal qtdMaxPedUMA) {
			super();
			this.cod = cod;
			this.pesoMaxUMA = pesoMaxUMA;
			this.m3MaxUMA = maxUMA;
			this.qtdMaxUMA = qtdMaxUMA;
			this.qtdMaxPedUMA = qtdMaxPedUMA;
		}
	}
	
	/**
	 * A picking order in memory: its items and running totals, its area, the UMA need worked out
	 * by agrupar, the packing flag, and, for mothers only, its children.
	 */
	public static class Separacao {
		private Collection<Item> itens;
		/**
		 * The database number for loaded separations; mothers built in gerarSeparacoesPorUMA keep
		 * ZERO.
		 */
		private BigDecimal nuSeparacao;
		private BigDecimal codAreaSep;
		private BigDecimal pesoTotalItens;
		private BigDecimal m3TotalItens;
		/**
		 * Whole UMAs needed; for a mother it is the bin total.
		 */
		private int qtdUMANecessario;
		/**
		 * Set when montaUMAs places the separation in a bin, and cleared again for a bin of one.
		 */
		private boolean alocada;
		/**
		 * Null unless the separation was built as the mother of a bin; gravarSeparacoesMaes
		 * chooses its path from this.
		 */
		private Collection<Separacao> separacoesFilhas;
		
		public Separacao(BigDecimal nuSeparacao) {
			this.nuSeparacao = nuSeparacao;
			this.itens = new ArrayList<Item>();
			this.pesoTotalItens = BigDecimal.ZERO;
			this.m3TotalItens = BigDecimal.ZERO;
		}

		/**
		 * Keeps the totals in step with the item list. Weight and volume of the item must be set
		 * first, because BigDecimal.add rejects null.
		 */
		public void addItem(Item item) {
			itens.add(item);
			pesoTotalItens = pesoTotalItens.add(item.peso);
			m3TotalItens = m3TotalItens.add(item.m3);
		}

		/**
		 * One picking line. Items sharing the key of getChave are treated as the same line when
		 * grouping and merging.
		 */
		public static class Item {
			BigDecimal codProd;
			String controle;
			BigDecimal codEndOrig;
			BigDecimal codEndDest;
			BigDecimal qtd;
			String vol;
			BigDecimal peso;
			BigDecimal m3;

			public Item(BigDecimal codProd, String controle, String vol, BigDecimal codEndOrig) {
				this.codProd = codProd;
				this.controle = controle;
				this.vol = vol;
				this.codEndOrig = codEndOrig;
			}
			
			/**
			 * Adds a destination address, which processarFlowRackAgrupado writes into
			 * CODENDDESTINO.
			 */
			public Item(BigDecimal codProd, String controle, String vol, BigDecimal codEndOrig, BigDecimal codEndDest) {
				this.codProd = codProd;
				this.controle = controle;
				this.vol = vol;
				this.codEndOrig = codEndOrig;
				this.codEndDest = codEndDest;
			}

			/**
			 * Key of the form product:controle:volume:origin address, for example "10:L1:CX:300".
			 * A null part appears as "null", so null values with the same layout still match.
			 */
			public String getChave() {
				return codProd + ":" + controle + ":" + vol + ":" + codEndOrig;
			}

			public void setQtd(BigDecimal qtd) {
				this.qtd = qtd;
			}

			public void setPeso(BigDecimal peso) {
				this.peso = peso;
			}

			public void setM3(BigDecimal m3) {
				this.m3 = m3;
			}

			public BigDecimal getCodProd() {
				return codProd;
			}

			public String getControle() {
				return controle;
			}

			public String getVol() {
				return vol;
			}

			public BigDecimal getQtd() {
				return qtd;
			}

			public BigDecimal getPeso() {
				return peso;
			}

			public BigDecimal getM3() {
				return m3;
			}

			public BigDecimal getCodEndOrig() {
				return codEndOrig;
			}

			public void setCodEndOrig(BigDecimal codEndOrig) {
				this.codEndOrig = codEndOrig;
			}

			public BigDecimal getCodEndDest() {
				return codEndDest;
			}

			public void setCodEndDest(BigDecimal codEndDest) {
				this.codEndDest = codEndDest;
			}
		}

		@Override
		public String toString() {
			// Debug text of the separation header and each item; area, need and children are not
			// printed.
			StringBuffer buf = new StringBuffer();
			buf.append("#Sep[nuSeparacao:").append(nuSeparacao).append(",merged:").append(alocada).append(",pesoSep:").append(pesoTotalItens).append(",m3Sep:").append(m3TotalItens).append("]");
			buf.append("\nItens:");

			for (Item i : itens) {
				buf.append("\n").append("\tProd: ").append(i.codProd);
				buf.append("\n").append("\tControle: ").append(i.controle);
				buf.append("\n").append("\tQtd: ").append(i.qtd);
				buf.append("\n").append("\tPeso: ").append(i.peso);
				buf.append("\n").append("\tM3: ").append(i.m3);
				buf.append("\n").append("\t-----------\n");
			}
			return buf.toString();
		}

		public BigDecimal getCodAreaSep() {
			return codAreaSep;
		}

		public void setCodAreaSep(BigDecimal codAreaSep) {
			this.codAreaSep = codAreaSep;
		}

		public Collection<Item> getItens() {
			return itens;
		}

		public BigDecimal getNuSeparacao() {
			return nuSeparacao;
		}

		public BigDecimal getPesoTotalItens() {
			return pesoTotalItens;
		}

		public BigDecimal getM3TotalItens() {
			return m3TotalItens;
		}

		public int getQtdUMANecessario() {
			return qtdUMANecessario;
		}

		public boolean isAlocada() {
			return alocada;
		}

		public Collection<Separacao> getSeparacoesFilhas() {
			return separacoesFilhas;
		}
	}
	
	/**
	 * Per item key: mSep blocks duplicates by separation number, and lSep holds the order that
	 * packing walks.
	 */
	private static class ProdutoOnda {
		Map<BigDecimal, Separacao> mSep = new HashMap<>();
		List<Separacao> lSep = new ArrayList<>();
	}

	/**
	 * One bin being filled by montaUMAs, with its UMA total so far and its separations in
	 * placement order.
	 */
	private static class SuperUMA {
		private int qtdUMAEmUso;
		private AreaSep areaSep;
		private Collection<Separacao> lSep = new ArrayList<>();

		public SuperUMA(AreaSep areaSep) {
			this.areaSep = areaSep;
		}
	}
	
	public static class Produto {
		BigDecimal cod;
		BigDecimal peso;
		BigDecimal m3;
		
		public Produto(BigDecimal cod, BigDecimal peso, BigDecimal m3) {
			super();
			this.cod = cod;
			this.peso = peso;
			this.m3 = m3;
		}

		public BigDecimal getCod() {
			return cod;
		}

		public BigDecimal getPeso() {
			return peso;
		}

		public BigDecimal getM3() {
			return m3;
		}
		
	}
	
	/**
	 * Ties one child item to a mother item. nuTarefaFilha and seqIttFilha locate the child item
	 * for dependency moves; qtdFilha is the part of the mother quantity coming from that child.
	 */
	public static class LigacaoSeparacaoInfo {
		BigDecimal nuSeparacaoFilha;
		BigDecimal nuTarefaFilha;
		BigDecimal seqIttFilha;
		BigDecimal qtdFilha;
		
		public LigacaoSeparacaoInfo(BigDecimal nuSeparacaoFilha, BigDecimal nuTarefaFilha, BigDecimal seqIttFilha, BigDecimal qtdFilha) {
			this.nuSeparacaoFilha = nuSeparacaoFilha;
			this.nuTarefaFilha = nuTarefaFilha;
			this.seqIttFilha = seqIttFilha;
			this.qtdFilha = qtdFilha;
		}

		public BigDecimal getNuSeparacaoFilha() {
			return nuSeparacaoFilha;
		}

		public void setNuSeparacaoFilha(BigDecimal nuSeparacaoFilha) {
			this.nuSeparacaoFilha = nuSeparacaoFilha;
		}

		public BigDecimal getNuTarefaFilha() {
			return nuTarefaFilha;
		}

		public void setNuTarefaFilha(BigDecimal nuTarefaFilha) {
			this.nuTarefaFilha = nuTarefaFilha;
		}

		public BigDecimal getSeqIttFilha() {
			return seqIttFilha;
		}

		public void setSeqIttFilha(BigDecimal seqIttFilha) {
			this.seqIttFilha = seqIttFilha;
		}

		public BigDecimal getQtdFilha() {
			return qtdFilha;
		}

		public void setQtdFilha(BigDecimal qtdFilha) {
			this.qtdFilha = qtdFilha;
		}
	}
	
	/**
	 * Map key for processarFlowRackAgrupado. Equality and hash use load order, company and area
	 * only, so nuSeparacao can be set without changing which entry a key matches. A HashMap keeps
	 * the first key object inserted, together with that key's nuSeparacao.
	 */
	public static class KeyOrdemEmpresaAreaSep {
		BigDecimal ordemCarga;
		BigDecimal codEmpOC;
		BigDecimal codAreaSep;
		BigDecimal nuSeparacao;
		
		public KeyOrdemEmpresaAreaSep(BigDecimal ordemCarga, BigDecimal codEmpOC, BigDecimal codAreaSep) {
			super();
			this.ordemCarga = ordemCarga;
			this.codEmpOC = codEmpOC;
			this.codAreaSep = codAreaSep;
		}

		public BigDecimal getOrdemCarga() {
			return ordemCarga;
		}
		
		public void setOrdemCarga(BigDecimal ordemCarga) {
			this.ordemCarga = ordemCarga;
		}
		
		public BigDecimal getCodEmpOC() {
			return codEmpOC;
		}

		public void setCodEmpOC(BigDecimal codEmpOC) {
			this.codEmpOC = codEmpOC;
		}

		public BigDecimal getCodAreaSep() {
			return codAreaSep;
		}

		public void setCodAreaSep(BigDecimal codAreaSep) {
			this.codAreaSep = codAreaSep;
		}

		public BigDecimal getNuSeparacao() {
			return nuSeparacao;
		}

		public void setNuSeparacao(BigDecimal nuSeparacao) {
			this.nuSeparacao = nuSeparacao;
		}
		
		@Override
		public int hashCode() {
			// Standard 31-based hash over the three equality fields, with null counted as 0, so it
			// agrees with equals.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codAreaSep == null) ? 0 : codAreaSep.hashCode());
			result = prime * result + ((codEmpOC == null) ? 0 : codEmpOC.hashCode());
			result = prime * result + ((ordemCarga == null) ? 0 : ordemCarga.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			KeyOrdemEmpresaAreaSep other = (KeyOrdemEmpresaAreaSep) obj;
			// Each field must be null on both sides or equal by BigDecimal.equals, which also
			// compares scale, so 1 and 1.0 count as different.
			if (codAreaSep == null) {
				if (other.codAreaSep != null)
					return false;
			} else if (!codAreaSep.equals(other.codAreaSep))
				return false;
			if (codEmpOC == null) {
				if (other.codEmpOC != null)
					return false;
			} else if (!codEmpOC.equals(other.codEmpOC))
				return false;
			if (ordemCarga == null) {
				if (other.ordemCarga != null)
					return false;
			} else if (!ordemCarga.equals(other.ordemCarga))
				return false;
			return true;
		}	
	}
	
}
