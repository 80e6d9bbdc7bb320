package unnamed;

/**
 * What the controller hands a screen it shows, in enter(Event); no screen reads anything of it yet.
 */
public class Event {
}
