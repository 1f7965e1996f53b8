/*
 * Names one node entry, marking it as a value or callable method and whether writable.
 */
package NodeServer;

public class Property {

    public String Name; 
    public enum Type{Property,Method};
    public Type type;
    public boolean writable;
    public Property(String name,Type type,boolean writable){
        this.Name = name;
        this.type = type;
        this.writable = writable;
    }
}
