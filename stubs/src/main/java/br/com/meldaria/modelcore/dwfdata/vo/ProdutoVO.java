// Stand-in for the host ERP platform: typed view of the Produto entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;

public interface ProdutoVO extends DynamicVO {
    BigDecimal getCODPROD();
    String getCODVOL();
    Object getCOMPLDESC();
    String getDESCRPROD();
    String getMARCA();
    BigDecimal getPESOBRUTO();
    String getREFERENCIA();
}
