// Stand-in for the host ERP platform: hands out the entity facade (one facade serves both data sources).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public final class EntityFacadeFactory {
    private static final EntityFacade FACADE = new EntityFacade();

    private EntityFacadeFactory() {
    }

    public static EntityFacade getDWFFacade() {
        return FACADE;
    }

    public static EntityFacade getCoreFacade() {
        return FACADE;
    }
}
