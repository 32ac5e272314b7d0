// Stand-in for the Adjust tracking SDK's SessionSuccess listener.
package tracking;

public interface SessionSuccessListener {
    void onSessionSuccess(SessionSuccess sessionSuccess);
}
