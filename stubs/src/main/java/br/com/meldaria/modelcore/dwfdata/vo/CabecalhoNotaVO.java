// Stand-in for the host ERP platform: typed view of the CabecalhoNota entity values over a DynamicVO (wrapInterface).
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.Timestamp;

public interface CabecalhoNotaVO extends DynamicVO {
    BigDecimal getCODEMP();
    BigDecimal getCODEMPNEGOC();
    BigDecimal getCODPARC();
    BigDecimal getCODTIPOPER();
    BigDecimal getCODTIPVENDA();
    Timestamp getDHTIPOPER();
    Object getDHTIPVENDA();
    DynamicVO getEmpresa();
    BigDecimal getNUNOTA();
    DynamicVO getParceiro();
    String getSTATUSNOTA();
    String getTIPMOV();
    Object getTipoNegociacao();
    Object getTipoOperacao();
}
