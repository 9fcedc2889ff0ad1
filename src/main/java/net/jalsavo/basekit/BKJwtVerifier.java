package net.jalsavo.basekit;

/**
 * Declares an empty public class with no members.
 */
public class BKJwtVerifier {
}
