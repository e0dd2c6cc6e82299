// Stand-in for the host ERP platform: builds a new row of an entity value by value, then inserts it.
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class FluidCreateVO {
    private final String entityName;
    private final DynamicVO vo;

    public FluidCreateVO(String entityName) throws Exception {
        this.entityName = entityName;
        this.vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entityName);
    }

    public FluidCreateVO set(String name, Object value) {
        vo.setProperty(name, value);
        return this;
    }

    public void save() throws Exception {
        EntityFacadeFactory.getDWFFacade().createEntity(entityName, vo);
    }
}
