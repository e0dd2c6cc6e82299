// Stand-in for the host ERP platform: changes some values of a stored row (found by the VO's key), then updates it.
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDictionary;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class FluidUpdateVO {
    private final String entityName;
    private final Object[] key;
    private final Map<String, Object> changes = new LinkedHashMap<>();

    public FluidUpdateVO(String entityName, DynamicVO vo) {
        this.entityName = entityName;
        this.key = EntityDictionary.entity(entityName).keys.stream().map(vo::getProperty).toArray();
    }

    public FluidUpdateVO set(String name, Object value) {
        changes.put(name, value);
        return this;
    }

    /** Applies the values set to the stored row, leaving its other columns as they are in the database. */
    public void update() throws Exception {
        PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(entityName, key);
        DynamicVO vo = (DynamicVO) entity.getValueObject();
        changes.forEach(vo::setProperty);
        entity.setValueObject(vo);
    }
}
