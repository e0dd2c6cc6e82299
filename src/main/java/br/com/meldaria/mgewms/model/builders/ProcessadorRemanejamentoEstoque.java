/*
 * Plans stock relocation tasks inside a warehouse: stock records are grouped by product and
 * controle, each group gets a sorted set of its known addresses, and a greedy pass moves whole
 * records into the lowest-ordem addresses that still have room. Every address must be registered
 * with addInfoEndereco before any addInfoEstoqueProduto, since the latter resolves each record's
 * codEnd against that set and throws if it is empty. gerarTarefasRemanejamento then consumes the
 * grouped maps, removing entries from the per-group lists and address sets and lowering the
 * remaining capacity on the shared address objects. It appends tasks to a list read through
 * getItensTarefaRemanejamentoGerados. The nested classes carry the input records, the addresses
 * and the resulting task items.
 */
package br.com.meldaria.mgewms.model.builders;

import br.com.meldaria.jape.vo.DynamicVO;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ProcessadorRemanejamentoEstoque {

	/**
	 * Linear scan matching on BigDecimal.equals, so scale matters: a codEnd of 1 does not match
	 * 1.0. Returns null when no address matches, in which case the caller files the stock record
	 * without adding any address to its group.
	 */
	private static final ProcessadorRemanejamentoEstoque.CollectionFilter<Set<InfoEndereco>, BigDecimal> FILTER_GET_INFO_ENDERECO =
			new ProcessadorRemanejamentoEstoque.CollectionFilter<Set<InfoEndereco>, BigDecimal>() {
				public InfoEndereco getInfoEndereco(Set<InfoEndereco> infosEndereco, BigDecimal codEnd) {
					for (InfoEndereco infoEnd : infosEndereco)
						if (infoEnd.codEnd.equals(codEnd))
							return infoEnd;
					return null;
				}
			};

	/**
	 * Output accumulator that nothing here clears, so calling gerarTarefasRemanejamento again on
	 * the same instance appends to the tasks already present.
	 */
	private List<ItemTarefaRemanejamento> listItensTarefaRemanejamento = new ArrayList<ItemTarefaRemanejamento>();
	/**
	 * Stock records grouped by getKeyProdutoControle; created lazily by the first
	 * addInfoEstoqueProduto, so gerarTarefasRemanejamento needs at least one record added first.
	 */
	private Map<String, List<InfoEstoqueProduto>> mapListInfoEstoqueProduto;
	/**
	 * Same keys, but holding only the addresses that matched a record of the group; a group whose
	 * records matched none has no entry here and is skipped by gerarTarefasRemanejamento.
	 */
	private Map<String, SortedSet<InfoEndereco>> mapListInfoEnderecoPorProduto;
	/**
	 * Every known address; the same InfoEndereco objects end up in several groups' sets, so
	 * capacity written on them is shared.
	 */
	private Set<InfoEndereco> setInfoEndereco;

	public void addInfoEndereco(InfoEndereco infoEndereco) {
		if (setInfoEndereco == null) { setInfoEndereco = new HashSet<>(); }
		// InfoEndereco equality is by codEnd alone, so adding a second object with the same codEnd
		// keeps the first one and drops the new capacities.
		setInfoEndereco.add(infoEndereco);
	}

	public void addAllInfoEstoqueProduto(List<InfoEstoqueProduto> infosEstoquesProdutos) throws Exception {
		for (InfoEstoqueProduto infoEstoqueProduto : infosEstoquesProdutos)
			addInfoEstoqueProduto(infoEstoqueProduto);
	}

	/**
	 * The address lookup happens once per record, so an address registered after a record was
	 * added is never attached to that record's group.
	 */
	public void addInfoEstoqueProduto(InfoEstoqueProduto infoEstoqueProduto) throws Exception {
		if (this.setInfoEndereco == null || this.setInfoEndereco.isEmpty()) {
			throw new Exception("Dados do endereço de estoque não informados, verifique!");
		}

		// Example: codProd 10 and controle "L1" give "10:L1"; records differing only in company,
		// local, volume or partner share one group.
		String keyMap = infoEstoqueProduto.getKeyProdutoControle();

		// populando mapPorProduto de info de endereço
		if (mapListInfoEnderecoPorProduto == null)
			mapListInfoEnderecoPorProduto = new HashMap<>();

		// pegando informação do endereço onde está o estoque do produto
		if (mapListInfoEnderecoPorProduto.containsKey(keyMap)) {
			// The sorted set ignores an address already present with the same ordem and codEnd, so
			// several records in one address add it once.
			InfoEndereco info = FILTER_GET_INFO_ENDERECO.getInfoEndereco(setInfoEndereco, infoEstoqueProduto.codEnd);
			if (info != null)
				mapListInfoEnderecoPorProduto.get(keyMap).add(info);
		} else {
			InfoEndereco info = FILTER_GET_INFO_ENDERECO.getInfoEndereco(setInfoEndereco, infoEstoqueProduto.codEnd);
			if (info != null) {
				// The set is created only when a matched address arrives, which is why a group can
				// exist in the stock map with no address set.
				mapListInfoEnderecoPorProduto.put(keyMap, buildSetMenorOrdemPrimeiro());
				mapListInfoEnderecoPorProduto.get(keyMap).add(info);
			}
		}

		if (mapListInfoEstoqueProduto == null)
			mapListInfoEstoqueProduto = new HashMap<>();

		// map agrupando o estoque produto e o endereco
		if (mapListInfoEstoqueProduto.containsKey(keyMap))
			mapListInfoEstoqueProduto.get(keyMap).add(infoEstoqueProduto);
		else {
			// Unlike the address map, every record is stored here, even one whose codEnd matched
			// no registered address; such a record can still be moved, but its address is never a
			// destination.
			List<InfoEstoqueProduto> listInfoEstoqueProduto = new ArrayList<>();
			listInfoEstoqueProduto.add(infoEstoqueProduto);
			mapListInfoEstoqueProduto.put(keyMap, listInfoEstoqueProduto);
		}
	}

	/**
	 * Greedy pass per group: destinations are tried from lowest ordem, records from smallest
	 * estUNPad, and each record moves whole into the first destination whose remaining limit
	 * covers it. Example with addresses A (ordem 1, limit 20), B and C, and records at C (3), B
	 * (5) and A (10): C goes to A leaving 17, B goes to A leaving 12, the record already in A is
	 * skipped, and B and C are dropped as destinations because they were emptied.
	 */
	public void gerarTarefasRemanejamento() {
		for (Map.Entry<String, List<InfoEstoqueProduto>> entry : mapListInfoEstoqueProduto.entrySet()) {
			String keyMap = entry.getKey();
			List<InfoEstoqueProduto> listInfoEstoqueProduto = entry.getValue();

			// ordena a lista pela menor disponibilidade
			ordenaPelaMenorDisponibilidade(listInfoEstoqueProduto);

			InfoEndereco infoEndPrincipal = null;

			// Obtém os endereços do produto ordenados pela menor ordem.
			SortedSet<InfoEndereco> infoEnderecos = mapListInfoEnderecoPorProduto.get(keyMap);
			// produto sem endereço cadastrado: nada a remanejar
			if (infoEnderecos == null)
				continue;
			
			// Iterates over a snapshot because the loop removes addresses from the sorted set; the
			// contains check below skips the removed ones.
			List<InfoEndereco> infoEnderecosCopyArray = new ArrayList<>(infoEnderecos);
			Iterator<InfoEndereco> iteratorInfoEnd = infoEnderecosCopyArray.iterator();
			while (iteratorInfoEnd.hasNext()) {
				infoEndPrincipal = iteratorInfoEnd.next();
				// ignora endereços já removidos
				if (!infoEnderecos.contains(infoEndPrincipal) || infoEndPrincipal == null)
					continue;

				// pega a capacidade de armazenamento do endereço com base na primeira info de produto
				infoEndPrincipal.limiteArmazenagem = getLimiteArmazenagemEndereco(infoEndPrincipal, listInfoEstoqueProduto.iterator().next());

				// para cada item da lista analisa se deve ser remanejado para o endereço selecionado
				Iterator<InfoEstoqueProduto> ite = listInfoEstoqueProduto.iterator();
				while (ite.hasNext()) {
					InfoEstoqueProduto infoEstoqueProduto = ite.next();
					// The record must sit in another address and fit whole in what is left; a
					// record already in the destination matches neither branch and stays in the
					// list for later destinations.
					if (infoEndPrincipal.limiteArmazenagem > 0 && !infoEndPrincipal.codEnd.equals(infoEstoqueProduto.codEnd)
							&& infoEndPrincipal.limiteArmazenagem >= infoEstoqueProduto.estUNPad.doubleValue()) {
						// The task moves the record's whole estoque; records larger than the
						// remaining limit never reach this line.
						listItensTarefaRemanejamento.add(gerarItemTarefa(infoEndPrincipal, infoEstoqueProduto));

						// decrementa limite de armazenagem do endereço
						infoEndPrincipal.limiteArmazenagem -= infoEstoqueProduto.estUNPad.doubleValue();
						// Removing through the iterator keeps the list iteration valid, and a
						// moved record is never considered again for another destination.
						ite.remove();
						// The record's origin address is dropped as a destination for this group
						// since its stock is moving out; this match uses longValue, so any
						// fractional part of codEnd is ignored, unlike the equals lookup.
						for (InfoEndereco removeEnd: infoEnderecosCopyArray) {
							if (removeEnd.getCodEnd().longValue() == infoEstoqueProduto.getCodEnd().longValue()) {
								infoEnderecos.remove(removeEnd);
								break;
							}
						}
						// Stops filling once full; the address stays in the snapshot but fails the
						// contains check from then on.
						if (infoEndPrincipal.limiteArmazenagem <= 0) {
							infoEnderecos.remove(infoEndPrincipal);
							break;
						}
					} else if (!infoEndPrincipal.codEnd.equals(infoEstoqueProduto.codEnd)) {
						// remove esse end da lista, pois o mesmo nao tem
						// limite de armazenamento
						infoEnderecos.remove(infoEndPrincipal);
						// Reached when the limit is zero or the record does not fit; later records
						// have an equal or larger integer part of estUNPad, so the address is
						// dropped and the loop moves to the next one.
						break;
					}
				}
			}
		}
	}

	/**
	 * Moves the record's full estoque; destination quantity and both ordem fields are set to zero,
	 * and the destination volume comes from the address, not from the record.
	 */
	private ItemTarefaRemanejamento gerarItemTarefa(InfoEndereco infoEndereco, InfoEstoqueProduto infoEstProduto) {
		ItemTarefaRemanejamento itemTarefa = new ItemTarefaRemanejamento(infoEstProduto.codEmp, infoEstProduto.codProd, infoEstProduto.controle);
		itemTarefa.codEndOrigem = infoEstProduto.codEnd;
		itemTarefa.qtdOrig = infoEstProduto.estoque;
		itemTarefa.codVolOrig = infoEstProduto.codVol;
		itemTarefa.codEndDestino = infoEndereco.codEnd;
		itemTarefa.qtdDest = BigDecimal.ZERO;
		itemTarefa.codVolDest = infoEndereco.codVol;
		itemTarefa.descrEndDestino = infoEndereco.descrEndereco;
		itemTarefa.enderecoDestino = infoEndereco.endereco;
		itemTarefa.ordemEndDestino = 0;
		itemTarefa.descrEndOrigem = infoEstProduto.descrEndereco;
		itemTarefa.enderecoOrigem = infoEstProduto.endereco;
		itemTarefa.ordemEndOrigem = 0;

		return itemTarefa;
	}

	/**
	 * Ascending by ordem, so the lowest ordem is tried first as destination; addresses of the same
	 * ordem follow codEnd, so none of them is taken for a duplicate.
	 */
	private SortedSet<InfoEndereco> buildSetMenorOrdemPrimeiro() {
		// Ties on ordem fall back to BigDecimal.compareTo, which ignores scale, so codEnd 1 and
		// 1.0 with the same ordem count as one element.
		SortedSet<InfoEndereco> sorted = new TreeSet<>(new Comparator<InfoEndereco>() {
			public int compare(InfoEndereco o1, InfoEndereco o2) {
				int ordem = (int) o1.ordem - (int) o2.ordem;
				return ordem != 0 ? ordem : o1.codEnd.compareTo(o2.codEnd);
			}
		});

		return sorted;

	}

	private void ordenaPelaMenorDisponibilidade(List<InfoEstoqueProduto> listInfoEstoqueProduto) {
		Collections.sort(listInfoEstoqueProduto, new Comparator<InfoEstoqueProduto>() {
			public int compare(InfoEstoqueProduto o1, InfoEstoqueProduto o2) {
				// Compares integer parts only, so 2.7 and 2.2 tie; Collections.sort is stable, so
				// tied records keep the order in which they were added.
				return o1.estUNPad.intValue() - o2.estUNPad.intValue();
			}
		});
	}

	/**
	 * A limit left from an earlier call, zero included, is returned unchanged. Address objects are
	 * shared between products, so capacity used by one product carries over to the next product
	 * sharing that address.
	 */
	private double getLimiteArmazenagemEndereco(InfoEndereco infoEndereco, InfoEstoqueProduto infoEstProduto) {
		if (infoEstProduto == null || infoEstProduto == null)
			return 0;
		else if (infoEndereco.limiteArmazenagem >= 0)
			return infoEndereco.limiteArmazenagem;

		// Each bound defaults to the record's estUNPad integer part and is replaced only when both
		// the per-unit value and the address capacity are positive. Example: estUNPad 10,
		// capacidadePeso 100, pesoBruto 3, pesoLiquido 2.5 and metroCubico 0 give limitePeso 33
		// and limiteCubagem 10, so the limit is 10.
		int qtdArmazenaVolPad = infoEstProduto.estUNPad.intValue();

		int limitePeso = qtdArmazenaVolPad;
		int limiteCubagem = qtdArmazenaVolPad;
		// Takes the heavier of gross and net weight per unit, so the weight bound is sized for the
		// larger figure.
		double pesoPorUnidade = Math.max(infoEstProduto.pesoBruto, infoEstProduto.pesoLiquido);
		double cubagemPorUnidade = infoEstProduto.metroCubico;
		double pesoMaxEnder = infoEndereco.capacidadePeso;
		double m3MaxEnder = infoEndereco.capacidadeM3;

		if ((pesoPorUnidade > 0) && (pesoMaxEnder > 0)) {
			// The int cast truncates toward zero, so a partial unit of room does not count.
			limitePeso = (int) (pesoMaxEnder / pesoPorUnidade);
		}

		if (cubagemPorUnidade > 0 && m3MaxEnder > 0) {
			limiteCubagem = (int) (m3MaxEnder / cubagemPorUnidade);
		}

		return Math.min(limitePeso, limiteCubagem);
	}

	/**
	 * Returns the field itself, not a copy, so changes by the caller show up in later reads and
	 * prints.
	 */
	public List<ItemTarefaRemanejamento> getItensTarefaRemanejamentoGerados() {
		return listItensTarefaRemanejamento;
	}

	/**
	 * Prints each registered address in the set's iteration order, which for the HashSet built by
	 * addInfoEndereco follows hashing rather than ordem.
	 */
	public void printEnderecosOrdenadosMaiorCapacidade() {
		if (setInfoEndereco instanceof SortedSet) {
			InfoEndereco info = setInfoEndereco.iterator().next();
			info = ((SortedSet<InfoEndereco>) setInfoEndereco).first();
			info.endPrincipal = true;
		}

		for (InfoEndereco info : setInfoEndereco) {
			System.out.println(" --- --- ");
			System.out.println("Codend: " + info.codEnd);
			System.out.println("Ordem: " + info.ordem);
			System.out.println("Capacidade M3: " + info.capacidadeM3);
			System.out.println("Capacidade PESO: " + info.capacidadePeso);
			System.out.println("End. Maior Capacidade: " + info.endPrincipal);
		}
	}

	/**
	 * Prints product, addresses, quantities and volumes of each task in the order they were
	 * generated; descriptions and ordem fields are not printed.
	 */
	public void printTarefasGeradas() {
		System.out.println("");
		System.out.println(" --- TAREFAS GERADAS --- ");
		for (ItemTarefaRemanejamento item : getItensTarefaRemanejamentoGerados()) {
			System.out.println(" ");
			System.out.println("---- ITEM TAREFA ----");
			System.out.println("Cód.Prod: " + item.codProd);
			System.out.println("Cód.End.Orig.: " + item.codEndOrigem);
			System.out.println("Qtd.Orig.: " + item.qtdOrig);
			System.out.println("Cód.Vol.Orig.: " + item.codVolOrig);
			System.out.println("Cód.End.Dest.: " + item.codEndDestino);
			System.out.println("Qtd.Dest.: " + item.qtdDest);
			System.out.println("Cód.Vol.Dest.: " + item.codVolDest);
		}
	}

	/**
	 * Lookup of an address by code within a collection; T is the collection type and Y the code
	 * type.
	 */
	public interface CollectionFilter<T, Y> {
		public InfoEndereco getInfoEndereco(T infosEndereco, Y codEnd);
	}

	/**
	 * One stock balance at one address. Constructors set only the seven identifying fields;
	 * estUNPad must be set before gerarTarefasRemanejamento, which sorts and compares on it, while
	 * weights and volume default to zero, which leaves the weight or volume bound at the record's
	 * quantity.
	 */
	public static class InfoEstoqueProduto {
		private BigDecimal codEmp;
		private BigDecimal codLocal;
		private String controle;

		private BigDecimal codEnd;
		private BigDecimal codProd;
		private String codVol;
		private BigDecimal codParc;
		private BigDecimal estUNPad;
		private BigDecimal estoque;
		private String codVolEst;
		private double pesoBruto;
		private double pesoLiquido;
		private double metroCubico;
		private BigDecimal codGrupoProd;
		private String descrEndereco;
		private String endereco;

		public InfoEstoqueProduto(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd,  BigDecimal codProd, String codVol, BigDecimal codParc) {
			super();
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codVol = codVol;
			this.codParc = codParc;
		}

		/**
		 * Reads the same seven identifying fields from a DynamicVO by column name.
		 */
		public InfoEstoqueProduto(DynamicVO estProdutoEnderecoVO) {
			super();
			this.codEmp = estProdutoEnderecoVO.asBigDecimal("CODEMP");
			this.codLocal = estProdutoEnderecoVO.asBigDecimal("CODLOCAL");
			this.controle = estProdutoEnderecoVO.asString("CONTROLE");
			this.codEnd	= estProdutoEnderecoVO.asBigDecimal("CODEND");
			this.codProd = estProdutoEnderecoVO.asBigDecimal("CODPROD");
			this.codVol = estProdutoEnderecoVO.asString("CODVOL");
			this.codParc = estProdutoEnderecoVO.asBigDecimal("CODPARC");
		}
		
		/**
		 * Reads the same seven identifying fields from a JSON object through JsonUtils.
		 */
		public InfoEstoqueProduto(JsonObject jsEstoquePK) {
			super();
			this.codEmp = JsonUtils.getBigDecimal(jsEstoquePK, "CODEMP");
			this.codLocal = JsonUtils.getBigDecimal(jsEstoquePK, "CODLOCAL");
			this.controle = JsonUtils.getString(jsEstoquePK, "CONTROLE");
			this.codEnd = JsonUtils.getBigDecimal(jsEstoquePK, "CODEND");
			this.codProd = JsonUtils.getBigDecimal(jsEstoquePK, "CODPROD");
			this.codVol = JsonUtils.getString(jsEstoquePK, "CODVOL");
			this.codParc = JsonUtils.getBigDecimal(jsEstoquePK, "CODPARC");
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public String getControle() {
			return controle;
		}

		public BigDecimal getCodEnd() {
			return codEnd;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public String getCodVol() {
			return codVol;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getEstUNPad() {
			return estUNPad;
		}

		public void setEstUNPad(BigDecimal estUNPad) {
			this.estUNPad = estUNPad;
		}

		public BigDecimal getEstoque() {
			return estoque;
		}

		public void setEstoque(BigDecimal estoque) {
			this.estoque = estoque;
		}

		public String getCodVolEst() {
			return codVolEst;
		}

		public void setCodVolEst(String codVolEst) {
			this.codVolEst = codVolEst;
		}

		public double getPesoBruto() {
			return pesoBruto;
		}

		public void setPesoBruto(double pesoBruto) {
			this.pesoBruto = pesoBruto;
		}

		public double getPesoLiquido() {
			return pesoLiquido;
		}

		public void setPesoLiquido(double pesoLiquido) {
			this.pesoLiquido = pesoLiquido;
		}

		public double getMetroCubico() {
			return metroCubico;
		}

		public void setMetroCubico(double metroCubico) {
			this.metroCubico = metroCubico;
		}

		/**
		 * The seven identifying fields in constructor order, the same ones used by equals and
		 * hashCode.
		 */
		public Object[] getKeyEstoqueEndereco() {
			return new Object[] { this.codEmp, this.codLocal, this.controle, this.codEnd, this.codProd, this.codVol, this.codParc };
		}

		/**
		 * String concatenation turns a null controle into the text null, so records without
		 * controle still share one group per product.
		 */
		public String getKeyProdutoControle() {
			return this.codProd + ":" + this.controle;
		}

		public BigDecimal getCodGrupoProd() {
			return codGrupoProd;
		}

		public void setCodGrupoProd(BigDecimal codGrupoProd) {
			this.codGrupoProd = codGrupoProd;
		}

		public String getDescrEndereco() {
			return descrEndereco;
		}

		public void setDescrEndereco(String descrEndereco) {
			this.descrEndereco = descrEndereco;
		}

		public String getEndereco() {
			return endereco;
		}

		public void setEndereco(String endereco) {
			this.endereco = endereco;
		}

		/**
		 * Equality covers only the identifying fields; quantities, weights and descriptions are
		 * ignored, so two balances with the same key are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codEmp == null) ? 0 : codEmp.hashCode());
			result = prime * result + ((codEnd == null) ? 0 : codEnd.hashCode());
			result = prime * result + ((codLocal == null) ? 0 : codLocal.hashCode());
			result = prime * result + ((codParc == null) ? 0 : codParc.hashCode());
			result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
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
			InfoEstoqueProduto other = (InfoEstoqueProduto) obj;
			if (codEmp == null) {
				if (other.codEmp != null)
					return false;
			} else if (!codEmp.equals(other.codEmp))
				return false;
			if (codEnd == null) {
				if (other.codEnd != null)
					return false;
			} else if (!codEnd.equals(other.codEnd))
				return false;
			if (codLocal == null) {
				if (other.codLocal != null)
					return false;
			} else if (!codLocal.equals(other.codLocal))
				return false;
			if (codParc == null) {
				if (other.codParc != null)
					return false;
			} else if (!codParc.equals(other.codParc))
				return false;
			if (codProd == null) {
				if (other.codProd != null)
					return false;
			} else if (!codProd.equals(other.codProd))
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
	 * Address identified by codEnd only. limiteArmazenagem is working state written by the
	 * processor, starting at -1, which means "not computed yet".
	 */
	public static class InfoEndereco {
		/**
		 * Sole key for equals and hashCode; changing it while the object sits in a HashSet or
		 * TreeSet hides it from later lookups.
		 */
		private BigDecimal codEnd;
		private double capacidadePeso;
		private double capacidadeM3;
		private long ordem;
		/**
		 * Written only by printEnderecosOrdenadosMaiorCapacidade; task generation does not read
		 * it.
		 */
		private boolean endPrincipal;
		/**
		 * Lowered by gerarTarefasRemanejamento by each moved record's estUNPad.
		 */
		private double limiteArmazenagem;
		private String descrEndereco;
		private String endereco;
		private String codVol;

		public InfoEndereco(BigDecimal codEnd, double capacidadePeso, double capacidadeM3, long ordem) {
			super();
			this.codEnd = codEnd;
			this.capacidadePeso = capacidadePeso;
			this.capacidadeM3 = capacidadeM3;
			this.ordem = ordem;
			this.endPrincipal = false;
			this.limiteArmazenagem = -1;
		}

		public BigDecimal getCodEnd() {
			return codEnd;
		}

		public void setCodEnd(BigDecimal codEnd) {
			this.codEnd = codEnd;
		}

		public double getCapacidadePeso() {
			return capacidadePeso;
		}

		public void setCapacidadePeso(double capacidadePeso) {
			this.capacidadePeso = capacidadePeso;
		}

		public double getCapacidadeM3() {
			return capacidadeM3;
		}

		public void setCapacidadeM3(double capacidadeM3) {
			this.capacidadeM3 = capacidadeM3;
		}

		public long getOrdem() {
			return ordem;
		}

		public void setOrdem(long ordem) {
			this.ordem = ordem;
		}

		public boolean isEndPrincipal() {
			return endPrincipal;
		}

		public void setEndPrincipal(boolean endPrincipal) {
			this.endPrincipal = endPrincipal;
		}

		public String getDescrEndereco() {
			return descrEndereco;
		}

		public void setDescrEndereco(String descrEndereco) {
			this.descrEndereco = descrEndereco;
		}

		public String getEndereco() {
			return endereco;
		}

		public void setEndereco(String endereco) {
			this.endereco = endereco;
		}

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codEnd == null) ? 0 : codEnd.hashCode());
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
			InfoEndereco other = (InfoEndereco) obj;
			if (codEnd == null) {
				if (other.codEnd != null)
					return false;
			} else if (!codEnd.equals(other.codEnd))
				return false;
			return true;
		}
	}

	/**
	 * Result of one move of a whole record from its origin address to a destination address; the
	 * fields are package-private and filled directly by gerarItemTarefa.
	 */
	public static class ItemTarefaRemanejamento {
		BigDecimal codEmp;
		String controle;
		BigDecimal codProd;
		BigDecimal codEndOrigem;
		BigDecimal codEndDestino;
		BigDecimal qtdOrig;
		BigDecimal qtdDest;
		String codVolOrig;
		String codVolDest;
		String descrEndDestino;
		String enderecoDestino;
		long ordemEndDestino;
		String descrEndOrigem;
		String enderecoOrigem;
		long ordemEndOrigem;

		/**
		 * Only the product identity is set here; addresses, quantities and volumes are assigned
		 * afterwards.
		 */
		public ItemTarefaRemanejamento(BigDecimal codEmp, BigDecimal codProd, String controle) {
			super();
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.controle = controle;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getCodEndOrigem() {
			return codEndOrigem;
		}

		public void setCodEndOrigem(BigDecimal codEndOrigem) {
			this.codEndOrigem = codEndOrigem;
		}

		public BigDecimal getCodEndDestino() {
			return codEndDestino;
		}

		public void setCodEndDestino(BigDecimal codEndDestino) {
			this.codEndDestino = codEndDestino;
		}

		public BigDecimal getQtdOrig() {
			return qtdOrig;
		}

		public void setQtdOrig(BigDecimal qtdOrig) {
			this.qtdOrig = qtdOrig;
		}

		public void setQtdDest(BigDecimal qtdDest) {
			this.qtdDest = qtdDest;
		}

		public String getCodVolOrig() {
			return codVolOrig;
		}

		public void setCodVolOrig(String codVolOrig) {
			this.codVolOrig = codVolOrig;
		}

		public String getCodVolDest() {
			return codVolDest;
		}

		public void setCodVolDest(String codVolDest) {
			this.codVolDest = codVolDest;
		}

		public String getDescrEndDestino() {
			return descrEndDestino;
		}

		public void setDescrEndDestino(String descrEndDestino) {
			this.descrEndDestino = descrEndDestino;
		}

		public String getEnderecoDestino() {
			return enderecoDestino;
		}

		public void setEnderecoDestino(String enderecoDestino) {
			this.enderecoDestino = enderecoDestino;
		}

		public long getOrdemEndDestino() {
			return ordemEndDestino;
		}

		public void setOrdemEndDestino(long ordemEndDestino) {
			this.ordemEndDestino = ordemEndDestino;
		}

		public String getDescrEndorigem() {
			return descrEndOrigem;
		}

		public void setDescrEndorigem(String descrEndorigem) {
			this.descrEndOrigem = descrEndorigem;
		}

		public String getEnderecoOrigem() {
			return enderecoOrigem;
		}

		public void setEnderecoOrigem(String enderecoOrigem) {
			this.enderecoOrigem = enderecoOrigem;
		}

		public long getOrdemEndOrigem() {
			return ordemEndOrigem;
		}

		public void setOrdemEndOrigem(long ordemEndOrigem) {
			this.ordemEndOrigem = ordemEndOrigem;
		}
	}
}
