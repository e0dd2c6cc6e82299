// Stand-in for the host ERP platform: the DAO of one entity (find, create, update, delete) over the EntityFacade.
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class JapeWrapper {
    private final String entityName;

    JapeWrapper(String entityName) {
        this.entityName = entityName;
    }

    private static EntityFacade facade() {
        return EntityFacadeFactory.getDWFFacade();
    }

    @SuppressWarnings("unchecked")
    public Collection<DynamicVO> find(String where, Object... args) throws Exception {
        return facade().findByDynamicFinderAsVO(new FinderWrapper(entityName, where, args));
    }

    public DynamicVO findByPK(Object... key) throws Exception {
        return (DynamicVO) facade().findEntityByPrimaryKeyAsVO(entityName, key);
    }

    public FluidCreateVO create() throws Exception {
        return new FluidCreateVO(entityName);
    }

    public FluidUpdateVO prepareToUpdate(DynamicVO vo) {
        return new FluidUpdateVO(entityName, vo);
    }

    public FluidUpdateVO prepareToUpdateByPK(Object... key) throws Exception {
        return new FluidUpdateVO(entityName, findByPK(key));
    }

    public void delete(Object... key) throws Exception {
        facade().removeEntity(entityName, key);
    }

    public void deleteByCriteria(String where, Object... args) throws Exception {
        facade().removeByCriteria(new FinderWrapper(entityName, where, args));
    }
}
