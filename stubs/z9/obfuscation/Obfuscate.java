package z9.obfuscation;

/**
 * Stand-in for the build tool's marker of classes to obfuscate; it does nothing.
 */
public @interface Obfuscate {
}
