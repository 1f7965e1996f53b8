/*
 * Lets a connection write its address as a string with save and restore it with load, which
 * returns whether the string was accepted.
 */
package Communication;

public interface ConnectionDescriptor {

    String save();

    boolean load(String str);
    
}
