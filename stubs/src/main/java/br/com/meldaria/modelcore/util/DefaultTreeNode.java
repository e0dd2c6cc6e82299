// Stand-in for the host ERP platform: a node of a record tree (its VO, its parent, its children, a caller's info).
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

public class DefaultTreeNode {
    private final Object nodeVO;
    DefaultTreeNode nodeParent;
    final List<DefaultTreeNode> children = new ArrayList<>();
    private Object nodeInfo;

    DefaultTreeNode(Object nodeVO) {
        this.nodeVO = nodeVO;
    }

    public Object getNodeVO() {
        return nodeVO;
    }

    public DefaultTreeNode getNodeParent() {
        return nodeParent;
    }

    public Object getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(Object nodeInfo) {
        this.nodeInfo = nodeInfo;
    }
}
