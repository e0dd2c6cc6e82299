// Stand-in for the host ERP platform: the logged-in user, current per thread.
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class AuthenticationInfo {
    private static final ThreadLocal<AuthenticationInfo> CURRENT = new ThreadLocal<>();

    private final String name;
    private final BigDecimal userID;
    private AuthenticationInfo previous;

    /** The group and the fourth argument (host session data) are not read by the module. */
    public AuthenticationInfo(String name, BigDecimal userID, BigDecimal codGrupo, Object sessionData) {
        this.name = name;
        this.userID = userID;
    }

    public static AuthenticationInfo getCurrent() {
        return CURRENT.get();
    }

    /** Makes this user current; unregistry() gives back the user that was current before. */
    public void makeCurrent() {
        if (CURRENT.get() != this) {
            previous = CURRENT.get();
            CURRENT.set(this);
        }
    }

    public static void unregistry() {
        AuthenticationInfo current = CURRENT.get();
        CURRENT.set(current == null ? null : current.previous);
    }

    public String getName() {
        return name;
    }

    public BigDecimal getUserID() {
        return userID;
    }

    /** The user's TSIUSU row (entity Usuario). */
    public UsuarioVO getUsuVO() throws Exception {
        DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", userID);
        return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
    }
}
