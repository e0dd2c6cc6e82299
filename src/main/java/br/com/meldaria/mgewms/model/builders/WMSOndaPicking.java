/*
 * Builds a small in-memory stock scenario in a WMSPicking, runs processarCompletaPicking, then
 * prints each order's picks and each picking address's replenishments. Units are registered first,
 * because the address setup looks them up by description. Addresses are added as picking or pulmao
 * before processing runs. Printing reads only the results that processing leaves on the orders and
 * picking addresses.
 */
package br.com.meldaria.mgewms.model.builders;

import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WMSOndaPicking {

    public static void main(String[] args) throws Exception {
        WMSPicking wmsPicking = new WMSPicking();

        gerarAmbienteUmPickingMultiPulmao(wmsPicking);

        List<ExtratoProdutos.ItemPedido> itensPedidos = new ArrayList<ExtratoProdutos.ItemPedido>();

        wmsPicking.processarCompletaPicking();

        for( ExtratoProdutos.ItemPedido ip : itensPedidos ) {
            System.out.println("\n----Pedido: "+ip.getNuNota());
            // The order's remaining balance is kept in the default unit, so that picks taken from
            // addresses with other units can be subtracted consistently.
            WMSPicking.Quantidade saldoPedido = ip.getQuantidade().convertTo( wmsPicking.getUnidadePadrao() );
            for(WMSPicking.PegaPorEndereco pega : ip.getPegas()) {
                WMSPicking.EstoqueEndereco endPega = pega.getPicking();
                // The address balance shown is current stock plus pending inputs minus pending
                // outputs; for example, 50 current, 5 pending in and 20 pending out gives 35.
                System.out.println("Pega{ Ender: "+endPega.getCodEnd()+", qtd: "+pega.getQtd()+", saldoEnder: "+(endPega.getEstoqueAtual()+endPega.getEntradasPendentes()-endPega.getSaidasPendentes())+", un: "+wmsPicking.getUnidade( endPega.getUnidade().getDescricao() ).getDescricao()+"}");
                // Each pick's quantity is first built in its picking address's unit, looked up
                // again by description, and then converted to the default unit before it is
                // subtracted.
                saldoPedido = saldoPedido.subtract( wmsPicking.getUnidade(pega.getPicking().getUnidade().getDescricao()).buildQuantidade( pega.getQtd() ).convertTo( wmsPicking.getUnidadePadrao() ));
            }
            System.out.println("Qtd: "+ip.getQuantidade()+", saldo: "+ saldoPedido+"\n");
        }

        System.out.println("\n\n** Reabastecimentos:");

        // Replenishments are listed for every picking address, pairing each source pulmao with the
        // destination picking address.
        for( WMSPicking.EstoqueEndereco picking : wmsPicking.getPickings() ) {
            Collection<WMSPicking.ItemReabastecimento> reabastecimentos = picking.getReabastecimentos();
            if( ! reabastecimentos.isEmpty() ) {
                for( WMSPicking.ItemReabastecimento ir : reabastecimentos ) {
                    WMSPicking.EstoqueEndereco pulmao = ir.getPulmao();
                    // qtdorig is the replenishment quantity as stored in the pulmao's unit,
                    // rounded to 4 decimals.
                    System.out.println("qtdorig: " + BigDecimalUtil.getRounded(BigDecimal.valueOf(ir.getQtdReab().getQtd()), 4));
                    System.out.println("unorig: " + pulmao.getUnidade().getDescricao());
                    // qtddest is the same quantity converted into the picking address's unit, so
                    // the two lines show the same movement in the source and destination units.
                    System.out.println("qtddest: " + BigDecimalUtil.getRounded(BigDecimal.valueOf(ir.getQtdReab().convertTo(picking.getUnidade()).getQtd()), 4));
                    System.out.println("undest: " + picking.getUnidade().getDescricao());
                    System.out.println("Picking: " + picking.getCodEnd() + " <-- Reab: end=" + pulmao.getCodEnd() + ", qtd=" + ir.getQtdReab() + ", UN=" + wmsPicking.getUnidade(pulmao.getUnidade().getDescricao()).getDescricao());
                }
            }
        }
    }

    private static void gerarAmbienteUmPickingMultiPulmao(WMSPicking wmsPicking) {
        // These registrations must come before the getUnidade("PC") calls below, which resolve
        // units by description.
        wmsPicking.addUnidade(new WMSPicking.Unidade(1.0, "PC", true));
        wmsPicking.addUnidade(new WMSPicking.Unidade(10.0, "MA"));

        WMSPicking.EstoqueEndereco p1 = new WMSPicking.EstoqueEndereco(101010L, BigDecimal.valueOf(3L), " ");
        // The picking address gets its own new PC instance, while the pulmoes reuse the registered
        // one returned by getUnidade.
        p1.setUnidade(new WMSPicking.Unidade(1.0, "PC", true));
        p1.setEstoqueAtual(50.0);
        p1.setEstMax(10.0);
        wmsPicking.addPicking(p1);

        WMSPicking.EstoqueEndereco ep = new WMSPicking.EstoqueEndereco(101020L, BigDecimal.valueOf(3L), " ");
        ep.setUnidade(wmsPicking.getUnidade("PC"));
        ep.setEstoqueAtual(100.0);
        wmsPicking.addPulmao(ep);

        WMSPicking.EstoqueEndereco ep1 = new WMSPicking.EstoqueEndereco(101021L, BigDecimal.valueOf(3L), " ");
        ep1.setUnidade(wmsPicking.getUnidade("PC"));
        ep1.setEstoqueAtual(50.0);
        wmsPicking.addPulmao(ep1);
    }

    /**
     * This is an alternative scenario in MT/RL units, where the pulmao's stock is expressed in RL
     * rather than in the picking address's MT.
     */
    private static void gerarAmbienteMetros(WMSPicking wmsPicking) {
        wmsPicking.addUnidade(new WMSPicking.Unidade(1.0, "MT", true));
        wmsPicking.addUnidade(new WMSPicking.Unidade(10.0, "RL"));

        WMSPicking.EstoqueEndereco p1 = new WMSPicking.EstoqueEndereco(101010L, BigDecimal.valueOf(3L), " ");
        p1.setUnidade(new WMSPicking.Unidade(1.0, "MT", true));
        p1.setEstMax(10.0);
        wmsPicking.addPicking(p1);

        WMSPicking.EstoqueEndereco ep = new WMSPicking.EstoqueEndereco(101020L, BigDecimal.valueOf(3L), " ");
        ep.setUnidade(new WMSPicking.Unidade(10.0, "RL", false));
        ep.setEstoqueAtual(0.8);
        wmsPicking.addPulmao(ep);
    }
}
