/*
 * Builds separation tasks for counter and warranty-shipment waves, grouped by partner together
 * with dock and dock address. Every order item is removed from the shared task extract and placed
 * in its group. Then, for each group, it persists one task and one separation header with zero
 * area, conference area, invoice and load order, writes each item and pick under the separation,
 * and writes task lines with quantities summed per pick.
 */
package br.com.meldaria.mgewms.model.separacoes;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgewms.model.builders.WMSPicking;
import br.com.meldaria.mgewms.model.helpper.ExpedicaoMercadoriaHelper;
import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;
import br.com.meldaria.mgewms.model.helpper.ExtratoTarefas;
import br.com.meldaria.mgewms.model.helpper.TipoOnda;

import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SeparacaoBalcao extends RegrasSeparacao {

    public SeparacaoBalcao(ExpedicaoMercadoriaHelper expedicaoHelper, ExtratoTarefas extratoTarefas, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        super(expedicaoHelper, extratoTarefas, dwfEntityFacade, jdbc);
    }

    @Override
    public void gerarSeparacao() throws Exception {
        // Any other wave type leaves the extract untouched.
        if (expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.SEPARACAO_BALCAO) || expedicaoHelper.getTipoOndaSeparacao().equals(TipoOnda.REMESSA_GARANTIA)) {

            Map<Pair, Collection<ExtratoProdutos.ItemPedido>> tarefasPorParceiro = new HashMap<Pair, Collection<ExtratoProdutos.ItemPedido>>();

            for (Iterator<ExtratoProdutos.ItemPedido> iterator = this.extratoTarefas.getTarefasDePega().iterator(); iterator.hasNext(); ) {
                ExtratoProdutos.ItemPedido itemPedido = iterator.next();
                // The grouping key nests dock and dock address in an inner Pair under the partner
                // code, and is read back in that shape below.
                Pair parceiroDocaPair = new Pair(itemPedido.getCodParc(), new Pair(itemPedido.getCodDoca(), itemPedido.getCodEndDoca()));

                if (tarefasPorParceiro.containsKey(parceiroDocaPair)) {
                    tarefasPorParceiro.get(parceiroDocaPair).add(itemPedido);
                } else {
                    tarefasPorParceiro.put(parceiroDocaPair, new ArrayList<ExtratoProdutos.ItemPedido>(Arrays.asList(itemPedido)));
                }
                // Every item is removed whatever its content, so after this rule the extract holds
                // no picking items.
                iterator.remove();
            }

            for (Map.Entry<Pair, Collection<ExtratoProdutos.ItemPedido>> tarefaPorParceiro : tarefasPorParceiro.entrySet()) {
                BigDecimal nuTarefa = persistirTarefaTGWTAR();
                // Dock data are taken from the group key rather than from an item, so all items in
                // the group share them.
                Pair docasPair = (Pair) tarefaPorParceiro.getKey().getSecond();
                BigDecimal codDoca = (BigDecimal) docasPair.getFirst();
                BigDecimal codEndDoca = (BigDecimal) docasPair.getSecond();

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("NUTAREFA", nuTarefa);
                params.put("CODDOCA", codDoca);
                params.put("CODENDDOCA", codEndDoca);
                params.put("CODAREASEP", BigDecimal.ZERO);
                params.put("CODAREACONF", BigDecimal.ZERO);
                params.put("NUMNOTA", BigDecimal.ZERO);
                // Unlike grouping by area, load order and its company are always sent as zero
                // here.
                params.put("CODEMPOC", BigDecimal.ZERO);
                params.put("ORDEMCARGA", BigDecimal.ZERO);
                BigDecimal nuSeparacao = persistirSeparacaoTGWSEP(params);

                Map<WMSPicking.PegaPorEndereco, Double> pegaAgrupadaPorEndereco = new HashMap<WMSPicking.PegaPorEndereco, Double>();
                // Ends up holding the company of the last item in the group, which every task line
                // uses.
                BigDecimal codEmp = null;
                for (ExtratoProdutos.ItemPedido itemPedido : tarefaPorParceiro.getValue()) {
                    codEmp = itemPedido.getCodEmp();
                    persistirPedidoSeparacaoTGWSXN(nuSeparacao, itemPedido);
                    for (WMSPicking.PegaPorEndereco pega : itemPedido.getPegas()) {
                        // Per-item lines are written with each pick's own quantity, before the
                        // summing below changes the shared pick objects.
                        persistirItemPedidosSeparacaoTGWITE(nuSeparacao, itemPedido, pega);

                        // Equal picks from different items of the partner are merged, for example
                        // 1 plus 4 giving one line of 5.
                        if (pegaAgrupadaPorEndereco.containsKey(pega)) {
                            double qtdPega = pegaAgrupadaPorEndereco.get(pega);
                            qtdPega += pega.getQtd();
                            pegaAgrupadaPorEndereco.put(pega, qtdPega);
                        } else {
                            pegaAgrupadaPorEndereco.put(pega, pega.getQtd());
                        }
                    }
                }

                int sequencia = 1;
                for (Map.Entry<WMSPicking.PegaPorEndereco, Double> tarefaAgrupada : pegaAgrupadaPorEndereco.entrySet()) {
                    WMSPicking.PegaPorEndereco pega = tarefaAgrupada.getKey();
                    double qtdPegaAgrupada = tarefaAgrupada.getValue();
                    // The summed quantity replaces the quantity on the key pick object itself,
                    // which one of the items also holds.
                    pega.setQtd(qtdPegaAgrupada);

                    // Sequence numbers run from 1 within each task, in HashMap iteration order.
                    persistirItensTarefaTGWITT(pega, nuTarefa, codEndDoca, codEmp, sequencia++);
                }
            }
        }
    }
}
