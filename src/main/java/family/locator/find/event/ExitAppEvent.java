/*
 * Empty event posted on the default EventBus to ask subscribers to exit the app.
 */
package family.locator.find.event;

public class ExitAppEvent {
}
