/*
 * Declares a callback that receives either an Action after loading or an error text.
 */
package app.message;

public interface LoadCallback {

    public interface Action {

        public void run();

    }

    public void onLoaded(Action action);

    public void error(String message);

}
