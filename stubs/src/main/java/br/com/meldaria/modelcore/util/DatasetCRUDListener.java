// Stand-in for the host ERP platform: a dataset screen's listener, as the save services see it.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

public interface DatasetCRUDListener {
    void afterResult(Collection<DynamicVO> result) throws Exception;
}
