// Stand-in for the host ERP platform: converts quantities between a product's units (TGFVOA: DIVIDEMULTIPLICA, QUANTIDADE).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;

public class UnidadeProdutoUtils {

    /**
     * qtd, given in unit codVolOrig, expressed in unit codVolDest. One alternative unit holds
     * QUANTIDADE standard units when DIVIDEMULTIPLICA is 'M', and 1/QUANTIDADE when it is 'D'.
     */
    public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO prodVO, BigDecimal qtd, Object controle,
            Object codVolOrig, String codVolDest) throws Exception {
        BigDecimal qtdPadrao = converter(prodVO, qtd, controle, (String) codVolOrig, true);
        return converter(prodVO, qtdPadrao, controle, codVolDest, false);
    }

    /** The item's QTDNEG, given in the product's standard unit, turned into the item's CODVOL. */
    public static void converterUNPadraoParaUNAlternativa(DynamicVO itemVO) throws Exception {
        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
                itemVO.asBigDecimal("CODPROD"));
        if (itemVO.asString("CODVOL") != null) {
            itemVO.setProperty("QTDNEG", converter(prodVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asString("CONTROLE"),
                    itemVO.asString("CODVOL"), false));
        }
    }

    /** Standard unit from codVol (paraPadrao) or to codVol; the unit row of the lot comes before the one of control ' '. */
    private static BigDecimal converter(DynamicVO prodVO, BigDecimal qtd, Object controle, String codVol, boolean paraPadrao)
            throws Exception {
        if (codVol == null || codVol.equals(prodVO.asString("CODVOL"))) {
            return qtd;
        }
        String lote = ComercialUtils.trimControleEstoque(controle);
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        Collection<?> volumes = dwf.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo",
                "this.CODPROD = ? AND this.CODVOL = ? AND this.CONTROLE IN (?, ' ')",
                new Object[] { prodVO.asBigDecimal("CODPROD"), codVol, lote }));
        DynamicVO voaVO = null;
        for (Object o : volumes) {
            if (voaVO == null || lote.equals(((DynamicVO) o).asString("CONTROLE"))) {
                voaVO = (DynamicVO) o;
            }
        }
        if (voaVO == null) {
            throw new IllegalStateException("Unidade alternativa " + codVol + " não encontrada para o produto "
                    + prodVO.asBigDecimal("CODPROD") + ".");
        }
        BigDecimal quantidade = voaVO.asBigDecimal("QUANTIDADE");
        boolean multiplica = "M".equals(voaVO.asString("DIVIDEMULTIPLICA")) == paraPadrao;
        return multiplica ? qtd.multiply(quantidade) : qtd.divide(quantidade, MathContext.DECIMAL64);
    }
}
