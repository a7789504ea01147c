// Stand-in for the AppLovin SDK: display events.
package videoads;

public interface DisplayListener {

    void adShown(ContactEntry ad);

    void adClosed(ContactEntry ad);
}
