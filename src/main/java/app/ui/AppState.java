package app.ui;

/** The application's state object, made in MelnovoApplication.onCreate. */
public final class AppState {
}
