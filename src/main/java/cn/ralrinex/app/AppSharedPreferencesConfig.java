/*
 * Declares an empty public class with no fields or methods.
 */
package cn.ralrinex.app;

public class AppSharedPreferencesConfig {
}
