/*
 * Allocates order items to picking addresses and plans how those pickings are refilled from pulmão
 * addresses, using doubles tagged with units. A caller first registers units (one flagged padrão,
 * with index 1), then pickings and pulmões, and then calls processar with the order items. Each
 * item's quantity is converted to the padrão unit and drawn from pickings in list order, first by
 * whole takes only and then with partial takes plus replenishment. Commitments build up in each
 * address's pending entries and exits rather than its current stock, so later items see what
 * earlier ones took. Pickings that received replenishment are then topped up toward their maximum
 * stock.
 */
package br.com.meldaria.mgewms.model.builders;

import br.com.meldaria.mgewms.model.helpper.ExtratoProdutos;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WMSPicking {
  /**
   * Candidate picking addresses; their order in this list is the order in which they are tried for
   * each item.
   */
  private List<EstoqueEndereco> pickings = new ArrayList<EstoqueEndereco>();

  /**
   * Pulmão addresses that feed replenishment; they are drained in list order, so earlier ones are
   * emptied first.
   */
  private List<EstoqueEndereco> pulmoes = new ArrayList<EstoqueEndereco>();

  /**
   * Index of both pickings and pulmões by codEnd; adding an address again under the same codEnd
   * replaces the map entry while both objects stay in their list.
   */
  private Map<Long, EstoqueEndereco> estoquesPorEndereco = new HashMap<Long, WMSPicking.EstoqueEndereco>();

  /**
   * Units keyed by descrição. An address whose unit description was never added yields null here
   * and a NullPointerException at its first use.
   */
  private Map<String, Unidade> unidades = new HashMap<String, WMSPicking.Unidade>();

  /**
   * Set by addUnidade from the last unit flagged padrão; validarConfiguracoes requires it before
   * processing.
   */
  private Unidade unPadrao;

  /**
   * Each item runs a whole-takes-only pass, then a pass with partial takes and replenishment. Any
   * leftover after both aborts the whole call with the error built below, and pending quantities
   * already recorded on addresses stay as they are.
   */
  public void processar(Collection<ExtratoProdutos.ItemPedido> itensPedidos) throws Exception {
    validarConfiguracoes();

    Quantidade qtdSaldoPedidoUNPad;
    for (ExtratoProdutos.ItemPedido item: itensPedidos) {
      //Separa o quanto o USUÁRIO  precisa NA UNPADRÃO
      qtdSaldoPedidoUNPad = item.getQuantidade().convertTo(unPadrao);

      //Pega somente sem parciais e sem reabastecimentos
      qtdSaldoPedidoUNPad = processaPickings(item, qtdSaldoPedidoUNPad, false, false);

      //Pega com parciais
      if (qtdSaldoPedidoUNPad.qtd > 0.000000)
        qtdSaldoPedidoUNPad = processaPickings(item, qtdSaldoPedidoUNPad, true, true);

      // Exact comparison with zero: any positive leftover, however small, counts as a shortage.
      if (qtdSaldoPedidoUNPad.qtd > 0.000000)
        lancarQuantidadeInsuficienteError(itensPedidos, item);
    }

    //Completa os pickings até o estoque máximo com estoque dos pulmões
    for (EstoqueEndereco picking: pickings) {
      // Only pickings that replenishment touched during the passes are topped up, and only from
      // pulmões already linked to them.
      if (!picking.reabastecimentos.isEmpty())
        completaReabastecimento(picking);
    }
  }

  /**
   * Top-up without an order: every pulmão is linked to every picking with a zero amount, so
   * completaReabastecimento can draw from all of them. put replaces any entry already linked for
   * that pulmão. Unlike processar, this does not run validarConfiguracoes.
   */
  public void processarCompletaPicking() {

    //Completa os pickings até o estoque máximo com estoque dos pulmões
    for (EstoqueEndereco picking: pickings) {
      for (EstoqueEndereco pulmao: pulmoes) {
        picking.reabastecimentos.put(pulmao.codEnd, new ItemReabastecimento(pulmao, pulmao.getUnidade().buildQuantidade(0.000000)));
      }
      if (!picking.reabastecimentos.isEmpty())
        completaReabastecimento(picking);
    }
  }

  /**
   * Lists every picking and pulmão with its current stock (not pending quantities) and every pega
   * recorded so far across all items. It then always throws IllegalStateException carrying that
   * text.
   */
  private void lancarQuantidadeInsuficienteError(Collection<ExtratoProdutos.ItemPedido> itensPedidos, ExtratoProdutos.ItemPedido item) throws Exception {
    StringBuffer erro = new StringBuffer();
    erro.append(String.format(" Não foi possivel encontrar pickings com quantidade suficiente para o produto: %s \n\n", item.getCodprod()));
    erro.append(" Verfique a configuração do endereços.\n\n");
    erro.append(" Pickings disponiveis:\n");

    for (EstoqueEndereco picking: pickings) {
      erro.append("Endereço: ").append(picking.getCodEnd()).append("\n");
      erro.append("Estoque: ").append(picking.getEstoqueAtual()).append(" ").append(picking.getUnidade().descricao).append("\n\n");
    }

    erro.append("-------------------:\n");

    erro.append("Pulmões Disponiveis:\n");

    for (EstoqueEndereco pulmao: pulmoes) {
      erro.append("Endereço: ").append(pulmao.getCodEnd()).append("\n");
      erro.append("Estoque: ").append(pulmao.getEstoqueAtual()).append(" ").append(pulmao.getUnidade().descricao).append("\n\n");
    }

    erro.append("-------------------:\n");

    erro.append(" Pegas registradas:\n");

    for (ExtratoProdutos.ItemPedido ite: itensPedidos) {
      for (PegaPorEndereco pega: ite.getPegas()) {
        erro.append("Nota: ").append(ite.getNuNota()).append("\n");
        erro.append("Picking: ").append(pega.getPicking().getCodEnd()).append("\n");
        erro.append("Qtd.Pega: ").append(pega.getQtd()).append(" ").append(pega.getPicking().getUnidade().descricao).append("\n");
        erro.append("Qtd.Necessária: ").append(ite.getQuantidade().getQtd()).append(" ").append(ite.getQuantidade().getUn().descricao).append("\n\n");
      }
    }

    throw new IllegalStateException((erro.toString()));
  }

  public Unidade getUnidade(String desc) {
    return unidades.get(desc);
  }

  public Unidade getUnidadePadrao() {
    return unPadrao;
  }

  /**
   * Checks run in this order, so only the first failure is reported. The index test is an exact
   * double comparison, and convertTo relies on the padrão unit having index 1 when it is the
   * conversion target.
   */
  private void validarConfiguracoes() {
    if (unidades.isEmpty())
      throw new IllegalStateException("As unidade não foram carregadas");
    else if (unPadrao == null)
      throw new IllegalStateException("A unidade padrão não foi informada");
    else if (unPadrao.indice != 1.)
      throw new IllegalStateException("A unidade padrão possui multiplo diferente de 1");
  }

  /**
   * The same object goes into the list and the index, so pending updates made through one are
   * visible through the other.
   */
  public void addPicking(EstoqueEndereco picking) {
    pickings.add(picking);
    estoquesPorEndereco.put(picking.codEnd, picking);
  }

  public List<EstoqueEndereco> getPickings() {
    return pickings;
  }

  public void addPulmao(EstoqueEndereco pulmao) {
    pulmoes.add(pulmao);
    estoquesPorEndereco.put(pulmao.codEnd, pulmao);
  }

  public List<EstoqueEndereco> getPulmoes() {
    return pulmoes;
  }

  /**
   * A unit with the same descrição replaces the earlier one; if several are flagged padrão, the
   * last one added wins.
   */
  public void addUnidade(Unidade un) {
    unidades.put(un.descricao, un);
    if (un.padrao)
      unPadrao = un;
  }

  /**
   * For each pulmão linked to this picking, computes the picking's future stock (current minus
   * pending exits plus pending entries). While that is below estMax, it moves up to the gap from
   * the pulmão's free stock. Future stock is recomputed per pulmão, so each draw sees the entries
   * added by the previous one.
   */
  private void completaReabastecimento(EstoqueEndereco picking) {
    Iterator<ItemReabastecimento> it = picking.reabastecimentos.values().iterator();
    while (it.hasNext()) {
      ItemReabastecimento ir = it.next();

      double estFuturoUnPick = (picking.estoqueAtual - picking.saidasPendentes) + picking.entradasPendentes;
      if (estFuturoUnPick < picking.estMax) {
        Unidade unPicking = unidades.get(picking.unidade.descricao);
        Quantidade faltaParaCompletarUNPick = unPicking.buildQuantidade(picking.estMax - estFuturoUnPick);
        EstoqueEndereco pulmao = ir.pulmao;
        Unidade unPulmao = unidades.get(pulmao.unidade.descricao);
        Quantidade qtdDispPulmaoUnPulmao = unPulmao.buildQuantidade(pulmao.estoqueAtual - pulmao.saidasPendentes);
        if (qtdDispPulmaoUnPulmao.qtd > 0.000000) {
          Quantidade qtdObterUNPulmao = faltaParaCompletarUNPick.convertTo(unPulmao);
          // When the pulmão unit differs from the picking's, the amount is rounded down so whole
          // pulmão units never push the picking above estMax. Example: a gap of 30 UN from a
          // pulmão in boxes of 12 is 2.5 boxes, floored to 2 boxes, i.e. 24 UN.
          if (!qtdObterUNPulmao.un.equals(unPicking))
            qtdObterUNPulmao = qtdObterUNPulmao.floor();

          // Keeps the draw within the pulmão's free stock.
          Quantidade qtdCederUNPulmao = Quantidade.min(qtdDispPulmaoUnPulmao, qtdObterUNPulmao);

          //Já atualiza estoque do pulmao
          pulmao.saidasPendentes += qtdCederUNPulmao.qtd;

          Quantidade qtdAtendidaUNPicking = qtdCederUNPulmao.convertTo(unPicking);

          //Já atualiza estoque do picking
          picking.entradasPendentes += qtdAtendidaUNPicking.qtd;

          //Só para registro do reabastecimento
          ir.qtdReab = unPulmao.buildQuantidade(qtdCederUNPulmao.qtd + ir.qtdReab.qtd);
        }
      }

      // Entries that never moved anything are dropped, which removes zero placeholders from
      // processarCompletaPicking for pulmões that gave nothing. Removing through the iterator
      // keeps the loop over the map valid.
      if (ir.getQtdReab().getQtd() == 0.000000)
        it.remove();
    }
  }

  /**
   * Walks pickings in list order, takes from each and subtracts the take, converted back to the
   * need's unit, from the remaining need, which is returned. Whole mode takes from a picking only
   * when it covers the need in its own unit; partial mode also takes whatever it holds. Whole
   * takes combined with replenishment are rejected.
   */
  private Quantidade processaPickings(ExtratoProdutos.ItemPedido itemPedido, Quantidade qtdNecessariaUNPad, boolean podeParcial, boolean podeReabastecer) {
    if (!podeParcial && podeReabastecer)
      throw new IllegalStateException("Regra inválida no processamento de picking: Pega completa com rebastecimento.");

    // With no pickings the need comes back unchanged, so processar then reports the shortage.
    if (pickings.isEmpty())
      return qtdNecessariaUNPad;

    Iterator<EstoqueEndereco> itePicking = pickings.iterator();
    EstoqueEndereco picking = itePicking.next();

    // The unit the need arrived in; every take is converted back to it before subtracting.
    Unidade unPadraoLocal = qtdNecessariaUNPad.un;

    // Codes of pickings already replenished in this call. Each picking is replenished at most
    // once, which is what ends the re-evaluation through continue.
    Set<Long> flagReabasteceu = new HashSet<Long>();
    while (picking != null && qtdNecessariaUNPad.qtd > 0.000000) {

      Unidade unPicking = unidades.get(picking.unidade.descricao);
      // Available stock counts pending entries, so quantity promised by replenishment, in this
      // pass or for earlier items, can be picked.
      Quantidade estDisponivelPickingUNPick = unPicking.buildQuantidade(picking.estoqueAtual + picking.entradasPendentes - picking.saidasPendentes);
      Quantidade qtdNecessariaUNPick = qtdNecessariaUNPad.convertTo(unPicking);
      // In a unit other than the need's, only whole units are taken. Example: 25 UN needed from a
      // picking in boxes of 12 gives 25/12 ≈ 2.08, floored to 2 boxes, and 25 − 24 = 1 UN remains
      // for later pickings. A need below one box floors to 0, and the picking is skipped.
      if (!qtdNecessariaUNPad.un.equals(unPicking))
        qtdNecessariaUNPick = qtdNecessariaUNPick.floor();

      if (qtdNecessariaUNPick.qtd > 0.000000) {
        //Estoque disponível > Zero
        if (estDisponivelPickingUNPick.qtd > 0.000000) {
          boolean atendeCompleto = estDisponivelPickingUNPick.qtd >= qtdNecessariaUNPick.qtd;

          // Replenishment asks only for the shortfall, need minus available in the picking unit.
          // The loop then returns to the same picking with its raised entradasPendentes.
          if (!atendeCompleto && podeReabastecer && !flagReabasteceu.contains(picking.codEnd)) {
            Quantidade qtdMinimaReabastecerUnPick = qtdNecessariaUNPick.subtract(estDisponivelPickingUNPick);
            buscaReabastecimento(picking, qtdMinimaReabastecerUnPick);
            flagReabasteceu.add(picking.codEnd);
            //Reavalia o mesmo picking após o reabastecimento
            continue;
          } else {
            if (atendeCompleto) {
              PegaPorEndereco pega = itemPedido.getPega(picking.codEnd);
              if (pega == null)
                itemPedido.putPega(picking.codEnd, pega = new PegaPorEndereco(0, picking));

              pega.qtd += qtdNecessariaUNPick.qtd;

              picking.saidasPendentes += qtdNecessariaUNPick.qtd;

              // The take is converted back rather than zeroing the need, because flooring may have
              // left a remainder.
              qtdNecessariaUNPad = qtdNecessariaUNPad.subtract(qtdNecessariaUNPick.convertTo(unPadraoLocal));
            } else {
              // Without partial permission, a short picking is passed over untouched.
              if (podeParcial) {
                PegaPorEndereco pega = itemPedido.getPega(picking.codEnd);
                if (pega == null)
                  itemPedido.putPega(picking.codEnd, pega = new PegaPorEndereco(0, picking));

                pega.qtd += estDisponivelPickingUNPick.qtd;

                picking.saidasPendentes += estDisponivelPickingUNPick.qtd;

                qtdNecessariaUNPad = qtdNecessariaUNPad.subtract(estDisponivelPickingUNPick.convertTo(unPadraoLocal));
              }
            }
          }

          //Estoque zerado ou negativo
        } else {
          if (podeReabastecer && !flagReabasteceu.contains(picking.codEnd)) {
            // With zero or negative stock the request grows by the deficit: a need of 3 with −2
            // available asks for 5.
            Quantidade qtdMinimaReabastecerUnPick = qtdNecessariaUNPick.subtract(estDisponivelPickingUNPick);
            buscaReabastecimento(picking, qtdMinimaReabastecerUnPick);
            flagReabasteceu.add(picking.codEnd);
            //Reavalia o mesmo picking após o reabastecimento
            continue;
          }
        }
      }

      // The cursor advances only here; the continue paths skip this line so the same picking is
      // read again.
      picking = itePicking.hasNext() ? itePicking.next() : null;

    }

    return qtdNecessariaUNPad;
  }

  /**
   * Draws the shortfall from pulmões in list order until it reaches zero or the pulmões run out.
   * Each draw is recorded as a pending exit on the pulmão, a pending entry on the picking and a
   * per-pulmão ItemReabastecimento.
   */
  private void buscaReabastecimento(EstoqueEndereco picking, Quantidade qtdNecessariaUnPick) {
    // A copy, so the caller's Quantidade is not changed as the balance shrinks.
    Quantidade qtdNecessariaSaldoUNPick = qtdNecessariaUnPick.clone();

    //Só para não prescissar acessar o objeto
    Unidade unPicking = qtdNecessariaUnPick.un;

    for (EstoqueEndereco pulmao: pulmoes) {

      Unidade unPulmao = unidades.get(pulmao.unidade.getDescricao());
      Quantidade estLiqPulmaoUNPulmao = unPulmao.buildQuantidade(pulmao.estoqueAtual - pulmao.saidasPendentes);
      if (estLiqPulmaoUNPulmao.qtd > 0.000000) {
        //Tenta obter valor aproximado arredondando sempre para cima
        Quantidade qtdObterUNPulmao = qtdNecessariaSaldoUNPick.convertTo(unPulmao);
        // Rounded up here, unlike in the top-up, so fractions never leave a need uncovered: 5 UN
        // from a pulmão in boxes of 12 asks for 1 box, which adds 12 UN to the picking.
        if (!qtdObterUNPulmao.un.equals(unPicking))
          qtdObterUNPulmao = qtdObterUNPulmao.ceil();

        if (qtdObterUNPulmao.qtd > 0.000000) {
          Quantidade qtdCederUNPulmao = Quantidade.min(estLiqPulmaoUNPulmao, qtdObterUNPulmao);

          //Já atualiza estoque do pulmao
          pulmao.saidasPendentes += qtdCederUNPulmao.qtd;

          Quantidade qtdAtendidaUNPicking = qtdCederUNPulmao.convertTo(unPicking);

          //Já atualiza estoque do picking
          picking.entradasPendentes += qtdAtendidaUNPicking.qtd;

          //Só para registro do reabastecimento
          ItemReabastecimento itemReab = picking.reabastecimentos.get(pulmao.codEnd);
          if (itemReab == null)
            picking.reabastecimentos.put(pulmao.codEnd, itemReab = new ItemReabastecimento(pulmao, unPulmao.buildQuantidade(0.000000)));
          // Updates the stored Quantidade in place, keeping the total in the pulmão unit.
          itemReab.qtdReab.qtd += qtdCederUNPulmao.qtd;

          qtdNecessariaSaldoUNPick = qtdNecessariaSaldoUNPick.subtract(qtdAtendidaUNPicking);

          // Rounding up can overshoot, and clamping to exactly zero is what lets the exact test
          // below stop the loop. In the example above, 5 − 12 = −7 becomes 0.
          if (qtdNecessariaSaldoUNPick.qtd < 0.000000)
            qtdNecessariaSaldoUNPick.qtd = 0.000000;

        }
      }

      if (qtdNecessariaSaldoUNPick.qtd == 0.000000)
        break;
    }
  }

  /**
   * Stock of one product and control at one address, used for both pickings and pulmões.
   * Quantities are in the address's unit. Allocation never changes estoqueAtual; it only builds up
   * entradasPendentes and saidasPendentes.
   */
  public static class EstoqueEndereco {
    private double estoqueAtual;

    private double entradasPendentes;

    private double saidasPendentes;

    private Unidade unidade;

    private long codEnd;

    private double estMax;

    private Timestamp dtVal;

    /**
     * Replenishment sources for this picking, keyed by the pulmão codEnd, so repeated draws from
     * one pulmão build up in a single entry.
     */
    private Map<Long, ItemReabastecimento> reabastecimentos = new HashMap<Long, ItemReabastecimento>();

    private BigDecimal codProd;

    private String controle;

    private boolean fragmentaEstoque;

    private BigDecimal m3;

    private BigDecimal pesoLiq;

    private BigDecimal codAreaSep;

    public EstoqueEndereco(long codEnd, BigDecimal codProd, String controle) {
      this.codProd = codProd;
      this.codEnd = codEnd;
      this.controle = controle;
    }

    public double getEstoqueAtual() {
      return estoqueAtual;
    }

    public void setEstoqueAtual(double estoqueAtual) {
      this.estoqueAtual = estoqueAtual;
    }

    public double getEntradasPendentes() {
      return entradasPendentes;
    }

    public void setEntradasPendentes(double entradasPendentes) {
      this.entradasPendentes = entradasPendentes;
    }

    public double getSaidasPendentes() {
      return saidasPendentes;
    }

    public void setSaidasPendentes(double saidasPendentes) {
      this.saidasPendentes = saidasPendentes;
    }

    public Unidade getUnidade() {
      return unidade;
    }

    public long getCodEnd() {
      return codEnd;
    }

    public double getEstMax() {
      return estMax;
    }

    public Collection<ItemReabastecimento> getReabastecimentos() {
      return reabastecimentos.values();
    }

    public Timestamp getDtVal() {
      return dtVal;
    }

    public void setDtVal(Timestamp dtVal) {
      this.dtVal = dtVal;
    }

    public void setUnidade(Unidade unidade) {
      this.unidade = unidade;
    }

    public void setEstMax(double estMax) {
      this.estMax = estMax;
    }

    public BigDecimal getCodProd() {
      return codProd;
    }

    public String getControle() {
      return controle;
    }

    public void setFragmentaEstoque(boolean fragmentaEstoque) {
      this.fragmentaEstoque = fragmentaEstoque;
    }

    public void setM3(BigDecimal m3) {
      this.m3 = m3;
    }

    public void setPesoLiq(BigDecimal pesoLiq) {
      this.pesoLiq = pesoLiq;
    }

    public boolean isFragmentaEstoque() {
      return fragmentaEstoque;
    }

    public BigDecimal getM3() {
      return m3;
    }

    public BigDecimal getPesoLiq() {
      return pesoLiq;
    }

    public void setCodAreaSep(BigDecimal codAreaSep) {
      this.codAreaSep = codAreaSep;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (int) (codEnd ^ (codEnd >>> 32));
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
      EstoqueEndereco other = (EstoqueEndereco) obj;
      if (codEnd != other.codEnd)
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

    public BigDecimal getCodAreaSep() {
      return codAreaSep;
    }
  }

  /**
   * A unit of measure, identified by descrição in every comparison. indice relates it to the
   * padrão unit: multiplied when tipo is TIPO_MULTIPLICA, divided otherwise.
   */
  public static class Unidade {
    /**
     * Static but not final; convertTo compares tipo against its current value.
     */
    private static int TIPO_MULTIPLICA = 0;

    private double indice;

    private String descricao;

    private int tipo;

    private boolean padrao;

    /**
     * Defaults to a non-padrão unit of multiply type.
     */
    public Unidade(double multiplo, String descricao) {
      this(multiplo, descricao, false, TIPO_MULTIPLICA);
    }

    public Unidade(double multiplo, String descricao, boolean padrao) {
      this(multiplo, descricao, padrao, TIPO_MULTIPLICA);
    }

    public Unidade(double indice, String descricao, boolean padrao, int tipo) {
      this.indice = indice;
      this.descricao = descricao;
      this.padrao = padrao;
      this.tipo = tipo;
    }

    public Quantidade buildQuantidade(double qtd) {
      Quantidade q = new Quantidade();
      q.qtd = qtd;
      q.un = this;
      return q;
    }

    public double getIndice() {
      return indice;
    }

    public String getDescricao() {
      return descricao;
    }

    public int getTipo() {
      return tipo;
    }

    public boolean isPadrao() {
      return padrao;
    }
  }

  /**
   * Quantity taken from one picking for one order item, in the picking's unit; equality depends
   * only on the picking.
   */
  public static class PegaPorEndereco {
    private double qtd;

    private EstoqueEndereco picking;

    private double qtdRegistrado;

    private PegaPorEndereco(double qtd, EstoqueEndereco picking) {
      this.qtd = qtd;
      this.picking = picking;
    }

    public double getQtd() {
      return qtd;
    }

    public EstoqueEndereco getPicking() {
      return picking;
    }

    public void setQtd(double qtd) {
      this.qtd = qtd;
    }

    public double getQtdRegistrado() {
      return qtdRegistrado;
    }

    public void setQtdRegistrado(double qtd) {
      this.qtdRegistrado = qtd;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((picking == null) ? 0 : picking.hashCode());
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
      PegaPorEndereco other = (PegaPorEndereco) obj;
      if (picking == null) {
        if (other.picking != null)
          return false;
      } else if (!picking.equals(other.picking))
        return false;
      return true;
    }
  }

  /**
   * Amount, in the pulmão unit, planned to move from one pulmão into the picking that holds this
   * item.
   */
  public static class ItemReabastecimento {
    private EstoqueEndereco pulmao;

    private Quantidade qtdReab;

    public ItemReabastecimento(EstoqueEndereco pulmao, Quantidade qtd) {
      this.qtdReab = qtd;
      this.pulmao = pulmao;
    }

    public EstoqueEndereco getPulmao() {
      return pulmao;
    }

    public Quantidade getQtdReab() {
      return qtdReab;
    }
  }

  /**
   * A double tagged with a unit. Arithmetic returns new instances and throws when the units'
   * descrição differ; convertTo instead passes through the padrão unit.
   */
  public static class Quantidade {
    private double qtd;

    private Unidade un;

    public Quantidade convertTo(Unidade toUn) {
      Quantidade r = new Quantidade();
      r.un = toUn;

      // Example: 3 boxes (index 12, multiply type) to a unit of index 6 gives 3 × 12 = 36 in the
      // padrão unit, then 36 / 6 = 6.
      if (un.descricao.equals(toUn.descricao)) {
        r.qtd = qtd; //Não precisa converter

      } else {
        double qtdUnPad;

        // A padrão source counts as already in the padrão unit, whatever its index.
        if (un.padrao)
          qtdUnPad = qtd; //Já está na unidade padrão, não precisa converter para buscar a atual
        else {
          //Converte quantidade pra unidade padrão
          if (un.tipo == Unidade.TIPO_MULTIPLICA)
            qtdUnPad = qtd * un.indice; //Ex: kg para g
          else
            qtdUnPad = qtd / un.indice; //Ex: g pra kg
        }

        //Converte para unidade alvo
        if (toUn.tipo == Unidade.TIPO_MULTIPLICA)
          r.qtd = qtdUnPad / toUn.indice;
        else
          r.qtd = qtdUnPad * toUn.indice;
      }

      return r;
    }

    /**
     * Rounds toward negative infinity, so a negative quantity moves away from zero.
     */
    public Quantidade floor() {
      Quantidade r = new Quantidade();
      r.qtd = Math.floor(this.qtd);
      r.un = un;
      return r;
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append(qtd).append(" (").append(un.descricao).append(")");
      return buf.toString();
    }

    public Quantidade ceil() {
      Quantidade r = new Quantidade();
      r.qtd = Math.ceil(this.qtd);
      r.un = un;
      return r;
    }

    @Override
    public Quantidade clone() {
      Quantidade q = new Quantidade();
      q.qtd = qtd;
      q.un = un;
      return q;
    }

    /**
     * The result keeps this quantity's unit; a negative result is allowed.
     */
    public Quantidade subtract(Quantidade q2) {
      verificaUnidadesIguais(this.un, q2.un);

      Quantidade r = new Quantidade();
      r.un = this.un;
      r.qtd = this.qtd - q2.qtd;
      return r;
    }

    public Quantidade add(Quantidade q2) {
      verificaUnidadesIguais(this.un, q2.un);

      Quantidade r = new Quantidade();
      r.un = this.un;
      r.qtd = this.qtd + q2.qtd;
      return r;
    }

    /**
     * Returns one of its arguments, not a copy; when the amounts are equal it returns q2.
     */
    public static Quantidade min(Quantidade q1, Quantidade q2) {
      verificaUnidadesIguais(q1.un, q2.un);
      return q1.qtd < q2.qtd ? q1 : q2;
    }

    public static Quantidade max(Quantidade q1, Quantidade q2) {
      verificaUnidadesIguais(q1.un, q2.un);
      return q1.qtd > q2.qtd ? q1 : q2;
    }

    private static void verificaUnidadesIguais(Unidade u1, Unidade u2) {
      if (!u1.descricao.equals(u2.descricao))
        throw new IllegalStateException("Operação com unidades diferentes: " + u1.descricao + " <> " + u2.descricao);
    }

    public double getQtd() {
      return qtd;
    }

    public Unidade getUn() {
      return un;
    }
  }
}
