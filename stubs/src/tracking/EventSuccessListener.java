// Stand-in for the Adjust tracking SDK's EventSuccess listener.
package tracking;

public interface EventSuccessListener {
    void onEventSuccess(EventSuccess eventSuccess);
}
