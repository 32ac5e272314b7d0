// Stand-in for the Adjust tracking SDK's EventFailure listener.
package tracking;

public interface EventFailureListener {
    void onEventFailure(EventFailure eventFailure);
}
