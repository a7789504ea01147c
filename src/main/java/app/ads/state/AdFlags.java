/*
 * Holds two independent mutable flags, enabled and visible, both false until they are set.
 */
package app.ads.state;

public class AdFlags {

    private boolean enabled;

    private boolean visible;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

}
