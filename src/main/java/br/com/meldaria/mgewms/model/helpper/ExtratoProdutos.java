/*
 * Holds a picking summary as a map from each product key to the order items that need it, with the
 * two value classes used as keys and entries. ProdutoPedido identifies a product by company,
 * product code and control string. ItemPedido identifies an order line by product code, control
 * and note number, and carries quantities, partner, values and the picks gathered per address.
 * Both define equals and hashCode on those identifying fields only, so grouping in maps and sets
 * follows identity while the other fields can change freely.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.mgewms.model.builders.WMSPicking;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jboss.util.CloneableObject;

public class ExtratoProdutos {

    /**
     * get and getExtrato both return this same live map, so changes made through either are seen
     * by all holders. setExtratoProdutos swaps in the caller's map rather than copying it.
     */
    private Map<ProdutoPedido, Collection<ItemPedido>> extratoProdutos = new HashMap<>();

    public Map<ProdutoPedido, Collection<ItemPedido>> get() {
        return this.extratoProdutos;
    }

    public void putProduto(ProdutoPedido prod, Collection<ItemPedido> itens) {
        // A product already present, by equals, has its item collection replaced, not merged.
        this.extratoProdutos.put(prod, itens);
    }

    public Map<ProdutoPedido, Collection<ItemPedido>> getExtrato() {
        return this.extratoProdutos;
    }

    public void setExtratoProdutos(Map<ProdutoPedido, Collection<ItemPedido>> extratoProdutos) {
        this.extratoProdutos = extratoProdutos;
    }

    /**
     * Order line awaiting picking. equals and hashCode use only codprod, controle and nuNota, so
     * two lines with the same three values are treated as one even when quantities or values
     * differ.
     */
    public static class ItemPedido extends CloneableObject {
        private WMSPicking.Quantidade quantidade;
        private long nuNota;
        private long codprod;
        private String controle;
        /**
         * Picks keyed by address code; putPega on an existing code replaces that address's pick.
         */
        private Map<Long, WMSPicking.PegaPorEndereco> pegas = new HashMap<>();
        private BigDecimal sequencia;
        private BigDecimal ordemCarga;
        private BigDecimal qtdNecessaria;
        private BigDecimal qtdEntregue;
        private BigDecimal qtdWms;
        private BigDecimal codParc;
        private BigDecimal vlrNota;
        private BigDecimal vlrTotItem;
        private String nomeParc;
        private WMSPicking.Unidade unidade;
        private BigDecimal codEmp;
        private BigDecimal codDoca;
        private BigDecimal codEndDoca;
        private BigDecimal numNota;
        private BigDecimal vlrUnit;

        public ItemPedido(WMSPicking.Quantidade quantidade, long nuNota) {
            this.quantidade = quantidade;
            this.nuNota = nuNota;
        }

        public WMSPicking.Quantidade getQuantidade() {
            return quantidade;
        }

        public long getNuNota() {
            return nuNota;
        }

        public Collection<WMSPicking.PegaPorEndereco> getPegas() {
            // Returns the map's values view, which follows later putPega calls on the same map.
            // After clearPegas it still reflects the old map.
            return pegas.values();
        }

        public WMSPicking.PegaPorEndereco getPega(Long codEnd) {
            return pegas.get(codEnd);
        }

        public void putPega(Long codEnd, WMSPicking.PegaPorEndereco pega) {
            pegas.put(codEnd, pega);
        }

        public BigDecimal getSequencia() {
            return sequencia;
        }

        public void setSequencia(BigDecimal sequencia) {
            this.sequencia = sequencia;
        }

        public BigDecimal getQtdNecessaria() {
            return qtdNecessaria;
        }

        public void setQtdNecessaria(BigDecimal qtdNecessaria) {
            this.qtdNecessaria = qtdNecessaria;
        }

        public BigDecimal getQtdEntregue() {
            return qtdEntregue;
        }

        public void setQtdEntregue(BigDecimal qtdEntregue) {
            this.qtdEntregue = qtdEntregue;
        }

        public BigDecimal getQtdWms() {
            return qtdWms;
        }

        public void setQtdWms(BigDecimal qtdWms) {
            this.qtdWms = qtdWms;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        public BigDecimal getVlrNota() {
            return vlrNota;
        }

        public void setVlrNota(BigDecimal vlrNota) {
            this.vlrNota = vlrNota;
        }

        public BigDecimal getVlrTotItem() {
            return vlrTotItem;
        }

        public void setVlrTotItem(BigDecimal vlrTotItem) {
            this.vlrTotItem = vlrTotItem;
        }

        public String getNomeParc() {
            return nomeParc;
        }

        public void setNomeParc(String nomeParc) {
            this.nomeParc = nomeParc;
        }

        public WMSPicking.Unidade getUnidade() {
            return unidade;
        }

        public void setUnidade(WMSPicking.Unidade unidade) {
            this.unidade = unidade;
        }

        public void setCodprod(long codprod) {
            this.codprod = codprod;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public void setQtdNeg(WMSPicking.Quantidade qtdNeg) {
            // Writes the same field that the constructor sets and getQuantidade reads.
            quantidade = qtdNeg;
        }

        public long getCodprod() {
            return codprod;
        }

        public String getControle() {
            return controle;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodDoca(BigDecimal codDoca) {
            this.codDoca = codDoca;
        }

        public BigDecimal getCodDoca() {
            return codDoca;
        }

        public void setCodEndDoca(BigDecimal codEndDoca) {
            this.codEndDoca = codEndDoca;
        }

        public BigDecimal getCodEndDoca() {
            return codEndDoca;
        }

        public BigDecimal getOrdemCarga() {
            return ordemCarga;
        }

        public void setOrdemCarga(BigDecimal ordemCarga) {
            this.ordemCarga = ordemCarga;
        }

        public BigDecimal getNumNota() {
            return numNota;
        }

        public void setNumNota(BigDecimal numNota) {
            this.numNota = numNota;
        }

        public void clearPegas() {
            // Installs a new map instead of clearing the old one, so a view taken earlier from
            // getPegas keeps its contents.
            this.pegas = new HashMap<>();
        }

        public void setVlrUnit(BigDecimal vlrUnit) {
            this.vlrUnit = vlrUnit;
        }

        public BigDecimal getVlrUnit() {
            return vlrUnit;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit codes into an int by XOR of their high and low halves, as
            // Long.hashCode does; for codprod 5 this gives 5.
            result = prime * result + (int) (codprod ^ (codprod >>> 32));
            result = prime * result + ((controle == null) ? 0 : controle.hashCode());
            result = prime * result + (int) (nuNota ^ (nuNota >>> 32));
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
            ItemPedido other = (ItemPedido) obj;
            if (codprod != other.codprod)
                return false;
            if (controle == null) {
                if (other.controle != null)
                    return false;
            } else if (!controle.equals(other.controle))
                return false;
            if (nuNota != other.nuNota)
                return false;
            return true;
        }
        
    }

    /**
     * Product key in the summary map. codEmp, codProd and controle form its identity, so they must
     * not be changed through the setters while the object is a map key, or later lookups will miss
     * it.
     */
    public static class ProdutoPedido {
        private BigDecimal codProd;
        private String controle;
        private BigDecimal codEmp;
        private BigDecimal qtdNecessaria;
        private BigDecimal qtdDisponivel;
        private WMSPicking.Unidade unidade;
        private Map<String, WMSPicking.Unidade> unidadesProduto;

        public ProdutoPedido(BigDecimal codProd, String controle, BigDecimal codEmp) {
            this.codProd = codProd;
            this.controle = controle;
            this.codEmp = codEmp;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public String getControle() {
            // The getter passes the stored value through ComercialUtils.trimControleEstoque, but
            // equals and hashCode use the raw field. Two products that differ only in what that
            // call removes stay distinct keys.
            return ComercialUtils.trimControleEstoque(controle);
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getQtdNecessaria() {
            return qtdNecessaria;
        }

        public void setQtdNecessaria(BigDecimal qtdNecessaria) {
            this.qtdNecessaria = qtdNecessaria;
        }

        public BigDecimal getQtdDisponivel() {
            return qtdDisponivel;
        }

        public void setQtdDisponivel(BigDecimal qtdDisponivel) {
            this.qtdDisponivel = qtdDisponivel;
        }

        public WMSPicking.Unidade getUnidade() {
            return unidade;
        }

        public Map<String, WMSPicking.Unidade> getUnidadesProduto() {
            return unidadesProduto;
        }

        public void setUnidadesProduto(Map<String, WMSPicking.Unidade> unidadesProduto) {
            this.unidadesProduto = unidadesProduto;
        }

        public void setUnidade(WMSPicking.Unidade unidade) {
            this.unidade = unidade;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // BigDecimal hashing and equality depend on scale, so codProd 10 and 10.0 form
            // different keys.
            result = prime * result + ((codEmp == null) ? 0 : codEmp.hashCode());
            result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
            result = prime * result + ((controle == null) ? 0 : controle.hashCode());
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
            ProdutoPedido other = (ProdutoPedido) obj;
            if (codEmp == null) {
                if (other.codEmp != null)
                    return false;
            } else if (!codEmp.equals(other.codEmp))
                return false;
            if (codProd == null) {
                if (other.codProd != null)
                    return false;
            } else if (!codProd.equals(other.codProd))
                return false;
            if (controle == null) {
                if (other.controle != null)
                    return false;
            } else if (!controle.equals(other.controle))
                return false;
            return true;
        }

    }

}
