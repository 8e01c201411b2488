package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListView;

/**
 * Stand-in for a tree control: the nodes the client shows, each under the node it is shown under,
 * and the focused node (a map of id, parentid and text, as the client reports it).
 * treeNodeClick acts as a person's click on a node: the tree list refilters its list.
 */
public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Map<String, String> shownParents = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();

    public TreeView(String key, FormView view) {
        super(key, view);
    }

    public void deleteAllNodes() {
        nodes.clear();
        shownParents.clear();
        treeState.focusNode = null;
    }

    /** Shows the node with its children, under its parent if that is shown, else at the top. */
    public void addNode(TreeNode node) {
        add(node, node.getParentid() != null && nodes.containsKey(node.getParentid()) ? node.getParentid() : "");
    }

    private void add(TreeNode node, String shownParent) {
        if (node == null) {
            return;
        }
        nodes.put(node.getId(), node);
        shownParents.put(node.getId(), shownParent);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                add(child, node.getId());
            }
        }
    }

    /** Shows the tree of the root afresh; the focus stays. */
    public void show(TreeNode root) {
        Map<String, Object> focus = treeState.focusNode;
        deleteAllNodes();
        addNode(root);
        treeState.focusNode = focus;
    }

    /** Removes the node and the nodes shown below it. */
    public void deleteNode(String id) {
        List<String> gone = new ArrayList<>(List.of(id));
        for (int i = 0; i < gone.size(); i++) {
            for (Map.Entry<String, String> e : shownParents.entrySet()) {
                if (e.getValue().equals(gone.get(i))) {
                    gone.add(e.getKey());
                }
            }
        }
        for (String key : gone) {
            nodes.remove(key);
            shownParents.remove(key);
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focusNode = focusMap(node.getParentid(), node.getId(), node.getText());
    }

    /** A person's click on the node: it gets the focus and the tree list reloads its list. */
    public void treeNodeClick(String parentId, String nodeId) {
        ((TreeListView) getView()).treeNodeClick(parentId, nodeId);
    }

    /** Focuses the shown node with the id, or, when it is not shown, an entry of the given ids. */
    public void focus(String parentId, String nodeId) {
        TreeNode node = nodes.get(nodeId);
        treeState.focusNode = node != null ? focusMap(node.getParentid(), nodeId, node.getText())
                : focusMap(parentId, nodeId, null);
    }

    private static Map<String, Object> focusMap(String parentId, String id, String text) {
        Map<String, Object> focus = new HashMap<>(4);
        focus.put("id", id);
        focus.put("parentid", parentId);
        focus.put("text", text);
        return focus;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The shown nodes: id -> id of the node it is shown under ("" at the top). */
    public Map<String, String> getShownParents() {
        return shownParents;
    }

    /** The shown tree, one node a line, indented under its parent; the focused node is marked. */
    public void render(StringBuilder out, String indent) {
        for (Map.Entry<String, String> e : shownParents.entrySet()) {
            if (!nodes.containsKey(e.getValue())) {
                render(out, indent, e.getKey());
            }
        }
    }

    private void render(StringBuilder out, String indent, String id) {
        Map<String, Object> focus = treeState.focusNode;
        boolean focused = focus != null && id.equals(focus.get("id"));
        out.append(indent).append(focused ? "* " : "  ").append(id).append(' ').append(nodes.get(id).getText()).append('\n');
        for (Map.Entry<String, String> e : shownParents.entrySet()) {
            if (e.getValue().equals(id)) {
                render(out, indent + "    ", e.getKey());
            }
        }
    }

    /** The client state of the tree: the focused node. */
    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
