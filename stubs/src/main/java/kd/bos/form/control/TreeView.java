// Stand-in for the platform's tree view: keeps its nodes and focused node; a node click reaches its listeners at once.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    /** A click on the node: every listener hears it before this returns. */
    public void treeNodeClick(Object parentId, Object nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(treeNodeClickListeners).forEach(listener -> listener.treeNodeClick(event));
    }

    @Override
    public String toString() {
        StringBuilder texts = new StringBuilder();
        nodes.forEach(node -> texts.append(texts.length() == 0 ? "" : ", ").append(focusNode != null && node.getId().equals(focusNode.getId()) ? "*" : "")
            .append(node.getText()));
        return super.toString() + " [" + texts + "]";
    }
}
