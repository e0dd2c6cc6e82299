// Stand-in for the host ERP platform: base of a screen's CRUD listener; the runner's CRUD service calls the hooks a listener overrides.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class CRUDServiceListenerAdapter {
    /** Computed columns the listener adds to each record (they go back with its other properties). */
    protected List<String> standAloneColumns = new ArrayList<>();

    public CRUDServiceListenerAdapter() {
    }

    public void beforeFind(FinderWrapper finder) throws Exception {
    }

    public void beforeLoadRecord(DynamicVO vo) throws Exception {
    }

    public void afterResult(Collection result) throws Exception {
    }

    public DataSet interceptMetadata(DataSet dataSet, Element rootElement) throws Exception {
        return dataSet;
    }
}
