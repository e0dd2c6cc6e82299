// Stand-in for the host ERP platform: typed view of the VolumeAlternativo entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;

public interface VolumeAlternativoVO extends DynamicVO {
    Object getDIVIDEMULTIPLICA();
    BigDecimal getQUANTIDADE();
}
