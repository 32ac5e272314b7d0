// Stand-in for the Adjust tracking SDK's SessionFailure result.
package tracking;

public class SessionFailure {
    public String message;

    @Override
    public String toString() {
        return "message: " + message;
    }
}
