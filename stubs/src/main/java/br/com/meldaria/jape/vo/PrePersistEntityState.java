// Stand-in for the host ERP platform: a VO about to be saved, handed to the commercial centrals.
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;

public class PrePersistEntityState {
    private final DynamicVO newVO;

    private PrePersistEntityState(DynamicVO newVO) {
        this.newVO = newVO;
    }

    public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO, Object oldVO,
            Object modifiedProperties) {
        return new PrePersistEntityState(newVO);
    }

    public DynamicVO getNewVO() {
        return newVO;
    }
}
