// Stand-in for the Adjust tracking SDK's EventSuccess result.
package tracking;

public class EventSuccess {
    public String message;

    @Override
    public String toString() {
        return "message: " + message;
    }
}
