/*
 * Callback handed to native code; takes an int descriptor, answers a boolean.
 */
package quadavel;

public interface Protector {
    boolean protect(int fd);
}
