// Stand-in for the Adjust tracking SDK's EventFailure result.
package tracking;

public class EventFailure {
    public String message;

    @Override
    public String toString() {
        return "message: " + message;
    }
}
