/*
 * A two-value holder whose first value is fixed and whose second can be replaced later through
 * SetSecond.
 */
package Common;

public class Pair<F, S> {

    private final F __First;
    private S __Second;

    public Pair(F first, S second) {
        __First = first;
        __Second = second;
    }

    public F GetFirst() {
        return __First;
    }

    public S GetSecond() {
        return __Second;
    }

    public void SetSecond(S second) {
        __Second = second;
    }
}
