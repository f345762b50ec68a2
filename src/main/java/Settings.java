/**
 * Holds three public mutable static values used as global settings.
 */
final class Settings {
	public static boolean enabled = true; 
	public static int mode = 1; 
	public static int limit = 4126; 
}
