// Stand-in for the host ERP platform: walks a record tree depth first, each parent before its children.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

public class TreeNavigator {
    public interface NodeVisitor {
        /** path: the ancestors of node, from the root; nivel: the depth of node (root 0). */
        void visitNode(DefaultTreeNode node, List path, int nivel);
    }

    private final NodeVisitor visitor;

    public TreeNavigator(NodeVisitor visitor) {
        this.visitor = visitor;
    }

    public void navigate(DefaultTreeNode root) {
        visit(root, new ArrayList<>());
    }

    private void visit(DefaultTreeNode node, List<DefaultTreeNode> path) {
        visitor.visitNode(node, new ArrayList<>(path), path.size());
        path.add(node);
        for (DefaultTreeNode child : node.children) {
            visit(child, path);
        }
        path.remove(path.size() - 1);
    }
}
