package game;

/** A Canvas that extends another of the jar's classes, for the suite build tests to merge. */
public class BigCanvas extends GameCanvas {
}
