/*
 * Callback contract through which Node reports added, removed and changed nodes and properties.
 */
package NodeServer;

public interface ChangeListener {
    public enum ChangeType {NEW,DEL,CHG}
    
    public void onNodeChanged(Node node, ChangeType type);
    public void onPropertyChanged(Node node,Property name,ChangeType type);
}
