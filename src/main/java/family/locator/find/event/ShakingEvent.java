/*
 * Empty marker event class; its type alone identifies the signal.
 */
package family.locator.find.event;

public class ShakingEvent {
}
