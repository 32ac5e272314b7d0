// Stand-in for the Adjust tracking SDK's SessionSuccess result.
package tracking;

public class SessionSuccess {
    public String message;

    @Override
    public String toString() {
        return "message: " + message;
    }
}
