package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the platform's tree node: id, parent id, text, children, leaf and opened flags and
 * the data a control shows with the node. A node is a leaf only when set so.
 */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean leaf;
    private boolean isOpened;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** This node or the descendant with the id, at any depth; null if none. */
    public TreeNode getTreeNode(String id) {
        if (Objects.equals(this.id, id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child == null ? null : child.getTreeNode(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Removes the descendant with the id, at any depth. */
    public boolean deleteChildNode(String id) {
        if (children == null) {
            return false;
        }
        for (Iterator<TreeNode> it = children.iterator(); it.hasNext(); ) {
            TreeNode child = it.next();
            if (child != null && Objects.equals(child.getId(), id)) {
                it.remove();
                return true;
            }
            if (child != null && child.deleteChildNode(id)) {
                return true;
            }
        }
        return false;
    }
}
