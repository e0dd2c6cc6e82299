/*
 * Collects the order items that become pick tasks in a list, along with two simple holders for an
 * address's stock figures and a dependent task's data. Items are appended in call order without
 * any equality check, so the same ItemPedido can appear more than once. getTarefasDePega returns
 * the live list rather than a copy.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos.ItemPedido;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class ExtratoTarefas {
    private Collection<ItemPedido> tarefasDePega = new ArrayList<ItemPedido>();

    public Collection<ItemPedido> getTarefasDePega() {
        return this.tarefasDePega;
    }

    public void addTarefasDePega(ItemPedido itemTarefaSepVO) {
        this.tarefasDePega.add(itemTarefaSepVO);
    }

    /**
     * Getter and setter names differ here: setEstoqueAtualVolPad pairs with
     * getEstoqueAtualEnderecoVolPad, and setQtdEntradasPendentesVolPad with
     * getQtdEntradasPendentesVolPad.
     */
    public static class Endereco {
        private BigDecimal codEndereco;
        private BigDecimal qtdEstoqueAtualVolPad;
        private BigDecimal qtdEntradasPendVolPad;
        private String codVol;

        public BigDecimal getCodEndereco() {
            return codEndereco;
        }

        public void setCodEndereco(BigDecimal codEndereco) {
            this.codEndereco = codEndereco;
        }

        public void setEstoqueAtualVolPad(BigDecimal qtdEstoqueVolPad) {
            this.qtdEstoqueAtualVolPad = qtdEstoqueVolPad;
        }

        public BigDecimal getQtdEntradasPendentesVolPad() {
            return qtdEntradasPendVolPad;
        }

        public void setQtdEntradasPendentesVolPad(BigDecimal qtdEntradasPendVolPad) {
            this.qtdEntradasPendVolPad = qtdEntradasPendVolPad;
        }

        public BigDecimal getEstoqueAtualEnderecoVolPad() {
            return qtdEstoqueAtualVolPad;
        }

        public String getCodVol() {
            return codVol;
        }

        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }
    }

    /**
     * Plain data holder with public fields and no behavior.
     */
    public static class TarefaDependente {
        public BigDecimal nuTarefa;
        public BigDecimal sequencia;
        public BigDecimal qtd;
        public String codVol;
        public BigDecimal codEndOrig;
        public BigDecimal codProd;
        public String controle;
    }

    public void addPedidosSeparacao(Collection<ItemPedido> pedidos) {
        this.tarefasDePega.addAll(pedidos);
    }
}
