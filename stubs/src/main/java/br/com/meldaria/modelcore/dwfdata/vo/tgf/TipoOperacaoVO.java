// Stand-in for the host ERP platform: typed view of the TipoOperacao entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;

public interface TipoOperacaoVO extends DynamicVO {
    String getADIARATUALEST();
    String getATUALEST();
    BigDecimal getATUALESTMP();
    String getCLASSIFICMS();
    String getTIPMOV();
    Object getVALIDAATRASO();
}
