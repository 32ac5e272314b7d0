// Stand-in for the Adjust tracking SDK's SessionFailure listener.
package tracking;

public interface SessionFailureListener {
    void onSessionFailure(SessionFailure sessionFailure);
}
