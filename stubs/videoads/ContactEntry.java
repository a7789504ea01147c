// Stand-in for the AppLovin SDK (com.applovin.adview + videoads): one incentivized video ad.
package videoads;

public class ContactEntry {

    final String zone;

    public ContactEntry(String zone) {
        this.zone = zone;
    }
}
