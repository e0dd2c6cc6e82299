// Stand-in for the host ERP platform: typed view of the Parceiro entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;

public interface ParceiroVO extends DynamicVO {
    String getCLASSIFICMS();
    BigDecimal getCODPARC();
    BigDecimal getCODPARCMATRIZ();
    Object getNOMEPARC();
    BigDecimal getTOLERINADIMP();
}
