/*
 * Gathers put-away task requests in one process-wide list, so that they can later be drained in a
 * single batch ordered by receipt number. Requests for the same receipt number and UMA are merged:
 * their product lines are folded into the entry already queued. Product lines are merged when they
 * have the same product, lot control and unit, and their quantities are summed. Every read and
 * write of the list is synchronized on the list itself, so producers calling addToQueue and a
 * consumer calling drain can run on different threads.
 */
package br.com.meldaria.mgewms.model.queue;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeradorTarefaArmazenagemQueue {

    /**
     * Static, so each instance's drain empties the same list that the static addToQueue fills.
     */
    private static List<QueueItem> queue = new ArrayList<>();

    public static void addToQueue(QueueItem item) {
        synchronized (queue) {
            boolean addOnExistList = false;
            // The loop does not stop at the first match, so every queued entry with the same
            // receipt number and UMA gets the new item's product lines merged into it.
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getNuRecebimento() == item.getNuRecebimento() && queue.get(i).getUma().equals(item.getUma())) {
                    queue.get(i).addAllItemProduto(item.getItensProduto());
                    addOnExistList = true;
                }
            }
            // The request is queued as a new entry only when no existing entry matched; otherwise
            // the passed object is dropped after its lines are copied.
            if (!addOnExistList)
                queue.add(item);
        }
    }

    /**
     * Sorts, copies and clears the queue under one lock, so no item can be added between the copy
     * and the clear and then be lost; an empty queue gives an empty list.
     */
    public List<QueueItem> drain() {
        List<QueueItem> currentItens;
        synchronized (queue) {
            ordenarItens();
            currentItens = new ArrayList<>(queue);
            queue.clear();
        }
        return currentItens;
    }

    private void ordenarItens() {
        Collections.sort(queue, new Comparator<QueueItem>() {
            @Override
            public int compare(QueueItem o1, QueueItem o2) {
                // Sorts by ascending receipt number by taking the difference of the two numbers.
                return (int) (o1.nuRecebimento - o2.nuRecebimento);
            }
        });
    }

    /**
     * One put-away request for a receipt and conference, identified for merging by receipt number
     * and UMA.
     */
    public static class QueueItem {

        private long nuRecebimento;

        private long nuConferencia;

        private long situacaoRecebimento;

        private List<ItemProduto> itensProduto;

        private String uma;

        public QueueItem(long nuRecebimento, long nuConferencia, long situacaoRecebimento, String uma) {
            this.nuRecebimento = nuRecebimento;
            this.nuConferencia = nuConferencia;
            this.situacaoRecebimento = situacaoRecebimento;
            this.itensProduto = new ArrayList<>();
            this.uma = uma;
        }

        public long getNuRecebimento() {
            return nuRecebimento;
        }

        public void setNuRecebimento(long nuRecebimento) {
            this.nuRecebimento = nuRecebimento;
        }

        public long getNuConferencia() {
            return nuConferencia;
        }

        public void setNuConferencia(long nuConferencia) {
            this.nuConferencia = nuConferencia;
        }

        public long getSituacaoRecebimento() {
            return situacaoRecebimento;
        }

        public void setSituacaoRecebimento(long situacaoRecebimento) {
            this.situacaoRecebimento = situacaoRecebimento;
        }

        public List<ItemProduto> getItensProduto() {
            return itensProduto;
        }

        public String getUma() {
            // Wraps the stored UMA with StringUtils.getNullAsEmpty; addToQueue compares UMAs
            // through this getter.
            return StringUtils.getNullAsEmpty(uma);
        }

        /**
         * Adds the quantity to an equal line already present; for example, 5 queued plus 3
         * incoming leaves one line of 8. Otherwise the passed object itself is stored, so later
         * merges change that object.
         */
        public void addItemProduto(ItemProduto itemProduto) {
            for (ItemProduto item : itensProduto) {
                if (item.equals(itemProduto)) {
                    item.qtdArmazenar += itemProduto.qtdArmazenar;
                    return;
                }
            }
            itensProduto.add(itemProduto);
        }

        public void addAllItemProduto(List<ItemProduto> itensProduto) {
            for (ItemProduto item : itensProduto) {
                addItemProduto(item);
            }
        }
    }

    /**
     * A product line to put away; quantity is left out of equality so that lines differing only in
     * amount merge.
     */
    public static class ItemProduto {

        private long codprod;

        private String controle;

        private String codVol;

        private double qtdArmazenar;

        public long getCodprod() {
            return codprod;
        }

        public void setCodprod(long codprod) {
            this.codprod = codprod;
        }

        public String getControle() {
            return controle;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public String getCodVol() {
            return codVol;
        }

        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }

        public double getQtdArmazenar() {
            return qtdArmazenar;
        }

        public void setQtdArmazenar(double qtdArmazenar) {
            this.qtdArmazenar = qtdArmazenar;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
            result = prime * result + (int) (codprod ^ (codprod >>> 32));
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
            ItemProduto other = (ItemProduto) obj;
            if (codVol == null) {
                if (other.codVol != null)
                    return false;
            } else if (!codVol.equals(other.codVol))
                return false;
            if (codprod != other.codprod)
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
