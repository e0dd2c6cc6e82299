// Stand-in for the host ERP platform: hands out the entity facades (the core one serves the data dictionary typed).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.data.vo.CampoVO;

import java.util.Collection;

public final class EntityFacadeFactory {
    private static final EntityFacade FACADE = new EntityFacade();
    private static final EntityFacade CORE = new EntityFacade() {
        @Override
        public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
            return "dd.Campo".equals(finder.getEntityName()) ? findByDynamicFinderAsVO(finder, CampoVO.class)
                    : super.findByDynamicFinderAsVO(finder);
        }
    };

    private EntityFacadeFactory() {
    }

    public static EntityFacade getDWFFacade() {
        return FACADE;
    }

    public static EntityFacade getCoreFacade() {
        return CORE;
    }
}
