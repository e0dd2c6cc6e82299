// Stand-in for the host ERP platform: base of a dataset screen's listener; the runner's CRUD service calls the hooks a listener overrides.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

public class DatasetCRUDListenerAdapter implements DatasetCRUDListener {

    public DatasetCRUDListenerAdapter() {
    }

    public void beforeFind(FinderWrapper finder) throws Exception {
    }

    public void beforeUpdate(DynamicVO vo) throws Exception {
    }

    @Override
    public void afterResult(Collection<DynamicVO> result) throws Exception {
    }
}
