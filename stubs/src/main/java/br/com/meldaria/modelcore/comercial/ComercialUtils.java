// Stand-in for the host ERP platform: small commercial helpers (stock control value, NF-e check, current operation type, alternative-unit amounts).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

public class ComercialUtils {

    /** Quantity of a product amount expressed in an alternative unit. */
    public static class MontantesVolumeAlternativo {
        private final BigDecimal qtdVolAlternativo;

        private MontantesVolumeAlternativo(BigDecimal qtdVolAlternativo) {
            this.qtdVolAlternativo = qtdVolAlternativo;
        }

        public Object getQtdVolAlternativo() {
            return qtdVolAlternativo;
        }
    }

    /** The stock control as stored: trimmed, and a single space when null or blank. */
    public static String trimControleEstoque(Object controle) {
        String texto = controle == null ? "" : controle.toString().trim();
        return texto.isEmpty() ? " " : texto;
    }

    /** True when the note's operation type (NFE N, C or A) and its company (NFE set and not '0') both use NF-e. */
    public static boolean ehNFE(DynamicVO cabVO) throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        DynamicVO topVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("TipoOperacao",
                new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });
        DynamicVO empVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));
        String nfeEmpresa = empVO.asString("NFE");
        return Arrays.asList("N", "C", "A").contains(topVO.asString("NFE")) && nfeEmpresa != null && !"0".equals(nfeEmpresa);
    }

    /** The current (latest DHALTER) version of operation type codTipOper. */
    public static DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipOper });
        finder.setOrderBy("this.DHALTER DESC");
        Collection<?> tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        if (tops.isEmpty()) {
            throw new Exception("Tipo de operação " + codTipOper + " não encontrado.");
        }
        return (DynamicVO) tops.iterator().next();
    }

    /** qtdNeg, given in the product's standard unit, expressed in unit codVol. */
    @Deprecated
    public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle,
            BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {
        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
        return new MontantesVolumeAlternativo(UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdNeg, controle,
                prodVO.asString("CODVOL"), codVol));
    }
}
