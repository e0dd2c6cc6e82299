// Stand-in for the host ERP platform: distributes the lots conferred in WMS over the lot-less items of an ERP note.
package br.com.meldaria.modelcore.comercial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class DistribuidorLotes {
    /** Existing note items the distribution changed. */
    public static final Predicate<ItemERP> FILTER_IS_DONE = item -> item.done;
    /** Items the distribution created (sequence 0, not yet on the note). */
    public static final Predicate<ItemERP> FILTER_IS_NEW = item -> item.novo;

    private String loteDivergencia;
    private boolean aceitaSobraEntradas;
    private boolean aceitaFaltaEntradas;

    /** A note and its items. */
    public static class CabERP {
        private final long nunota;
        private final List<ItemERP> itens = new ArrayList<>();

        public CabERP(long nunota, int sequenciaInicial) {
            this.nunota = nunota;
        }

        public long getNunota() {
            return nunota;
        }

        public void addItem(ItemERP item) {
            itens.add(item);
        }

        /** A new list of the items that pass filtro (FILTER_IS_DONE or FILTER_IS_NEW). */
        public List<ItemERP> todosItens(Predicate<ItemERP> filtro) {
            List<ItemERP> result = new ArrayList<>();
            for (ItemERP item : itens) {
                if (filtro.test(item)) {
                    result.add(item);
                }
            }
            return result;
        }
    }

    /** A note item: quantity, lot and values. */
    public static class ItemERP {
        private final long sequencia;
        private final Long codProd;
        private double qtdNeg;
        private double percDesc;
        private double vlrUnit;
        private long codLocal;
        private Object controle;
        private boolean done;
        private boolean novo;

        public ItemERP(long sequencia, Long codProd, String descrProd) {
            this.sequencia = sequencia;
            this.codProd = codProd;
        }

        public long getSequencia() {
            return sequencia;
        }

        public long getCodProd() {
            return codProd;
        }

        public double getQtdNeg() {
            return qtdNeg;
        }

        public void setQtdNeg(double qtdNeg) {
            this.qtdNeg = qtdNeg;
        }

        public double getPercDesc() {
            return percDesc;
        }

        public void setPercDesc(double percDesc) {
            this.percDesc = percDesc;
        }

        public double getVlrUnit() {
            return vlrUnit;
        }

        public void setVlrUnit(Object vlrUnit) {
            this.vlrUnit = ((Number) vlrUnit).doubleValue();
        }

        /** QTDNEG x VLRUNIT, 2 decimals. */
        public double getVlrTotal() {
            return Math.round(qtdNeg * vlrUnit * 100) / 100.0;
        }

        public long getCodLocal() {
            return codLocal;
        }

        public void setCodLocal(long codLocal) {
            this.codLocal = codLocal;
        }

        public Object getControle() {
            return controle;
        }

        public void setControle(Object controle) {
            this.controle = controle;
        }
    }

    /** A product conferred in WMS and its lots. */
    public static class ItemWMS {
        private final Long codProd;
        private final List<LoteWMS> lotes = new ArrayList<>();

        public ItemWMS(long codProd, double qtdTotal) {
            this.codProd = codProd;
        }

        public Long getCodProd() {
            return codProd;
        }

        public void addLote(LoteWMS lote) {
            lotes.add(lote);
        }

        public Collection<LoteWMS> getLotes() {
            return lotes;
        }
    }

    /** A conferred lot; its balance drops as the distribution hands it out. */
    public static class LoteWMS {
        private final String numLote;
        private double saldo;

        public LoteWMS(String numLote, double qtd) {
            this.numLote = numLote;
            this.saldo = qtd;
        }

        public Object getNumLote() {
            return numLote;
        }

        public double getSaldo() {
            return saldo;
        }
    }

    public void setLoteDivergencia(String loteDivergencia) {
        this.loteDivergencia = loteDivergencia;
    }

    public void setAceitaSobraEntradas(boolean aceitaSobraEntradas) {
        this.aceitaSobraEntradas = aceitaSobraEntradas;
    }

    public void setAceitaFaltaEntradas(boolean aceitaFaltaEntradas) {
        this.aceitaFaltaEntradas = aceitaFaltaEntradas;
    }

    /** Drops the lots with no balance left. */
    public void removeLoteSemSaldo(List<ItemWMS> itensWMS) {
        for (ItemWMS itemWMS : itensWMS) {
            itemWMS.lotes.removeIf(lote -> lote.saldo <= 0);
        }
    }

    /**
     * Each existing item of cab takes its quantity from its product's lots, in order: the first lot
     * goes on the item itself (done), each further lot on a new item (new). Quantity no lot covers
     * goes, the same way, to the divergence lot (shortage). Lot balance left over stays on the lots
     * (surplus). A shortage or surplus not accepted throws.
     */
    public void processaEntrada(CabERP cab, List<ItemWMS> itensWMS) throws Exception {
        for (ItemERP item : new ArrayList<>(cab.itens)) {
            ItemWMS itemWMS = null;
            for (ItemWMS candidato : itensWMS) {
                if (candidato.codProd == item.getCodProd()) {
                    itemWMS = candidato;
                }
            }
            if (itemWMS == null || item.novo || item.done) {
                continue;
            }
            double falta = item.qtdNeg;
            for (LoteWMS lote : itemWMS.lotes) {
                double qtd = Math.min(falta, lote.saldo);
                if (qtd > 0) {
                    lote.saldo -= qtd;
                    falta -= qtd;
                    atribuir(cab, item, lote.numLote, qtd);
                }
            }
            if (falta > 0) {
                if (!aceitaFaltaEntradas) {
                    throw new Exception("Quantidade conferida menor que a da nota " + cab.nunota + " para o produto " + item.codProd + ".");
                }
                atribuir(cab, item, loteDivergencia, falta);
            }
        }
        for (ItemWMS itemWMS : itensWMS) {
            for (LoteWMS lote : itemWMS.lotes) {
                if (lote.saldo > 0 && !aceitaSobraEntradas) {
                    throw new Exception("Quantidade conferida maior que a da nota " + cab.nunota + " para o produto " + itemWMS.codProd + ".");
                }
            }
        }
    }

    private static void atribuir(CabERP cab, ItemERP item, String lote, double qtd) {
        ItemERP alvo = item;
        if (item.done) {
            alvo = new ItemERP(0, item.codProd, null);
            alvo.percDesc = item.percDesc;
            alvo.vlrUnit = item.vlrUnit;
            alvo.codLocal = item.codLocal;
            alvo.novo = true;
            cab.addItem(alvo);
        }
        alvo.done = !alvo.novo;
        alvo.controle = lote;
        alvo.qtdNeg = qtd;
    }
}
