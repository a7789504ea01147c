/*
 * Two public mutable flags recording whether an ad has loaded and been shown.
 */
package ads;

public class AdStatus {

    public boolean loaded;

    public boolean shown;

}
