package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;

/**
 * Stand-in for the tree model of a tree list: the root node (holding the loaded tree), the
 * current node (the one the list is filtered by) and whether a refresh goes back to the root.
 */
public class TreeListModel {
    private TreeNode root;
    private String currentNodeId;
    private boolean gobackToRoot = true;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public boolean isGobackToRoot() {
        return gobackToRoot;
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }
}
