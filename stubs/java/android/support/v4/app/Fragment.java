/*
 * Stand-in for the old support library's android.support.v4.app.Fragment (not served by the
 * registries here). Crop names it in overloads of start/pickImage that this app never calls; the
 * compiler only needs the type to exist to choose among them. No members.
 */
package android.support.v4.app;

public class Fragment {
}
