package in.dalnelio.bmr.util;

/**
 * Constructed by RadioActivity; nothing calls a member of it yet.
 */
public class Utilities {
}
