/*
 * Keeps a named tree of nodes, each with a parent link, child list and property list, and reports
 * each structural or property change to one static listener list. Subclasses read and write values
 * through getPropertyValue and setPropertyValue. getPath and getChildNode convert between nodes
 * and slash-separated name paths relative to an ancestor.
 */
package NodeServer;

import java.util.ArrayList;
import java.util.List;

public abstract class Node {
    
    private final String name;
    private final List<Node> childs = new ArrayList();
    private final List<Property> props = new ArrayList();
    private Node parent = null;
    /**
     * Static, so a listener added once hears about changes on every node of every tree.
     */
    private static final List<ChangeListener> listeners = new ArrayList();    
    
    public static void addListener(ChangeListener listener){listeners.add(listener);}
    public static void removeListener(ChangeListener listener){listeners.remove(listener);}
    public static void onNodeChanged(Node node,ChangeListener.ChangeType type){
        for (ChangeListener l : listeners) {
            l.onNodeChanged(node,type);
        }
    }
    public void onPropertyChanged(Node node,Property name,ChangeListener.ChangeType type){
        for (ChangeListener l : listeners) {
            l.onPropertyChanged(node,name,type);
        }
    }
    
    /**
     * Walks parent links up to root, prepending names, with the root's own name included: for root
     * r, child a, grandchild b, b.getPath(r) gives "r/a/b". Returns "/" on root itself and null
     * when root is not an ancestor.
     */
    String getPath(Node root) {
        String path;
        Node tmp = this;
        if (root == this) {
            return "/";
        }
        path = "";
        while (tmp != null) {
            path = tmp.name + "/" + path;
            if (tmp == root) {
                return path.substring(0, path.length()-1);
            }
            tmp = tmp.getParent();
        }
        return null;
    }
    
    public abstract String getPropertyValue(Property propName);
    public abstract String setPropertyValue(Property propName, String newValue);
    public Node getParent() {
        return parent;
    }
    
    public Node(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public List<Node> getChilds() {
        return childs;
    }
    
    /**
     * Refuses this node or any of its ancestors, which would close a loop; a node that already has
     * a parent is detached first, firing DEL there before NEW here.
     */
    public void addChild(Node node) {
        Node tmp;
        tmp = this;
        while (tmp != null) {
            if (tmp == node) {
                System.err.println("Node loop:" + node.getName());
                return;
            }
            tmp = tmp.getParent();
        }
        
        if (node.parent != null) node.parent.removeChild(node);
        node.parent = this;
        childs.add(node);
        onNodeChanged(node, ChangeListener.ChangeType.NEW);
    }
    
    public void removeChild(Node node) {
        if (node.parent == this) {
            // DEL fires while the parent link is still set, so listeners can still compute the
            // path and see the old parent.
            onNodeChanged(node, ChangeListener.ChangeType.DEL);
            node.parent = null;
            childs.remove(node);
        } else {
            System.err.println("Cant remove Node:" + node.getName());
        }
    }
    
    public List<Property> getProps() {
        return props;
    }
    
    public Property getProperty(String name) {
        for (Property pr : props) {
            if (pr.Name.equalsIgnoreCase(name)) {
                return pr;
            }
        }
        return null;
    }
    
    public final void addProperty(Property node) {
        props.add(node);
        onPropertyChanged(this, node, ChangeListener.ChangeType.NEW);
    }
    
    public void removeProperty(Property node) {
        onPropertyChanged(this, node, ChangeListener.ChangeType.DEL);
        props.remove(node);
    }
    
    public void invalidate(Property prop) {
        if (prop != null) {
            onPropertyChanged(this, prop, ChangeListener.ChangeType.CHG);
        } else {
            onNodeChanged(this, ChangeListener.ChangeType.CHG);
        }
    }
    
    public Node getChildNode(String path) {
        Node tmp;
        String[] names;
        
        names = path.split("/");
        tmp = this;
        
        for (String childName : names) {
            if (childName.length() != 0) {
                for (Node child : tmp.childs) {
                    if (childName.contentEquals(child.name)) {
                        tmp = child;
                        break;
                    }
                }
            }
        }
        // Empty segments are skipped, and an unmatched segment leaves tmp in place, which this
        // check catches: for "a/x" with no child x, tmp stays at a and "r/a" does not contain
        // "a/x", so null results. An empty path returns this node.
        if (!tmp.getPath(this).contains(path)) {
            return null;
        }
        return tmp;
    }
}
