/*
 * Cuts a product's quantity out of the sales orders behind a set of warehouse task items and
 * writes the cut to the order items, their WMS rows and, when enabled, to back-order documents.
 * cortarPedidos(Collection…) first calls buscarPedidos to turn the task items into per-order and
 * per-item demand, scaled by each task's pending share. The List overload then picks a strategy
 * from the company's TIPOCORTEWMS or the wms.tipo.corte parameter, decides how much each order
 * keeps, and has cortarItensPedido apply that to each order item. cortarItensTarefa then spreads
 * each order's cut units back over the task items, lowering QTDORIG and tagging the items with
 * transient cut properties. The instance keeps the current strategy in paramTipoCorte and collects
 * per-item cuts in cortePorItemSeparacao across calls.
 */
package br.com.meldaria.mgewms.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgewms.model.resources.LoaderSql;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CorteHelper {

	/**
	 * buscarPedidos divides with this context. An exact BigDecimal divide of, say, 1 by 3 would
	 * throw ArithmeticException, so 64 digits with HALF_UP rounding bound the result instead.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Strategy for the current call. The constructor sets it from the parameter, and the List
	 * overload of cortarPedidos may replace it per company; the replacement stays for later calls
	 * on the same instance.
	 */
	private TipoCorte paramTipoCorte;
	/**
	 * Raw parameter index, kept so that a call with company code zero can restore paramTipoCorte
	 * without reading the parameter again.
	 */
	private int paramTipoCorteCache;
	private boolean isOndaSeparacao;
	/**
	 * Cut per order item, keyed by Pair(NUNOTA, SEQUENCIA) and filled by cortarItensPedido. A
	 * later cut of the same item replaces the earlier value instead of adding to it.
	 */
	private Map<Pair, BigDecimal> cortePorItemSeparacao = new HashMap<Pair, BigDecimal>();
	/**
	 * Maps the company's TIPOCORTEWMS letter to a TipoCorte ordinal: N to MENOR_QTD, M to
	 * MAIOR_QTD and P to PROPORCIONALIZA. This only holds while the enum keeps its declared order.
	 */
	private static Map<String, BigDecimal> tipoCorteNumber = new HashMap<String, BigDecimal>();

	static {
		tipoCorteNumber.put("N", BigDecimal.ZERO);
		tipoCorteNumber.put("M", BigDecimal.ONE);
		tipoCorteNumber.put("P", BigDecimal.valueOf(2));
	}

	/**
	 * Reads wms.tipo.corte as an index into TipoCorte.values(), from 0 to 2. Any other value,
	 * negative included, raises IndexOutOfBoundsException, which is rethrown as a plain Exception
	 * naming TIPOCORTEWMS.
	 */
	public CorteHelper() throws Exception {
		try {
			paramTipoCorteCache = MGECoreParameter.getParameterAsInt("wms.tipo.corte");
			paramTipoCorte = TipoCorte.values()[paramTipoCorteCache];
		} catch (IndexOutOfBoundsException e) {
			throw new Exception(String.format("Valor inválido para o parâmetro %s", "TIPOCORTEWMS"));
		}
	}

	/**
	 * buscarPedidos runs even for an empty collection and then returns no orders; the cut is
	 * applied only when at least one task item exists. The first item supplies product, lot,
	 * original volume and company for every order, and the returned map links the order cut to the
	 * task-item adjustment.
	 */
	public void cortarPedidos(Collection<ItemTarefaVO> itensTarefa, BigDecimal qtd, TipoQtd tipoQtd) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Copied into an ArrayList because the strategies sort the orders in place, and
		// buscarPedidos returns a HashMap values view.
		List<PedidoInfo> pedidos = new ArrayList<PedidoInfo>(buscarPedidos(itensTarefa));

		if (!itensTarefa.isEmpty()) {
			ItemTarefaVO itemTarefaVO = itensTarefa.iterator().next();
			BigDecimal codProd = itemTarefaVO.getCODPROD();
			String controle = itemTarefaVO.getCONTROLE();
			String codVol = itemTarefaVO.getCODVOLORIG();
			BigDecimal codEmp = itemTarefaVO.asBigDecimalOrZero("CODEMP");

			Map<BigDecimal, BigDecimal> qtdCortadaPorPedido = cortarPedidos(pedidos, qtd, tipoQtd, codProd, codVol,
					controle, codEmp, dwfEntityFacade);

			cortarItensTarefa(itensTarefa, qtdCortadaPorPedido, tipoQtd);
		}
	}

	/**
	 * Decides how much of qtd each order keeps or loses, calls cortarItensPedido for every order
	 * it reaches, and returns the WMS units cut per NUNOTA. Orders it never reaches have no entry.
	 * qtd is an amount to keep when tipoQtd is DISPONIVEL and an amount to cut when it is CORTE.
	 */
	public Map<BigDecimal, BigDecimal> cortarPedidos(List<PedidoInfo> pedidos, BigDecimal qtd, TipoQtd tipoQtd, BigDecimal codProd, String codVol, String controle, BigDecimal codEmp, EntityFacade dwfEntityFacade)
			throws Exception {

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

		// AGRUPMIN is the grouping multiple. A value of zero or less skips the multiple rounding
		// here and in the proportional branch.
		BigDecimal qtdMultipla = produtoVO.asBigDecimalOrZero("AGRUPMIN");
		boolean validarAgrupMin = false;
		boolean isFirst = true;

		if (qtdMultipla.doubleValue() > 0) {
			// Orders whose flags differ throw. After the loop validarAgrupMin holds the shared
			// flag, and the proportional branch reuses it.
			for (PedidoInfo pedido : pedidos) {
				if (!isFirst && validarAgrupMin != pedido.validarAgrupMin) {
					throw new Exception(String.format("Existem Pedidos para o produto %s, que possuem suas top com configuração de 'Valida agrupamento mínimo' diferentes uma da outra. Verifique!", codProd));
				}
				
				isFirst = false;
				validarAgrupMin = pedido.validarAgrupMin;
			}

			if (validarAgrupMin) {
				// Rounds qtd down to a multiple of AGRUPMIN. For example, qtd 23 with AGRUPMIN 5
				// leaves remainder 3, so qtd becomes 20.
				BigDecimal resto = qtd.remainder(qtdMultipla, new MathContext(64, RoundingMode.HALF_UP));
				qtd = qtd.subtract(resto);
			}
		}

		// A nonzero company with a TIPOCORTEWMS letter overrides the strategy. A company with no
		// letter leaves whatever paramTipoCorte already holds, and company zero restores the
		// parameter value.
		if (codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);

			if (empresaVO.asString("TIPOCORTEWMS") != null) {
				paramTipoCorte = TipoCorte.values()[tipoCorteNumber.get(empresaVO.asString("TIPOCORTEWMS")).intValue()];
			}
		} else {
			paramTipoCorte = TipoCorte.values()[paramTipoCorteCache];
		}

		Map<BigDecimal, BigDecimal> qtdCortadaPorPedido = new HashMap<BigDecimal, BigDecimal>();

		if (paramTipoCorte == TipoCorte.MAIOR_QTD || paramTipoCorte == TipoCorte.MENOR_QTD) {
			// These pairs sort by demand ascending and the pairs below sort descending. So
			// MAIOR_QTD leaves the largest demands for last when serving stock and takes them
			// first when cutting, and MENOR_QTD does the reverse.
			if ((paramTipoCorte == TipoCorte.MAIOR_QTD && tipoQtd == TipoQtd.DISPONIVEL) || (paramTipoCorte == TipoCorte.MENOR_QTD && tipoQtd == TipoQtd.CORTE)) {
				Collections.sort(pedidos, new Comparator<PedidoInfo>() {
					@Override
					public int compare(PedidoInfo pedido1, PedidoInfo pedido2) {
						return pedido1.qtdDemandaPedido.compareTo(pedido2.qtdDemandaPedido);
					}
				});
			} else if ((paramTipoCorte == TipoCorte.MENOR_QTD && tipoQtd == TipoQtd.DISPONIVEL) || (paramTipoCorte == TipoCorte.MAIOR_QTD && tipoQtd == TipoQtd.CORTE)) {
				Collections.sort(pedidos, new Comparator<PedidoInfo>() {
					@Override
					public int compare(PedidoInfo pedido1, PedidoInfo pedido2) {
						return pedido2.qtdDemandaPedido.compareTo(pedido1.qtdDemandaPedido);
					}
				});
			}

			// Serves orders in sorted order from the available stock. The first order whose demand
			// exceeds what is left keeps that remainder, and later short orders keep zero. For
			// example, with 10 available and demands 4, 5 and 6, the first two are untouched and
			// the third keeps 1; saldo then drops to -5, so any further order keeps 0.
			if (tipoQtd == TipoQtd.DISPONIVEL) {
				double saldo = qtd.doubleValue();

				for (PedidoInfo pedido : pedidos) {
					double qtdRequerida = pedido.qtdDemandaPedido.doubleValue();

					if (qtdRequerida > saldo) {
						cortarItensPedido(pedido, (saldo > 0 ? saldo : 0), produtoVO, controle, codVol, qtdCortadaPorPedido);
					}

					saldo -= qtdRequerida;
				}
			} else if (tipoQtd == TipoQtd.CORTE) {
				double qtdCorte = qtd.doubleValue();

				for (PedidoInfo pedido : pedidos) {
					double qtdRequerida = pedido.qtdDemandaPedido.doubleValue();

					if (qtdCorte >= qtdRequerida) {
						cortarItensPedido(pedido, 0, produtoVO, controle, codVol, qtdCortadaPorPedido);
						qtdCorte -= qtdRequerida;
					} else {
						cortarItensPedido(pedido, (qtdRequerida - qtdCorte), produtoVO, controle, codVol, qtdCortadaPorPedido);
						break;
					}

					if (qtdCorte == 0) {
						break;
					}
				}
			}
		} else if (paramTipoCorte == TipoCorte.PROPORCIONALIZA) {
			// Largest demand first, so the bigger orders are cut first with rounded-up amounts.
			// The order that pushes the running cut past the target gets the excess back.
			Collections.sort(pedidos, new Comparator<PedidoInfo>() {
				@Override
				public int compare(PedidoInfo pedido1, PedidoInfo pedido2) {
					return pedido2.qtdDemandaPedido.compareTo(pedido1.qtdDemandaPedido);
				}
			});

			double qtdRequeridaTotal = 0;

			for (PedidoInfo pedido : pedidos) {
				qtdRequeridaTotal += pedido.qtdDemandaPedido.doubleValue();
			}

			// For DISPONIVEL the cut is total demand minus what is available. Nothing is cut when
			// that result is zero or less.
			double qtdCorteTotal = (tipoQtd == TipoQtd.DISPONIVEL ? (qtdRequeridaTotal - qtd.doubleValue()) : qtd.doubleValue());

			if (qtdCorteTotal > 0) {
				double percentualCorte = qtdCorteTotal / qtdRequeridaTotal;

				Iterator<PedidoInfo> iterator = pedidos.iterator();

				while (iterator.hasNext() && qtdCorteTotal > 0) {
					PedidoInfo pedido = iterator.next();
					// Each order loses its share rounded up to a whole unit. For example, demands
					// 6 and 4 with 7 available give a 30% cut. The first order loses ceil(1.8)=2
					// and keeps 4, leaving 1 to cut. The second computes ceil(1.2)=2, overshoots
					// by 1 and so keeps 2+1=3, which makes the total cut exactly 3.
					double qtdCorte = Math.ceil(pedido.qtdDemandaPedido.doubleValue() * percentualCorte);

					// With grouping validation the share is rounded down to a multiple, then
					// raised by one multiple if the order still has that much demand left. For
					// example, a share of 7 with multiple 5 and demand 20 becomes 5, then 10.
					if (validarAgrupMin && qtdMultipla.doubleValue() > 0) {
						double resto = qtdCorte % qtdMultipla.doubleValue();

						qtdCorte -= resto;

						if (pedido.qtdDemandaPedido.doubleValue() - qtdCorte - qtdMultipla.doubleValue() >= 0) {
							qtdCorte += qtdMultipla.doubleValue();
						}
					}

					double novaQtdPedido = (pedido.qtdDemandaPedido.doubleValue() - qtdCorte);

					qtdCorteTotal -= qtdCorte;


					// When the running cut passes the target, the overshoot is given back to this
					// order, and the loop condition stops before any later order.
					if (qtdCorteTotal < 0) {

						novaQtdPedido += Math.abs(qtdCorteTotal);
					}

					cortarItensPedido(pedido, novaQtdPedido, produtoVO, controle, codVol,
							qtdCortadaPorPedido);
				}
			}
		}

		return qtdCortadaPorPedido;
	}

	/**
	 * Builds per-order and per-item demand for the product of the task items. codProd and controle
	 * come from the last task item, so all items are queried as one product and lot. Returns a
	 * HashMap values view with no fixed order; an order that appears under several tasks collects
	 * demand from all of them.
	 */
	private Collection<PedidoInfo> buscarPedidos(Collection<ItemTarefaVO> itensTarefa) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queItwCorte = null;
		NativeSql queTotalTarefa = null;
		ResultSet rset = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			queItwCorte = new NativeSql(jdbc);
			queItwCorte.loadSql(LoaderSql.class, "queItwCorte.sql");
			queItwCorte.setReuseStatements(true);

			Map<BigDecimal, PedidoInfo> pedidos = new HashMap<BigDecimal, PedidoInfo>();
			queTotalTarefa = new NativeSql(jdbc);
			queTotalTarefa.setReuseStatements(true);
			queTotalTarefa.loadSql(LoaderSql.class, "queTotalTarefa.sql");

			Map<BigDecimal, BigDecimal> totalPendentePorTarefa = new HashMap<BigDecimal, BigDecimal>();
			BigDecimal codProd = null;
			String controle = null;

			// Sums QTDVOLPAD per task, giving the quantity of each task that is covered by this
			// call.
			for (ItemTarefaVO itemTarefaVO : itensTarefa) {
				BigDecimal total = totalPendentePorTarefa.get(itemTarefaVO.asBigDecimal("NUTAREFA"));
				if (total == null) {
					total = BigDecimal.ZERO;
				}
				total = total.add(itemTarefaVO.asBigDecimal("QTDVOLPAD"));
				totalPendentePorTarefa.put(itemTarefaVO.asBigDecimal("NUTAREFA"), total);

				codProd = itemTarefaVO.asBigDecimal("CODPROD");
				controle = itemTarefaVO.asString("CONTROLE");
			}

			BigDecimal totalTarefas;

			BigDecimal qped;
			Map<BigDecimal, BigDecimal> totPed = new HashMap<BigDecimal, BigDecimal>();

			Iterator ite = totalPendentePorTarefa.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry<BigDecimal, BigDecimal> entry = (Map.Entry<BigDecimal, BigDecimal>) ite.next();
				BigDecimal nuTarefa = entry.getKey();
				BigDecimal qtdPendente = entry.getValue();

				totalTarefas = BigDecimal.ZERO;

				queTotalTarefa.setNamedParameter("NUTAREFA", nuTarefa);
				queTotalTarefa.setNamedParameter("CODPROD", codProd);
				queTotalTarefa.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));

				rset = queTotalTarefa.executeQuery();
				
				if (rset.next()) {
					totalTarefas = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDTAREFA"));
				}

				rset.close();


				// fator is this call's pending share of the task's total from queTotalTarefa. For
				// example, pending 7 out of a total of 20 gives 0.35.
				BigDecimal fator = qtdPendente.divide(totalTarefas, mathCtx);

				queItwCorte.setNamedParameter("NUTAREFA", nuTarefa);
				queItwCorte.setNamedParameter("CODPROD", codProd);
				queItwCorte.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));

				try {
					rset = queItwCorte.executeQuery();

					while (rset.next()) {
						ItePK itePk = new ItePK(rset.getBigDecimal("NUNOTA"), rset.getBigDecimal("SEQNOTA"));
						BigDecimal qtdWms = rset.getBigDecimal("QTDWMS");

						// Orders are keyed by NUNOTA and items by SEQNOTA, so rows for the same
						// item from different tasks add into one ItemPedidoInfo.
						if (!pedidos.containsKey(itePk.nuNota)) {
							pedidos.put(itePk.nuNota, new PedidoInfo(itePk.nuNota));
						}

						PedidoInfo pedido = pedidos.get(itePk.nuNota);

						if (!pedido.getItensPedido().containsKey(itePk.seqNota)) {
							pedido.getItensPedido().put(itePk.seqNota, new ItemPedidoInfo(itePk));
						}

						ItemPedidoInfo itemPedido = pedido.getItensPedido().get(itePk.seqNota);

						// Each item's demand is QTDWMS scaled by the task's pending share and
						// rounded up to a whole unit, e.g. QTDWMS 10 with fator 0.35 gives
						// ceil(3.5) = 4. The order total is scaled the same way.
						itemPedido.qtdDemanda = itemPedido.qtdDemanda.add(BigDecimal.valueOf((int) Math.ceil(qtdWms.multiply(fator).doubleValue())));

						qped = totPed.get(itePk.nuNota);

						if (qped == null) {
							qped = BigDecimal.ZERO;
						}

						qped = qped.add(BigDecimal.valueOf((int) Math.ceil(qtdWms.multiply(fator).doubleValue())));
						totPed.put(itePk.nuNota, qped);

						// The order-level demand adds the scaled value, matching the per-item
						// demand that cortarItensPedido uses.
						pedido.qtdDemandaPedido = pedido.qtdDemandaPedido.add(BigDecimal.valueOf((int) Math.ceil(qtdWms.multiply(fator).doubleValue())));


						DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
								"CabecalhoNota", new Object[] { itePk.nuNota });

						// Each row reloads the order header to read VALIDAAGRUPMIN from its
						// operation type. cortarPedidos throws unless this flag matches across all
						// orders of a product with a positive AGRUPMIN.
						pedido.validarAgrupMin = notaVO.asDymamicVO("TipoOperacao").asBoolean("VALIDAAGRUPMIN");
					}
				} finally {
					rset.close();
				}
			}

			return pedidos.values();
		} finally {
			// Releases the last result set, both statements and the session, whether the loop
			// finished or threw.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queItwCorte);
			NativeSql.releaseResources(queTotalTarefa);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Applies one order's outcome. qtdDisponivel is what the order keeps, in the task's original
	 * volume codVol, and it is converted from codVol to the product's CODVOL before being spent
	 * across the items. Each item whose demand is beyond the remaining balance has the excess
	 * added to QTDCONFERIDA, recorded in cortePorItemSeparacao and removed from its WMS rows; it
	 * may also be copied to a back order.
	 */
	private void cortarItensPedido(PedidoInfo pedido, double qtdDisponivel, DynamicVO produtoVO,
			String controle, String codVol, Map<BigDecimal, BigDecimal> qtdCortadaPorPedido) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		double saldo = 0;
		// With nothing available, saldo stays 0, so every item with demand is cut in full.
		if (qtdDisponivel > 0) {
			saldo = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(qtdDisponivel), controle, codVol, produtoVO.asString("CODVOL")).doubleValue();
		}
			

		BigDecimal qtdCortadaPedidoWMS = BigDecimal.ZERO;

		// Items are visited in HashMap order and share one balance. For example, with 5 to keep
		// and items demanding 3 and 4, whichever comes first is kept whole; either way the second
		// item is cut by 2.
		for (ItemPedidoInfo itemPedido : pedido.getItensPedido().values()) {
			double qtdRequerida = itemPedido.qtdDemanda.doubleValue();
			PersistentLocalEntity itemPedidoEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemPedido.nuNota, itemPedido.sequencia });
			DynamicVO itemPedidoVO = (DynamicVO) itemPedidoEntity.getValueObject();

			// Once the balance is spent, the clamp makes each later item count as having zero
			// stock, so it is cut by its full demand.
			if (saldo < 0) {
				saldo = 0;
			}

			if (qtdRequerida > saldo) {
				double qtdCorte = qtdRequerida - saldo;

				if (qtdCorte > 0) {
					itemPedidoVO.setProperty("QTDCONFERIDA", itemPedidoVO.asBigDecimalOrZero("QTDCONFERIDA").add(BigDecimal.valueOf(qtdCorte)));

					// Back-order handling needs the backorder parameter, a positive operation type
					// from queTopBackOrder and a non-empty NUMPEDIDO2 on the order. The item is
					// marked not pending once its conferred quantity reaches the negotiated one.
					if (MGECoreParameter.getParameterAsBoolean("wms.usa.processo.backorder")) {
						BigDecimal topBO = getTopBackOrder(pedido.getNuNota());

						if (BigDecimalUtil.getValueOrZero(topBO).intValue() > 0) {
							if (StringUtils.getEmptyAsNull(pedido.getPedidoVO(dwfEntityFacade).asString("NUMPEDIDO2")) != null) {
								insereItemBackorder(topBO, pedido, itemPedidoVO, dwfEntityFacade);
								if (itemPedidoVO.asDouble("QTDCONFERIDA")>= itemPedidoVO.asDouble("QTDNEG")) {
									itemPedidoVO.setProperty("PENDENTE", "N");
								}
							}
						}
					}

					cortePorItemSeparacao.put(new Pair(itemPedido.nuNota, itemPedido.sequencia), BigDecimal.valueOf(qtdCorte));

				} else {
					if (itemPedidoVO.getProperty("QTDCONFERIDA") == null) {
						itemPedidoVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
					}
				}

				itemPedidoEntity.setValueObject((EntityVO) itemPedidoVO);

				// The cut is also taken off the item's ItemNotaWMS rows one unit per step, so
				// qtdCortadaPedidoWMS counts the whole units actually removed. For example, a cut
				// of 3 over rows holding 2 and 5 empties the first row and leaves 4 in the second.
				Collection<?> itensWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUNOTA = ? and this.SEQNOTA = ?",
						new Object[] { itemPedidoVO.asBigDecimal("NUNOTA"), itemPedidoVO.asBigDecimal("SEQUENCIA") }));
				double qtdCorteSubtrair = qtdCorte;

				for (Iterator<?> ite = itensWms.iterator(); ite.hasNext();) {
					PersistentLocalEntity itemWmsEntity = (PersistentLocalEntity) ite.next();
					DynamicVO itemWmsVO = (DynamicVO) itemWmsEntity.getValueObject();

					while (itemWmsVO.asDouble("QTDWMS") > 0 && qtdCorteSubtrair > 0) {
						itemWmsVO.setProperty("QTDWMS", itemWmsVO.asBigDecimal("QTDWMS").subtract(BigDecimal.ONE));
						qtdCortadaPedidoWMS = qtdCortadaPedidoWMS.add(BigDecimal.ONE);
						qtdCorteSubtrair--;
					}

					itemWmsEntity.setValueObject((EntityVO) itemWmsVO);

					if (qtdCorteSubtrair <= 0) {
						break;
					}
				}
			}

			// Subtracted for every item, cut or not, so the balance is consumed in visiting order.
			saldo -= qtdRequerida;
		}

		// The order gets an entry even when nothing was cut, and repeated calls for the same order
		// add up.
		if (!qtdCortadaPorPedido.containsKey(pedido.nuNota)) {
			qtdCortadaPorPedido.put(pedido.nuNota, BigDecimal.ZERO);
		}

		qtdCortadaPorPedido.put(pedido.nuNota, qtdCortadaPorPedido.get(pedido.nuNota).add(qtdCortadaPedidoWMS));
	}

	/**
	 * Runs queTopBackOrder.sql for the order and returns the first column of its first row, or
	 * null when the query returns no row. The caller treats null or zero as no back order.
	 */
	private BigDecimal getTopBackOrder(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queTopBackOrder = new NativeSql(jdbc);
			queTopBackOrder.loadSql(LoaderSql.class, "queTopBackOrder.sql");
			queTopBackOrder.setNamedParameter("NUNOTA", nuNota);

			ResultSet rset = null;

			try {
				rset = queTopBackOrder.executeQuery();
				if (rset.next()) {
					return rset.getBigDecimal(1);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return null;
	}

	/**
	 * Finds or creates the back-order header with the order's NUMPEDIDO2, the back-order operation
	 * code and the same partner. It then finds or creates an item there for the same product and
	 * lot, adds to its QTDNEG, recalculates and saves it, retotals the header and updates the link
	 * row. The amount added is the served item's whole QTDCONFERIDA as it stands after this cut.
	 */
	private void insereItemBackorder(BigDecimal topBackOrder, PedidoInfo pedido, DynamicVO itemAtendidoVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO pedidoAtendidoVO = pedido.getPedidoVO(dwfEntityFacade);
		DynamicVO topBackOrderVO = ComercialUtils.getTipoOperacao(topBackOrder);
		BigDecimal codTopBackOrder = topBackOrderVO.asBigDecimal("CODTIPOPER");
		DynamicVO backOrderVO = null;

		Collection<?> backOrders = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.NUMPEDIDO2 = ? and this.CODTIPOPER = ? and this.CODPARC = ?",
				new Object[] { pedidoAtendidoVO.asString("NUMPEDIDO2"), codTopBackOrder, pedidoAtendidoVO.asBigDecimal("CODPARC") }));

		if (backOrders.isEmpty()) {
			backOrderVO = gerarBackOrder(pedido, topBackOrderVO, dwfEntityFacade);
		} else {
			PersistentLocalEntity backOrderEntity = (PersistentLocalEntity) backOrders.iterator().next();
			backOrderVO = (DynamicVO) backOrderEntity.getValueObject();
		}

		DynamicVO itemBackOrderVO = null;
		PersistentLocalEntity itemBackOrderEntity = null;

		Collection<?> itensBackOrder = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				"this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[] { backOrderVO.asBigDecimal("NUNOTA"), itemAtendidoVO.asBigDecimal("CODPROD"), ComercialUtils.trimControleEstoque(itemAtendidoVO.asString("CONTROLE")) }));

		// A new item is a clone of the served item with its key and references cleared and all
		// quantities zeroed, so the QTDNEG addition below sets its first value.
		if (itensBackOrder.isEmpty()) {
			itemBackOrderVO = itemAtendidoVO.buildClone();
			itemBackOrderVO.setPrimaryKey(null);
			itemBackOrderVO.clearReferences();
			itemBackOrderVO.setProperty("NUNOTA", backOrderVO.asBigDecimal("NUNOTA"));
			itemBackOrderVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
			itemBackOrderVO.setProperty("QTDNEG", BigDecimal.ZERO);
			itemBackOrderVO.setProperty("QTDWMS", BigDecimal.ZERO);
			itemBackOrderVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

			itemBackOrderEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemBackOrderVO);
		} else {
			itemBackOrderEntity = (PersistentLocalEntity) itensBackOrder.iterator().next();
			itemBackOrderVO = (DynamicVO) itemBackOrderEntity.getValueObject();
		}

		itemBackOrderVO.setProperty("QTDNEG", itemBackOrderVO.asBigDecimalOrZero("QTDNEG").add(itemAtendidoVO.asBigDecimal("QTDCONFERIDA")));

		recalcularTotalItem(itemBackOrderVO);

		itemBackOrderEntity.setValueObject((EntityVO) itemBackOrderVO);

		totalizarNota(backOrderVO);

		atualizarVar(dwfEntityFacade, itemBackOrderVO, itemAtendidoVO);
	}

	/**
	 * The ImpostosHelpper is cached in the JapeSession, so every back-order retotal in one session
	 * goes through one instance, with totalizarNota followed by salvarNota.
	 */
	private void totalizarNota(DynamicVO backOrderVO) throws Exception {
		ImpostosHelpper impHelpper = null;

		if (JapeSession.getProperty("impostos.helpper.cache") == null) {
			impHelpper = new ImpostosHelpper();
			JapeSession.putProperty("impostos.helpper.cache", impHelpper);
		} else {
			impHelpper = (ImpostosHelpper) JapeSession.getProperty("impostos.helpper.cache");
		}

		impHelpper.totalizarNota(backOrderVO.asBigDecimal("NUNOTA"));
		impHelpper.salvarNota();
	}

	/**
	 * Uses the same session caching as totalizarNota, here for CentralItemNota; recalcularValores
	 * is told that QTDNEG changed on the back-order item.
	 */
	private void recalcularTotalItem(DynamicVO itemBackOrderVO) throws Exception {
		CentralItemNota cin = null;

		if (JapeSession.getProperty("central.item.nota.cache") == null) {
			cin = new CentralItemNota();
			JapeSession.putProperty("central.item.nota.cache", cin);
		} else {
			cin = (CentralItemNota) JapeSession.getProperty("central.item.nota.cache");
		}

		cin.recalcularValores("QTDNEG", null, itemBackOrderVO, itemBackOrderVO.asBigDecimal("NUNOTA"));
	}

	/**
	 * Keeps one CompraVendavariosPedido row linking the back-order item to the served item. A
	 * missing row is built from the default instance and created, and an existing row is updated.
	 * QTDATENDIDA grows by the back-order item's whole current QTDNEG each time.
	 */
	private void atualizarVar(EntityFacade dwfEntityFacade, DynamicVO itemBackOrderVO, DynamicVO itemAtendidoVO) throws Exception {
		Collection<?> itemVars = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido",
				"this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NUNOTAORIG = ?  AND this.SEQUENCIAORIG = ?",
				new Object[] { itemBackOrderVO.asBigDecimal("NUNOTA"), itemBackOrderVO.asBigDecimal("SEQUENCIA"), itemAtendidoVO.asBigDecimal("NUNOTA"),
						itemAtendidoVO.asBigDecimal("SEQUENCIA") }));

		PersistentLocalEntity itemVarEntity = null;
		DynamicVO itemVarVO = null;

		if (itemVars.isEmpty()) {
			itemVarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
			itemVarVO.setProperty("NUNOTA", itemBackOrderVO.asBigDecimal("NUNOTA"));
			itemVarVO.setProperty("SEQUENCIA", itemBackOrderVO.asBigDecimal("SEQUENCIA"));
			itemVarVO.setProperty("NUNOTAORIG", itemAtendidoVO.asBigDecimal("NUNOTA"));
			itemVarVO.setProperty("SEQUENCIAORIG", itemAtendidoVO.asBigDecimal("SEQUENCIA"));
		} else {
			itemVarEntity = (PersistentLocalEntity) itemVars.iterator().next();
			itemVarVO = (DynamicVO) itemVarEntity.getValueObject();
		}

		itemVarVO.setProperty("QTDATENDIDA", itemVarVO.asBigDecimalOrZero("QTDATENDIDA").add(itemBackOrderVO.asBigDecimalOrZero("QTDNEG")));

		if (itemVarEntity != null) {
			itemVarEntity.setValueObject((EntityVO) itemVarVO);
		} else {
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) itemVarVO);
		}
	}

	/**
	 * Builds the back-order header as a clone of the served order and clears its key and the
	 * fields listed below. It then sets the back-order operation code, with the operation's
	 * DHALTER as DHTIPOPER, keeps NUMPEDIDO2 and creates the header.
	 */
	private DynamicVO gerarBackOrder(PedidoInfo pedido, DynamicVO topBackOrderVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO pedidoAtendidoVO = pedido.getPedidoVO(dwfEntityFacade);

		DynamicVO backOrderVO = pedidoAtendidoVO.buildClone();
		backOrderVO.setPrimaryKey(null);
		backOrderVO.setProperty("NUNOTA", null);
		backOrderVO.setProperty("ORDEMCARGA", null);
		backOrderVO.setProperty("DANFE", null);
		backOrderVO.setProperty("CHAVENFE", null);
		backOrderVO.setProperty("NUMALEATORIO", null);
		backOrderVO.setProperty("NUMPROTOC", null);
		backOrderVO.setProperty("DHPROTOC", null);
		backOrderVO.setProperty("NULOTENFE", null);
		backOrderVO.setProperty("STATUSNFE", null);
		backOrderVO.setProperty("TPEMISNFE", null);
		backOrderVO.setProperty("NUMREGDPEC", null);
		backOrderVO.setProperty("DHREGDPEC", null);
		backOrderVO.setProperty("CODMAQ", null);
		backOrderVO.setProperty("NUNOTAPEDFRET", null);
		backOrderVO.setProperty("NUREM", null);

		backOrderVO.clearReferences();
		backOrderVO.setProperty("NUMPEDIDO2", pedidoAtendidoVO.asString("NUMPEDIDO2"));
		backOrderVO.setProperty("CODTIPOPER", topBackOrderVO.asBigDecimal("CODTIPOPER"));
		backOrderVO.setProperty("DHTIPOPER", topBackOrderVO.asTimestamp("DHALTER"));

		dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) backOrderVO);

		return backOrderVO;
	}

	/**
	 * Spreads each order's cut units back over the task items. Items are grouped by NUTAREFA, and
	 * buscarPedidos is rerun per group to find that task's orders; every group starts from the
	 * order's full total in qtdCortadaPorPedido. Each order walks the group's items: it converts
	 * QTDORIG to the product's CODVOL, takes the smaller of that and what remains, converts the
	 * result back, and lowers QTDORIG by it.
	 */
	private void cortarItensTarefa(Collection<ItemTarefaVO> itensTarefa, Map<BigDecimal, BigDecimal> qtdCortadaPorPedido, TipoQtd tipoQtd) throws Exception {
		Map<BigDecimal, Collection<ItemTarefaVO>> tarefasPorNuTarefa = new HashMap<BigDecimal, Collection<ItemTarefaVO>>();

		for (ItemTarefaVO itemTarefaVO : itensTarefa) {
			BigDecimal nuTarefa = itemTarefaVO.getNUTAREFA();

			if (!tarefasPorNuTarefa.containsKey(nuTarefa)) {
				tarefasPorNuTarefa.put(nuTarefa, new ArrayList<ItemTarefaVO>());
			}

			tarefasPorNuTarefa.get(nuTarefa).add(itemTarefaVO);
		}

		JdbcWrapper jdbc = null;
		NativeSql sqlIsSeparacaoAgrupadaPorProduto = null;
		NativeSql sqlIsSeparacaoPedidosAgrupados = null;
		ResultSet rsetIsSeparacaoAgrupadaPorProduto = null;
		ResultSet rsetIsSeparacaoPedidosAgrupados = null;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			sqlIsSeparacaoAgrupadaPorProduto = new NativeSql(jdbc);
			// True when the task has a TGWSEP row with QTDCHECKOUTS above zero; in that case the
			// cut is recorded in the transient CORTEPORPEDIDO map.
			sqlIsSeparacaoAgrupadaPorProduto.appendSql(" SELECT 1 FROM TGWSEP WHERE NUTAREFA = :NUTAREFA AND QTDCHECKOUTS > 0 ");
			sqlIsSeparacaoAgrupadaPorProduto.setReuseStatements(true);

			// Checked only when the first query returns no row. It is true when a TGWSVAR row has
			// one of the task's separations as NUSEPMAE, and the cut then goes into
			// CORTEPEDIDOAGRUPADO instead.
			sqlIsSeparacaoPedidosAgrupados = new NativeSql(jdbc);
			sqlIsSeparacaoPedidosAgrupados.setReuseStatements(true);
			sqlIsSeparacaoPedidosAgrupados.appendSql(" SELECT 1 ");
			sqlIsSeparacaoPedidosAgrupados.appendSql("   FROM TGWSVAR SVAR ");
			sqlIsSeparacaoPedidosAgrupados.appendSql("  WHERE EXISTS ");
			sqlIsSeparacaoPedidosAgrupados.appendSql("           (SELECT 1 ");
			sqlIsSeparacaoPedidosAgrupados.appendSql("              FROM TGWSEP SEP ");
			sqlIsSeparacaoPedidosAgrupados.appendSql("             WHERE SEP.NUTAREFA = :NUTAREFA ");
			sqlIsSeparacaoPedidosAgrupados.appendSql("               AND SVAR.NUSEPMAE = SEP.NUSEPARACAO) ");

			for (Map.Entry<BigDecimal, Collection<ItemTarefaVO>> entry : tarefasPorNuTarefa.entrySet()) {
				Collection<ItemTarefaVO> itensTarefaVOs = entry.getValue();
				Collection<PedidoInfo> pedidos = buscarPedidos(itensTarefaVOs);

				for (PedidoInfo pedidoInfo : pedidos) {
					BigDecimal qtdCortadaPedidoVolPad = BigDecimalUtil.getValueOrZero(qtdCortadaPorPedido.get(pedidoInfo.nuNota));
					BigDecimal qtdTarefaVolPad;
					BigDecimal qtdSubtrairVolPad;

					// The iterator restarts for each order, but the QTDORIG changes persist, so a
					// later order sees quantities already lowered by earlier ones. An item at zero
					// yields a subtraction of zero and the walk moves on. For example, if one
					// original unit converts to 12 and an item has QTDORIG 2, a cut of 30 takes 24
					// here, sets QTDORIG to 0 and leaves 6 for the next item.
					for (Iterator<ItemTarefaVO> ite = itensTarefaVOs.iterator(); ite.hasNext() && qtdCortadaPedidoVolPad.doubleValue() > 0; qtdCortadaPedidoVolPad = qtdCortadaPedidoVolPad.subtract(qtdSubtrairVolPad)) {
						ItemTarefaVO itemTarefaVO = ite.next();

						DynamicVO produtoVO = itemTarefaVO.asDymamicVO("Produto");

						qtdTarefaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, itemTarefaVO.getQTDORIG(), ComercialUtils.trimControleEstoque(itemTarefaVO.getCONTROLE()), itemTarefaVO.getCODVOLORIG(), produtoVO.asString("CODVOL"));

						qtdSubtrairVolPad = null;

						if (qtdCortadaPedidoVolPad.doubleValue() <= qtdTarefaVolPad.doubleValue()) {
							qtdSubtrairVolPad = qtdCortadaPedidoVolPad;
						} else {
							qtdSubtrairVolPad = qtdTarefaVolPad;
						}

						BigDecimal qtdSubtrair = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoVO, qtdSubtrairVolPad, ComercialUtils.trimControleEstoque(itemTarefaVO.getCONTROLE()),
								produtoVO.asString("CODVOL"), itemTarefaVO.getCODVOLORIG());

						if (qtdSubtrair.doubleValue() > 0) {
							// setAceptTransientProperties lets CORTE and the per-order maps be set
							// on the VO. If the same order cuts the same item twice, its map entry
							// is replaced, not added to.
							itemTarefaVO.setAceptTransientProperties(true);
							itemTarefaVO.setProperty("CORTE", Boolean.TRUE);

							sqlIsSeparacaoAgrupadaPorProduto.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
							rsetIsSeparacaoAgrupadaPorProduto = sqlIsSeparacaoAgrupadaPorProduto.executeQuery();

							if (rsetIsSeparacaoAgrupadaPorProduto.next()) {
								Map<BigDecimal, BigDecimal> cortePorPedido = null;

								if (itemTarefaVO.containsProperty("CORTEPORPEDIDO")) {
									cortePorPedido = (Map<BigDecimal, BigDecimal>) itemTarefaVO.getProperty("CORTEPORPEDIDO");
								} else {
									cortePorPedido = new HashMap<BigDecimal, BigDecimal>();
								}

								cortePorPedido.put(pedidoInfo.nuNota, qtdSubtrair);
								itemTarefaVO.setProperty("CORTEPORPEDIDO", cortePorPedido);
							} else {
								sqlIsSeparacaoPedidosAgrupados.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
								rsetIsSeparacaoPedidosAgrupados = sqlIsSeparacaoPedidosAgrupados.executeQuery();

								if (rsetIsSeparacaoPedidosAgrupados.next()) {
									Map<BigDecimal, BigDecimal> cortePorPedido = null;

									if (itemTarefaVO.containsProperty("CORTEPEDIDOAGRUPADO")) {
										cortePorPedido = (Map<BigDecimal, BigDecimal>) itemTarefaVO.getProperty("CORTEPEDIDOAGRUPADO");
									} else {
										cortePorPedido = new HashMap<BigDecimal, BigDecimal>();
									}

									cortePorPedido.put(pedidoInfo.nuNota, qtdSubtrair);
									itemTarefaVO.setProperty("CORTEPEDIDOAGRUPADO", cortePorPedido);
								}
							}
						}

						itemTarefaVO.setQTDORIG(itemTarefaVO.getQTDORIG().subtract(qtdSubtrair));
					}
				}
			}

		} finally {
			// Closes the session, both statements and the last result set of each query, even on
			// failure.
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(sqlIsSeparacaoAgrupadaPorProduto);
			NativeSql.releaseResources(sqlIsSeparacaoPedidosAgrupados);

			JdbcUtils.closeResultSet(rsetIsSeparacaoAgrupadaPorProduto);
			JdbcUtils.closeResultSet(rsetIsSeparacaoPedidosAgrupados);
		}
	}

	/**
	 * Holds the NUNOTA and SEQNOTA of a queItwCorte row while buscarPedidos files it into
	 * PedidoInfo and ItemPedidoInfo. Equality compares both numbers with compareTo.
	 */
	public static class ItePK {
		private BigDecimal nuNota;
		private BigDecimal seqNota;

		public ItePK(BigDecimal nuNota, BigDecimal seqNota) {
			this.nuNota = nuNota;
			this.seqNota = seqNota;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getSeqNota() {
			return seqNota;
		}

		public void setSeqNota(BigDecimal seqNota) {
			this.seqNota = seqNota;
		}

		@Override
		public int hashCode() {
			return (nuNota.toString() + ":" + seqNota.toString()).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			ItePK i = (ItePK) obj;
			return i.nuNota.compareTo(this.nuNota) == 0 && i.seqNota.compareTo(this.seqNota) == 0;
		}
	}

	/**
	 * qtdDemandaPedido is the scaled QTDWMS total, and toString sums the scaled item demands.
	 */
	public static class PedidoInfo {
		private BigDecimal nuNota;
		/**
		 * Sum of the scaled, rounded-up item demands. The strategies in cortarPedidos sort and cut
		 * by this value.
		 */
		private BigDecimal qtdDemandaPedido;
		private Map<BigDecimal, ItemPedidoInfo> itensPedido;
		/**
		 * Order header, loaded on the first getPedidoVO call and reused afterwards.
		 */
		private DynamicVO pedidoVO;
		/**
		 * Package-visible flag taken from the order's operation type and read directly by
		 * cortarPedidos.
		 */
		boolean validarAgrupMin;

		public PedidoInfo(BigDecimal nuNota) {
			this.nuNota = nuNota;
			this.qtdDemandaPedido = BigDecimal.ZERO;
			this.itensPedido = new HashMap<BigDecimal, ItemPedidoInfo>();
			this.pedidoVO = null;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public DynamicVO getPedidoVO(EntityFacade dwfEntityFacade) throws Exception {
			if (pedidoVO == null) {
				pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			}

			return pedidoVO;
		}

		public Map<BigDecimal, ItemPedidoInfo> getItensPedido() {
			return itensPedido;
		}

		public void setItensPedido(Map<BigDecimal, ItemPedidoInfo> itensPedido) {
			this.itensPedido = itensPedido;
		}

		/**
		 * Orders are equal when their NUNOTA values compare equal numerically.
		 */
		@Override
		public boolean equals(Object obj) {
			PedidoInfo p = (PedidoInfo) obj;
			return nuNota.compareTo(p.getNuNota()) == 0;
		}

		@Override
		public int hashCode() {
			return nuNota.hashCode();
		}

		public BigDecimal getQtdDemandaPedido() {
			return qtdDemandaPedido;
		}

		public void setQtdDemandaPedido(BigDecimal qtdDemandaPedido) {
			this.qtdDemandaPedido = qtdDemandaPedido;
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("NUNOTA: ").append(nuNota);
			double v = 0;

			for (ItemPedidoInfo ip : itensPedido.values()) {
				v += ip.qtdDemanda.doubleValue();
			}

			buf.append(" QTD: ").append(v);

			return buf.toString();
		}
	}

	public static class ItemPedidoInfo {
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		/**
		 * Demand for this item, summed over every queItwCorte row and task. cortarItensPedido
		 * compares it with the remaining balance.
		 */
		private BigDecimal qtdDemanda;

		public ItemPedidoInfo(ItePK itePk) {
			this.nuNota = itePk.nuNota;
			this.sequencia = itePk.seqNota;
			this.qtdDemanda = BigDecimal.ZERO;
		}

		public ItemPedidoInfo(BigDecimal nuNota, BigDecimal sequencia) {
			this.nuNota = nuNota;
			this.sequencia = sequencia;
			this.qtdDemanda = BigDecimal.ZERO;
		}

		public boolean equals(Object o) {
			if (!(o instanceof ItemPedidoInfo)) {
				return false;
			}

			ItemPedidoInfo po = (ItemPedidoInfo) o;

			return po.nuNota.compareTo(nuNota) == 0 && po.sequencia.compareTo(sequencia) == 0;
		}

		public int hashCode() {
			return (nuNota.toString() + sequencia.toString()).hashCode();
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public BigDecimal getQtdDemanda() {
			return qtdDemanda;
		}

		public void setQtdDemanda(BigDecimal qtdDemanda) {
			this.qtdDemanda = qtdDemanda;
		}
	}

	/**
	 * The order of the constants matters: the constructor indexes values() by wms.tipo.corte, and
	 * tipoCorteNumber maps letters to these ordinals.
	 */
	public static enum TipoCorte {
		MENOR_QTD, MAIOR_QTD, PROPORCIONALIZA;
	}

	/**
	 * DISPONIVEL means the quantity passed is what the orders may keep; CORTE means it is what
	 * must be removed.
	 */
	public static enum TipoQtd {
		DISPONIVEL, CORTE;
	}

	/**
	 * The flag is only stored and returned here; no cut logic in this class reads it.
	 */
	public boolean isOndaSeparacao() {
		return isOndaSeparacao;
	}

	public void setOndaSeparacao(boolean isOndaSeparacao) {
		this.isOndaSeparacao = isOndaSeparacao;
	}

	/**
	 * Returns the live map, so callers also see cuts this instance makes later.
	 */
	public Map<Pair, BigDecimal> getCortePorItemSeparacao() {
		return cortePorItemSeparacao;
	}
}
