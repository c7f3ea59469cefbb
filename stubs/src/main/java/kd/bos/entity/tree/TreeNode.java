// Stand-in for the platform's tree node: id, text and leaf flag.
package kd.bos.entity.tree;

public class TreeNode {

    private String id;
    private String text;
    private boolean leaf;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
