// Stand-in for the host ERP platform: loads an entity's rows and links them into a parent/child tree.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class TreeBuilder {
    private final String keyField;
    private final String parentField;
    private final Object rootVO;
    private Object etapaRoot;

    /** rootVO: the VO of the root node (null: a root with no record). */
    public TreeBuilder(String keyField, String parentField, Object rootVO) {
        this.keyField = keyField;
        this.parentField = parentField;
        this.rootVO = rootVO;
    }

    /** The parent value that marks a top-level row. */
    public void setEtapaRoot(int etapaRoot) {
        this.etapaRoot = key(BigDecimal.valueOf(etapaRoot));
    }

    /**
     * Loads the rows in the finder's order. A row hangs from the row whose key is its parent value;
     * a row whose parent value is the root mark, null, itself or not among the loaded rows hangs from the root.
     */
    public DefaultTreeNode build(FinderWrapper finder) throws Exception {
        Map<Object, DefaultTreeNode> nodes = new LinkedHashMap<>();
        for (Object vo : EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder)) {
            nodes.put(key(((DynamicVO) vo).getProperty(keyField)), new DefaultTreeNode(vo));
        }
        DefaultTreeNode root = new DefaultTreeNode(rootVO);
        for (DefaultTreeNode node : nodes.values()) {
            Object parentKey = key(((DynamicVO) node.getNodeVO()).getProperty(parentField));
            DefaultTreeNode parent = parentKey == null || parentKey.equals(etapaRoot) ? null : nodes.get(parentKey);
            node.nodeParent = parent == null || parent == node ? root : parent;
            node.nodeParent.children.add(node);
        }
        return root;
    }

    private static Object key(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
    }
}
