/*
 * Mutable holder that pairs a storage address with a product. It carries plain and standard-volume
 * stock quantities, pending entry and exit quantities, separation quantity, ordering, volume,
 * validity and receipt timestamps, and pending entry task items. It performs no calculation: each
 * accessor reads or writes its field directly.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class EnderecoProduto {
    private BigDecimal endereco;
    private BigDecimal codProd;
    /**
     * Kept apart from qtdeEstoque, and nothing here converts one into the other or keeps the two
     * consistent.
     */
    private BigDecimal qtdeEstoqueVolPadrao;
    private BigDecimal qtdeEstoque;
    /**
     * Like every other non-list field, this starts as null until set, so readers must allow for
     * null.
     */
    private BigDecimal qtdeEntradaPendenteVolPadrao;
    private BigDecimal qtdeSaidaPendenteVolPadrao;
    private BigDecimal qtdeSeparacao;
    private BigDecimal ordem;
    private String volume;
    private Timestamp dtVal;
    private Timestamp dtRec;
    /**
     * Starts empty rather than null, so callers can add items without setting a list first.
     */
    private List<ItemTarefaVO> tarefasEntradaPendentes = new ArrayList<>();


    public BigDecimal getEndereco() {
        return endereco;
    }

    public void setEndereco(BigDecimal endereco) {
        this.endereco = endereco;
    }

    public BigDecimal getQtdeEstoqueVolPadrao() {
        return qtdeEstoqueVolPadrao;
    }

    public void setQtdeEstoqueVolPadrao(BigDecimal qtdeEstoqueVolPadrao) {
        this.qtdeEstoqueVolPadrao = qtdeEstoqueVolPadrao;
    }

    public BigDecimal getQtdeEstoque() {
        return qtdeEstoque;
    }

    public void setQtdeEstoque(BigDecimal qtdeEstoque) {
        this.qtdeEstoque = qtdeEstoque;
    }

    public BigDecimal getQtdeEntradaPendenteVolPadrao() {
        return qtdeEntradaPendenteVolPadrao;
    }

    public void setQtdeEntradaPendenteVolPadrao(BigDecimal qtdeEntradaPendenteVolPadrao) {
        this.qtdeEntradaPendenteVolPadrao = qtdeEntradaPendenteVolPadrao;
    }

    public BigDecimal getQtdeSaidaPendenteVolPadrao() {
        return qtdeSaidaPendenteVolPadrao;
    }

    public void setQtdeSaidaPendenteVolPadrao(BigDecimal qtdeSaidaPendenteVolPadrao) {
        this.qtdeSaidaPendenteVolPadrao = qtdeSaidaPendenteVolPadrao;
    }

    public BigDecimal getQtdeSeparacao() {
        return qtdeSeparacao;
    }

    public void setQtdeSeparacao(BigDecimal qtdeSeparacao) {
        this.qtdeSeparacao = qtdeSeparacao;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public List<ItemTarefaVO> getTarefasEntradaPendentes() {
        return tarefasEntradaPendentes;
    }

    /**
     * Stores the given reference without copying; passing null replaces the initial empty list.
     */
    public void setTarefasEntradaPendentes(List<ItemTarefaVO> tarefasEntradaPendentes) {
        this.tarefasEntradaPendentes = tarefasEntradaPendentes;
    }

    public Timestamp getDtVal() {
        return dtVal;
    }

    public void setDtVal(Timestamp dtVal) {
        this.dtVal = dtVal;
    }

    public Timestamp getDtRec() {
        return dtRec;
    }

    public void setDtRec(Timestamp dtRec) {
        this.dtRec = dtRec;
    }

    /**
     * Holds whatever ordering value the caller supplies; nothing in this class sorts by it.
     */
    public BigDecimal getOrdem() {
        return ordem;
    }

    public void setOrdem(BigDecimal ordem) {
        this.ordem = ordem;
    }
}
