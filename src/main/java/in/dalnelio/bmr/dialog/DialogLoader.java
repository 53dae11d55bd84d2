package in.dalnelio.bmr.dialog;

/**
 * Declared and constructed by the player screens; nothing calls a member of it yet.
 */
public class DialogLoader {
}
