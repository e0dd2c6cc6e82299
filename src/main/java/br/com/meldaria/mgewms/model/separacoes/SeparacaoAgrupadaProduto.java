/*
 * Builds separation tasks for a normal wave, grouped by separation area, for the picks located in
 * areas whose type is "L". First it moves those picks out of the shared task extract into per-area
 * copies of each order item, dropping items left with no picks. Then, for each area, it persists
 * one task and one separation header, writes every item and pick under that separation, and writes
 * task lines with quantities summed per pick. The persistirXxx calls come from RegrasSeparacao,
 * and their order matters: item lines are written before quantities are overwritten by the summed
 * totals.
 */
package br.com.meldaria.mgewms.model.separacoes;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgewms.model.builders.WMSPicking;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.mgewms.model.helpper.TipoOnda;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SeparacaoAgrupadaProduto extends RegrasSeparacao {

    public SeparacaoAgrupadaProduto(ExpedicaoMercadoriaHelper expedicaoHelper, ExtratoTarefas extratoTarefas, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        super(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
    }

    @Override
    public void gerarSeparacao() throws Exception {

        // Runs only for normal separation waves, and when separation by conference area is enabled
        // only if the wave was sent by load order (enviadoPorOC).
        if ((expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.SEPARACAO_NORMAL)) &&
                (!expedicaoHelper.isParamSeparacaoPorAreaConferencia() ||
                        (expedicaoHelper.isParamSeparacaoPorAreaConferencia() && expedicaoHelper.enviadoPorOC()))) {

            // Maps area code to the item copies that will form that area's task; the same order
            // item can appear in several areas through separate copies.
            Map<BigDecimal, Collection<ExtratoProdutos.ItemPedido>> tarefasPorAreaSeparacao = new HashMap<>();
            for (Iterator<ExtratoProdutos.ItemPedido> iterator = this.extratoTarefas.getTarefasDePega().iterator(); iterator.hasNext(); ) {
                ExtratoProdutos.ItemPedido itemPedido = iterator.next();
                // Each area gets its own clone, which starts with no picks and receives only this
                // item's picks in that "L" area. The original keeps the remaining picks.
                Map<BigDecimal, ExtratoProdutos.ItemPedido> pedPorArea = new HashMap<>();

                for (Iterator<WMSPicking.PegaPorEndereco> ite = itemPedido.getPegas().iterator(); ite.hasNext(); ) {
                    WMSPicking.PegaPorEndereco pega = ite.next();
                    // Looks up each pick's separation area to read its type; picks in areas of
                    // other types stay on the original item.
                    DynamicVO areaSepVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaSeparacao", new Object[]{pega.getPicking().getCodAreaSep()});
                    // Each matching pick is added to its area's clone, grouped under that area, and
                    // removed from the original item.
                    if ("L".equals(areaSepVO.asString("TIPOSEP"))) {
                        BigDecimal codAreaSep = areaSepVO.asBigDecimal("CODAREASEP");
                        ExtratoProdutos.ItemPedido pedArea = pedPorArea.get(codAreaSep);
                        if (pedArea == null) {
                            pedArea = (ExtratoProdutos.ItemPedido) itemPedido.clone();
                            pedArea.clearPegas();
                            pedPorArea.put(codAreaSep, pedArea);
                            if (tarefasPorAreaSeparacao.containsKey(codAreaSep)) {
                                tarefasPorAreaSeparacao.get(codAreaSep).add(pedArea);
                            } else {
                                tarefasPorAreaSeparacao.put(codAreaSep, new ArrayList<>(Arrays.asList(pedArea)));
                            }
                        }
                        pedArea.putPega(pega.getPicking().getCodEnd(), pega);

                        // Removing through the iterator is required while walking the pick
                        // collection; removing any other way would throw
                        // ConcurrentModificationException.
                        ite.remove();
                    }
                }

                // Items whose picks all moved to "L" areas leave the extract, so later rules do
                // not process them again.
                if (itemPedido.getPegas().isEmpty()) {
                    iterator.remove();
                }
            }
            for (Map.Entry<BigDecimal, Collection<ExtratoProdutos.ItemPedido>> tarefasAreaSeparacao : tarefasPorAreaSeparacao.entrySet()) {
                // One task and one separation are created per area.
                BigDecimal nuTarefa = persistirTarefaTGWTAR();
                // Dock, dock address, company and load order for the header come from the first
                // copy in the group only.
                ExtratoProdutos.ItemPedido itemPedidoInfo = tarefasAreaSeparacao.getValue().iterator().next();
                BigDecimal codDoca = itemPedidoInfo.getCodDoca();
                BigDecimal codEndDoca = itemPedidoInfo.getCodEndDoca();

                DynamicVO areaSepVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AreaSeparacao", tarefasAreaSeparacao.getKey());

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("NUTAREFA", nuTarefa);
                params.put("CODDOCA", codDoca);
                params.put("CODENDDOCA", codEndDoca);
                params.put("CODAREASEP", areaSepVO.asBigDecimal("CODAREASEP"));
                params.put("CODAREACONF", areaSepVO.asBigDecimal("CODAREACONF"));
                params.put("NUMNOTA", BigDecimal.ZERO);
                // Load order and its company go into the header only when the load order number is
                // positive; otherwise those keys are left out of the parameters.
                if (itemPedidoInfo.getOrdemCarga().longValue() > 0) {
                    params.put("CODEMPOC", itemPedidoInfo.getCodEmp());
                    params.put("ORDEMCARGA", itemPedidoInfo.getOrdemCarga());
                }
                BigDecimal nuSeparacao = persistirSeparacaoTGWSEP(params);

                // Sums the quantity of picks that the map treats as equal keys, across all items
                // of the area; for example, 2 and 3 at one address give 5.
                Map<WMSPicking.PegaPorEndereco, Double> pegaAgrupadaPorEndereco = new HashMap<>();
                BigDecimal codEmp = null;
                for (ExtratoProdutos.ItemPedido itemPedido : tarefasAreaSeparacao.getValue()) {
                    // After the loop this holds the company of the last item, which is used for
                    // every task line.
                    codEmp = itemPedido.getCodEmp();
                    persistirPedidoSeparacaoTGWSXN(nuSeparacao, itemPedido);
                    for (WMSPicking.PegaPorEndereco pega : itemPedido.getPegas()) {
                        // Writes the per-item pick line with the pick's own quantity, before the
                        // summed quantity overwrites it below.
                        persistirItemPedidosSeparacaoTGWITE(nuSeparacao, itemPedido, pega);

                        if (pegaAgrupadaPorEndereco.containsKey(pega)) {
                            double qtdPega = pegaAgrupadaPorEndereco.get(pega);
                            qtdPega += pega.getQtd();
                            pegaAgrupadaPorEndereco.put(pega, qtdPega);
                        } else {
                            pegaAgrupadaPorEndereco.put(pega, pega.getQtd());
                        }
                    }
                }

                // Sequence starts at 1 per task and follows HashMap iteration order, not the order
                // of the picks.
                int sequencia = 1;
                for (Map.Entry<WMSPicking.PegaPorEndereco, Double> tarefaAgrupada : pegaAgrupadaPorEndereco.entrySet()) {
                    WMSPicking.PegaPorEndereco pega = tarefaAgrupada.getKey();
                    double qtdPegaAgrupada = tarefaAgrupada.getValue();
                    // Sets the total on the key object, which is also a pick held by one of the
                    // items, so that item's pick now carries the summed quantity.
                    pega.setQtd(qtdPegaAgrupada);

                    persistirItensTarefaTGWITT(pega, nuTarefa, codEndDoca, codEmp, sequencia++);
                }
            }
        }
    }
}
