/*
 * Declares a single callback that receives an event of any type.
 */
package unnamed;

public interface EventListener {
    void dispatch(Object event);
}
