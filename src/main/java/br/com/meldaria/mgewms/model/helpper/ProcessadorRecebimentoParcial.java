/*
 * Compares the items expected on a receipt with the items actually counted, and records, per
 * receipt number, each item whose quantities differ. Callers fill both working lists through
 * addItemRecebimento and addItemConferido, which merge entries sharing codProd, codVol and
 * controle by summing quantities. processarItens then pairs the two lists by that key, builds the
 * divergences, stores them under the given receipt number and clears the working lists for the
 * next receipt. Divergences accumulate across calls in itensDivergenciaPorRecebimento. The
 * pending-storage flag is only stored and returned here.
 */
package br.com.meldaria.mgewms.model.helpper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessadorRecebimentoParcial {

	private List<ItemRecebimento> itensConferidos = new ArrayList<>();
	private List<ItemRecebimento> itensRecebimento = new ArrayList<>();
	private List<ItemDivergencia> itensDivergencia = new ArrayList<>();
	/**
	 * Holds one single-entry map per processed receipt that had divergences, in processing order;
	 * it stays null until the first such receipt.
	 */
	private List<Map<BigDecimal, List<ItemDivergencia>>> itensDivergenciaPorRecebimento;
	private boolean armazenagemPendente = false;

	public void processarItens(BigDecimal nuRecebimento) {
		for (ItemRecebimento itemRecebimento : itensRecebimento) {
			// Necessário para identificar o item do recebimento com o item
			// conferido

			for (ItemRecebimento itemConferido : itensConferidos) {
				// Items are paired by codProd, codVol and controle, and quantity plays no part in
				// the match. An expected item with no counted entry is handled after this loop. Example:
				// expected 10 and counted 7 gives a divergence with qtdNecessaria 10 and
				// qtdConferida 7.
				if (itemRecebimento.equals(itemConferido) && itemRecebimento.qtdVolPad - itemConferido.qtdVolPad != 0) {
					ItemDivergencia itemDiv = new ItemDivergencia(itemRecebimento.codProd, itemRecebimento.codVol,
							itemRecebimento.controle);
					itemDiv.qtdNecessaria = itemRecebimento.qtdVolPad;
					itemDiv.qtdConferida = itemConferido.qtdVolPad;
					addItemDivergencia(itemDiv);
				}
			}
			// For an expected item with no counted match, qtdConferida stays 0, so expected 5
			// yields a divergence whose getQtdDivergente is 5.
			if (!itensConferidos.contains(itemRecebimento)) {
				ItemDivergencia itemDiv = new ItemDivergencia(itemRecebimento.codProd, itemRecebimento.codVol,
						itemRecebimento.controle);
				itemDiv.qtdNecessaria = itemRecebimento.qtdVolPad;
				addItemDivergencia(itemDiv);
			}
		}
		// This pass catches counted items that were never expected; qtdNecessaria stays 0, so
		// counting 3 of an unexpected item yields getQtdDivergente -3.
		for (ItemRecebimento itemConferido : itensConferidos) {
			if (!itensRecebimento.contains(itemConferido)) {
				ItemDivergencia itemDiv = new ItemDivergencia(itemConferido.codProd, itemConferido.codVol,
						itemConferido.controle);
				itemDiv.qtdConferida = itemConferido.qtdVolPad;
				addItemDivergencia(itemDiv);
			}
		}
		
		// Only a receipt with at least one divergence is recorded.
		if(!itensDivergencia.isEmpty()){
			if(itensDivergenciaPorRecebimento == null){
				itensDivergenciaPorRecebimento = new ArrayList<>();
			}
			
			Map<BigDecimal, List<ItemDivergencia>> mapRecebimentoDivergencias = new HashMap<>();
			// The receipt's entry is a new list holding the same divergence objects, so
			// limparItens clearing itensDivergencia below does not empty what was just stored.
			mapRecebimentoDivergencias.put(nuRecebimento, new ArrayList<>());
			mapRecebimentoDivergencias.get(nuRecebimento).addAll(itensDivergencia);
			itensDivergenciaPorRecebimento.add(mapRecebimentoDivergencias);
		}
		
		// Runs even when no divergence was found, so items never leak into the next receipt's
		// comparison.
		limparItens();
	}

	private void limparItens() {
		itensConferidos.clear();
		itensRecebimento.clear();
		itensDivergencia.clear();
	}

	/**
	 * Merges by key. Counting 4 and then 6 of the same product, volume and controle leaves a
	 * single entry of 10. The passed object is kept only when its key is new, and later merges
	 * change its qtdVolPad in place.
	 */
	public void addItemConferido(ItemRecebimento itemConferido) {
		if (itensConferidos.contains(itemConferido)) {
			for (ItemRecebimento itemConf : itensConferidos) {
				if (itemConf.equals(itemConferido)) {
					itemConf.qtdVolPad += itemConferido.qtdVolPad;
				}
			}
		} else {
			itensConferidos.add(itemConferido);
		}
	}

	/**
	 * Applies the same merge rule as addItemConferido to the expected list.
	 */
	public void addItemRecebimento(ItemRecebimento itemRecebimento) {
		if (itensRecebimento.contains(itemRecebimento)) {
			for (ItemRecebimento itemRec : itensRecebimento) {
				if (itemRec.equals(itemRecebimento)) {
					itemRec.qtdVolPad += itemRecebimento.qtdVolPad;
				}
			}
		} else {
			itensRecebimento.add(itemRecebimento);
		}
	}

	/**
	 * When the key is already present, both quantities are added to the existing entry instead of
	 * adding a second one.
	 */
	private void addItemDivergencia(ItemDivergencia itemDivergencia) {
		if (itensDivergencia.contains(itemDivergencia)) {
			for (ItemDivergencia itemDiv : itensDivergencia) {
				if (itemDiv.equals(itemDivergencia)) {
					itemDiv.qtdConferida += itemDivergencia.qtdConferida;
					itemDiv.qtdNecessaria += itemDivergencia.qtdNecessaria;
				}
			}
		} else {
			itensDivergencia.add(itemDivergencia);
		}
	}

	public List<Map<BigDecimal, List<ItemDivergencia>>> getItensDivergenciaPorRecebimento(){
		return itensDivergenciaPorRecebimento;
	}
	
	/**
	 * This is true once any receipt processed so far produced divergences, because nothing in this
	 * class empties the accumulated list.
	 */
	public boolean temDivergenciaPorRecebimento(){
		return itensDivergenciaPorRecebimento != null && !itensDivergenciaPorRecebimento.isEmpty();
	}

	public boolean isArmazenagemPendente() {
		return armazenagemPendente;
	}

	public void setArmazenagemPendente(boolean armazenagemPendente) {
		this.armazenagemPendente = armazenagemPendente;
	}

	/**
	 * Its identity is codProd, codVol and controle, with nulls compared safely. qtdVolPad is left
	 * out of equals and hashCode, which lets contains and the merge loops find an entry whatever
	 * its quantity.
	 */
	public static class ItemRecebimento {
		private long codProd;
		private String codVol;
		private String controle;
		private double qtdVolPad;

		public ItemRecebimento(long codProd, String codVol, String controle) {
			super();
			this.codProd = codProd;
			this.codVol = codVol;
			this.controle = controle;
		}

		public long getCodProd() {
			return codProd;
		}

		public void setCodProd(long codProd) {
			this.codProd = codProd;
		}

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public double getQtdVolPad() {
			return qtdVolPad;
		}

		public void setQtdVolPad(double qtdVolPad) {
			this.qtdVolPad = qtdVolPad;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the 64-bit codProd into an int by XORing its high and low halves.
			result = prime * result + (int) (codProd ^ (codProd >>> 32));
			result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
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
			ItemRecebimento other = (ItemRecebimento) obj;
			if (codProd != other.codProd)
				return false;
			if (codVol == null) {
				if (other.codVol != null)
					return false;
			} else if (!codVol.equals(other.codVol))
				return false;
			if (controle == null) {
				if (other.controle != null)
					return false;
			} else if (!controle.equals(other.controle))
				return false;
			return true;
		}
	}

	/**
	 * Keyed like ItemRecebimento. qtdNecessaria is the expected quantity and qtdConferida the
	 * counted one; each stays 0 when its side is absent.
	 */
	public static class ItemDivergencia {
		private long codProd;
		private String codVol;
		private String controle;
		private double qtdNecessaria;
		private double qtdConferida;

		public ItemDivergencia(long codProd, String codVol, String controle) {
			super();
			this.codProd = codProd;
			this.codVol = codVol;
			this.controle = controle;
		}

		public long getCodProd() {
			return codProd;
		}

		public void setCodProd(long codProd) {
			this.codProd = codProd;
		}

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		/**
		 * This is positive when fewer were counted than expected and negative when more were
		 * counted; for example, 4 expected and 6 counted gives -2.
		 */
		public double getQtdDivergente() {
			return qtdNecessaria - qtdConferida;
		}

		public double getQtdNecessaria() {
			return qtdNecessaria;
		}

		public void setQtdNecessaria(double qtdNecessaria) {
			this.qtdNecessaria = qtdNecessaria;
		}

		public double getQtdConferida() {
			return qtdConferida;
		}

		public void setQtdConferida(double qtdConferida) {
			this.qtdConferida = qtdConferida;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (codProd ^ (codProd >>> 32));
			result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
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
			ItemDivergencia other = (ItemDivergencia) obj;
			if (codProd != other.codProd)
				return false;
			if (codVol == null) {
				if (other.codVol != null)
					return false;
			} else if (!codVol.equals(other.codVol))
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
